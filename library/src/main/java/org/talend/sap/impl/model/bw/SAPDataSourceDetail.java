package org.talend.sap.impl.model.bw;

import java.util.Date;
import java.util.List;

import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.bw.ISAPDataSourceDetail;

/**
 * DataSource with its fields.
 */
public class SAPDataSourceDetail extends SAPDataSource implements ISAPDataSourceDetail {

	/** the fields in transfer order */
	private List<ISAPBWTableField> fields;
	/** the time of the last modification */
	private Date lastModifiedAt;

	public List<ISAPBWTableField> getFields() {
		return fields;
	}

	public Date getLastModifiedAt() {
		return lastModifiedAt;
	}

	public void setFields(List<ISAPBWTableField> fields) {
		this.fields = fields;
	}

	public void setLastModifiedAt(Date lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
	}
}
