/*
 * Maps each JCo parameter list kind to the XML tag that stands for it, so that XML parsing and XML
 * building share one naming scheme. IMPORT and EXPORT use the tags INPUT and OUTPUT, not their
 * constant names.
 */
package org.talend.sap.impl.model.bapi.parameter;

public enum SAPParameterListType {
	
	IMPORT("INPUT"),
	TABLES("TABLES"),
	CHANGING("CHANGING"),
	EXPORT("OUTPUT");

	private String tagName;
	
	public static SAPParameterListType getByTagName(String tagName) {
		for (SAPParameterListType type : values()) {
			if (type.tagName().equals(tagName)) {
				return type;
			}
		}
		// The match is exact and case-sensitive; callers rely on this message-less exception to
		// detect unknown tags.
		throw new IllegalArgumentException();
	}
	
	private SAPParameterListType(String tagName) {
		this.tagName = tagName;
	}
	
	public String tagName() {
		return tagName;
	}

}
