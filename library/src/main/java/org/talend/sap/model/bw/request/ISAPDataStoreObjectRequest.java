package org.talend.sap.model.bw.request;

import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.model.FTP_MODE;
import org.talend.sap.model.SAPComparisonOperator;
import org.talend.sap.model.SAPSign;
import org.talend.sap.model.bw.ISAPFilterOption;
import org.talend.sap.model.table.ISAPBatchData;

/**
 * Chained request against a BW data store object. Setters return the request, and readable,
 * readableBatch, writable or delete run it. For fetchSize and maxRows, a negative value (the
 * default) leaves the option unset and 0 means all rows.
 */
public interface ISAPDataStoreObjectRequest {
	/**
	 * Adds the field to be fetched from the source.
	 * 
	 * @param fieldName
	 *            Field name.
	 * @return a data store object request
	 */
	ISAPDataStoreObjectRequest addField(String fieldName);

	/**
	 * Adds a single value or range filter to the request
	 * 
	 * @param fieldName
	 *            Field name.
	 * @param sign
	 *            Sign of inclusion, see SAPSign enumeration.
	 * @param operator
	 *            Comparison operator, see SAPComparisonOperator enumeration.
	 * @param low
	 *            Low limit.
	 * @param high
	 *            High limit.
	 * @return a data store object request
	 */
	ISAPDataStoreObjectRequest addFilter(String fieldName, SAPSign sign, SAPComparisonOperator operator, String low,
			String high);

	/**
	 * Adds a single filter option to the request.
	 * 
	 * @param filter
	 *            A filter option.
	 * @return a data store object request
	 * @see ISAPFilterOption
	 */
	ISAPDataStoreObjectRequest addFilter(ISAPFilterOption filter);

	/**
	 * Returns the request for chaining, like the other setters.
	 */
	ISAPDataStoreObjectRequest all();

	/**
	 * Runs the request instead of configuring it. Failures surface as SAPException.
	 */
	int delete() throws SAPException;

	/**
	 * The cacheSize value is used for SAP BW data stores. This value has effect
	 * when:
	 * <ul>
	 * <li>The readBatch method of this object is called,</li>
	 * <li>The RFC read function module is called with more than one records.</li>
	 * </ul>
	 * 
	 * @param cacheSize
	 *            A positive value or 0 to read all available data, or
	 *            negative(default) to do not set fetch size in the options.
	 * @return This request object.
	 */
	ISAPDataStoreObjectRequest fetchSize(int cacheSize);

	/**
	 * When this option set, the DSO will write the data into the given host path
	 * via FTP protocol instead of using RFC or streaming.
	 * 
	 * @param mode
	 *            FTP mode
	 * @param host
	 *            FTP host or localhost to write DSO data.
	 * @param port
	 *            FTP port, start value.
	 * @param user
	 *            FTP user
	 * @param password
	 *            FTP password
	 * @return a data store object request
	 */
	ISAPDataStoreObjectRequest ftp(FTP_MODE mode, String host, int port, String user, String password);

	/**
	 * When this option is set, the BW table data access will limit the total
	 * number of delivered rows.
	 * 
	 * @param maxRows
	 *            A positive value or 0 for all, or negative(default) to do not set
	 *            max rows in the options.
	 * @return a data store object request
	 */
	ISAPDataStoreObjectRequest maxRows(int maxRows);

	/**
	 * Insert, update and upsert select how data given through writable is applied.
	 */
	ISAPDataStoreObjectRequest modeInsert();

	ISAPDataStoreObjectRequest modeUpdate();

	ISAPDataStoreObjectRequest modeUpsert();

	/**
	 * Runs the read, so fields, filters and limits must be set before this call.
	 */
	ISAPBWTableDataReadable readable() throws SAPException;

	/**
	 * The batch form can throw any Exception, not only SAPException.
	 */
	ISAPBatchData readableBatch(String path, String filename) throws Exception;

	/**
	 * Same as the two-argument form, with the directory the files are read from over FTP, or null for the
	 * directory SAP writes them to.
	 */
	ISAPBatchData readableBatch(String path, String filename, String remotePath) throws Exception;

	/**
	 * Runs the write side; choose the mode with the mode methods first.
	 */
	ISAPBWTableDataWritable writable() throws SAPException;
}
