package org.talend.sap.model.bw.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.SAPInfoCubeType;
import org.talend.sap.model.bw.ISAPInfoCube;

/**
 * Query of SAP BW InfoCubes. Conditions are patterns ('*' as wildcard).
 */
public interface ISAPInfoCubeQuery {

	ISAPInfoCubeQuery description(String condition);

	ISAPInfoCubeQuery name(String condition);

	ISAPInfoCubeQuery type(SAPInfoCubeType type);

	List<ISAPInfoCube> query() throws SAPException;
}
