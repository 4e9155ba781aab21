package org.talend.sap.impl.odp;

import org.talend.sap.model.SAPDataServiceType;

/**
 * Constants and code mappings shared by the ODP services.
 */
public final class SAPODPUtil {

    /**
     * the subscriber type sent with every ODP call; SAP's own type for replication through the
     * RODPS_REPL functions
     */
    private static final String SUBSCRIBER_TYPE = "RODPS_REPL_TEST";

    private SAPODPUtil() {
    }

    /**
     * @return the subscriber type under which subscriptions are kept in SAP
     */
    public static String getSubscriberType() {
        return SUBSCRIBER_TYPE;
    }

    /**
     * Maps the DataSource type of a SAPI source (TRAN, ATTR, TEXT, HIER) to the data service type.
     *
     * @param type the type code from the source list
     * @return the data service type, or null for an unknown code
     */
    public static SAPDataServiceType getDataServiceType(String type) {
        if (type == null) {
            return null;
        }
        switch (type.trim()) {
        case "TRAN":
            return SAPDataServiceType.TRANSACTION_DATA;
        case "ATTR":
            return SAPDataServiceType.MASTER_DATA_ATTRIBUTES;
        case "TEXT":
            return SAPDataServiceType.MASTER_DATA_TEXTS;
        case "HIER":
            return SAPDataServiceType.HIERARCHIES;
        default:
            return null;
        }
    }

    /**
     * Maps the semantics of an operational data provider (F facts, P attributes, T texts, H
     * hierarchies) to the data service type.
     *
     * @param semantics the semantics code from the ODP list
     * @return the data service type, or null for an unknown code
     */
    public static SAPDataServiceType getDataServiceTypeV2(String semantics) {
        if (semantics == null) {
            return null;
        }
        switch (semantics.trim()) {
        case "F":
            return SAPDataServiceType.TRANSACTION_DATA;
        case "P":
            return SAPDataServiceType.MASTER_DATA_ATTRIBUTES;
        case "T":
            return SAPDataServiceType.MASTER_DATA_TEXTS;
        case "H":
            return SAPDataServiceType.HIERARCHIES;
        default:
            return null;
        }
    }
}
