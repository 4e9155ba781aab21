/*
 * Holds the description of one CDS view field as a plain mutable bean: name and description,
 * source table and table field, type and internal type, and the offset, output length and scale
 * numbers. Only getName and getType override ISAPCDSViewField; the other accessors serve code that
 * holds this class directly. Nothing is checked on set, and every property is null until its
 * setter is called.
 */
package org.talend.sap.impl.model.cds;

import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.cds.ISAPCDSViewField;

public class SAPCDSViewField implements ISAPCDSViewField {

    private String description;
    private String name;
    /**
     * Boxed Integers, so offset, outputLength and scale stay null when no value was given instead
     * of defaulting to 0.
     */
    private Integer offset;
    private Integer outputLength;
    private Integer scale;
    private String tableFieldName;
    private String tableName;
    private SAPType type;
    private SAPInternalType internalType;

    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getOutputLength() {
        return outputLength;
    }

    public Integer getScale() {
        return scale;
    }

    public String getTableFieldName() {
        return tableFieldName;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public SAPType getType() {
        return type;
    }

    public SAPInternalType getInternalType() {
        return internalType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public void setOutputLength(Integer outputLength) {
        this.outputLength = outputLength;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public void setTableFieldName(String tableFieldName) {
        this.tableFieldName = tableFieldName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setType(SAPType type) {
        this.type = type;
    }

    public void setInternalType(SAPInternalType internalType) {
        this.internalType = internalType;
    }

}
