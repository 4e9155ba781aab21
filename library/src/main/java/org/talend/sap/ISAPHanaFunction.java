package org.talend.sap;

/**
 * A function run on the connection of a SAP HANA database.
 *
 * @param <T> the connection type
 * @param <R> the result type
 */
public interface ISAPHanaFunction<T, R> {

	/**
	 * Runs this function on the given connection.
	 *
	 * @param connection the connection
	 * @return the result
	 */
	R apply(T connection);
}
