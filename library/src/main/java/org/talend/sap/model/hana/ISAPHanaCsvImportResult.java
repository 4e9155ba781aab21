package org.talend.sap.model.hana;

/**
 * The outcome of a CSV import: the statement that was run.
 */
public interface ISAPHanaCsvImportResult {

	String getSql();
}
