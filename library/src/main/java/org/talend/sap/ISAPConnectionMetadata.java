package org.talend.sap;

/**
 * The SAP connection meta data.
 * <p>
 * Provides access to meta data properties of the SAP connection like the
 * user or language.
 */
public interface ISAPConnectionMetadata {
	
	/**
	 * Gets language used by this connection. 
	 *
	 * @return The language.
	 */
	public String getLanguage();
	
	/**
	 * Gets the release of the SAP system this connection talks to, e.g. 740.
	 *
	 * @return The partner release.
	 */
	public String getPartnerRelease();
	
	/**
	 * Gets user used by this connection. 
	 *
	 * @return The user.
	 */
	public String getUser();
	
}
