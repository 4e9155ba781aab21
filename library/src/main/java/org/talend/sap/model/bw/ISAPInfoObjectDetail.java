package org.talend.sap.model.bw;

import java.util.Date;
import java.util.List;

/**
 * The SAP BW info object detail interface.
 * <p>
 * Defines the details of SAP BW info objects.
 */
public interface ISAPInfoObjectDetail extends ISAPInfoObject {

	/**
	 * Returns this info object as info object field.
	 *  
	 * @return The info object field.
	 */
	public ISAPInfoObjectField asField();
	
	/**
	 * Gets detail for the attribute part of this info object.
	 * @return The attribute detail.
	 */
	public ISAPInfoObjectAttributeDetail getAttributeDetail();

	/**
	 * Gets the names of the active attributes in position order.
	 * @return The attribute names.
	 */
	public List<String> getAttributeNames();

	/**
	 * Gets the names of the active compound info objects in position order.
	 * @return The compound names.
	 */
	public List<String> getCompoundNames();
	
	/**
	 * Gets detail for the hierarchy part of this info object.
	 * @return The hierarchy detail.
	 */
	public ISAPInfoObjectHierarchyDetail getHierarchyDetail();
	
	/**
	 * Gets the time when this info object was last modified. 
	 * @return The time of the last modification.
	 */
	public Date getLastModifiedAt();
	
	/**
	 * Gets the user which last modified this info object. 
	 * @return The user of the last modification.
	 */
	public String getLastModifiedBy();
	
	/**
	 * Gets the owner of this info object. 
	 * @return The owner.
	 */
	public String getOwner();

	/**
	 * Gets detail for the text part of this info object.
	 * @return The text detail.
	 */
	public ISAPInfoObjectTextDetail getTextDetail();

	/**
	 * Tests if this info object has attributes.   
	 * @return {@code true} if this info object has attributes.
	 */
	public boolean hasAttributes();

	/**
	 * Tests if this info object has hierarchies.   
	 * @return {@code true} if this info object has hierarchies.
	 */
	public boolean hasHierarchies();

	/**
	 * Tests if this info object has texts.   
	 * @return {@code true} if this info object has texts.
	 */
	public boolean hasTexts();
	
	/**
	 * Tests if values of this info object are allowed to contain lower case characters.
	 * 
	 * @return {@code true} if lower case letters are allowed.
	 */
	public boolean isLowercaseAllowed();

}
