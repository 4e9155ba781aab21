package org.talend.sap.model.hana;

/**
 * The outcome of a CSV export: the statement that was run.
 */
public interface ISAPHanaCsvExportResult {

	String getSql();
}
