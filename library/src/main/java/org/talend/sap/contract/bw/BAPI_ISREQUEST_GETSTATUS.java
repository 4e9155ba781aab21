package org.talend.sap.contract.bw;

/**
 * Gets current status for request.
 * 
 */
public interface BAPI_ISREQUEST_GETSTATUS {

    /** BAPI function name */
    public static final String NAME = "BAPI_ISREQUEST_GETSTATUS";

}
