/*
 * Carries a list of join fields on top of the inherited response type. The list is stored and
 * returned by reference, so changes made through either side are shared.
 */
package org.talend.sap.impl.model.stream.dto;

import java.util.List;

import org.talend.sap.impl.model.table.SAPTableJoinField;

public class SAPTableJoinDataDTO extends SAPStreamResponseDTO {

	private List<SAPTableJoinField> fields;

	public List<SAPTableJoinField> getFields() {
		return fields;
	}

	public void setFields(List<SAPTableJoinField> fields) {
		this.fields = fields;
	}
}
