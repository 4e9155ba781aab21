package org.talend.sap.service;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.odp.ISAPDataService;
import org.talend.sap.model.odp.ISAPDataServiceMetadata;

/**
 * Searches the data services (ODP sources) of an SAP system and reads their metadata.
 */
public interface ISAPODPService {

	/**
	 * @param dataService the data service to describe
	 * @return its fields and supported extraction modes
	 * @throws SAPException when the SAP call fails
	 */
	ISAPDataServiceMetadata getDataServiceMetadata(ISAPDataService dataService) throws SAPException;

	/**
	 * @param dataServiceName the name of the data service to describe
	 * @return its fields and supported extraction modes
	 * @throws SAPException when the SAP call fails
	 */
	ISAPDataServiceMetadata getDataServiceMetadataByName(String dataServiceName) throws SAPException;

	/**
	 * @return true if the SAP system offers the functions of this service
	 */
	boolean isAvailable();

	/**
	 * @param conditionOnName a name pattern with '*' as wildcard; null or empty lists all
	 * @return the matching data services
	 * @throws SAPException when the SAP call fails
	 */
	List<ISAPDataService> searchDataServices(String conditionOnName) throws SAPException;
}
