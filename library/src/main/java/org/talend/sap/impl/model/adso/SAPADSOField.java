/*
 * Describes one ADSO column: its name, description, type and internal type, length and scale, and
 * where it sits in a fixed-width row (offset and output length), plus position, key and lower-case
 * flags. Instances are filled through the setters and read through the getters. The request
 * classes use offset and output length to decide which slice of their character row buffer a value
 * occupies.
 */
package org.talend.sap.impl.model.adso;

import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.adso.ISAPADSOField;

public class SAPADSOField implements ISAPADSOField {

    private String description;
    private String infoObjectName;
    private SAPInternalType internalType;
    private boolean key;
    private int length;
    private boolean lowerCaseAllowed;
    private String name;
    /**
     * Start of this field's slice in the row buffer; the slice runs for outputLength characters.
     */
    private int offset;
    private int outputLength;
    private int position;
    private int scale;
    private SAPType type;

    public SAPADSOField() {
    }

    public String getDescription() {
        return description;
    }

    public String getInfoObjectName() {
        return infoObjectName;
    }

    @Override
    public SAPInternalType getInternalType() {
        return internalType;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public int getOutputLength() {
        return outputLength;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public int getScale() {
        return scale;
    }

    @Override
    public SAPType getType() {
        return type;
    }

    public boolean isKey() {
        return key;
    }

    public boolean isLowerCaseAllowed() {
        return lowerCaseAllowed;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInfoObjectName(String infoObjectName) {
        // A blank or whitespace-only name is ignored, so the previous value stays. A null argument
        // throws NullPointerException from trim().
        if (!infoObjectName.trim().isEmpty()) {
            this.infoObjectName = infoObjectName;
        }
    }

    public void setInternalType(SAPInternalType internalType) {
        this.internalType = internalType;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setLowerCaseAllowed(boolean lowerCaseAllowed) {
        this.lowerCaseAllowed = lowerCaseAllowed;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setOutputLength(int outputLength) {
        this.outputLength = outputLength;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setType(SAPType type) {
        this.type = type;
    }
}
