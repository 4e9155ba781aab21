package org.talend.sap.model.odp;

import java.util.List;

/**
 * The fields of a data service and the extraction modes it supports.
 */
public interface ISAPDataServiceMetadata extends ISAPDataService {

	List<ISAPDataServiceField> getFields();

	boolean supportsDeltaExtraction();

	boolean supportsFullExtraction();
}
