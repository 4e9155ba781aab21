/*
 * Shared base for helpers that match requested field names against the fields of a BW object.
 * Subclasses supply the category and object names used in error text, and fetch field metadata
 * through the BW metadata service of the connection given to the constructor.
 */
package org.talend.sap.impl.service.bw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.bw.ISAPInfoObjectField;
import org.talend.sap.service.ISAPBWMetadataService;

public abstract class AbstractSAPBWHelper {

    private final ISAPConnection connection;

    public AbstractSAPBWHelper(ISAPConnection connection) {
        this.connection = connection;
    }

    /**
     * Collects every requested name missing from the set, not only the first, and throws one
     * SAPException with ERROR_BW_FIELD_INVALID listing them all; expectedFieldNames is the set of
     * available names, and an empty request passes.
     */
    protected void checkFields(Set<String> expectedFieldNames, List<String> actualFieldNames) throws SAPException {
        List<String> notAvailable = new LinkedList<String>();
        for (String fieldName : actualFieldNames) {
            if (!expectedFieldNames.contains(fieldName)) {
                notAvailable.add(fieldName);
            }
        }
        if (!notAvailable.isEmpty()) {
            throw SAPException.newBuilder() //
                    .errorCode(SAPException.ERROR_BW_FIELD_INVALID) //
                    .errorMessage(String.format("%s '%s' has no such fields: %s", //
                            getCategoryName(), //
                            getObjectName(), //
                            notAvailable.toString()))
                    .build();
        }
    }

    protected abstract String getCategoryName();

    /**
     * Returns fields in request order, so [C,A] gives C then A, and a name requested twice appears
     * twice; the first name missing from the map ends in an unchecked RuntimeException listing the
     * available names.
     */
    protected List<ISAPBWTableField> getActualFields(Map<String, ISAPBWTableField> available, List<String> actualFieldNames) {
        List<ISAPBWTableField> fields = new ArrayList<ISAPBWTableField>(actualFieldNames.size());
        for (String fieldName : actualFieldNames) {
            ISAPBWTableField field = available.get(fieldName);
            if (field != null) {
                fields.add(field);
            } else {
                throw new RuntimeException(String.format( //
                        "Field with name '%s' does not exist! Only following fields are available: %s", //
                        fieldName, available.keySet().toString()));
            }
        }
        return fields;
    }

    /**
     * Ranks the requested fields by their order in available, not by request order. For example,
     * available [A,B,C] and requested [C,A] give A=0 and C=1. Ranks are stored under the full name,
     * the name the writer looks them up with.
     */
    protected Map<String, Integer> getActualFieldsSortedByDSOPosition(List<ISAPInfoObjectField> available,
            List<String> actualFieldNames) {
        // Sized to the number of available fields with load factor 1, since no more entries than
        // that can be put.
        Map<String, Integer> positions = new HashMap<String, Integer>(available.size(), 1.0f);
        int pos = 0;
        for (int i = 0; i < available.size(); i++) {
            ISAPInfoObjectField field = available.get(i);
            String fieldName = field.getName();
            // contains scans the whole request list for each available field.
            if (actualFieldNames.contains(fieldName)) {
                positions.put(fieldName, pos);
                pos++;
            }
        }
        return positions;
    }

    protected abstract String getObjectName();

    protected ISAPBWMetadataService getMetadataService() {
        return connection.getBWMetadataService();
    }
}
