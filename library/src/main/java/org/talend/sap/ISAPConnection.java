package org.talend.sap;

import java.util.Properties;

import org.talend.sap.service.ISAPBWMetadataService;
import org.talend.sap.service.ISAPBWService;
import org.talend.sap.service.ISAPBapiMetadataService;
import org.talend.sap.service.ISAPBapiService;
import org.talend.sap.service.ISAPIDocMetadataService;
import org.talend.sap.service.ISAPIDocService;
import org.talend.sap.service.ISAPODPService;
import org.talend.sap.service.ISAPStreamService;
import org.talend.sap.service.ISAPTableDataService;
import org.talend.sap.service.ISAPTableMetadataService;

/**
 * Handle to one SAP system, from which every data and metadata service is obtained. The PROP_
 * constants are key names for the Properties that getProperties returns. The jco.client keys carry
 * the logon values and the jco.destination keys the pooling and expiration settings, following SAP
 * Java Connector naming. The api keys switch options of this library. PROP_PASSWORD is one of
 * these keys, so the returned properties can hold the logon password; keep them out of logs and
 * messages. getTransaction is documented for an open connection only, while beginTransaction
 * starts a new transaction. Call isAlive first when the connection may already have been closed.
 */
public interface ISAPConnection {

	/**
	 * A flag to get the HANA availability.
	 * 
	 * @return True if HANA is available.
	 */
	boolean isHana();

	/**
	 * Closes the connection.
	 */
	void close();

	/**
	 * If the connection is open, it returns the current transaction object.
	 * 
	 * @return An ISAPTransaction object.
	 */
	ISAPTransaction getTransaction();

	/**
	 * Connection liveness test.
	 * 
	 * @return True if open.
	 */
	boolean isAlive();

	/**
	 * It initiates a new transaction.
	 * 
	 * @return A new transaction object.
	 */
	ISAPTransaction beginTransaction();

	/**
	 * It returns the meta data for the current connection.
	 * 
	 * @return A connection meta data object.
	 */
	ISAPConnectionMetadata getMetadata();

	/**
	 * It returns the BAPI service.
	 * 
	 * @return Instance of ISAPBapiService
	 */
	ISAPBapiService getBapiService();

	/**
	 * It returns the SAP tables service.
	 * 
	 * @return Instance of ISAPTableDataService
	 */
	ISAPTableDataService getTableDataService();

	/**
	 * It returns the BAPI meta data service.
	 * 
	 * @return Instance of ISAPBapiMetadataService
	 */
	ISAPBapiMetadataService getBapiMetadataService();

	/**
	 * It returns the SAP tables meta data service.
	 * 
	 * @return Instance of ISAPTableMetadataService
	 */
	ISAPTableMetadataService getTableMetadataService();

	/**
	 * It returns the SAP Business Warehouse service.
	 * 
	 * @return Instance of ISAPBWService
	 */
	ISAPBWService getBWService();

	/**
	 * It returns the SAP Business Warehouse meta data service.
	 * 
	 * @return Instance of ISAPBWMetadataService
	 */
	ISAPBWMetadataService getBWMetadataService();

	/**
	 * It returns the IDoc service.
	 * 
	 * @return Instance of ISAPIDocService
	 */
	ISAPIDocService getIDocService();

	/**
	 * It returns the IDoc meta data service.
	 * 
	 * @return Instance of ISAPIDocMetadataService
	 */
	ISAPIDocMetadataService getIDocMetadataService();

	/**
	 * It returns the stream service.
	 * 
	 * @return Instance of ISAPStreamService
	 */
	ISAPStreamService getStreamService();

	/**
	 * It return the operational data provisioning service.
	 * 
	 * @return Instance of ISAPODPService
	 */
	ISAPODPService getODPService();

	/**
	 * Return the connection parameters used to connect to the SAP server.
	 * 
	 * @return Connection properties.
	 */
	Properties getProperties();

	/**
	 * Connection attribute for application server host.
	 */
	String PROP_APPLICATION_SERVER_HOST = "jco.client.ashost";
	/**
	 * Connection attribute for client.
	 */
	String PROP_CLIENT = "jco.client.client";
	/**
	 * Connection attribute for language.
	 */
	String PROP_LANGUAGE = "jco.client.lang";
	/**
	 * Connection attribute for password.
	 */
	String PROP_PASSWORD = "jco.client.passwd";
	/**
	 * Connection attribute for system number.
	 */
	String PROP_SYSTEM_NUMBER = "jco.client.sysnr";
	/**
	 * Connection attribute for user.
	 */
	String PROP_USER = "jco.client.user";
	/**
	 * The period for the connection monitor to ping the SAP system.
	 */
	String PROP_EXPIRATION_PERIOD = "jco.destination.expiration_check_period";
	/**
	 * Maximum time threshold during which a connection can be inactive.
	 */
	String PROP_EXPIRATION_TIME = "jco.destination.expiration_time";
	/**
	 * The maximum time slice that the request can be left waiting on the
	 * client.
	 */
	String PROP_MAX_GET_TIME = "jco.destination.max_get_client_time";
	/**
	 * The re-usable peak connection limit when open connection is exceeding the
	 * pool capacity.
	 */
	String PROP_PEAK_LIMIT = "jco.destination.peak_limit";
	/**
	 * Total re-usable connection limit.
	 */
	String PROP_POOL_CAPACITY = "jco.destination.pool_capacity";
	/**
	 * XSD generator include all available fields, inactive and active with
	 * comments.
	 */
	String PROP_API_INCLUDE_XSD_COMMENTS = "api.include_xsd_comments";
	/**
	 * Use the 'z_talend_read_table' function module for data access.
	 */
	String PROP_API_Z_TALEND_READ_TABLE = "api.use_z_talend_read_table";
}
