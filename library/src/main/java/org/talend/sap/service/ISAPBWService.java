package org.talend.sap.service;

import org.talend.sap.bw.ISAPBWDataRequest;
import org.talend.sap.model.bw.request.ISAPAdvancedDataStoreObjectRequest;
import org.talend.sap.model.bw.request.ISAPDataSourceRequest;
import org.talend.sap.model.bw.request.ISAPDataStoreObjectRequest;
import org.talend.sap.model.bw.request.ISAPInfoCubeRequest;
import org.talend.sap.model.bw.request.ISAPInfoObjectAttributeRequest;
import org.talend.sap.model.bw.request.ISAPInfoObjectHierarchyRequest;
import org.talend.sap.model.bw.request.ISAPInfoObjectTextRequest;

/**
 * The library setting up operations based on the SAP BW data.
 * 
 */
public interface ISAPBWService {

	/**
	 * Prepares a builder object reading the data of a SAP BW advanced DataStore Object (ADSO)
	 * through SAP HANA.
	 * 
	 * @param dataStoreObj the name of the ADSO
	 * @return a new builder object
	 */
	ISAPAdvancedDataStoreObjectRequest createAdvancedDataStoreObjectRequest(String dataStoreObj);

	/**
	 * The function builds a data request for querying the data directly from a BW DataSource or
	 * Extract.
	 * 
	 * @param dataRequest the wrapper object containing a request for data transfer from SAP BW
	 * @return a new builder object
	 */
	ISAPDataSourceRequest createDataSourceRequest(ISAPBWDataRequest dataRequest);

	/**
	 * Prepares a builder object querying data of SAP BW DataStore Object (DSO) objects.
	 * 
	 * @param dataStoreObj the name of SAP BW DataStore Object
	 * @return a new builder object
	 */
	ISAPDataStoreObjectRequest createDataStoreObjectRequest(String dataStoreObj);

	/**
	 * Prepares a builder object querying data of SAP BW InfoCube objects.
	 * 
	 * @param infoCube the name of SAP BW InfoCube
	 * @return a new builder object
	 */
	ISAPInfoCubeRequest createInfoCubeRequest(String infoCube);

	/**
	 * Prepares a builder object querying data of SAP BW InfoObject Attribute data structure.
	 * 
	 * @param infoObject the name of SAP BW InfoObject
	 * @return a new builder object
	 */
	ISAPInfoObjectAttributeRequest createInfoObjectAttributeRequest(String infoObject);

	/**
	 * Prepares a builder object querying data of SAP BW InfoObject Hierarchy data structure.
	 * 
	 * @param infoObject the name of SAP BW InfoObject
	 * @return a new builder object
	 */
	ISAPInfoObjectHierarchyRequest createInfoObjectHierarchyRequest(String infoObject);

	/**
	 * Prepares a builder object querying data of SAP BW InfoObject Text data structure.
	 * 
	 * @param infoObject the name of SAP BW InfoObject
	 * @return a new builder object
	 */
	ISAPInfoObjectTextRequest createInfoObjectTextRequest(String infoObject);
}
