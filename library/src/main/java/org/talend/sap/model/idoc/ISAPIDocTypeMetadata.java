package org.talend.sap.model.idoc;

/**
 * The SAP IDoc type metadata interface.
 * <p>
 * An IDoc type with its segments in definition order.
 */
public interface ISAPIDocTypeMetadata extends ISAPIDocType {

	/**
	 * Gets a segment by its zero-based number.
	 *
	 * @param index The index.
	 * @return The segment.
	 */
	public ISAPSegment getSegment(int index);

	/**
	 * @return The number of segments.
	 */
	public int getSegmentCount();

}
