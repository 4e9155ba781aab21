package org.talend.sap.service;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.table.ISAPTable;
import org.talend.sap.model.table.ISAPTableMetadata;
import org.talend.sap.model.table.ISAPTableRelation;

/**
 * The service library to read the data dictionary: table structures, foreign key relations and
 * the search for tables by name and description.
 * 
 */
public interface ISAPTableMetadataService {

	/**
	 * Lists the fields of other tables that use the given table as their check table
	 * 
	 * @param tableName the name of the check table; empty or "*" lists every relation
	 * @return the relations found
	 * @throws SAPException when reading the relations fails on the SAP side
	 */
	List<ISAPTableRelation> getForeignKeyRelations(String tableName) throws SAPException;

	/**
	 * Reads the structure of the given table
	 * 
	 * @param table the table, as found by {@link #searchTables(String, String)}
	 * @return the table structure
	 * @throws SAPException when the table is unknown or reading it fails on the SAP side
	 */
	ISAPTableMetadata getTableMetadata(ISAPTable table) throws SAPException;

	/**
	 * Reads the structure of the table with the given name
	 * 
	 * @param tableName the name of SAP table
	 * @return the table structure
	 * @throws SAPException when the table is unknown or reading it fails on the SAP side
	 */
	ISAPTableMetadata getTableMetadataByName(String tableName) throws SAPException;

	/**
	 * Searches tables by name and description in the logon language
	 * 
	 * @param conditionOnName the name pattern, "*" as wildcard, or null for any name
	 * @param conditionOnDescription the description pattern, "*" as wildcard, or null for any
	 *        description
	 * @return the tables found
	 * @throws SAPException when the search fails on the SAP side
	 */
	List<ISAPTable> searchTables(String conditionOnName, String conditionOnDescription) throws SAPException;
}
