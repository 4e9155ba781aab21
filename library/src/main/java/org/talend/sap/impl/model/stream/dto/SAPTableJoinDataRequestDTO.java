/*
 * Request for joined table data. It adds the join fields and the from and where clause text to the
 * inherited stream settings, without the row limit, skip count and string length of the table data
 * request.
 */
package org.talend.sap.impl.model.stream.dto;

import java.util.List;

import org.talend.sap.impl.model.table.SAPTableJoinField;

public class SAPTableJoinDataRequestDTO extends SAPStreamRequestDTO {

	private List<SAPTableJoinField> fields;

	private String fromClause;

	private String whereClause;

	public List<SAPTableJoinField> getFields() {
		return fields;
	}

	public String getFromClause() {
		return fromClause;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public void setFields(List<SAPTableJoinField> fields) {
		this.fields = fields;
	}

	public void setFromClause(String fromClause) {
		this.fromClause = fromClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}
}
