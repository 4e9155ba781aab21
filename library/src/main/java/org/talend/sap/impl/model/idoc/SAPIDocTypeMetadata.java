/*
 * Extends the IDoc type bean with an ordered segment list and rebuilds the parent and child links
 * between segments from each segment's stored parent number; SAPIDocTypeMetadataUtil.load calls
 * this after JSON deserialization.
 */
package org.talend.sap.impl.model.idoc;

import java.util.List;

import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.ISAPSegment;

public class SAPIDocTypeMetadata extends SAPIDocType implements ISAPIDocTypeMetadata {
    private List<SAPSegment> segments;

    public ISAPSegment getSegment(int index) {
        return segments.get(index);
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public void setSegments(List<SAPSegment> segments) {
        this.segments = segments;
    }

    /**
     * Example: a segment with parent number 2 gets segments.get(2) as parent and is appended to
     * that segment's children, while -1 marks a root; list positions must match the numbers, and a
     * second call appends duplicate children.
     */
    public void setUpParentChildRelation() {
        for (SAPSegment child : segments) {
            int parentNumber = child.getParentNumber();
            if (parentNumber >= 0) {
                SAPSegment parent = segments.get(parentNumber);
                child.setParent(parent);
                parent.addChild(child);
            }
        }
    }
}
