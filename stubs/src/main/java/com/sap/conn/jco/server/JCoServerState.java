// Stand-in for SAP JCo: the states of a JCo server.
package com.sap.conn.jco.server;

/**
 * STARTED: started but not registered at a gateway; ALIVE: registered and reachable; STOPPING, STOPPED; DEAD:
 * released for good.
 */
public enum JCoServerState {
	STARTED, ALIVE, STOPPING, STOPPED, DEAD
}
