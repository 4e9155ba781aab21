/*
 * Mutable bean holding the name, description, extension name and release of an IDoc type; getters
 * serve ISAPIDocType readers and setters let callers fill the values in.
 */
package org.talend.sap.impl.model.idoc;

import org.talend.sap.model.idoc.ISAPIDocType;

public class SAPIDocType implements ISAPIDocType {
    private String description;
    private String extensionName;
    private String name;
    private String release;

    public String getDescription() {
        return description;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public String getName() {
        return name;
    }

    public String getRelease() {
        return release;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExtensionName(String extensionName) {
        this.extensionName = extensionName;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    /**
     * The name set here becomes the file base name in SAPIDocTypeMetadataUtil.save, so a name
     * containing a slash changes where the JSON file is written.
     */
    public void setName(String name) {
        this.name = name;
    }
}
