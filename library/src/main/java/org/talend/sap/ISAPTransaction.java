package org.talend.sap;

import org.talend.sap.exception.SAPException;

/**
 * The SAP transaction interface.
 * <p>
 * The calls of a transaction run in one stateful SAP session until it is committed or rolled back.
 */
public interface ISAPTransaction {

	/**
	 * Tests if this transaction is alive, i.e. neither committed nor rolled back.
	 *
	 * @return {@code true} if this transaction is alive.
	 */
	public boolean isAlive();

	/**
	 * Commits this transaction.
	 *
	 * @throws SAPException
	 *             if the commit failed
	 */
	public void commit() throws SAPException;

	/**
	 * Rolls this transaction back.
	 *
	 * @throws SAPException
	 *             if the rollback failed
	 */
	public void rollback() throws SAPException;

}
