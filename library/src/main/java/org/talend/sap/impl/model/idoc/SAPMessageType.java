package org.talend.sap.impl.model.idoc;

import java.util.ArrayList;
import java.util.List;

import org.talend.sap.model.idoc.ISAPIDocType;
import org.talend.sap.model.idoc.ISAPMessageType;

/**
 * Plain holder for a message type's name and description and the IDoc types assigned to it.
 */
public class SAPMessageType implements ISAPMessageType {
    /** the description */
    private String description;
    /** the IDoc types, in the order they are added */
    private final List<ISAPIDocType> idocTypes = new ArrayList<>();
    /** the message type name */
    private String name;

    public void addIDocType(ISAPIDocType idocType) {
        idocTypes.add(idocType);
    }

    public String getDescription() {
        return description;
    }

    public List<ISAPIDocType> getIDocTypes() {
        return idocTypes;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }
}
