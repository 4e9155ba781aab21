package org.talend.sap.model.bw.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.SAPDataSourceType;
import org.talend.sap.model.bw.ISAPDataSource;

/**
 * Query of SAP BW DataSources. Conditions on names are patterns ('*' as wildcard).
 */
public interface ISAPDataSourceQuery {

	ISAPDataSourceQuery description(String condition);

	ISAPDataSourceQuery name(String condition);

	ISAPDataSourceQuery sourceSystem(String condition);

	ISAPDataSourceQuery type(SAPDataSourceType type);

	List<ISAPDataSource> query() throws SAPException;
}
