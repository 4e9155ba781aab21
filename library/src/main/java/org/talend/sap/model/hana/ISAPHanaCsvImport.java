package org.talend.sap.model.hana;

/**
 * Chained builder of a CSV file import into a HANA table; importInto runs it.
 */
public interface ISAPHanaCsvImport {

	ISAPHanaCsvImport batchSize(int batchSize);

	ISAPHanaCsvImport delimiterField(String delimiterField);

	ISAPHanaCsvImport delimiterRecord(String delimiterRecord);

	ISAPHanaCsvImport errorLogFile(String errorLogFile);

	ISAPHanaCsvImport formatDate(String formatDate);

	ISAPHanaCsvImport formatTime(String formatTime);

	ISAPHanaCsvImportResult importInto(String schemaName, String tableName);

	ISAPHanaCsvImportResult importInto(String tableName);

	ISAPHanaCsvImport skipRows(int skipRows);

	ISAPHanaCsvImport threadSize(int threadSize);
}
