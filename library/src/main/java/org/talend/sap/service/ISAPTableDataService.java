package org.talend.sap.service;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.table.ISAPTableData;
import org.talend.sap.model.table.ISAPTableJoin;

/**
 * The service library to query data from SAP table objects by providing the table name, as well
 * as field names and filter queries.
 * 
 */
public interface ISAPTableDataService {

	/**
	 * Creates a table join, which runs as a batch job in SAP and is read from the files the job
	 * writes to an FTP server.
	 * 
	 * @return the new table join
	 */
	ISAPTableJoin createJoin();

	/**
	 * Obtains a subset of the columns from the specified table by data filter
	 * 
	 * @param sapTableName the name of SAP table
	 * @param fieldNames a list of column names to read from each row of the table
	 * @param dataFilter the data limiting criteria to pass to the SAP function or null if the data
	 *        filtering is not required
	 * @return the SAP table object containing rows and columns read from the table
	 * @throws SAPException when reading the table fails on the SAP side
	 */
	ISAPTableData getTableData(String sapTableName, List<String> fieldNames, String dataFilter) throws SAPException;

	/**
	 * Obtains a subset of the columns from the specified table by data filter setting the RFC
	 * data row limit.
	 * 
	 * @param sapTableName the name of SAP table
	 * @param fieldNames a list of column names to read from each row of the table
	 * @param dataFilter the data limiting criteria to pass to the SAP function or null if the data
	 *        filtering is not required
	 * @param maxRows the maximum number of rows to read from the table
	 * @return the SAP table object containing rows and columns read from the table
	 * @throws SAPException when reading the table fails on the SAP side
	 */
	ISAPTableData getTableData(String sapTableName, List<String> fieldNames, String dataFilter, Integer maxRows)
			throws SAPException;

	/**
	 * Obtains a subset of the columns from the specified table by data filter setting the RFC
	 * data row limit and applying row-skipping to reach the desired row at the beginning.
	 * 
	 * @param sapTableName the name of SAP table
	 * @param fieldNames a list of column names to read from each row of the table
	 * @param dataFilter the data limiting criteria to pass to the SAP function or null if the data
	 *        filtering is not required
	 * @param maxRows the maximum number of rows to read from the table
	 * @param offsetRows initial number of rows which should be skipped before the first row
	 *        returned in the ISAPTableData object
	 * @return the SAP table object containing rows and columns read from the table
	 * @throws SAPException when reading the table fails on the SAP side
	 */
	ISAPTableData getTableData(
			String sapTableName, List<String> fieldNames, String dataFilter, Integer maxRows, Integer offsetRows
		)
		throws SAPException;
}
