/*
 * Exposes SAP CDS views through JCo remote function calls: it lists views, reads a view's field
 * and parameter metadata, and extracts rows either directly or as a background batch whose output
 * files are read over FTP. Each operation gets a named function and fills its import parameters,
 * with both extract paths sharing setRequest. It then executes the function, checks its return and
 * maps the export tables into model objects. Direct extraction hands the executed function and its
 * ET_DATA table to SAPCDSViewData. hasNoMoreData and nextPackage then act on such a function,
 * reading its end flag or clearing its export tables and executing it again for the next package.
 */
package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.talend.sap.IGenericDataAccess;
import org.talend.sap.TalendFTPClient;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.idoc.SAPIDocUtil;
import org.talend.sap.impl.internal.GenericDataLayout;
import org.talend.sap.impl.model.cds.SAPCDSView;
import org.talend.sap.impl.model.cds.SAPCDSViewData;
import org.talend.sap.impl.model.cds.SAPCDSViewDataAccess;
import org.talend.sap.impl.model.cds.SAPCDSViewField;
import org.talend.sap.impl.model.cds.SAPCDSViewMetadata;
import org.talend.sap.impl.model.cds.SAPCDSViewParameter;
import org.talend.sap.impl.model.cds.SAPCDSViewRequest;
import org.talend.sap.impl.model.table.SAPBatchDataIndexBased;
import org.talend.sap.impl.model.table.SAPTableJoinField;
import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.cds.ISAPCDSView;
import org.talend.sap.model.cds.ISAPCDSViewField;
import org.talend.sap.model.cds.ISAPCDSViewMetadata;
import org.talend.sap.model.cds.ISAPCDSViewRequest;
import org.talend.sap.model.table.ISAPBatchData;
import org.talend.sap.model.table.ISAPTableJoinField;
import org.talend.sap.service.ISAPCDSService;

/**
 * Every remote call goes through getFunction, executeFunction and checkReturn from the base class;
 * a JCoException from execution is rethrown as an SAPException that carries the function name.
 */
public class SAPCDSServiceImpl extends AbstractSAPService implements ISAPCDSService {

    /**
     * Constructs a new SAP CDS service for the given connection.
     */
    public SAPCDSServiceImpl(SAPConnection connection) {
        super(connection);
    }

    /**
     * The request keeps a reference to this service, so a null name is rejected here rather than
     * later when the request runs.
     */
    public ISAPCDSViewRequest createViewRequest(String viewName) {
        if (viewName == null) {
            throw new IllegalArgumentException("The given view name is null.");
        }

        return new SAPCDSViewRequest(this, viewName);
    }

    /**
     * Field offsets and lengths are taken from the server's ET_FIELDS response, unlike
     * getViewMetadata, which computes offsets itself. The returned data access reads rows out of
     * ET_DATA through the layout built here.
     */
    public IGenericDataAccess extract(SAPCDSViewRequest request) throws SAPException {
        JCoFunction function = getFunction("/CMT/TLND_CDS_PARA");
        setRequest(function, request);

        try {
            executeFunction(function);
            checkReturn(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION)
                    .bapiName(function.getName()).build();
        }

        JCoTable exportFieldTable = function.getExportParameterList().getTable("ET_FIELDS");
        GenericDataLayout<ISAPCDSViewField> dataLayout = new GenericDataLayout<>(exportFieldTable.getNumRows());

        for (int i = 0; i < exportFieldTable.getNumRows(); i++) {
            exportFieldTable.setRow(i);

            String aliasName = exportFieldTable.getString("ALIASNAME");
            int length = exportFieldTable.getInt("LENGTH");
            SAPCDSViewField field = new SAPCDSViewField();
            field.setDescription(exportFieldTable.getString("FIELDTEXT"));
            field.setOffset(exportFieldTable.getInt("OFFSET"));
            field.setOutputLength(length);
            field.setTableFieldName(exportFieldTable.getString("FIELDNAME"));
            field.setTableName(exportFieldTable.getString("TABLENAME"));
            field.setType(SAPUtil.getFieldType(exportFieldTable.getString("TYPE"), length));
            // An empty or null alias falls back to the table field name; for example, ALIASNAME ""
            // with FIELDNAME "MATNR" gives the name "MATNR", and the layout is keyed by that name.
            field.setName(aliasName == null || aliasName.isEmpty() ? field.getTableFieldName() : aliasName);

            dataLayout.putField(field.getName(), field);
            dataLayout.putLength(field.getName(), field.getOutputLength());
            dataLayout.putOffset(field.getName(), field.getOffset());
        }

        // The executed function object is passed along with its ET_DATA table, so later packages
        // can be fetched by re-running this same function.
        SAPCDSViewData data = new SAPCDSViewData(dataLayout, this, function,
                function.getExportParameterList().getTable("ET_DATA"));
        data.setTrim(request.isTrim());

        return new SAPCDSViewDataAccess(data, dataLayout);
    }

    /**
     * Rows are not returned in the response. The server writes them to files, and the returned
     * batch object locates them through the FTP client, path and file-name pattern. The prefix
     * must be non-null and non-empty.
     */
    public ISAPBatchData extractBatch(SAPCDSViewRequest request, String prefix, Integer maxJobDelay) throws SAPException {
        if (prefix == null) {
            throw new IllegalArgumentException("prefix is null!");
        }

        if (prefix.isEmpty()) {
            throw new IllegalArgumentException("prefix is empty!");
        }

        TalendFTPClient ftpClient;
        try {
            // The FTP client is created before any remote call; an IOException here surfaces as an
            // unchecked RuntimeException carrying only its message.
            ftpClient = request.createClient();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }

        JCoFunction function = getFunction("/CMT/TLND_CDS_PARA_BATCH");
        setRequest(function, request);

        function.getImportParameterList().setValue("IV_PREFIX", prefix);

        // The delay is sent only when it is above 10. For example, null or 10 leaves
        // IV_MAX_JOB_DELAY unset, while 11 sets it.
        if (maxJobDelay != null && maxJobDelay > 10) {
            function.getImportParameterList().setValue("IV_MAX_JOB_DELAY", maxJobDelay);
        }

        try {
            executeFunction(function);
            checkReturn(function);
        } catch (JCoException e) {
            // On a JCo communication failure, the FTP client opened above is closed before the
            // exception is rethrown.
            ftpClient.close();
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION)
                    .bapiName(function.getName()).build();
        }

        String path = function.getExportParameterList().getString("EV_PATH");
        String filename = function.getExportParameterList().getString("EV_FILENAME_HEAD");

        JCoTable exportFieldTable = function.getExportParameterList().getTable("ET_FIELDS");
        List<ISAPTableJoinField> fields = new ArrayList<>(exportFieldTable.getNumRows());

        for (int i = 0; i < exportFieldTable.getNumRows(); i++) {
            exportFieldTable.setRow(i);

            String aliasName = exportFieldTable.getString("ALIASNAME");
            int length = exportFieldTable.getInt("LENGTH");
            SAPTableJoinField field = new SAPTableJoinField();
            field.setFieldName(exportFieldTable.getString("FIELDNAME"));
            field.setLength(length);
            field.setOffset(exportFieldTable.getInt("OFFSET"));
            field.setTableName(exportFieldTable.getString("TABLENAME"));
            field.setType(SAPUtil.getFieldType(exportFieldTable.getString("TYPE"), length));
            // Same alias fallback as in extract, but the fields become join fields keyed by alias
            // and keep the server-reported offset and length.
            field.setAlias(aliasName == null || aliasName.isEmpty() ? field.getFieldName() : aliasName);
            fields.add(field);
        }

        String jobName = null;
        String jobCount = null;

        // Job details are read inside a catch-all. If reading EV_JOBNAME fails, both stay null; if
        // only EV_JOBCOUNT fails, the name is kept and the count stays null.
        try {
            jobName = function.getExportParameterList().getString("EV_JOBNAME");
            jobCount = function.getExportParameterList().getString("EV_JOBCOUNT");
        } catch (Exception e) {
            // job information is optional; ignore if not available
        }

        // Quoting makes the file-name head match literally, so a head such as "A.B" matches only a
        // literal dot rather than any character.
        String regex = Pattern.quote(filename);

        SAPBatchDataIndexBased data = new SAPBatchDataIndexBased(request, ftpClient, path, filename, regex, fields,
                request.getStartTimeoutInMs(), request.getWaitTimeoutInMs(), jobName, jobCount);
        data.setTrim(request.isTrim());

        return data;
    }

    /**
     * Offsets here are accumulated locally from the output lengths rather than read from the
     * server, and parameters are collected from ET_PARAMS after all fields.
     */
    public ISAPCDSViewMetadata getViewMetadata(String viewName) throws SAPException {
        if (viewName == null) {
            throw new IllegalArgumentException("The given view name is null.");
        }

        JCoFunction function = getFunction("/CMT/TLND_CDS_PARA_GET_METADAT");
        function.getImportParameterList().setValue("IV_VIEWNAME", viewName);

        try {
            executeFunction(function);
            checkReturn(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION)
                    .bapiName(function.getName()).build();
        }

        JCoStructure viewHeader = function.getExportParameterList().getStructure("ES_VIEW_HEADER");
        String description = viewHeader.getString("DDTEXT");
        SAPCDSViewMetadata metadata = new SAPCDSViewMetadata();
        // An empty description is stored as null, so callers see a single "no description" value.
        metadata.setDescription(description == null || description.isEmpty() ? null : description);
        metadata.setFields(new ArrayList<>());
        metadata.setName(viewHeader.getString("VIEWNAME"));
        metadata.setParameters(new ArrayList<>());

        // Running offset: each field starts where the previous one ended. For example, output
        // lengths 10, then 0 with FLENGTH 5, then 8 give offsets 0, 10 and 15, leaving the offset
        // at 23.
        int offset = 0;
        JCoTable fieldTable = function.getExportParameterList().getTable("ET_FIELDS");

        for (int i = 0; i < fieldTable.getNumRows(); i++) {
            fieldTable.setRow(i);

            // A zero output length would give the field no width and leave the next field at the
            // same offset, hence the FLENGTH fallback below.
            int outputLength = fieldTable.getInt("OUTPUTLEN");

            if (outputLength == 0) {
                // use original length if output length is 0
                outputLength = fieldTable.getInt("FLENGTH");
            }

            String internalType = fieldTable.getString("INTTYPE");
            SAPCDSViewField field = new SAPCDSViewField();
            field.setDescription(fieldTable.getString("DDTEXT"));
            field.setName(fieldTable.getString("VIEWFIELD"));
            field.setOffset(offset);
            field.setOutputLength(outputLength);
            field.setTableFieldName(fieldTable.getString("FIELDNAME"));
            field.setTableName(fieldTable.getString("TABNAME"));

            if (internalType == null || internalType.isEmpty()) {
                // use IDoc type mapping when internal type is empty
                field.setType(SAPIDocUtil.getIDocFieldType(fieldTable.getString("DATATYPE")));
                field.setInternalType(SAPInternalType.CHAR);
            } else {
                // use regular ABAP type mapping
                field.setType(SAPUtil.getFieldType(internalType, outputLength));
                field.setInternalType(
                        SAPUtil.getInternalFieldType(fieldTable.getString("INTTYPE")));
            }

            // Only decimal fields take a scale; for all other types, DECIMALS is not read.
            if (field.getType() == SAPType.BIG_DECIMAL) {
                field.setScale(fieldTable.getInt("DECIMALS"));
            }

            metadata.getFields().add(field);

            offset += outputLength;
        }

        JCoTable parameterTable = function.getExportParameterList().getTable("ET_PARAMS");

        for (int i = 0; i < parameterTable.getNumRows(); i++) {
            parameterTable.setRow(i);

            SAPCDSViewParameter parameter = new SAPCDSViewParameter();
            // A parameter's internal type comes from ABAPTYPE, while its public type always uses
            // the IDoc mapping of DATATYPE, with no output-length input.
            parameter.setInternalType(
                    SAPUtil.getInternalFieldType(parameterTable.getString("ABAPTYPE")));
            parameter.setLength(parameterTable.getInt("LENG"));
            parameter.setName(parameterTable.getString("PARAMETERNAME"));
            parameter.setType(SAPIDocUtil.getIDocFieldType(parameterTable.getString("DATATYPE")));

            if (parameter.getType() == SAPType.BIG_DECIMAL) {
                parameter.setScale(parameterTable.getInt("DECIMALS"));
            }

            metadata.getParameters().add(parameter);
        }

        return metadata;
    }

    /**
     * The end flag is read from the most recent execution, so it is only meaningful after the
     * function has run at least once.
     */
    public boolean hasNoMoreData(JCoFunction function) {
        return SAPUtil.isTrue(function.getExportParameterList().getString("EV_NO_MORE_DATA"));
    }

    /**
     * The import parameters from the first call are left in place, so re-executing the same
     * function continues the same extraction.
     */
    public void nextPackage(JCoFunction function) throws SAPException {
        // The export tables are cleared first so this package's rows, fields and return messages
        // are not mixed with those from the previous execution; the ET_DATA count logged below
        // therefore covers only this package.
        function.getExportParameterList().getTable("ET_FIELDS").clear();
        function.getExportParameterList().getTable("ET_DATA").clear();
        function.getExportParameterList().getTable("ET_RETURN").clear();
        function.getExportParameterList().getTable("ET_RUNTIME_INFO").clear();

        try {
            executeFunction(function);
            checkReturn(function);

            getLogger().info("Fetched {} rows",
                    function.getExportParameterList().getTable("ET_DATA").getNumRows());
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).bapiName(function.getName()).build();
        }
    }

    public List<ISAPCDSView> searchViews(String conditionOnName, String conditionOnDescription,
            boolean withParametersOnly) throws SAPException {
        /*
         * conditionOnName is searching the view name. conditionOnDescription is searching the description and supports
         * wildcard search using a leading and/or trailing "*".
         */
        JCoFunction function = getFunction("/CMT/TLND_CDS_PARA_GET_VIEWS");
        // The name condition is sent to the server only when isAll does not treat it as match-all;
        // the description condition is never sent and is applied locally to the rows returned.
        if (!isAll(conditionOnName)) {
            function.getImportParameterList().setValue("IV_VIEWNAME", conditionOnName);
        }
        // IV_WITH_PARAMS_ONLY is set only when true and is otherwise left at the function's
        // default.
        if (withParametersOnly) {
            function.getImportParameterList().setValue("IV_WITH_PARAMS_ONLY",
                    SAPUtil.toBooleanString(withParametersOnly));
        }
        try {
            executeFunction(function);
            checkReturn(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION)
                    .bapiName(function.getName()).build();
        }

        List<ISAPCDSView> views = new LinkedList<>();
        Predicate<ISAPCDSView> descriptionFilter;
        // A match-all description condition uses a predicate that accepts every view, including
        // views whose description is null.
        if (isAll(conditionOnDescription)) {
            descriptionFilter = (view) -> true;
        } else {
            descriptionFilter = new ViewDescriptionFilter(conditionOnDescription);
        }
        JCoTable viewTable = function.getExportParameterList().getTable("ET_VIEWS");
        for (int i = 0; i < viewTable.getNumRows(); i++) {
            viewTable.setRow(i);

            SAPCDSView view = new SAPCDSView();
            view.setDescription(viewTable.getString("DDTEXT"));
            view.setName(viewTable.getString("VIEWNAME"));

            if (descriptionFilter.test(view)) {
                views.add(view);
            }
        }

        return views;
    }

    /**
     * Optional request values are written only when non-null, so unset values keep the function's
     * defaults. The view name is always sent as IV_FROM_STATEMENT.
     */
    protected void setRequest(JCoFunction function, SAPCDSViewRequest request) {
        if (request.getSkipCount() != null) {
            function.getImportParameterList().setValue("IV_ROWSKIPS", request.getSkipCount());
        }

        if (request.getMaxRows() != null) {
            function.getImportParameterList().setValue("IV_ROWCOUNT", request.getMaxRows());
        }

        function.getImportParameterList().setValue("IV_FROM_STATEMENT", request.getViewName());

        JCoTable parameterTable = function.getImportParameterList().getTable("IT_PARAMS_IN");

        // Each view parameter becomes one IT_PARAMS_IN row tagged with the view name; an empty map
        // adds no rows.
        for (Map.Entry<String, String> entry : request.getParameters().entrySet()) {
            parameterTable.appendRow();
            parameterTable.setValue("VIEWNAME", request.getViewName());
            parameterTable.setValue("PARAMETERNAME", entry.getKey());
            parameterTable.setValue("VALUE", entry.getValue());
        }

        if (request.getWhereClasue() != null) {
            function.getImportParameterList().setValue("IV_WHERE_CLAUSE", request.getWhereClasue());
        }

        JCoTable importFieldTable = function.getImportParameterList().getTable("IT_FIELDS");

        // Each requested field becomes one IT_FIELDS row carrying the same control-character flag.
        for (String fieldName : request.getFields()) {
            importFieldTable.appendRow();
            importFieldTable.setValue("TABLENAME", request.getViewName());
            importFieldTable.setValue("FIELDNAME", fieldName);
            importFieldTable.setValue("REPLACE_CNTRL",
                    SAPUtil.toBooleanString(request.isReplaceControlCharacter()));
        }

        // When no fields were requested, a single "*" row is added so that the request still names
        // the view and the replace flag.
        if (importFieldTable.isEmpty()) {
            importFieldTable.appendRow();
            importFieldTable.setValue("TABLENAME", request.getViewName());
            importFieldTable.setValue("FIELDNAME", "*");
            importFieldTable.setValue("REPLACE_CNTRL",
                    SAPUtil.toBooleanString(request.isReplaceControlCharacter()));
        }

        if (request.getFetchSize() != null) {
            function.getImportParameterList().setValue("IV_FETCHSIZE", request.getFetchSize());
        }

        if (request.getMaxStringLength() != null) {
            function.getImportParameterList().setValue("IV_MAX_STRING_LENGTH", request.getMaxStringLength());
        }
    }

    /**
     * Case-insensitive filter on the view description, supporting a leading and/or trailing "*" wildcard.
     */
    protected static class ViewDescriptionFilter implements Predicate<ISAPCDSView> {

        private final String conditionOnDescription;

        private final Predicate<String> filter;

        protected ViewDescriptionFilter(String conditionOnDescription) {
            // The wildcard form is decided from the raw condition before the stars are removed.
            // For example, "*Sales*" selects contains, "Sales*" starts-with, "*Sales" ends-with
            // and "Sales" equals. A lone "*" both starts and ends with a star, so it selects
            // contains.
            if (conditionOnDescription.endsWith("*") && conditionOnDescription.startsWith("*")) {
                this.filter = this::filterContains;
            } else if (conditionOnDescription.endsWith("*")) {
                this.filter = this::filterStartsWith;
            } else if (conditionOnDescription.startsWith("*")) {
                this.filter = this::filterEndsWith;
            } else {
                this.filter = this::filterEquals;
            }

            // Every "*" is removed, including inner ones, and the result is lowercased; test
            // lowercases the description as well, so matching ignores case. For example, "*Sales*"
            // becomes "sales", and a lone "*" becomes "", which every description contains.
            this.conditionOnDescription = conditionOnDescription.toLowerCase().replace("*", "");
        }

        protected boolean filterContains(String description) {
            return description.contains(conditionOnDescription);
        }

        protected boolean filterEndsWith(String description) {
            return description.endsWith(conditionOnDescription);
        }

        protected boolean filterEquals(String description) {
            return description.equals(conditionOnDescription);
        }

        protected boolean filterStartsWith(String description) {
            return description.startsWith(conditionOnDescription);
        }

        @Override
        public boolean test(ISAPCDSView view) {
            // A view without a description never matches a non-match-all description condition.
            if (view.getDescription() == null) {
                return false;
            }

            return filter.test(view.getDescription().toLowerCase());
        }
    }
}
