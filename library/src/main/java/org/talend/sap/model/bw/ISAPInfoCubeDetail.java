package org.talend.sap.model.bw;

import java.util.Date;
import java.util.List;

import org.talend.sap.model.SAPInfoCubeType;

/**
 * The SAP BW InfoCube detail interface.
 */
public interface ISAPInfoCubeDetail extends ISAPInfoCube {

	/**
	 * Gets the info object fields of this InfoCube.
	 * @return The fields.
	 */
	public List<ISAPInfoObjectField> getFields();

	public Date getLastModifiedAt();

	public String getLastModifiedBy();

	public String getOwner();

	public SAPInfoCubeType getType();
}
