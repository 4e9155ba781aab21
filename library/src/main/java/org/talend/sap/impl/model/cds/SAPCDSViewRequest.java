/*
 * Builds a CDS view extraction: the service and view name are fixed at construction, and chained
 * setters collect fields, view parameters, row and size limits, timeouts, a where clause, trim and
 * control-character options and, through the inherited FTPProperties, FTP connection details.
 * request and requestBatch pass this object to the service, which reads the settings back through
 * the getters. Nothing is reset after a request, so the same instance can be sent again with the
 * same settings.
 */
package org.talend.sap.impl.model.cds;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.talend.sap.IGenericDataAccess;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.FTPProperties;
import org.talend.sap.impl.service.SAPCDSServiceImpl;
import org.talend.sap.model.FTP_MODE;
import org.talend.sap.model.cds.ISAPCDSViewRequest;
import org.talend.sap.model.table.ISAPBatchData;

public class SAPCDSViewRequest extends FTPProperties implements ISAPCDSViewRequest {

    private final SAPCDSServiceImpl service;
    private final String viewName;

    /**
     * Keeps fields in the order added, duplicates included.
     */
    private final List<String> fields;
    /**
     * A parameter added twice under one name keeps only the last value, and insertion order is not
     * kept.
     */
    private final Map<String, String> parameters;

    /**
     * The numeric and timeout settings are boxed, so an unset limit is null rather than 0.
     */
    private Integer fetchSize;
    private Integer maxRows;
    private Integer maxStringLength;
    private boolean replaceControlCharacter;
    private Integer skipCount;

    private Long startTimeoutInMs;
    private Long waitTimeoutInMs;

    private String whereClasue;

    /**
     * Trimming is on by default, while replaceControlCharacter starts false.
     */
    private boolean trim = true;

    public SAPCDSViewRequest(SAPCDSServiceImpl service, String viewName) {
        this.service = service;
        this.viewName = viewName;

        fields = new LinkedList<>();
        parameters = new HashMap<>();
    }

    public ISAPCDSViewRequest addField(String fieldName) {
        fields.add(fieldName);
        return this;
    }

    public ISAPCDSViewRequest addParameter(String parameterName, String parameterValue) {
        parameters.put(parameterName, parameterValue);
        return this;
    }

    public IGenericDataAccess request() throws SAPException {
        return service.extract(this);
    }

    public ISAPBatchData requestBatch(String prefix, Integer maxJobDelay) throws SAPException {
        // prefix and maxJobDelay go straight to extractBatch and are not stored on the request.
        return service.extractBatch(this, prefix, maxJobDelay);
    }

    public ISAPCDSViewRequest setFetchSize(Integer fetchSize) {
        this.fetchSize = fetchSize;
        return this;
    }

    public ISAPCDSViewRequest setFtp(FTP_MODE mode, String host, int port, String username, String password) {
        // Each FTP value is written into the inherited FTPProperties, so that class's getters
        // return them later.
        setHost(host);
        setPort(port);
        setUsername(username);
        setPassword(password);
        setFtpMode(mode);
        return this;
    }

    public ISAPCDSViewRequest setMaxRows(Integer maxRows) {
        this.maxRows = maxRows;
        return this;
    }

    public ISAPCDSViewRequest setMaxStringLength(Integer maxStringLength) {
        this.maxStringLength = maxStringLength;
        return this;
    }

    public ISAPCDSViewRequest setReplaceControlCharacter(boolean replaceControlCharacter) {
        this.replaceControlCharacter = replaceControlCharacter;
        return this;
    }

    public ISAPCDSViewRequest setSkipCount(Integer skipCount) {
        this.skipCount = skipCount;
        return this;
    }

    public ISAPCDSViewRequest setStartTimeoutInMs(Long startTimeoutInMs) {
        this.startTimeoutInMs = startTimeoutInMs;
        return this;
    }

    public ISAPCDSViewRequest setWaitTimeoutInMs(Long waitTimeoutInMs) {
        this.waitTimeoutInMs = waitTimeoutInMs;
        return this;
    }

    public ISAPCDSViewRequest setWhereClause(String whereClause) {
        this.whereClasue = whereClause;
        return this;
    }

    public Integer getFetchSize() {
        return fetchSize;
    }

    /**
     * Returns the live list, so changes made by the caller alter this request.
     */
    public List<String> getFields() {
        return fields;
    }

    public Integer getMaxRows() {
        return maxRows;
    }

    public Integer getMaxStringLength() {
        return maxStringLength;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public Integer getSkipCount() {
        return skipCount;
    }

    public Long getStartTimeoutInMs() {
        return startTimeoutInMs;
    }

    public Long getWaitTimeoutInMs() {
        return waitTimeoutInMs;
    }

    public String getViewName() {
        return viewName;
    }

    public String getWhereClasue() {
        return whereClasue;
    }

    public boolean isReplaceControlCharacter() {
        return replaceControlCharacter;
    }

    /**
     * @param trim the trim to set
     */
    public ISAPCDSViewRequest setTrim(boolean trim) {
        this.trim = trim;
        return this;
    }

    /**
     * @return the trim
     */
    public boolean isTrim() {
        return trim;
    }

}
