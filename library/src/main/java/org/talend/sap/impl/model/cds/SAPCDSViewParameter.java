package org.talend.sap.impl.model.cds;

import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.cds.ISAPCDSViewParameter;

/**
 * Mutable description of one CDS view parameter.
 */
public class SAPCDSViewParameter implements ISAPCDSViewParameter {

    /** the ABAP type of the parameter */
    private SAPInternalType internalType;
    /** the length of the parameter */
    private int length;
    /** the name of the parameter */
    private String name;
    /** the scale, set for decimal parameters only */
    private Integer scale;
    /** the type of the parameter */
    private SAPType type;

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
    public Integer getScale() {
        return scale;
    }

    @Override
    public SAPType getType() {
        return type;
    }

    public void setInternalType(SAPInternalType internalType) {
        this.internalType = internalType;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public void setType(SAPType type) {
        this.type = type;
    }

}
