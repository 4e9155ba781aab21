/*
 * Reads, searches and writes SAP BW ADSOs through JCo remote function calls, and lists, describes
 * and resets ODP data services in the "BW" context. Most public operations follow the same
 * pattern: get a function from the inherited getFunction, fill its import parameters, run
 * executeFunction, turn any JCoException into a SAPException through SAPUtil's builder, then map
 * export or table parameters into model objects. The connection property api.use_bw_on_hana picks
 * the backend for requests, metadata and search: either the RSO_PUSH_* functions or the
 * /CMT/TLND_BI_ADSO_* functions. On the RSO_PUSH path a write needs this order: openRequest
 * returns a TSN, getSendDataFunction and sendData use it, and closeRequest ends it. On the BW on
 * HANA path, getSendDataFunctionBwOnHana and sendDataBwOnHana are used without opening or closing
 * a request.
 */
package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.model.adso.SAPADSO;
import org.talend.sap.impl.model.adso.SAPADSOField;
import org.talend.sap.impl.model.adso.SAPADSOMetadata;
import org.talend.sap.impl.model.adso.SAPADSORequest;
import org.talend.sap.impl.model.adso.SAPADSORequestBwOnHana;
import org.talend.sap.impl.model.odp.SAPDataService;
import org.talend.sap.impl.model.odp.SAPDataServiceRequest;
import org.talend.sap.impl.odp.SAPODPUtil;
import org.talend.sap.model.SAPComparisonOperator;
import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPSign;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.adso.ISAPADSO;
import org.talend.sap.model.adso.ISAPADSOMetadata;
import org.talend.sap.model.adso.ISAPADSORequest;
import org.talend.sap.model.odp.ISAPDataService;
import org.talend.sap.model.odp.ISAPDataServiceMetadata;
import org.talend.sap.service.ISAPADSOService;

/**
 * Keeps no mutable state of its own; the inherited connection supplies the destination language
 * and the properties that decide the backend on every call.
 */
public class SAPADSOService extends AbstractODPService implements ISAPADSOService {

    /**
     * the logger instance
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SAPADSOService.class);

    /**
     * Field name that getMetadataBwOnHana drops, compared ignoring case, unless the caller asks
     * for it.
     */
    public static final String RECORDMODE_FIELD = "RECORDMODE";

    /**
     * data context identifier for BW objects
     */
    private static final String CONTEXT = "BW";

    /**
     * the type identifier of ADSOs used in functions
     */
    private static final String OBJECT_TYPE = "ADSO";

    /**
     * The connection is handed to AbstractODPService, which exposes it as the connection field
     * read by useBwOnHana and searchDataServices.
     */
    public SAPADSOService(SAPConnection connection) {
        super(connection);
    }

    /**
     * Ends the push request named by request.getTSN(); with a null closingCause EXTRACTIONERROR is
     * left untouched, and otherwise it is marked as type 'E' with the cause's message.
     */
    public void closeRequest(SAPADSORequest request, Exception closingCause) throws SAPException {
        JCoFunction function = getFunction("RSO_PUSH_REQUEST_CLOSE");
        function.getImportParameterList().setValue("REQUEST_TSN", request.getTSN());
        if (closingCause != null) {
            JCoStructure extractionError = function.getImportParameterList().getStructure("EXTRACTIONERROR");
            extractionError.setValue("TYPE", 'E');
            /*
             * the extraction error message is truncated to 220 chars.
             */
            String message = closingCause.getMessage();
            // A 300-character message is cut to its first 220 characters, a 220-character one is
            // sent whole, and a null message is passed as null.
            extractionError.setValue("MESSAGE", message != null && message.length() > 220 ? message.substring(0, 220) : message);
        }
        // checkReturnStructure runs inside the try, but only JCoException is caught here; those
        // become ERROR_BW_CALL exceptions that carry the function and request names.
        try {
            executeFunction(function);
            checkReturnStructure(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_BW_CALL).bapiName(function.getName()).objectName(request.getName())
                    .build();
        }
    }

    public ISAPADSORequest createRequest(String adsoName) throws SAPException {
        // Uses a default maximum string length of 1000, which only the BW on HANA request
        // receives.
        return createRequest(adsoName, 1000);
    }

    /**
     * Both null and empty names are rejected before any backend is chosen; the classic
     * SAPADSORequest ignores maxStringLength.
     */
    public ISAPADSORequest createRequest(String adsoName, int maxStringLength) throws SAPException {
        if (adsoName == null) {
            throw new IllegalArgumentException("The given ADSO name is null!");
        }
        if (adsoName.isEmpty()) {
            throw new IllegalArgumentException("The given ADSO name is empty!");
        }
        if (useBwOnHana()) {
            return new SAPADSORequestBwOnHana(this, adsoName, maxStringLength);
        }
        return new SAPADSORequest(this, adsoName);
    }

    /**
     * extracts the date of the last modification rom the given data structure
     *
     * @param header the data structure containing the date of the last modification
     * @return the date of the last modification of everything is ok; otherwise null
     */
    protected Date extractModificationDate(JCoStructure header) {
        // Date and time arrive as separate strings in the header structure, and both must be
        // present and parseable for a non-null result.
        String modificationDateAsString = header.getString("MODIFICATIONDATE");
        String modificationTimeAsString = header.getString("MODIFICATIONTIME");

        if (modificationDateAsString == null || modificationTimeAsString == null) {
            return null;
        }

        // A date string that SAPUtil treats as empty yields null, so the parse below is never
        // attempted on it.
        if (SAPUtil.isEmptyDate(modificationDateAsString)) {
            return null;
        }

        try {
            // date and time are delivered in different fields
            // they need to be joined here
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(modificationDateAsString);
            // The time is parsed on its own, so only its hour, minute, second and millisecond
            // fields are used; its calendar day is discarded.
            Date time = new SimpleDateFormat("HH:mm:ss").parse(modificationTimeAsString);
            // Both Calendar instances use the default time zone, the same zone the
            // SimpleDateFormat parsers used, so the copied hour matches the parsed text.
            Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTime(date);
            Calendar calendarTime = Calendar.getInstance();
            calendarTime.setTime(time);
            calendarDate.set(Calendar.HOUR_OF_DAY, calendarTime.get(Calendar.HOUR_OF_DAY));
            calendarDate.set(Calendar.MINUTE, calendarTime.get(Calendar.MINUTE));
            calendarDate.set(Calendar.SECOND, calendarTime.get(Calendar.SECOND));
            // Milliseconds are always 0 here because the "HH:mm:ss" pattern parses no fraction of
            // a second.
            calendarDate.set(Calendar.MILLISECOND, calendarTime.get(Calendar.MILLISECOND));
            return calendarDate.getTime();
        } catch (ParseException e) {
            // A malformed date or time gives null instead of an exception, so metadata is still
            // built with no modification date.
            return null;
        }

    }

    /**
     * Sent as I_CONTEXT by the ODP detail, reset and list calls in this class.
     */
    @Override
    protected String getContext() {
        return CONTEXT;
    }

    /**
     * The return structure is not checked here; the inherited extractMetadata builds the result
     * from the executed function.
     */
    public ISAPDataServiceMetadata getDataServiceMetadata(ISAPDataService dataService) throws SAPException {
        if (dataService == null) {
            throw new IllegalArgumentException("The given data service is null.");
        }
        JCoFunction function = getFunction("RODPS_REPL_ODP_GET_DETAIL");
        function.getImportParameterList().setValue("I_SUBSCRIBER_TYPE", SAPODPUtil.getSubscriberType());
        function.getImportParameterList().setValue("I_CONTEXT", getContext());
        function.getImportParameterList().setValue("I_ODPNAME", dataService.getName());

        try {
            executeFunction(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).build();
        }
        return extractMetadata(dataService, function);
    }

    /**
     * A throwaway SAPDataService carrying only the name is enough, because getDataServiceMetadata
     * reads nothing but getName().
     */
    public ISAPDataServiceMetadata getDataServiceMetadataByName(String dataServiceName) throws SAPException {
        if (dataServiceName == null) {
            throw new IllegalArgumentException("The given data service name is null.");
        }
        if (dataServiceName.isEmpty()) {
            throw new IllegalArgumentException("The given data service name is empty.");
        }
        SAPDataService dataService = new SAPDataService();
        dataService.setName(dataServiceName);
        return getDataServiceMetadata(dataService);
    }

    /**
     * On BW on HANA this delegates with the RECORDMODE field excluded and a maximum string length
     * of 0, so string fields that report no output length keep an output length of 0.
     */
    public ISAPADSOMetadata getMetadata(ISAPADSO adso) throws SAPException {
        if (adso == null) {
            throw new IllegalArgumentException("The given ADSO is null.");
        }

        if (useBwOnHana()) {
            return getMetadataBwOnHana(adso.getName(), false, 0);
        }

        JCoFunction function = getFunction("RSO_PUSH_GETDETAIL");
        function.getImportParameterList().setValue("OBJECT_NAME", adso.getName());
        function.getImportParameterList().setValue("OBJECT_TYPE", OBJECT_TYPE);
        function.getImportParameterList().setValue("FOR_RUCKSACK", 'X');

        try {
            executeFunction(function);
            checkReturnStructure(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).build();
        }

        SAPADSOMetadata metadata = new SAPADSOMetadata();
        // The name and description come from the response header, not from the ADSO passed in.
        JCoStructure header = function.getExportParameterList().getStructure("HEADER");
        metadata.setName(header.getString("OBJECT_NAME"));
        metadata.setDescription(header.getString("TEXTLONG"));
        metadata.setModifiedAt(extractModificationDate(header));
        JCoTable fieldTable = function.getTableParameterList().getTable("FIELDS");
        /*
         * the offset is calculated here from the output lengths of the fields.
         */
        int offset = 0;
        for (int i = 0; i < fieldTable.getNumRows(); i++) {
            fieldTable.setRow(i);
            // LENG becomes the field length and also goes into the type lookup, while OUTPUTLEN
            // alone drives the offsets.
            Integer length = fieldTable.getInt("LENG");
            SAPType type = SAPUtil.getFieldType(fieldTable.getString("INTTYPE"), length);
            SAPInternalType internalType = SAPUtil.getInternalFieldType(fieldTable.getString("INTTYPE"));
            SAPADSOField field = new SAPADSOField();
            field.setDescription(fieldTable.getString("TEXTLONG"));
            field.setInfoObjectName(fieldTable.getString("INFOOBJECT"));
            field.setInternalType(internalType);
            field.setKey(SAPUtil.isTrue(fieldTable.getString("KEYFIELD")));
            field.setLength(length);
            field.setLowerCaseAllowed(SAPUtil.isTrue(fieldTable.getString("LOWERCASE")));
            field.setName(fieldTable.getString("FIELDNM"));
            field.setOffset(offset);
            field.setOutputLength(fieldTable.getInt("OUTPUTLEN"));
            field.setPosition(fieldTable.getInt("POSIT"));
            field.setScale(fieldTable.getInt("DECIMALS"));
            field.setType(type);
            metadata.add(field);
            offset += field.getOutputLength();
        }
        return metadata;
    }

    /**
     * extracts the metadata from the SAP system using BW On HANA.
     *
     * @param adsoName name of the ADSO to read metadata from
     * @param includeRecordModeField specifies if meta data for RECORDMODE field should be included
     * @param maxStringLength the maximum length of string fields
     * @return the metadata of the requested ADSO
     * @throws SAPException if something with communication to Netweaver went wrong
     */
    public ISAPADSOMetadata getMetadataBwOnHana(String adsoName, boolean includeRecordModeField, int maxStringLength) throws SAPException {
        // Unlike getMetadata, no return structure is checked, and the metadata name is the
        // requested adsoName rather than a value from the response.
        JCoFunction function = getFunction("/CMT/TLND_BI_ADSO_GETMETA");
        function.getImportParameterList().setValue("IV_ADSONAME", adsoName);

        try {
            executeFunction(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).build();
        }

        SAPADSOMetadata metadata = new SAPADSOMetadata();
        metadata.setName(adsoName);
        JCoTable fieldTable = function.getExportParameterList().getTable("EV_FIELDS");
        /*
         * the offset is calculated here from the output lengths of the fields.
         */
        int offset = 0;
        for (int i = 0; i < fieldTable.getNumRows(); i++) {
            fieldTable.setRow(i);
            int outputLength = fieldTable.getInt("OUTPUTLEN");
            String name = fieldTable.getString("FIELDNAME");
            // A skipped RECORDMODE row still advances the offset, so the remaining fields keep
            // their positions; if RECORDMODE has output length 1 and comes first, the next field
            // starts at offset 1.
            if (name.equalsIgnoreCase(RECORDMODE_FIELD) && !includeRecordModeField) {
                offset += outputLength;
                continue;
            }
            Integer length = fieldTable.getInt("LENG");
            SAPType type = SAPUtil.getFieldType(fieldTable.getString("INTTYPE"), length);
            SAPInternalType internalType = SAPUtil.getInternalFieldType(fieldTable.getString("INTTYPE"));
            /*
             * string fields without an output length get the maximum string length
             */
            if (internalType == SAPInternalType.STRING && outputLength == 0) {
                outputLength = maxStringLength;
            }
            SAPADSOField field = new SAPADSOField();
            field.setDescription(fieldTable.getString("FIELDTEXT"));
            field.setInternalType(internalType);
            field.setKey(SAPUtil.isTrue(fieldTable.getString("KEYFLAG")));
            field.setLength(length);
            field.setLowerCaseAllowed(SAPUtil.isTrue(fieldTable.getString("LOWERCASE")));
            field.setName(name);
            field.setOffset(offset);
            field.setOutputLength(outputLength);
            field.setPosition(fieldTable.getInt("POSITION"));
            field.setScale(fieldTable.getInt("DECIMALS"));
            field.setType(type);
            metadata.add(field);
            offset += outputLength;
        }
        return metadata;
    }

    /**
     * Only the name is set on the temporary SAPADSO, because getMetadata reads only getName().
     */
    public ISAPADSOMetadata getMetadataByName(String adsoName) throws SAPException {
        if (adsoName == null) {
            throw new IllegalArgumentException("The given ADSO name is null.");
        }
        if (adsoName.isEmpty()) {
            throw new IllegalArgumentException("The given ADSO name is empty.");
        }
        SAPADSO adso = new SAPADSO();
        adso.setName(adsoName);
        return getMetadata(adso);
    }

    /**
     * returns the SAP function used to pass data to the SAP BW system
     *
     * @param request the request data is send for
     * @return the function
     * @throws SAPException in case something goes wrong
     */
    public JCoFunction getSendDataFunction(SAPADSORequest request) throws SAPException {
        // Returns the function without running it; it is later passed to sendData, and
        // request.getTSN() must already hold the TSN that openRequest returned.
        JCoFunction function = getFunction("RSO_PUSH_SEND_STRING");
        function.getImportParameterList().setValue("OBJECT_NAME", request.getName());
        function.getImportParameterList().setValue("REQUEST_TSN", request.getTSN());
        // The flag is 'X' on every call, so callers cannot change it through this method.
        function.getImportParameterList().setValue("CURRENCY_CONVERSION", 'X');
        return function;
    }

    /**
     * returns the SAP function for sending data to SAP using BW On HANA
     *
     * @param adsoName the name of the ADSO to send data to
     * @return the JCo function to call for sending data to the given ADSO
     * @throws SAPException if the function can not be obtained
     */
    public JCoFunction getSendDataFunctionBwOnHana(String adsoName) throws SAPException {
        // The four flags are fixed, so every BW on HANA write uses the same settings; the returned
        // function is run later by sendDataBwOnHana.
        JCoFunction function = getFunction("/CMT/TLND_BI_ADSO_WRITE_DU");
        function.getImportParameterList().setValue("I_ADSONM", adsoName);
        function.getImportParameterList().setValue("I_ALLOW_NEW_SIDS", 'X');
        function.getImportParameterList().setValue("I_INSERT_ONLY", ' ');
        function.getImportParameterList().setValue("I_TRIGGER_MERGE", 'X');
        function.getImportParameterList().setValue("I_DEBUG", ' ');
        return function;
    }

    /**
     * Reports availability by checking only that getFunction can obtain RODPS_REPL_ODP_GET_LIST;
     * nothing is executed, and any SAPException means false.
     */
    public boolean isAvailable() {
        try {
            getFunction("RODPS_REPL_ODP_GET_LIST");
        } catch (SAPException e) {
            return false;
        }
        return true;
    }

    /**
     * Opens a push request for the ADSO named by the request and returns the REQUEST_TSN export,
     * the value that later send and close calls read from request.getTSN().
     */
    public String openRequest(SAPADSORequest request) throws SAPException {
        JCoFunction function = getFunction("RSO_PUSH_REQUEST_OPEN");
        function.getImportParameterList().setValue("OBJECT_NAME", request.getName());

        try {
            executeFunction(function);
            checkReturnStructure(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_BW_CALL).bapiName(function.getName()).objectName(request.getName())
                    .build();
        }
        return function.getExportParameterList().getString("REQUEST_TSN");
    }

    /**
     * The subscription is identified by subscriber type, subscriber name, subscriber process,
     * context and ODP name; no return structure is checked after the call.
     */
    @Override
    public void resetSubscription(SAPDataServiceRequest request) throws SAPException {
        JCoFunction function = getFunction("RODPS_REPL_ODP_RESET");
        function.getImportParameterList().setValue("I_SUBSCRIBER_TYPE", SAPODPUtil.getSubscriberType());
        function.getImportParameterList().setValue("I_SUBSCRIBER_NAME", request.getSubscriberName());
        function.getImportParameterList().setValue("I_SUBSCRIBER_PROCESS", request.getSubscriberProcessName());
        function.getImportParameterList().setValue("I_CONTEXT", getContext());
        function.getImportParameterList().setValue("I_ODPNAME", request.getName());
        try {
            executeFunction(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).build();
        }
    }

    /**
     * On BW on HANA only the name condition is used, and conditionOnDescription is ignored.
     */
    public List<ISAPADSO> search(String conditionOnName, String conditionOnDescription) throws SAPException {
        if (useBwOnHana()) {
            return searchBwOnHana(conditionOnName);
        }

        JCoFunction function = getFunction("RSO_PUSH_GETLIST");
        // A null or blank condition adds no selection row, so that criterion does not filter; a
        // non-blank one is trimmed and sent as an include, contains-pattern selection.
        if (conditionOnName != null && !conditionOnName.trim().isEmpty()) {
            JCoTable nameSelection = function.getTableParameterList().getTable("SELNAME");
            nameSelection.appendRow();
            nameSelection.setValue("SIGN", SAPSign.INCLUDE.getValue());
            nameSelection.setValue("OPTION", SAPComparisonOperator.CONTAINS_PATTERN.getValue());
            nameSelection.setValue("NAMELOW", conditionOnName.trim());
        }
        if (conditionOnDescription != null && !conditionOnDescription.trim().isEmpty()) {
            JCoTable descriptionSelection = function.getTableParameterList().getTable("SELTEXTLONG");
            descriptionSelection.appendRow();
            descriptionSelection.setValue("SIGN", SAPSign.INCLUDE.getValue());
            descriptionSelection.setValue("OPTION", SAPComparisonOperator.CONTAINS_PATTERN.getValue());
            descriptionSelection.setValue("TEXTLONGLOW", conditionOnDescription.trim());
        }

        try {
            executeFunction(function);
            checkReturnStructure(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).build();
        }
        // Each LIST row becomes a SAPADSO with only a name and description, in the order the rows
        // arrive.
        JCoTable table = function.getTableParameterList().getTable("LIST");
        List<ISAPADSO> adsoList = new LinkedList<ISAPADSO>();
        for (int i = 0; i < table.getNumRows(); i++) {
            table.setRow(i);
            SAPADSO adso = new SAPADSO();
            adso.setName(table.getString("OBJECT_NAME"));
            adso.setDescription(table.getString("TEXTLONG"));
            adsoList.add(adso);
        }
        return adsoList;
    }

    /**
     * searches for ADSOs using BW On HANA
     *
     * @param conditionOnName a search pattern with '*' as wildcard character
     * @return a list of ADSOs matching to search specifications
     * @throws SAPException if problems occur during executing ad searching ADSOs
     */
    protected List<ISAPADSO> searchBwOnHana(String conditionOnName) throws SAPException {
        JCoFunction function = getFunction("/CMT/TLND_BI_ADSO_GETLIST");

        // Null or empty defaults to "*", but a whitespace-only pattern is passed unchanged, unlike
        // search, which trims it.
        if (conditionOnName == null || conditionOnName.isEmpty()) {
            conditionOnName = "*"; // default: take everything
        }
        function.getImportParameterList().setValue("IV_ADSONAME", conditionOnName);

        try {
            executeFunction(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).build();
        }
        JCoTable table = function.getExportParameterList().getTable("ET_ADSO_LIST");
        List<ISAPADSO> adsoList = new LinkedList<ISAPADSO>();
        for (int i = 0; i < table.getNumRows(); i++) {
            table.setRow(i);
            SAPADSO adso = new SAPADSO();
            adso.setName(table.getString("OBJNM"));
            adso.setDescription(table.getString("TXTLG"));
            adsoList.add(adso);
        }
        return adsoList;
    }

    public List<ISAPDataService> searchDataServices(String conditionOnName) throws SAPException {
        // The language key comes from the connection destination and is converted by the inherited
        // getLanguageKey before being sent as I_LANGU.
        String languageKey = getLanguageKey(connection.getDestination().getLanguage());
        JCoFunction function = getFunction("RODPS_REPL_ODP_GET_LIST");
        // As in searchBwOnHana, null or empty becomes "*", and the pattern is not trimmed.
        if (conditionOnName == null || conditionOnName.isEmpty()) {
            conditionOnName = "*";
        }
        function.getImportParameterList().setValue("I_SUBSCRIBER_TYPE", SAPODPUtil.getSubscriberType());
        function.getImportParameterList().setValue("I_CONTEXT", getContext());
        function.getImportParameterList().setValue("I_SEARCH_PATTERN", conditionOnName);
        function.getImportParameterList().setValue("I_LANGU", languageKey);
        try {
            executeFunction(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).build();
        }
        JCoTable table = function.getTableParameterList().getTable("ET_NODES");
        List<ISAPDataService> dataServices = new LinkedList<ISAPDataService>();
        for (int i = 0; i < table.getNumRows(); i++) {
            table.setRow(i);
            SAPDataService dataService = new SAPDataService();
            dataService.setDescription(table.getString("DESCRIPTION"));
            dataService.setName(table.getString("NODENAME"));
            // The SEMANTICS code of each ET_NODES row becomes the data service type through
            // SAPODPUtil.getDataServiceTypeV2.
            dataService.setType(SAPODPUtil.getDataServiceTypeV2(table.getString("SEMANTICS")));
            dataServices.add(dataService);
        }
        return dataServices;
    }

    /**
     * executes the given function and process the return code
     *
     * @param request the request data is sent for
     * @param function the function to be called for sending data
     * @throws SAPException in case something goes wrong
     */
    public void sendData(SAPADSORequest request, JCoFunction function) throws SAPException {
        // Runs a function already prepared by getSendDataFunction and checks the RETURN_TAB table
        // rather than the return structure that the open and close calls check.
        try {
            executeFunction(function);
            checkReturn(function, "RETURN_TAB");
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_BW_CALL).bapiName(function.getName()).objectName(request.getName())
                    .build();
        }
    }

    /**
     * sends the collected data to SAP using BW On HANA
     *
     * @param request the request
     * @param function the function used for sending data to SAP
     * @throws SAPException if something went wrong sending data to SAP
     */
    public void sendDataBwOnHana(SAPADSORequestBwOnHana request, JCoFunction function) throws SAPException {
        try {
            executeFunction(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_BW_CALL).bapiName(function.getName()).objectName(request.getName())
                    .build();
        }
        // Rows of type 'I' or 'W' are ignored and every other row is appended; for rows E and A
        // the text reads "E:  (messageClass=…, messageNumber=…), A:  (…)".
        JCoTable returnTable = function.getExportParameterList().getTable("ET_MSG");
        StringBuilder messageBuilder = new StringBuilder();
        for (int i = 0; i < returnTable.getNumRows(); i++) {
            returnTable.setRow(i);
            if (returnTable.getChar("MSGTY") != 'I' && returnTable.getChar("MSGTY") != 'W') {
                if (messageBuilder.length() != 0) {
                    messageBuilder.append(", ");
                }
                messageBuilder.append(returnTable.getChar("MSGTY"));
                messageBuilder.append(": ");
                messageBuilder.append(" (messageClass=");
                messageBuilder.append(returnTable.getString("MSGID"));
                messageBuilder.append(", messageNumber=");
                messageBuilder.append(returnTable.getString("MSGNO"));
                messageBuilder.append(")");
            }
        }
        // Any collected error text is wrapped in a JCoException so that the same exception
        // builder, error code and object name can be used as for communication failures.
        if (messageBuilder.length() != 0) {
            JCoException e = new JCoException(105, messageBuilder.toString());
            throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_BW_CALL).bapiName(function.getName()).objectName(request.getName())
                    .build();
        }
        // Reached only when no error rows were found; the inserted line count is just logged, not
        // returned.
        int lineCount = function.getExportParameterList().getInt("E_LINES_INSERTED");
        LOGGER.info("Number of lines inserted into '{}': {}", request.getName(), lineCount);
    }

    /**
     * Reads the connection properties on every call, so a change to the property affects later
     * calls.
     */
    protected boolean useBwOnHana() {
        return useBwOnHana(connection.getProperties());
    }

    protected boolean useBwOnHana(Properties properties) {
        // Boolean.parseBoolean enables the backend only for "true" in any letter case; a missing
        // property or any other value means the classic RSO_PUSH functions are used.
        return Boolean.parseBoolean(properties.getProperty("api.use_bw_on_hana", "false"));
    }

}
