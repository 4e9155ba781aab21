package org.talend.sap.impl.model.bw;

import org.talend.sap.impl.bw.SAPBWUtil;
import org.talend.sap.impl.model.table.SAPTableFieldMetadata;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.table.ISAPTableFieldMetadata;

/**
 * Field of a BW object. Its name is the logical name; a field copied from DDIC metadata keeps the
 * DDIC name as technical name.
 */
public class SAPBWTableField extends SAPTableFieldMetadata implements ISAPBWTableField {

	/** the column name in the SAP table */
	private String technicalName;

	public SAPBWTableField() {
		super();
	}

	public SAPBWTableField(ISAPTableFieldMetadata field) {
		super(field);
		this.technicalName = field.getName();
	}

	public String getNameForTalend() {
		return SAPBWUtil.replaceName(getName());
	}

	public String getTechnicalName() {
		return technicalName;
	}

	/**
	 * The logical name is the name of a BW field.
	 */
	public void setLogicalName(String logicalName) {
		setName(logicalName);
	}

	public void setTechnicalName(String technicalName) {
		this.technicalName = technicalName;
	}
}
