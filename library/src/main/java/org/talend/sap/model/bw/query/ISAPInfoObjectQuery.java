package org.talend.sap.model.bw.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.SAPInfoObjectType;
import org.talend.sap.model.bw.ISAPInfoObject;

/**
 * Query of SAP BW InfoObjects. Conditions are patterns ('*' as wildcard).
 */
public interface ISAPInfoObjectQuery {

	ISAPInfoObjectQuery description(String condition);

	ISAPInfoObjectQuery name(String condition);

	ISAPInfoObjectQuery type(SAPInfoObjectType type);

	List<ISAPInfoObject> query() throws SAPException;
}
