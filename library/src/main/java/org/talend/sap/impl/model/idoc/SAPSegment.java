/*
 * A segment node of an IDoc type tree, carrying its fields, descriptive attributes, a zero-based
 * number and its parent's number. Parent and child references are transient, so only parentNumber
 * survives JSON serialization, and SAPIDocTypeMetadata.setUpParentChildRelation restores the links
 * from it. Child and field lists are created lazily, and the count and has-methods treat a null
 * list as empty.
 */
package org.talend.sap.impl.model.idoc;

import java.util.ArrayList;
import java.util.List;

import org.talend.sap.model.idoc.ISAPSegment;
import org.talend.sap.model.idoc.ISAPSegmentField;

public class SAPSegment implements ISAPSegment {
    /**
     * Transient, so Gson neither writes nor reads it; the tree is rebuilt after loading.
     */
    private transient SAPSegment parent;
    private transient List<SAPSegment> children;
    /**
     * -1 means no parent; only segments with a value of zero or more are linked, and the value is
     * used as an index into the segment list.
     */
    private int parentNumber = -1;
    private List<SAPSegmentField> fields;

    private String definitionName;
    private String description;
    private int hierarchyLevel;
    private int length;
    /**
     * Gson uses field names as JSON keys, so renaming these "Occurence" fields changes the saved
     * format.
     */
    private long maximumOccurence;
    private long minimumOccurence;
    private int number;
    private boolean qualified;
    private boolean required;
    private String typeName;

    public void addChild(SAPSegment segment) {
        ensureChildren();

        children.add(segment);
    }

    public void addField(SAPSegmentField field) {
        ensureFields();

        fields.add(field);
    }

    protected void ensureChildren() {
        if (children == null) {
            children = new ArrayList<>();
        }
    }

    protected void ensureFields() {
        if (fields == null) {
            fields = new ArrayList<>();
        }
    }

    /**
     * Unlike getChildCount, this does not handle a null list: with no child ever added it throws
     * NullPointerException.
     */
    public ISAPSegment getChild(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children != null ? children.size() : 0;
    }

    public String getDefinitionName() {
        return definitionName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Like getChild, this throws NullPointerException when no field was ever added, even though
     * getFieldCount returns 0.
     */
    public ISAPSegmentField getField(int index) {
        return fields.get(index);
    }

    public int getFieldCount() {
        return fields != null ? fields.size() : 0;
    }

    public int getHierarchyLevel() {
        return hierarchyLevel;
    }

    public int getLength() {
        return length;
    }

    public long getMaximumOccurrence() {
        return maximumOccurence;
    }

    public long getMinimumOccurrence() {
        return minimumOccurence;
    }

    public int getNumber() {
        return number;
    }

    public ISAPSegment getParent() {
        return parent;
    }

    protected int getParentNumber() {
        return parentNumber;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public boolean hasParent() {
        return parent != null;
    }

    public boolean isQualified() {
        return qualified;
    }

    public boolean isRequired() {
        return required;
    }

    public void setDefinitionName(String definitionName) {
        this.definitionName = definitionName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHierarchyLevel(int hierarchyLevel) {
        this.hierarchyLevel = hierarchyLevel;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setMaximumOccurence(long maximumOccurence) {
        this.maximumOccurence = maximumOccurence;
    }

    public void setMinimumOccurence(long minimumOccurence) {
        this.minimumOccurence = minimumOccurence;
    }

    /**
     * Stores the given number minus one, so 1 becomes 0; getNumber returns this zero-based value,
     * which setParent copies into parentNumber and which then indexes the segment list.
     */
    public void setNumber(int number) {
        this.number = number - 1;
    }

    /**
     * parentNumber is taken from the parent's already zero-based number, which keeps the persisted
     * index in step with the link; a null parent throws NullPointerException.
     */
    public void setParent(SAPSegment parent) {
        this.parent = parent;

        parentNumber = parent.getNumber();
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setQualified(boolean qualified) {
        this.qualified = qualified;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
