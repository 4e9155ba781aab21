/*
 * Mutable bean describing one field of an ODP data service: its name, description, SAP type and
 * internal type, length, output length and scale, whether it is a key, and which kinds of
 * selection it accepts. SAPDataServiceBatch reads type, internal type, length and scale through
 * the layout for each field id. SAPDataServiceBatchData reads name and type while slicing rows.
 */
package org.talend.sap.impl.model.odp;

import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.odp.ISAPDataServiceField;

public class SAPDataServiceField implements ISAPDataServiceField {
    private String description;
    private SAPInternalType internalType;
    /**
     * length and outputLength are set independently, and nothing here derives one from the other.
     */
    private int length;
    private boolean key;
    private boolean mandatoryForSelection;
    private String name;
    private int outputLength;
    /**
     * A primitive that defaults to 0 when never set, so SAPDataServiceBatch.getScale boxes it into
     * an Integer that is never null from this class.
     */
    private int scale;
    /**
     * Only SAPType.DATE changes how SAPDataServiceBatchData stores a value: for such fields,
     * values that SAPUtil.isEmptyDate reports as empty are left out of the row.
     */
    private SAPType type;
    private boolean usedForIntervalSelection;
    private boolean usedForPatternSelection;
    private boolean usedForSingleSelection;

    /**
     * The three selection flags and mandatoryForSelection are independent booleans, all false
     * until set.
     */
    public boolean canBeUsedForIntervalSelection() {
        return usedForIntervalSelection;
    }

    public boolean canBeUsedForPatternSelection() {
        return usedForPatternSelection;
    }

    public boolean canBeUsedForSingleSelection() {
        return usedForSingleSelection;
    }

    public String getDescription() {
        return description;
    }

    public SAPInternalType getInternalType() {
        return internalType;
    }

    public int getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public int getOutputLength() {
        return outputLength;
    }

    public int getScale() {
        return scale;
    }

    public SAPType getType() {
        return type;
    }

    public boolean isKey() {
        return key;
    }

    public boolean isMandatoryForSelection() {
        return mandatoryForSelection;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public void setMandatoryForSelection(boolean mandatoryForSelection) {
        this.mandatoryForSelection = mandatoryForSelection;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOutputLength(int outputLength) {
        this.outputLength = outputLength;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setType(SAPType type) {
        this.type = type;
    }

    public void setUsedForIntervalSelection(boolean usedForIntervalSelection) {
        this.usedForIntervalSelection = usedForIntervalSelection;
    }

    public void setUsedForPatternSelection(boolean usedForPatternSelection) {
        this.usedForPatternSelection = usedForPatternSelection;
    }

    public void setUsedForSingleSelection(boolean usedForSingleSelection) {
        this.usedForSingleSelection = usedForSingleSelection;
    }
}
