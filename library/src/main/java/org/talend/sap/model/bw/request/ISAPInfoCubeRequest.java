package org.talend.sap.model.bw.request;

import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.model.FTP_MODE;
import org.talend.sap.model.SAPComparisonOperator;
import org.talend.sap.model.SAPSign;
import org.talend.sap.model.bw.ISAPFilterOption;
import org.talend.sap.model.table.ISAPBatchData;

/**
 * Read-only counterpart of ISAPDataStoreObjectRequest. It has the same field, filter, fetch size,
 * FTP and row limit options, but no write modes, writable or delete. A negative fetchSize or
 * maxRows leaves the option unset, and 0 means all rows.
 */
public interface ISAPInfoCubeRequest {

	/**
	 * Adds the field to be fetched from the source.
	 * 
	 * @param fieldName
	 *            Field name.
	 * @return An info-cube request object.
	 */
	ISAPInfoCubeRequest addField(String fieldName);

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
	 * @return An info-cube request object.
	 */
	ISAPInfoCubeRequest addFilter(String fieldName, SAPSign sign, SAPComparisonOperator operator, String low,
			String high);

	/**
	 * Adds a single filter option to the request.
	 * 
	 * @param filter
	 *            A filter option.
	 * @return An info-cube request object.
	 * @see ISAPFilterOption
	 */
	ISAPInfoCubeRequest addFilter(ISAPFilterOption filter);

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
	 * @return An info-cube request object.
	 */
	ISAPInfoCubeRequest fetchSize(int cacheSize);

	/**
	 * When this option set, the info-cube data will be written into the given
	 * host path via FTP protocol instead of using RFC or streaming.
	 * 
	 * @param mode
	 *            FTP mode
	 * @param host
	 *            FTP host or localhost to write info-cube data.
	 * @param port
	 *            FTP port, start value.
	 * @param user
	 *            FTP user
	 * @param password
	 *            FTP password
	 * @return An info-cube request object.
	 */
	ISAPInfoCubeRequest ftp(FTP_MODE mode, String host, int port, String user, String password);

	/**
	 * When this option is set, the BW table data access will limit the total
	 * number of delivered rows.
	 * 
	 * @param maxRows
	 *            A positive value or 0 for all, or negative(default) to do not set
	 *            max rows in the options.
	 * @return An info-cube request object.
	 */
	ISAPInfoCubeRequest maxRows(int maxRows);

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

}
