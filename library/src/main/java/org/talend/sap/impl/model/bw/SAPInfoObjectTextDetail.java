/*
 * Read-only text view over an SAPInfoObjectDetail, returned by getTextDetail; getters read the
 * shared detail's text table name and its length, language and time flags at call time, so later
 * setter calls show through.
 */
package org.talend.sap.impl.model.bw;

import org.talend.sap.model.bw.ISAPInfoObjectTextDetail;

public class SAPInfoObjectTextDetail implements ISAPInfoObjectTextDetail {

	private final SAPInfoObjectDetail detail;

	public SAPInfoObjectTextDetail(SAPInfoObjectDetail detail) {
		this.detail = detail;
	}

	public String getTableName() {
		return detail.textTableName;
	}

	public boolean hasLongText() {
		return detail.longText;
	}

	public boolean hasMediumText() {
		return detail.mediumText;
	}

	public boolean hasShortText() {
		return detail.shortText;
	}

	public boolean isLanguageDependent() {
		return detail.languageDependentText;
	}

	public boolean isTimeDependent() {
		return detail.timeDependentText;
	}

}
