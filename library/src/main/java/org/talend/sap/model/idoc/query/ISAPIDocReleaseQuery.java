package org.talend.sap.model.idoc.query;

/**
 * The release condition of an IDoc query; each method returns the query it belongs to.
 *
 * @param <T> The query type.
 */
public interface ISAPIDocReleaseQuery<T> {

	/**
	 * Keeps releases after the given one.
	 */
	T after(String release);

	/**
	 * Keeps releases before the given one.
	 */
	T before(String release);

	/**
	 * Keeps the given release.
	 */
	T equalTo(String release);

}
