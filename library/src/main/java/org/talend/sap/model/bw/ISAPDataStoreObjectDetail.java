package org.talend.sap.model.bw;

import java.util.Date;
import java.util.List;

import org.talend.sap.model.SAPDataStoreObjectType;

/**
 * The SAP BW DataStore Object (DSO) detail interface.
 */
public interface ISAPDataStoreObjectDetail extends ISAPDataStoreObject {

	/**
	 * Gets the info object fields of this DSO in position order.
	 * @return The fields.
	 */
	public List<ISAPInfoObjectField> getFields();

	public Date getLastModifiedAt();

	public String getLastModifiedBy();

	public String getOwner();

	public SAPDataStoreObjectType getType();

	public boolean isInMemoryOptimized();

	public boolean isInsertOnly();

	public boolean isKeyUnique();
}
