package org.talend.sap.model.bw.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.bw.ISAPDataStoreObject;

/**
 * Query of SAP BW DataStore Objects (DSO). Conditions are patterns ('*' as wildcard).
 */
public interface ISAPDataStoreObjectQuery {

	ISAPDataStoreObjectQuery description(String condition);

	ISAPDataStoreObjectQuery name(String condition);

	List<ISAPDataStoreObject> query() throws SAPException;
}
