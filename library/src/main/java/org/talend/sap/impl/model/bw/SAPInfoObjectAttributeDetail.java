/*
 * Read-only attribute view over an SAPInfoObjectDetail; each getter reads the wrapped detail's
 * fields at call time, so later setter calls show through.
 */
package org.talend.sap.impl.model.bw;

import org.talend.sap.model.bw.ISAPInfoObjectAttributeDetail;

public class SAPInfoObjectAttributeDetail implements ISAPInfoObjectAttributeDetail {

	private final SAPInfoObjectDetail detail;

	public SAPInfoObjectAttributeDetail(SAPInfoObjectDetail detail) {
		this.detail = detail;
	}

	public String getTableName() {
		return detail.attrTableName;
	}

	public boolean isTimeDependent() {
		return detail.timeDependentAttr;
	}

}
