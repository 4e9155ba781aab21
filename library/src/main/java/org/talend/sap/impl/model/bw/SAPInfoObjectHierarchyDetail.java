/*
 * Read-only hierarchy view over an SAPInfoObjectDetail, returned by getHierarchyDetail; each
 * getter reads the shared detail's table name, reference characteristic and time-dependency flag
 * at call time.
 */
package org.talend.sap.impl.model.bw;

import org.talend.sap.model.bw.ISAPInfoObjectHierarchyDetail;

public class SAPInfoObjectHierarchyDetail implements ISAPInfoObjectHierarchyDetail {

	private final SAPInfoObjectDetail detail;

	public SAPInfoObjectHierarchyDetail(SAPInfoObjectDetail detail) {
		this.detail = detail;
	}

	public String getTableName() {
		return detail.hierarchyTableName;
	}

	public String getReferenceCharacteristic() {
		return detail.referenceCharacteristic;
	}

	public boolean isTimeDependent() {
		return detail.timeDependentHierarchy;
	}

}
