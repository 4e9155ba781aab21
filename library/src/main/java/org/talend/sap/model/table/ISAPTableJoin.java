package org.talend.sap.model.table;

import org.talend.sap.model.FTP_MODE;
import org.talend.sap.model.SAPType;

/**
 * Chained join over SAP tables that is only run through batch. from names the first table. Each
 * addField names its source table and reads a fixed slice of that field. For example, offset 10
 * with length 4 covers the four positions starting at offset 10. The type gives the SAP data type
 * of that slice, and the alias names the output column. The overload with a flag tells whether
 * control characters are replaced. where takes the condition as one string. Unlike the BW
 * requests, fetchSize documents only positive values or 0 for all data.
 */
public interface ISAPTableJoin {

	/**
	 * Adds the field to be fetched from the source table to the join.
	 * 
	 * @param tableName
	 *            SAP source table name.
	 * @param name
	 *            Field name.
	 * @param alias
	 *            Alias name for the field name.
	 * @param offset
	 *            Offset to start fetch field data.
	 * @param length
	 *            Field length to fetch.
	 * @param type
	 *            SAP data type name of the field
	 * @return Self reference.
	 */
	ISAPTableJoin addField(String tableName, String name, String alias, int offset, int length, SAPType type);

	/**
	 * Adds the field to be fetched from the source table to the join.
	 * 
	 * @param tableName
	 *            SAP source table name.
	 * @param name
	 *            Field name.
	 * @param alias
	 *            Alias name for the field name.
	 * @param offset
	 *            Offset to start fetch field data.
	 * @param length
	 *            Field length to fetch.
	 * @param type
	 *            SAP data type name of the field
	 * @param replaceControlCharacter
	 *            Whether SAP replaces control characters in a string field.
	 * @return Self reference.
	 */
	ISAPTableJoin addField(String tableName, String name, String alias, int offset, int length, SAPType type,
			boolean replaceControlCharacter);

	/**
	 * Sets the fetch size used when posting to batch data.
	 * 
	 * @param cacheSize
	 *            A positive value or 0 to read all available data.
	 * @return Self reference.
	 */
	ISAPTableJoin fetchSize(int cacheSize);

	/**
	 * Sets the first table in the join.
	 * 
	 * @param name
	 *            Table name.
	 * @return Self reference.
	 */
	ISAPTableJoin from(String name);

	/**
	 * Sets the WHERE clause for the join table.
	 * 
	 * @param conditions
	 *            Function argument string.
	 * @return Self reference.
	 */
	ISAPTableJoin where(String conditions);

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
	ISAPTableJoin ftp(FTP_MODE mode, String host, int port, String user, String password);

	/**
	 * The initiator method for extraction.
	 * 
	 * @param file
	 *            Directory SAP writes the files to, or null to let SAP choose.
	 * @param name
	 *            File name prefix.
	 * @return A readable batch object.
	 * @throws Exception
	 *             On error case.
	 */
	ISAPBatchData batch(String file, String name) throws Exception;

	/**
	 * The initiator method for extraction.
	 * 
	 * @param file
	 *            Directory SAP writes the files to, or null to let SAP choose.
	 * @param name
	 *            File name prefix.
	 * @param remotePath
	 *            Directory the files are read from over FTP, or null for the SAP directory.
	 * @return A readable batch object.
	 * @throws Exception
	 *             On error case.
	 */
	ISAPBatchData batch(String file, String name, String remotePath) throws Exception;
}
