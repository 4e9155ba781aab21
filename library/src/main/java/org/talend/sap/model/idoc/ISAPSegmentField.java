package org.talend.sap.model.idoc;

import org.talend.sap.model.SAPType;

/**
 * The SAP IDoc segment field interface.
 * <p>
 * A field of a segment, located in the application data of a data record.
 */
public interface ISAPSegmentField {

	/**
	 * @return The SAP data type, e.g. CHAR or DATS.
	 */
	public String getDataType();

	public String getDescription();

	public int getLength();

	public String getName();

	/**
	 * @return The zero-based offset in the application data (SDATA).
	 */
	public int getOffset();

	/**
	 * @return The type the field is read as.
	 */
	public SAPType getType();

	/**
	 * @param index The index.
	 * @return An allowed value of this field.
	 */
	public ISAPSegmentFieldValue getValue(int index);

	/**
	 * @return The number of allowed values.
	 */
	public int getValueCount();

}
