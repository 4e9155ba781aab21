/*
 * Provides a connection limited to IDoc work. The init override builds only the connection
 * metadata, a per-thread transaction holder, and the IDoc metadata and IDoc services. Each
 * non-IDoc service getter overridden here throws UnsupportedOperationException with the same hint,
 * and so does getTransaction. The IDoc service getters are not overridden in this class.
 */
package org.talend.sap.impl.idoc;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;

import org.talend.sap.ISAPTransaction;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPConnectionMetadata;
import org.talend.sap.impl.service.SAPIDocMetadataService;
import org.talend.sap.impl.service.SAPIDocService;
import org.talend.sap.service.ISAPBWMetadataService;
import org.talend.sap.service.ISAPBWService;
import org.talend.sap.service.ISAPBapiMetadataService;
import org.talend.sap.service.ISAPBapiService;
import org.talend.sap.service.ISAPODPService;
import org.talend.sap.service.ISAPStreamService;
import org.talend.sap.service.ISAPTableDataService;
import org.talend.sap.service.ISAPTableMetadataService;

/**
 * A connection that offers only IDoc metadata and IDoc services. All other service getters throw
 * with a hint.
 */
public class SAPIDocConnection extends SAPConnection {

    /**
     * Every rejecting getter uses this message, which points callers to the factory method that
     * takes Properties.
     */
    private static final String HINT = "For other services, use ISAPConnectionFactory#createConnection(Properties properties) instead!";

    public SAPIDocConnection(final JCoDestination destination) throws JCoException {
        super(destination);
    }

    /**
     * Overrides the base setup, so only these objects are built for this connection type.
     */
    @Override
    protected void init() {

        // Only metadata, the transaction slot and the two IDoc services are created here.
        this.metadata = new SAPConnectionMetadata(destination);
        // One ThreadLocal is shared across threads, and each thread sees its own transaction slot.
        this.transactions = new ThreadLocal<>();
        this.idocMetadataService = new SAPIDocMetadataService(this);
        this.idocService = new SAPIDocService(this);
    }

    @Override
    public ISAPBapiMetadataService getBapiMetadataService() {
        throw new UnsupportedOperationException(HINT);
    }

    @Override
    public ISAPBapiService getBapiService() {
        throw new UnsupportedOperationException(HINT);
    }

    @Override
    public ISAPBWMetadataService getBWMetadataService() {
        throw new UnsupportedOperationException(HINT);
    }

    @Override
    public ISAPBWService getBWService() {
        throw new UnsupportedOperationException(HINT);
    }

    @Override
    public ISAPODPService getODPService() {
        throw new UnsupportedOperationException(HINT);
    }

    @Override
    public ISAPStreamService getStreamService() {
        throw new UnsupportedOperationException(HINT);
    }

    @Override
    public ISAPTableDataService getTableDataService() {
        throw new UnsupportedOperationException(HINT);
    }

    @Override
    public ISAPTableMetadataService getTableMetadataService() {
        throw new UnsupportedOperationException(HINT);
    }

    /**
     * A transaction slot is created in init, but the getter still refuses with the same hint as
     * the service getters.
     */
    @Override
    public ISAPTransaction getTransaction() {
        throw new UnsupportedOperationException(HINT);
    }
}
