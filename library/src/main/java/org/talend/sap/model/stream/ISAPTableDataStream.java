package org.talend.sap.model.stream;

import java.util.List;

import org.talend.sap.model.SAPStreamType;
import org.talend.sap.model.table.ISAPTableJoinField;

/**
 * A table or table-join data stream started in SAP: its GUID, the fields with their offset and
 * length in each record, and the number of threads SAP runs it with.
 */
public interface ISAPTableDataStream extends ISAPStreamMetadata {

	String getId();

	List<ISAPTableJoinField> getFields();

	int getThreadCount();

	SAPStreamType getType();
}
