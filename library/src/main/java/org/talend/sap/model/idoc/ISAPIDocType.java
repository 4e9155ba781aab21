package org.talend.sap.model.idoc;

/**
 * The SAP IDoc type interface.
 * <p>
 * A basic IDoc type, or a basic type with an extension, in a release.
 */
public interface ISAPIDocType {

	/**
	 * @return The description.
	 */
	public String getDescription();

	/**
	 * @return The extension name or {@code null} for a basic type.
	 */
	public String getExtensionName();

	/**
	 * @return The IDoc type name.
	 */
	public String getName();

	/**
	 * @return The release.
	 */
	public String getRelease();

}
