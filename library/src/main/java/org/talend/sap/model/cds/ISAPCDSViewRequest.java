package org.talend.sap.model.cds;

import org.talend.sap.IGenericDataAccess;
import org.talend.sap.exception.SAPException;
import org.talend.sap.model.FTP_MODE;
import org.talend.sap.model.table.ISAPBatchData;

/**
 * Chained request on a CDS view: set fields, parameters and options, then read the rows with
 * request, or have SAP write them to FTP files with requestBatch.
 */
public interface ISAPCDSViewRequest {

	ISAPCDSViewRequest addField(String fieldName);

	ISAPCDSViewRequest addParameter(String parameterName, String parameterValue);

	IGenericDataAccess request() throws SAPException;

	/**
	 * @param prefix the prefix of the files SAP writes
	 * @param maxJobDelay the longest delay of the background job, sent only if above 10
	 * @return the rows read from the files
	 * @throws SAPException when the SAP call fails
	 */
	ISAPBatchData requestBatch(String prefix, Integer maxJobDelay) throws SAPException;

	ISAPCDSViewRequest setFetchSize(Integer fetchSize);

	ISAPCDSViewRequest setFtp(FTP_MODE mode, String host, int port, String username, String password);

	ISAPCDSViewRequest setMaxRows(Integer maxRows);

	ISAPCDSViewRequest setMaxStringLength(Integer maxStringLength);

	ISAPCDSViewRequest setReplaceControlCharacter(boolean replaceControlCharacter);

	ISAPCDSViewRequest setSkipCount(Integer skipCount);

	ISAPCDSViewRequest setStartTimeoutInMs(Long startTimeoutInMs);

	ISAPCDSViewRequest setWaitTimeoutInMs(Long waitTimeoutInMs);

	ISAPCDSViewRequest setWhereClause(String whereClause);

	ISAPCDSViewRequest setTrim(boolean trim);
}
