package org.talend.sap.impl;

import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;

import org.talend.sap.ISAPTransaction;
import org.talend.sap.exception.SAPException;

/**
 * Transaction in SAP: the calls of the beginning thread on the destination run in one stateful
 * session, which commit or rollback ends.
 */
public class SAPTransaction implements ISAPTransaction {

	/** the function module that commits the session's work */
	private static final String COMMIT_FUNCTION = "BAPI_TRANSACTION_COMMIT";
	/** the function module that rolls the session's work back */
	private static final String ROLLBACK_FUNCTION = "BAPI_TRANSACTION_ROLLBACK";

	/** the destination */
	private final JCoDestination destination;
	/** the repository */
	private final JCoRepository repository;
	/** the alive flag */
	private volatile boolean alive;

	/**
	 * Creates a new instance of {@code SAPTransaction} and begins its stateful session.
	 *
	 * @param destination
	 *            the destination
	 * @param repository
	 *            the repository
	 */
	public SAPTransaction(final JCoDestination destination, final JCoRepository repository) {
		this.destination = destination;
		this.repository = repository;
		JCoContext.begin(destination);
		this.alive = true;
	}

	@Override
	public boolean isAlive() {
		return this.alive;
	}

	@Override
	public void commit() throws SAPException {
		end(COMMIT_FUNCTION);
	}

	@Override
	public void rollback() throws SAPException {
		end(ROLLBACK_FUNCTION);
	}

	/**
	 * Calls the given function module in the session and ends the session.
	 *
	 * @param functionName
	 *            the function module name
	 * @throws SAPException
	 *             if the call or the end of the session failed
	 */
	private synchronized void end(final String functionName) throws SAPException {
		try {
			final JCoFunction function = this.repository.getFunction(functionName);
			if (function == null) {
				throw new JCoException(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND, String.format("Function module '%s' not found!", functionName));
			}
			function.execute(this.destination);
		} catch (final JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_TRANSACTION).bapiName(functionName)
					.build();
		} finally {
			this.alive = false;
			try {
				JCoContext.end(this.destination);
			} catch (final JCoException e) {
				// the session is gone already
			}
		}
	}
}
