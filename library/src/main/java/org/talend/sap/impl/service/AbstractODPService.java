package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.model.odp.SAPDataServiceField;
import org.talend.sap.impl.model.odp.SAPDataServiceMetadata;
import org.talend.sap.impl.model.odp.SAPDataServiceRequest;
import org.talend.sap.model.odp.ISAPDataService;
import org.talend.sap.model.odp.ISAPDataServiceField;
import org.talend.sap.model.odp.ISAPDataServiceMetadata;

/**
 * Base of the ODP services: each names the ODP context it works in, resets subscriptions in it and
 * builds metadata from the output of its detail function. The detail functions export the
 * description (E_DESCRIPTION), the delta and full extraction flags (E_DELTA, E_FULL) and one row
 * per field in the table ET_FIELDS.
 */
public abstract class AbstractODPService extends AbstractSAPService {

    protected AbstractODPService(SAPConnection connection) {
        super(connection);
    }

    /**
     * @return the ODP context of this service
     */
    protected abstract String getContext();

    /**
     * resets the subscription named by the given request
     *
     * @param request names the data service, subscriber and subscriber process
     * @throws SAPException if the reset fails
     */
    public abstract void resetSubscription(SAPDataServiceRequest request) throws SAPException;

    /**
     * builds the metadata of the given data service from the executed detail function
     *
     * @param dataService the data service described
     * @param function the executed detail function
     * @return the metadata with name and type of the data service
     */
    protected ISAPDataServiceMetadata extractMetadata(ISAPDataService dataService, JCoFunction function) {
        SAPDataServiceMetadata metadata = new SAPDataServiceMetadata();
        metadata.setName(dataService.getName());
        metadata.setType(dataService.getType());
        metadata.setDescription(function.getExportParameterList().getString("E_DESCRIPTION"));
        metadata.setDeltaExtraction(isTrue(function.getExportParameterList().getString("E_DELTA")));
        metadata.setFullExtraction(isTrue(function.getExportParameterList().getString("E_FULL")));
        JCoTable fieldTable = function.getTableParameterList().getTable("ET_FIELDS");
        List<ISAPDataServiceField> fields = new ArrayList<>(fieldTable.getNumRows());
        for (int i = 0; i < fieldTable.getNumRows(); i++) {
            fieldTable.setRow(i);
            int length = fieldTable.getInt("LENGTH");
            SAPDataServiceField field = new SAPDataServiceField();
            field.setName(fieldTable.getString("NAME"));
            field.setDescription(fieldTable.getString("DESCRIPTION"));
            field.setType(SAPUtil.getFieldType(fieldTable.getString("TYPE"), length));
            field.setInternalType(SAPUtil.getInternalFieldType(fieldTable.getString("TYPE")));
            field.setLength(length);
            field.setOutputLength(fieldTable.getInt("OUTPUTLENG"));
            field.setScale(fieldTable.getInt("DECIMALS"));
            field.setKey(isTrue(fieldTable.getString("KEYFLAG")));
            field.setUsedForSingleSelection(isTrue(fieldTable.getString("SEL_SINGLE")));
            field.setUsedForIntervalSelection(isTrue(fieldTable.getString("SEL_INTERVAL")));
            field.setUsedForPatternSelection(isTrue(fieldTable.getString("SEL_PATTERN")));
            field.setMandatoryForSelection(isTrue(fieldTable.getString("SEL_MANDATORY")));
            fields.add(field);
        }
        metadata.setFields(fields);
        return metadata;
    }

    /**
     * converts a logon language into the one-character SAP language key
     *
     * @param language a two-letter ISO code such as "EN", or already a one-character key
     * @return the SAP language key, or the given value if it has no known key
     */
    protected String getLanguageKey(String language) {
        if (language == null || language.length() != 2) {
            return language;
        }
        String iso = language.toUpperCase();
        // ISO codes whose SAP key is not their first letter
        String[][] keys = { { "BG", "W" }, { "DA", "K" }, { "EL", "G" }, { "ES", "S" }, { "ET", "9" }, { "FI", "U" },
                { "HE", "B" }, { "HR", "6" }, { "KO", "3" }, { "LT", "X" }, { "LV", "Y" }, { "RO", "4" }, { "SK", "Q" },
                { "SL", "5" }, { "SV", "V" }, { "TH", "2" }, { "UK", "8" }, { "ZF", "M" }, { "ZH", "1" } };
        for (String[] key : keys) {
            if (key[0].equals(iso)) {
                return key[1];
            }
        }
        return iso.substring(0, 1);
    }
}
