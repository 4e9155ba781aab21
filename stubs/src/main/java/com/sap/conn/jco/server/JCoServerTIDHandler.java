// Stand-in for SAP JCo: the transaction (TID) protocol of transactional calls from SAP.
package com.sap.conn.jco.server;

/**
 * checkTID before the call (false: already done, skip), commit or rollback after it, confirmTID at the end.
 */
public interface JCoServerTIDHandler {

	boolean checkTID(JCoServerContext serverContext, String tid);

	void commit(JCoServerContext serverContext, String tid);

	void rollback(JCoServerContext serverContext, String tid);

	void confirmTID(JCoServerContext serverContext, String tid);
}
