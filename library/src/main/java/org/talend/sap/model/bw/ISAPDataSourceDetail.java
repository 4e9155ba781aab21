package org.talend.sap.model.bw;

import java.util.Date;
import java.util.List;

/**
 * The SAP BW DataSource detail interface.
 */
public interface ISAPDataSourceDetail extends ISAPDataSource {

	/**
	 * Gets the fields of this DataSource in transfer order.
	 * @return The fields.
	 */
	public List<ISAPBWTableField> getFields();

	public Date getLastModifiedAt();
}
