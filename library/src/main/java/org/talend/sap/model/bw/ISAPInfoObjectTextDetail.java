package org.talend.sap.model.bw;

/**
 * The SAP BW info object text detail interface.
 * <p>
 * Defines the text details of SAP BW info objects.
 */
public interface ISAPInfoObjectTextDetail {

	/**
	 * Gets the text table name.
	 * @return The table name.
	 */
	public String getTableName();

	public boolean hasLongText();

	public boolean hasMediumText();

	public boolean hasShortText();

	public boolean isLanguageDependent();

	public boolean isTimeDependent();
}
