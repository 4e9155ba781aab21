/*
 * Collects the field names and a protocol flag for a BW info object text query, then hands itself
 * to the BW service to open readable or writable table data. Each field name passes through
 * SAPBWUtil.removeLeadingZero before it is stored. Both readable and writable need at least one
 * field and call reset after the service returns, so the next request on the same instance starts
 * with no fields and the flag off.
 */
package org.talend.sap.impl.model.bw.request;

import java.util.ArrayList;
import java.util.List;

import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.bw.SAPBWUtil;
import org.talend.sap.impl.service.SAPBWService;
import org.talend.sap.model.bw.request.ISAPInfoObjectTextRequest;

public class SAPInfoObjectTextRequest implements ISAPInfoObjectTextRequest {

    private final SAPBWService bwService;
    private final String name;

    private List<String> fieldNames;

    private boolean protocolWork;

    public SAPInfoObjectTextRequest(SAPBWService bwService, String name) {
        this.bwService = bwService;
        this.name = name;
        // reset runs here so fieldNames is a list before the first addField; without it addField
        // would hit null.
        reset();
    }

    public ISAPInfoObjectTextRequest addField(String fieldName) {
        fieldNames.add(SAPBWUtil.removeLeadingZero(fieldName));
        return this;
    }

    public ISAPInfoObjectTextRequest protocolWork(boolean protocolWork) {
        this.protocolWork = protocolWork;
        return this;
    }

    public ISAPBWTableDataReadable readable() throws SAPException {
        if (fieldNames.isEmpty()) {
            throw new IllegalArgumentException("No field names specified!");
        }

        // The service gets this object and reads name, fields and flag through the getters before
        // reset clears them.
        ISAPBWTableDataReadable tableData = bwService.getInfoObjectTextsReadable(this);
        reset();
        return tableData;
    }

    protected void reset() {
        protocolWork = false;

        // The old list is cleared in place before it is replaced, so a list taken earlier from
        // getFieldNames is emptied too; from the constructor the list is still null and this is
        // skipped.
        if (fieldNames != null) {
            fieldNames.clear();
        }

        fieldNames = new ArrayList<String>();
    }

    public ISAPBWTableDataWritable writable() throws SAPException {
        if (fieldNames.isEmpty()) {
            throw new IllegalArgumentException("No field names specified!");
        }

        ISAPBWTableDataWritable tableData = bwService.getInfoObjectTextsWritable(this);
        reset();
        return tableData;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public String getName() {
        return name;
    }

    public boolean isProtocolWorkEnabled() {
        return protocolWork;
    }

}
