package org.talend.sap.service;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.bw.ISAPDataSource;
import org.talend.sap.model.bw.ISAPDataSourceDetail;
import org.talend.sap.model.bw.ISAPDataStoreObject;
import org.talend.sap.model.bw.ISAPDataStoreObjectDetail;
import org.talend.sap.model.bw.ISAPInfoCube;
import org.talend.sap.model.bw.ISAPInfoCubeDetail;
import org.talend.sap.model.bw.ISAPInfoObject;
import org.talend.sap.model.bw.ISAPInfoObjectAttributeDetail;
import org.talend.sap.model.bw.ISAPInfoObjectDetail;
import org.talend.sap.model.bw.ISAPInfoObjectHierarchyDetail;
import org.talend.sap.model.bw.ISAPInfoObjectTextDetail;
import org.talend.sap.model.bw.query.ISAPDataSourceQuery;
import org.talend.sap.model.bw.query.ISAPDataStoreObjectQuery;
import org.talend.sap.model.bw.query.ISAPInfoCubeQuery;
import org.talend.sap.model.bw.query.ISAPInfoObjectQuery;

/**
 * The service library accessing SAP BW object metadata like structure and data type of tables.
 * 
 */
public interface ISAPBWMetadataService {

	/**
	 * Prepares a builder object querying metadata of SAP BW DataSource/Extract objects.
	 * 
	 * @return a new builder object
	 */
	ISAPDataSourceQuery createDataSourceQuery();

	/**
	 * Prepares a builder object querying metadata of SAP BW DataStore Object (DSO) objects.
	 * 
	 * @return a new builder object
	 */
	ISAPDataStoreObjectQuery createDataStoreObjectQuery();

	/**
	 * Prepares a builder object querying metadata of SAP BW InfoCube objects.
	 * 
	 * @return a new builder object
	 */
	ISAPInfoCubeQuery createInfoCubeQuery();

	/**
	 * Prepares a builder object querying metadata of SAP BW InfoObject objects.
	 * 
	 * @return a new builder object
	 */
	ISAPInfoObjectQuery createInfoObjectQuery();

	/**
	 * A specific DataSource/Extract object version based on the properties from the ISAPDataSource
	 * 
	 * @param dataSource the DataSource properties
	 * @return the DataSource metadata
	 * @throws SAPException when retrieving DataSource metadata fails
	 */
	ISAPDataSourceDetail getDataSourceDetail(ISAPDataSource dataSource) throws SAPException;

	/**
	 * A DataSource/Extract object specified by the name.
	 * 
	 * @param name the name of DataSource/Extract
	 * @param dataType the name of DataSource/Extract data type
	 * @return the DataSource metadata
	 * @throws SAPException when retrieving DataSource metadata fails
	 */
	ISAPDataSourceDetail getDataSourceDetailByName(String name, String dataType) throws SAPException;

	/**
	 * A specific DataStoreObject (DSO) version based on the properties from the ISAPDataStoreObject
	 * 
	 * @param dataStore the DataStoreObject properties
	 * @return the DataStoreObject metadata
	 * @throws SAPException when retrieving DataStoreObject metadata fails
	 */
	ISAPDataStoreObjectDetail getDataStoreObjectDetail(ISAPDataStoreObject dataStore) throws SAPException;

	/**
	 * A DataStoreObject (DSO) specified by the name
	 * 
	 * @param dataStoreName the name of DataStoreObject
	 * @return the DataStoreObject metadata
	 * @throws SAPException when retrieving DataStoreObject metadata fails
	 */
	ISAPDataStoreObjectDetail getDataStoreObjectDetailByName(String dataStoreName) throws SAPException;

	/**
	 * A specific InfoCube version based on the properties from the ISAPInfoCube
	 * 
	 * @param infoCube the InfoCube properties
	 * @return the InfoCube metadata
	 * @throws SAPException when retrieving InfoCube metadata fails
	 */
	ISAPInfoCubeDetail getInfoCubeDetail(ISAPInfoCube infoCube) throws SAPException;

	/**
	 * An InfoCube specified by the name.
	 * 
	 * @param infoCubeName the name of InfoCube
	 * @return the InfoCube metadata
	 * @throws SAPException when retrieving InfoCube metadata fails
	 */
	ISAPInfoCubeDetail getInfoCubeDetailByName(String infoCubeName) throws SAPException;

	/**
	 * Obtains the table metadata from an InfoObject Attribute structure
	 * 
	 * @param infoObjectAttributeDetail the attribute properties
	 * @return the table metadata
	 * @throws SAPException when retrieving Attribute metadata fails
	 */
	List<ISAPBWTableField> getInfoObjectAttributeMetadata(ISAPInfoObjectAttributeDetail infoObjectAttributeDetail)
			throws SAPException;

	/**
	 * A specific InfoObject version based on the properties from the ISAPInfoObject
	 * 
	 * @param infoObject the InfoObject properties
	 * @return the InfoObject metadata
	 * @throws SAPException when retrieving InfoObject metadata fails
	 */
	ISAPInfoObjectDetail getInfoObjectDetail(ISAPInfoObject infoObject) throws SAPException;

	/**
	 * An InfoObject specified by the name.
	 * 
	 * @param name the name of InfoObject
	 * @return the InfoObject metadata
	 * @throws SAPException when retrieving InfoObject metadata fails
	 */
	ISAPInfoObjectDetail getInfoObjectDetailByName(String name) throws SAPException;

	/**
	 * Obtains the table metadata from an InfoObject Hierarchy structure
	 * 
	 * @param infoObjectHierarchyDetail the hierarchy properties
	 * @return the table metadata
	 * @throws SAPException when retrieving Hierarchy metadata fails
	 */
	List<ISAPBWTableField> getInfoObjectHierarchyMetadata(ISAPInfoObjectHierarchyDetail infoObjectHierarchyDetail)
			throws SAPException;

	/**
	 * Obtains the table metadata from an InfoObject Text structure
	 * 
	 * @param infoObjectTextDetail the text properties
	 * @return the table metadata
	 * @throws SAPException when retrieving Text metadata fails
	 */
	List<ISAPBWTableField> getInfoObjectTextMetadata(ISAPInfoObjectTextDetail infoObjectTextDetail)
			throws SAPException;
}
