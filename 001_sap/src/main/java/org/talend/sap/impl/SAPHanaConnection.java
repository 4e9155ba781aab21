package org.talend.sap.impl;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.talend.sap.ISAPHanaFunction;
import org.talend.sap.impl.service.SAPBWMetadataService;
import org.talend.sap.impl.service.SAPBWService;

/**
 * Connection to SAP which also holds a JDBC connection to the HANA database under BW.
 */
public class SAPHanaConnection extends SAPConnection {

	/** the JDBC connection to HANA */
	private final Connection hanaConnection;

	/**
	 * Creates a new instance of {@code SAPHanaConnection}.
	 *
	 * @param destination
	 *            the named destination
	 * @param hanaConnection
	 *            the JDBC connection to HANA
	 * @throws JCoException
	 *             if an exception occurs
	 */
	public SAPHanaConnection(final JCoDestination destination, final Connection hanaConnection) throws JCoException {
		super(destination);
		this.hanaConnection = hanaConnection;
	}

	/**
	 * Executes the given SQL statement on HANA.
	 *
	 * @param sql
	 *            the SQL statement
	 * @return true if the statement gave a result set
	 */
	public boolean execute(final String sql) {
		try (Statement statement = this.hanaConnection.createStatement()) {
			return statement.execute(sql);
		} catch (final SQLException e) {
			throw new RuntimeException("The statement could not be executed!", e);
		}
	}

	/**
	 * Applies the given function to the JDBC connection.
	 *
	 * @param function
	 *            the function
	 * @return the function's result
	 */
	public <R> R execute(final ISAPHanaFunction<Connection, R> function) {
		return function.apply(this.hanaConnection);
	}

	@Override
	protected void init() {
		super.init();
		// the BW services reach HANA through this connection
		bwMetadataService = new SAPBWMetadataService(this);
		bwService = new SAPBWService(this);
	}

	@Override
	public boolean isHana() {
		return true;
	}
}
