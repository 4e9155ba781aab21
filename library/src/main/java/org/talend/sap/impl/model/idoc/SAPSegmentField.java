package org.talend.sap.impl.model.idoc;

import java.util.ArrayList;
import java.util.List;

import org.talend.sap.model.SAPType;
import org.talend.sap.model.idoc.ISAPSegmentField;
import org.talend.sap.model.idoc.ISAPSegmentFieldValue;

/**
 * One field of an IDoc segment: where it sits in the segment data, its types and its allowed
 * values. The values list is created lazily on first add.
 */
public class SAPSegmentField implements ISAPSegmentField {
    /** the SAP data type, e.g. CHAR */
    private String dataType;
    /** the description */
    private String description;
    /** the length in characters */
    private int length;
    /** the field name */
    private String name;
    /** the zero-based offset in the segment data */
    private int offset;
    /** the type the field is read as */
    private SAPType type;
    /** the allowed values */
    private List<SAPSegmentFieldValue> values;

    public void addValue(SAPSegmentFieldValue value) {
        if (values == null) {
            values = new ArrayList<>();
        }

        values.add(value);
    }

    public String getDataType() {
        return dataType;
    }

    public String getDescription() {
        return description;
    }

    public int getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public int getOffset() {
        return offset;
    }

    public SAPType getType() {
        return type;
    }

    public ISAPSegmentFieldValue getValue(int index) {
        return values.get(index);
    }

    public int getValueCount() {
        return values != null ? values.size() : 0;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setType(SAPType type) {
        this.type = type;
    }
}
