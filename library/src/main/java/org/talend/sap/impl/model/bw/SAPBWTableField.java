package org.talend.sap.impl.model.bw;

import org.talend.sap.impl.bw.SAPBWUtil;
import org.talend.sap.impl.model.table.SAPTableFieldMetadata;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.table.ISAPTableFieldMetadata;

/**
 * Field of a BW object. A field copied from DDIC metadata keeps the DDIC name as name and technical
 * name; the logical name is the InfoObject name (e.g. "0MATERIAL" for "MATERIAL"), and the name of a
 * field that has only a logical name.
 */
public class SAPBWTableField extends SAPTableFieldMetadata implements ISAPBWTableField {

	/** the logical name */
	private String logicalName;
	/** the column name in the SAP table */
	private String technicalName;

	public SAPBWTableField() {
		super();
	}

	public SAPBWTableField(ISAPTableFieldMetadata field) {
		super(field);
		this.technicalName = field.getName();
	}

	@Override
	public String getName() {
		String name = super.getName();
		return name != null ? name : logicalName;
	}

	public String getNameForTalend() {
		return SAPBWUtil.replaceName(logicalName != null ? logicalName : getName());
	}

	public String getTechnicalName() {
		return technicalName;
	}

	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}

	public void setTechnicalName(String technicalName) {
		this.technicalName = technicalName;
	}
}
