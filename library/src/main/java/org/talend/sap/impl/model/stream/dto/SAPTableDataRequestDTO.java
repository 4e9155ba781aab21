/*
 * Extends the shared stream request settings with what a table read needs: the join fields, the
 * from and where clause text, a row limit, a skip count and a maximum string length.
 */
package org.talend.sap.impl.model.stream.dto;

import java.util.List;

import org.talend.sap.impl.model.table.SAPTableJoinField;

public class SAPTableDataRequestDTO extends SAPStreamRequestDTO {

	private List<SAPTableJoinField> fields;

	private String fromClause;

	private String whereClause;

	/**
	 * The limits are boxed Integers, so null stays possible for any of them. No setter checks
	 * ranges or signs.
	 */
	private Integer maxRows;

	private Integer skipCount;
	
	private Integer maxStringLength;

	public List<SAPTableJoinField> getFields() {
		return fields;
	}

	public String getFromClause() {
		return fromClause;
	}

	public Integer getMaxRows() {
		return maxRows;
	}
	
	public Integer getMaxStringLength() {
		return maxStringLength;
	}

	public Integer getSkipCount() {
		return skipCount;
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

	public void setMaxRows(Integer maxRows) {
		this.maxRows = maxRows;
	}

	public void setMaxStringLength(Integer maxStringLength) {
		this.maxStringLength = maxStringLength;
	}

	public void setSkipCount(Integer skipCount) {
		this.skipCount = skipCount;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}
}
