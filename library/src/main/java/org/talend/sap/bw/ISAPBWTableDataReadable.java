package org.talend.sap.bw;

import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.table.ISAPTableData;

/**
 * The readable extension for SAP BW table data interface.
 * <p>
 * Defines the methods to read data from a SAP BW table.
 */
public interface ISAPBWTableDataReadable extends ISAPTableData {
	
	/**
	 * Gets a BW table field by accessing the specified index.
	 * 
	 * @param index The index.
	 * @return The indexed field.
	 */
	public ISAPBWTableField getField(int index);
	
	/**
	 * Gets a BW table field by accessing the specified name.
	 * @param name The field name.
	 * @return The field with the specified name.
	 */
	public ISAPBWTableField getField(String name);
	
}
