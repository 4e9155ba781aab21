package org.talend.sap.model.odp;

import org.talend.sap.IGenericDataAccess;
import org.talend.sap.exception.SAPException;
import org.talend.sap.model.FTP_MODE;
import org.talend.sap.model.SAPComparisonOperator;
import org.talend.sap.model.SAPSign;
import org.talend.sap.model.table.ISAPBatchData;

/**
 * Chained request for an operational data provisioning extraction. Selections on different fields
 * are ANDed, and repeating a field adds an OR. For example, two selections on field A and one on
 * field B select (A1 OR A2) AND B. Repeated delta extraction needs both subscriberName and
 * subscriberProcessName before the first deltaExtraction. Set every option, including selections,
 * before calling an extraction method, because those methods start the run. Each extraction method
 * has three forms: one returns a generic data access object, and the other two write a CSV file
 * with a subscription name, with or without an explicit encoding. These throw only SAPException.
 * For fetchSize, a negative value leaves the option unset and 0 reads all data. The ftp option
 * pulls the CSV for HttpFile or DavProxyFile and pushes it for LocalFile. resetSubscription clears
 * the subscription.
 */
public interface ISAPDataServiceRequest {
	/**
	 * Restricts the subscription with a selection criterion. You can add as many as
	 * selection criteria you wish, they will be ANDed each time. If you want to
	 * apply any further OR logic for the same field name, call the same method with
	 * the selection arguments again.
	 * 
	 * @param fieldName
	 *            Source field name to restrict.
	 * @param sign
	 *            Sign of inclusion, see SAPSign enumeration.
	 * @param operator
	 *            Comparison operator, see SAPComparisonOperator enumeration.
	 * @param low
	 *            Low limit.
	 * @param high
	 *            High limit.
	 * @return Self reference.
	 */
	ISAPDataServiceRequest addSelection(String fieldName, SAPSign sign, SAPComparisonOperator operator, String low,
			String high);

	/**
	 * Initiates a delta extraction for the extractor and returns a generic data access object.
	 * 
	 * @return A generic data access object.
	 * @throws SAPException
	 *             On an error case.
	 */
	IGenericDataAccess deltaExtraction() throws SAPException;

	/**
	 * Initiates a delta extraction for the extractor and returns a batch data object.
	 * 
	 * @param file
	 *            CSV file name.
	 * @param name
	 *            internal subscription name.
	 * @return A batch data object.
	 * @throws SAPException
	 *             On an error case.
	 */
	ISAPBatchData deltaExtraction(String file, String name) throws SAPException;

	/**
	 * Initiates a delta extraction for the extractor and returns a batch data object.
	 * 
	 * @param file
	 *            CSV file name.
	 * @param name
	 *            internal subscription name.
	 * @param encoding
	 *            CSV file encoding.
	 * @return A batch data object.
	 * @throws SAPException
	 *             On an error case.
	 */
	ISAPBatchData deltaExtraction(String file, String name, String encoding) throws SAPException;

	/**
	 * Initiates a full extraction for the extractor and returns a generic data access object.
	 * 
	 * @return A generic data access object.
	 * @throws SAPException
	 *             On an error case.
	 */
	IGenericDataAccess fullExtraction() throws SAPException;

	/**
	 * Initiates a full extraction for the extractor and returns a batch data object.
	 * 
	 * @param file
	 *            CSV file name.
	 * @param name
	 *            internal subscription name.
	 * @return A batch data object.
	 * @throws SAPException
	 *             On an error case.
	 */
	ISAPBatchData fullExtraction(String file, String name) throws SAPException;

	/**
	 * Initiates a full extraction for the extractor and returns a batch data object.
	 * 
	 * @param file
	 *            CSV file name.
	 * @param name
	 *            internal subscription name.
	 * @param encoding
	 *            CSV file encoding.
	 * @return A batch data object.
	 * @throws SAPException
	 *             On an error case.
	 */
	ISAPBatchData fullExtraction(String file, String name, String encoding) throws SAPException;

	/**
	 * When posting to batch data, the cacheSize value is used for SAP BW extractor
	 * and ABAP table sources. This value has effect when:
	 * <ul>
	 * <li>The readBatch method of this object is called,</li>
	 * <li>The RFC read function module is called with more than one records.</li>
	 * </ul>
	 * 
	 * @param cacheSize
	 *            A positive value or 0 to read all available data, or
	 *            negative(default) to do not set fetch size in the options.
	 * @return Self reference.
	 */
	ISAPDataServiceRequest fetchSize(int cacheSize);

	/**
	 * Use the given native FTP server in order to pull the CSV file for
	 * HttpFile/DavProxyFile or push the CSV file for LocalFile.
	 * 
	 * @param mode
	 *            FTP connection mode.
	 * @param host
	 *            FTP host.
	 * @param port
	 *            FTP port.
	 * @param user
	 *            FTP user.
	 * @param password
	 *            FTP password.
	 * @return Self reference.
	 */
	ISAPDataServiceRequest ftp(FTP_MODE mode, String host, int port, String user, String password);

	/**
	 * Resets the subscription.
	 * 
	 * @throws SAPException
	 *             On error case.
	 */
	void resetSubscription() throws SAPException;

	/**
	 * The subscriber name is required for repeated delta extraction. Both a
	 * subscriber name and a subscriber process name must be given before the
	 * initial delta extraction is performed.
	 * 
	 * @param name
	 *            String containing the name of the subscriber.
	 * @return Self reference.
	 */
	ISAPDataServiceRequest subscriberName(String name);

	/**
	 * The subscriber process name is required for repeated delta
	 * extraction. Both a subscriber name and a subscriber process name must be
	 * given before the initial delta extraction is performed.
	 * 
	 * @param processName
	 *            String containing the name of the subscriber process name.
	 * @return Self reference.
	 */
	ISAPDataServiceRequest subscriberProcessName(String processName);
}
