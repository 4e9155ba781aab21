/*
 * Wraps one JCo destination and its repository as a connection, and hands itself to one instance
 * of each SAP service, so every service reaches SAP through the same destination. The constructors
 * store the destination and repository first and only then call init, which builds the metadata,
 * the per-thread transaction holder and the services. Transactions are kept per thread:
 * beginTransaction stores a new SAPTransaction in the ThreadLocal, and getTransaction reads it
 * back only while it is still alive. Liveness of the connection itself is checked with a ping
 * rather than by keeping any state.
 */
package org.talend.sap.impl;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.talend.sap.ISAPConnection;
import org.talend.sap.ISAPConnectionMetadata;
import org.talend.sap.ISAPTransaction;
import org.talend.sap.impl.service.SAPBWMetadataService;
import org.talend.sap.impl.service.SAPBWService;
import org.talend.sap.impl.service.SAPBapiMetadataService;
import org.talend.sap.impl.service.SAPBapiService;
import org.talend.sap.impl.service.SAPIDocMetadataService;
import org.talend.sap.impl.service.SAPIDocService;
import org.talend.sap.impl.service.SAPODPService;
import org.talend.sap.impl.service.SAPStreamService;
import org.talend.sap.impl.service.SAPTableDataService;
import org.talend.sap.impl.service.SAPTableMetadataService;
import org.talend.sap.service.ISAPBWMetadataService;
import org.talend.sap.service.ISAPBWService;
import org.talend.sap.service.ISAPBapiMetadataService;
import org.talend.sap.service.ISAPBapiService;
import org.talend.sap.service.ISAPIDocMetadataService;
import org.talend.sap.service.ISAPIDocService;
import org.talend.sap.service.ISAPODPService;
import org.talend.sap.service.ISAPStreamService;
import org.talend.sap.service.ISAPTableDataService;
import org.talend.sap.service.ISAPTableMetadataService;

/**
 * Connection to SAP.
 */
public class SAPConnection implements ISAPConnection {

	/** the destination instance */
	protected final JCoDestination destination;
	/** the repository instance */
	protected final JCoRepository repository;
	/** the metadata instance */
	protected ISAPConnectionMetadata metadata;
	/** the bapi metadata service instance */
	protected ISAPBapiMetadataService bapiMetadataService;
	/** the bapi service instance */
	protected ISAPBapiService bapiService;
	/** the bw metadata service instance */
	protected ISAPBWMetadataService bwMetadataService;
	/** the bw service instance */
	protected ISAPBWService bwService;
	/** the idoc metadata service instance */
	protected ISAPIDocMetadataService idocMetadataService;
	/** the idoc service instance */
	protected ISAPIDocService idocService;
	/** the table data service instance */
	protected ISAPTableDataService tableDataService;
	/** the table metadata service instance */
	protected ISAPTableMetadataService tableMetadataService;
	/** the stream service instance */
	protected ISAPStreamService streamService;
	/** the odp service instance */
	protected ISAPODPService odpService;

	/** the transaction instances by thread */
	protected ThreadLocal<ISAPTransaction> transactions;

	/**
	 * Creates a new instance of {@code SAPConnection}.
	 *
	 * @param destination
	 *            the named destination
	 * @throws JCoException
	 *             if an exception occurs
	 */
	public SAPConnection(final JCoDestination destination) throws JCoException {
		// Fetching the repository from the destination can fail with a JCoException, which then
		// leaves the constructor and no connection is created.
		this(destination, destination.getRepository());
	}

	/**
	 * Creates a new instance of {@code SAPConnection}.
	 *
	 * @param destination
	 *            the destination
	 * @param repository
	 *            the repository
	 */
	public SAPConnection(final JCoDestination destination, final JCoRepository repository) {
		this.destination = destination;
		this.repository = repository;

		// init must run after both fields are assigned, because the metadata and every service
		// built there are given this destination or this connection; a subclass overriding init
		// runs it before its own constructor body.
		init();
	}

	/**
	 * Initializes the connection instance by the underlying client.
	 */
	protected void init() {
		metadata = new SAPConnectionMetadata(destination);
		transactions = new ThreadLocal<>();
		bapiMetadataService = new SAPBapiMetadataService(this);
		bapiService = new SAPBapiService(this);
		bwMetadataService = new SAPBWMetadataService(this);
		bwService = new SAPBWService(this);
		idocMetadataService = new SAPIDocMetadataService(this);
		idocService = new SAPIDocService(this);
		tableDataService = new SAPTableDataService(this);
		tableMetadataService = new SAPTableMetadataService(this);
		streamService = new SAPStreamService(this);
		odpService = new SAPODPService(this);
	}

	/**
	 * The lock is on the connection, but the transaction slot is per thread, so each thread can
	 * hold its own transaction at the same time.
	 */
	public synchronized ISAPTransaction beginTransaction() {

		ISAPTransaction transaction = this.transactions.get();

		// a thread may not begin a new transaction while its current one is still alive
		if (transaction != null && transaction.isAlive()) {
			// Returning null, not the live transaction, tells the caller it must finish the
			// current one first; an absent or dead transaction falls through and is replaced.
			return null;
		}

		// The new transaction shares this connection's destination and repository, so it talks to
		// the same SAP system as the services.
		transaction = new SAPTransaction(this.destination, this.repository);
		this.transactions.set(transaction);
		return transaction;
	}

	/**
	 * Nothing is released here; the destination stays registered and usable after close.
	 */
	@Override
	public void close() {
	}

	public ISAPBapiMetadataService getBapiMetadataService() {
		return this.bapiMetadataService;
	}

	public ISAPBapiService getBapiService() {
		return this.bapiService;
	}

	@Override
	public ISAPBWMetadataService getBWMetadataService() {
		return this.bwMetadataService;
	}

	public ISAPBWService getBWService() {
		return this.bwService;
	}

	public JCoDestination getDestination() {
		return this.destination;
	}

	@Override
	public ISAPIDocMetadataService getIDocMetadataService() {
		return this.idocMetadataService;
	}

	public ISAPIDocService getIDocService() {
		return this.idocService;
	}

	public ISAPConnectionMetadata getMetadata() {
		return this.metadata;
	}

	@Override
	public ISAPODPService getODPService() {
		return this.odpService;
	}

	public Properties getProperties() {
		// A null destination gives an empty property set instead of a NullPointerException.
		return this.destination != null ? this.destination.getProperties() : new Properties();
	}

	public JCoRepository getRepository() {
		return this.repository;
	}

	@Override
	public ISAPStreamService getStreamService() {
		return this.streamService;
	}

	public ISAPTableDataService getTableDataService() {
		return this.tableDataService;
	}

	public ISAPTableMetadataService getTableMetadataService() {
		return this.tableMetadataService;
	}

	public ISAPTransaction getTransaction() {
		final ISAPTransaction transaction = this.transactions.get();

		// A transaction that is stored but no longer alive is reported as null, the same as when
		// the thread never began one.
		return transaction != null ? transaction.isAlive() ? transaction : null : null;
	}

	@Override
	public boolean isHana() {
		// This connection type never reports itself as HANA.
		return false;
	}

	public boolean isAlive() {
		try {
			// A successful ping means the destination answers; any JCoException, whether network
			// or logon, counts as not alive rather than being thrown.
			this.destination.ping();
			return true;
		} catch (final JCoException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(512);

		sb.append(getClass().getSimpleName()).append("@").append(Integer.toHexString(hashCode())).append(" [\n");

		final Properties props = this.destination.getProperties();
		// The names come from a set, so the order of the listed properties is not fixed between
		// runs.
		final List<String> propertyNames = new LinkedList<>(props.stringPropertyNames());

		for (int i = 0; i < propertyNames.size(); i++) {
			// The first entry gets a space and the others a comma, so the lines align; for
			// properties a=1 and b=2 this yields "   a=1" and "  ,b=2" on separate lines.
			sb.append("  ").append(i == 0 ? " " : ",").append(propertyNames.get(i)).append("=")
					.append(props.getProperty(propertyNames.get(i))).append("\n");
		}

		sb.append("]");

		return sb.toString();
	}
}
