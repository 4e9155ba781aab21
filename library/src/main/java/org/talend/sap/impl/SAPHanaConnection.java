package org.talend.sap.impl;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.talend.sap.IGenericDataAccess;
import org.talend.sap.ISAPHanaFunction;
import org.talend.sap.impl.service.SAPBWMetadataService;
import org.talend.sap.impl.service.SAPBWService;

/**
 * Connection to SAP which also reaches the HANA database under BW through JDBC: each call opens a JDBC
 * connection of its own.
 */
public class SAPHanaConnection extends SAPConnection {

	/** the JDBC URL of HANA */
	private final String hanaUrl;

	/** the JDBC properties (user, password, ...) */
	private final Properties hanaProperties;

	/**
	 * Creates a new instance of {@code SAPHanaConnection}.
	 *
	 * @param destination
	 *            the named destination
	 * @param hanaUrl
	 *            the JDBC URL of HANA
	 * @param hanaProperties
	 *            the JDBC properties (user, password, ...)
	 * @throws JCoException
	 *             if an exception occurs
	 */
	public SAPHanaConnection(final JCoDestination destination, final String hanaUrl, final Properties hanaProperties)
			throws JCoException {
		super(destination);
		this.hanaUrl = hanaUrl;
		this.hanaProperties = hanaProperties;
	}

	/**
	 * Opens a JDBC connection to HANA.
	 *
	 * @return the new JDBC connection
	 */
	private Connection openHanaConnection() {
		try {
			return DriverManager.getConnection(this.hanaUrl, this.hanaProperties);
		} catch (final SQLException e) {
			throw new RuntimeException("The connection to HANA could not be opened!", e);
		}
	}

	/**
	 * Executes the given SQL statement on HANA.
	 *
	 * @param sql
	 *            the SQL statement
	 * @return true if the statement gave a result set
	 */
	public boolean execute(final String sql) {
		try (Connection hanaConnection = openHanaConnection(); Statement statement = hanaConnection.createStatement()) {
			return statement.execute(sql);
		} catch (final SQLException e) {
			throw new RuntimeException("The statement could not be executed!", e);
		}
	}

	/**
	 * Applies the given function to a JDBC connection of its own, closed when the result is complete: at once, or,
	 * for a data access, by the data access when its rows run out.
	 *
	 * @param function
	 *            the function
	 * @return the function's result
	 */
	public <R> R execute(final ISAPHanaFunction<Connection, R> function) {
		final Connection hanaConnection = openHanaConnection();
		R result = null;
		try {
			result = function.apply(hanaConnection);
			return result;
		} finally {
			if (!(result instanceof IGenericDataAccess)) {
				try {
					hanaConnection.close();
				} catch (final SQLException e) {
				}
			}
		}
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
