package org.talend.sap.model.idoc;

/**
 * The SAP IDoc segment interface.
 * <p>
 * A node of the segment tree of an IDoc type, with its fields and occurrence limits. For a segment that starts a
 * group, the limits are those of the group.
 */
public interface ISAPSegment {

	public ISAPSegment getChild(int index);

	public int getChildCount();

	/**
	 * @return The segment definition name.
	 */
	public String getDefinitionName();

	public String getDescription();

	public ISAPSegmentField getField(int index);

	public int getFieldCount();

	public int getHierarchyLevel();

	/**
	 * @return The length of the segment data.
	 */
	public int getLength();

	public long getMaximumOccurrence();

	public long getMinimumOccurrence();

	/**
	 * @return The zero-based segment number.
	 */
	public int getNumber();

	/**
	 * @return The parent segment or {@code null} for a top level segment.
	 */
	public ISAPSegment getParent();

	/**
	 * @return The segment type name.
	 */
	public String getTypeName();

	public boolean hasChildren();

	public boolean hasParent();

	public boolean isQualified();

	public boolean isRequired();

}
