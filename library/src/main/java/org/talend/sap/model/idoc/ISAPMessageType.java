package org.talend.sap.model.idoc;

import java.util.List;

/**
 * The SAP message type interface.
 * <p>
 * A message type with the IDoc types assigned to it.
 */
public interface ISAPMessageType {

	/**
	 * @return The description.
	 */
	public String getDescription();

	/**
	 * @return The IDoc types assigned to this message type.
	 */
	public List<ISAPIDocType> getIDocTypes();

	/**
	 * @return The message type name.
	 */
	public String getName();

}
