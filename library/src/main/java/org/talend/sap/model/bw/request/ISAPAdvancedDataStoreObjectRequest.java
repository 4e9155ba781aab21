package org.talend.sap.model.bw.request;

import org.talend.sap.IGenericDataAccess;

/**
 * Request reading the active data of an advanced DataStore Object (ADSO) through SAP HANA.
 */
public interface ISAPAdvancedDataStoreObjectRequest {

	ISAPAdvancedDataStoreObjectRequest addField(String fieldName);

	IGenericDataAccess readable();
}
