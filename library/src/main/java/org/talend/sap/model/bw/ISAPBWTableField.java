package org.talend.sap.model.bw;

import org.talend.sap.model.table.ISAPTableFieldMetadata;

/**
 * The SAP BW table field interface.
 * <p>
 * The name of a BW field is its logical name (e.g. the InfoObject name); the technical name is the
 * column name in the SAP table.
 */
public interface ISAPBWTableField extends ISAPTableFieldMetadata {

	/**
	 * Gets the name of this field usable as a column name.
	 * @return The name usable as a column name.
	 */
	public String getNameForTalend();

	/**
	 * Gets the technical name (the column name in the SAP table).
	 * @return The technical name.
	 */
	public String getTechnicalName();
}
