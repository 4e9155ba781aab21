/*
 * Static helpers for SAP BW metadata. Lookup tables translate the short codes SAP returns into
 * enums for data requests, data sources, DataStore objects, InfoCubes, InfoObjects and HANA column
 * types, and reverse lookups turn an enum back into its code. String helpers derive logical names,
 * strip namespaces and build active table names, and factory methods supply number formats with
 * fixed output. It also defines the poison request that SAPBWSourceSystem.stop queues and receive
 * recognizes as the signal to end waiting.
 */
package org.talend.sap.impl.bw;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.talend.sap.bw.ISAPBWDataRequest;
import org.talend.sap.bw.request.SAPDataRequestType;
import org.talend.sap.model.SAPDataSourceType;
import org.talend.sap.model.SAPDataStoreObjectType;
import org.talend.sap.model.SAPInfoCubeType;
import org.talend.sap.model.SAPInfoObjectType;
import org.talend.sap.model.SAPType;

public class SAPBWUtil {

    /**
     * Each map is created with a capacity matching its entry count and a load factor of 1, so
     * filling it never triggers a rehash.
     */
    private static final Map<String, SAPDataRequestType> DATA_REQUEST_TYPE_MAPPING = new HashMap<String, SAPDataRequestType>(
            3, 1f);
    static {
        DATA_REQUEST_TYPE_MAPPING.put("D", SAPDataRequestType.DELTA);
        DATA_REQUEST_TYPE_MAPPING.put("F", SAPDataRequestType.FULL);
        DATA_REQUEST_TYPE_MAPPING.put("I", SAPDataRequestType.INITIAL);
    }

    private static final Map<String, SAPDataSourceType> DATA_SOURCE_TYPE_MAPPING;
    static {
        DATA_SOURCE_TYPE_MAPPING = new HashMap<String, SAPDataSourceType>(4, 1f);
        DATA_SOURCE_TYPE_MAPPING.put("D", SAPDataSourceType.TRANSACTION_DATA);
        DATA_SOURCE_TYPE_MAPPING.put("H", SAPDataSourceType.HIERARCHIES);
        DATA_SOURCE_TYPE_MAPPING.put("M", SAPDataSourceType.MASTER_DATA_ATTRIBUTES);
        DATA_SOURCE_TYPE_MAPPING.put("T", SAPDataSourceType.MASTER_DATA_TEXTS);
    }

    private static final Map<String, SAPDataStoreObjectType> DATA_STORE_OBJECT_TYPE_MAPPING;
    static {
        DATA_STORE_OBJECT_TYPE_MAPPING = new HashMap<String, SAPDataStoreObjectType>(3, 1f);
        DATA_STORE_OBJECT_TYPE_MAPPING.put("T", SAPDataStoreObjectType.DIRECT_UPDATABLE);
        // The empty code stands for a standard DataStore object, so an empty string, not null,
        // must be looked up to get STANDARD.
        DATA_STORE_OBJECT_TYPE_MAPPING.put("", SAPDataStoreObjectType.STANDARD);
        DATA_STORE_OBJECT_TYPE_MAPPING.put("W", SAPDataStoreObjectType.WRITE_OPTIMIZED);
    }

    /**
     * Technical attribute names for which excludeInfoObjectAttribute returns true; matching is
     * exact and case-sensitive.
     */
    private static final Set<String> INFO_OBJECT_EXCLUSIONS;
    static {
        INFO_OBJECT_EXCLUSIONS = new HashSet<String>(2, 1f);
        INFO_OBJECT_EXCLUSIONS.add("OBJVERS");
        INFO_OBJECT_EXCLUSIONS.add("CHANGED");
    }

    private static final Map<String, SAPInfoCubeType> INFO_CUBE_TYPE_MAPPING;
    static {
        INFO_CUBE_TYPE_MAPPING = new HashMap<String, SAPInfoCubeType>(2, 1f);
        INFO_CUBE_TYPE_MAPPING.put("B", SAPInfoCubeType.STANDARD);
        INFO_CUBE_TYPE_MAPPING.put("R", SAPInfoCubeType.REMOTE_PROVIDER);
    }

    private static final Map<String, SAPInfoObjectType> INFO_OBJECT_TYPE_MAPPING;
    static {
        INFO_OBJECT_TYPE_MAPPING = new HashMap<String, SAPInfoObjectType>(5, 1f);
        INFO_OBJECT_TYPE_MAPPING.put("CHA", SAPInfoObjectType.CHARACTERISTIC);
        INFO_OBJECT_TYPE_MAPPING.put("DPA", SAPInfoObjectType.DATA_PACKET_CHARACTERISTIC);
        INFO_OBJECT_TYPE_MAPPING.put("KYF", SAPInfoObjectType.KEY_FIGURE);
        INFO_OBJECT_TYPE_MAPPING.put("TIM", SAPInfoObjectType.TIME_CHARACTERISTIC);
        INFO_OBJECT_TYPE_MAPPING.put("UNI", SAPInfoObjectType.UNIT);
    }

    /**
     * HANA column types by DATA_TYPE_NAME; other types are read as strings.
     */
    private static final Map<String, SAPType> HANA_FIELD_TYPE_MAPPING;
    static {
        HANA_FIELD_TYPE_MAPPING = new HashMap<String, SAPType>(16, 1f);
        HANA_FIELD_TYPE_MAPPING.put("TINYINT", SAPType.BYTE);
        HANA_FIELD_TYPE_MAPPING.put("SMALLINT", SAPType.SHORT);
        HANA_FIELD_TYPE_MAPPING.put("INTEGER", SAPType.INTEGER);
        HANA_FIELD_TYPE_MAPPING.put("BIGINT", SAPType.BIG_INTEGER);
        HANA_FIELD_TYPE_MAPPING.put("DECIMAL", SAPType.BIG_DECIMAL);
        HANA_FIELD_TYPE_MAPPING.put("SMALLDECIMAL", SAPType.BIG_DECIMAL);
        HANA_FIELD_TYPE_MAPPING.put("REAL", SAPType.DOUBLE);
        HANA_FIELD_TYPE_MAPPING.put("DOUBLE", SAPType.DOUBLE);
        HANA_FIELD_TYPE_MAPPING.put("DATE", SAPType.DATE);
        HANA_FIELD_TYPE_MAPPING.put("TIME", SAPType.TIME);
        HANA_FIELD_TYPE_MAPPING.put("BINARY", SAPType.RAW);
        HANA_FIELD_TYPE_MAPPING.put("VARBINARY", SAPType.RAW);
        HANA_FIELD_TYPE_MAPPING.put("BLOB", SAPType.RAW);
    }

    /**
     * Prefix and suffix of the name of the active table of an advanced DSO.
     */
    private static final String ADSO_ACTIVE_TABLE_PREFIX = "/BIC/A";
    private static final String ADSO_ACTIVE_TABLE_SUFFIX = "2";

    /**
     * Reserved transaction id that marks the poison request.
     */
    private static final String POISON_TID = "__POISON__";

    public static NumberFormat createBigDecimalFormat() {
        // The pattern allows one fraction digit, but raising the minimum to four also raises the
        // maximum, so output always has exactly four: 1.23456 gives "1.2346" and 2 gives "2.0000".
        // No grouping is used, and the decimal separator follows the default locale.
        NumberFormat formatter = new DecimalFormat("0.0");
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMinimumFractionDigits(4);
        return formatter;
    }

    /**
     * US symbols, sixteen mantissa fraction digits and a signed two-digit exponent: 1234.5 gives
     * "1.2345000000000000E+03" and 0.1 gives "1.0000000000000000E-01".
     */
    public static NumberFormat createDoubleFormat() {
        final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        // With "E+" as the separator, positive exponents show an explicit plus, which
        // DecimalFormat otherwise omits.
        symbols.setExponentSeparator("E+");

        NumberFormat formatter = new DecimalFormat("0.0000000000000000E00", symbols) {
            @Override
            public StringBuffer format(double number, StringBuffer result, FieldPosition position) {
                // A negative exponent brings its own sign, so the separator's '+' is dropped.
                int start = result.length();
                super.format(number, result, position);
                // The search starts where this call began writing, so an "E+-" already present in
                // a buffer passed in by the caller is left alone.
                int sign = result.indexOf("E+-", start);
                if (sign >= 0) {
                    result.deleteCharAt(sign + 1);
                }
                return result;
            }
        };
        formatter.setRoundingMode(RoundingMode.HALF_UP);

        return formatter;
    }

    public static boolean excludeInfoObjectAttribute(String technicalName) {
        return INFO_OBJECT_EXCLUSIONS.contains(technicalName);
    }

    public static char getActiveVersion() {
        // The active-version letter that resolveActiveTableForDataStoreObject inserts into table
        // names.
        return 'A';
    }

    /**
     * "ZSALES" gives "/BIC/AZSALES2".
     */
    public static String getAdvancedDataStoreObjectActiveTableName(String dataStoreObjectName) {
        return ADSO_ACTIVE_TABLE_PREFIX + dataStoreObjectName + ADSO_ACTIVE_TABLE_SUFFIX;
    }

    /**
     * Reverse of getAdvancedDataStoreObjectActiveTableName: "/BIC/AZSALES2" gives "ZSALES".
     */
    public static String getAdvancedDataStoreObjectName(String activeTableName) {
        // Assumes the input carries both affixes without checking; a name shorter than seven
        // characters throws StringIndexOutOfBoundsException.
        return activeTableName.substring(ADSO_ACTIVE_TABLE_PREFIX.length(),
                activeTableName.length() - ADSO_ACTIVE_TABLE_SUFFIX.length());
    }

    public static SAPDataRequestType getDataRequestType(String value) {
        // Unknown or null codes give null, here and in the other forward lookups except
        // getHanaFieldType.
        return DATA_REQUEST_TYPE_MAPPING.get(value);
    }

    public static SAPDataSourceType getDataSourceType(String value) {
        return DATA_SOURCE_TYPE_MAPPING.get(value);
    }

    public static String getDataSourceTypeId(SAPDataSourceType type) {
        // Reverse lookup that scans the entries and compares enum identity; a null type, or one
        // with no code, gives null.
        for (String key : DATA_SOURCE_TYPE_MAPPING.keySet()) {
            if (DATA_SOURCE_TYPE_MAPPING.get(key) == type) {
                return key;
            }
        }
        return null;
    }

    public static SAPDataStoreObjectType getDataStoreObjectType(String value) {
        return DATA_STORE_OBJECT_TYPE_MAPPING.get(value);
    }

    public static char getDataStoreObjectInsertModeValue() {
        // Single-character mode codes: 'I' insert, 'U' update, 'M' upsert.
        return 'I';
    }

    public static char getDataStoreObjectUpdateModeValue() {
        return 'U';
    }

    public static char getDataStoreObjectUpsertModeValue() {
        return 'M';
    }

    public static SAPType getHanaFieldType(String dataTypeName) {
        // The lookup is case-sensitive, so "decimal" in lower case falls back to STRING, as does
        // null.
        SAPType type = HANA_FIELD_TYPE_MAPPING.get(dataTypeName);
        return type != null ? type : SAPType.STRING;
    }

    public static SAPInfoCubeType getInfoCubeType(String value) {
        return INFO_CUBE_TYPE_MAPPING.get(value);
    }

    public static String getInfoCubeTypeId(SAPInfoCubeType type) {
        // Same scan as getDataSourceTypeId: "B" for STANDARD, "R" for REMOTE_PROVIDER, null
        // otherwise.
        for (String key : INFO_CUBE_TYPE_MAPPING.keySet()) {
            if (INFO_CUBE_TYPE_MAPPING.get(key) == type) {
                return key;
            }
        }
        return null;
    }

    /**
     * The InfoObjects of the time and text columns of master data.
     */
    public static String getInfoObjectDateFrom() {
        return "0DATEFROM";
    }

    public static String getInfoObjectDateTo() {
        return "0DATETO";
    }

    public static String getInfoObjectLanguage() {
        return "0LANGU";
    }

    public static String getInfoObjectLongText() {
        return "0TXTLG";
    }

    public static String getInfoObjectMediumText() {
        return "0TXTMD";
    }

    public static String getInfoObjectShortText() {
        return "0TXTSH";
    }

    public static SAPInfoObjectType getInfoObjectType(String value) {
        return INFO_OBJECT_TYPE_MAPPING.get(value);
    }

    public static String getInfoObjectTypeId(SAPInfoObjectType type) {
        // Same scan over the three-letter InfoObject codes, for example KEY_FIGURE gives "KYF".
        for (String key : INFO_OBJECT_TYPE_MAPPING.keySet()) {
            if (INFO_OBJECT_TYPE_MAPPING.get(key) == type) {
                return key;
            }
        }
        return null;
    }

    public static String getLogicalName(String technicalName) {
        // Names already starting with '/' or '0' are returned as they are, and any other name gets
        // a leading '0', so "MATERIAL" gives "0MATERIAL". An empty string throws
        // StringIndexOutOfBoundsException.
        if (technicalName.charAt(0) == '/' || technicalName.charAt(0) == '0') {
            return technicalName;
        }
        return new StringBuffer(technicalName.length() + 1).append('0').append(technicalName)
                .toString();
    }

    public static ISAPBWDataRequest getPoisonRequest() {
        // A new instance is created on each call; isPoison compares TIDs with equals, so every
        // such instance is recognized.
        return new SAPBWDataRequest(POISON_TID);
    }

    public static boolean isPoison(ISAPBWDataRequest req) {
        return POISON_TID.equals(req.getTID());
    }

    public static Date parseTimestamp(String timestampAsString) {
        try {
            // Reads year, month, day, hour, minute and second as adjacent digits in the default
            // time zone, and any parse failure gives null instead of an exception. The formatter
            // is lenient, so out-of-range fields roll over rather than fail.
            return new SimpleDateFormat("yyyyMMddHHmmss").parse(timestampAsString);
        } catch (ParseException ex) {
            return null;
        }
    }

    public static String removeLeadingZero(String value) {
        // Only one character is removed: "0MATERIAL" gives "MATERIAL", but "00X" gives "0X"; empty
        // input throws.
        if (value.charAt(0) == '0') {
            return value.substring(1, value.length());
        }
        return value;
    }

    public static String removeNamespace(String objectName) {
        if (objectName.charAt(0) == '/') {
            // Keeps what follows the last slash, so "/ABC/SALES" gives "SALES"; names not starting
            // with '/' are returned unchanged.
            int index = objectName.lastIndexOf('/');
            return objectName.substring(index + 1, objectName.length());
        }
        return objectName;
    }

    public static String replaceName(String objectName) {
        // Every case yields a name led by an underscore. "/ABC/SALES" gives "_ABC_SALES", and
        // "0MATERIAL" gives "_MATERIAL" because the first '0' matched by replaceFirst is the
        // leading one. Any other name gets an underscore prefix, so "ZSALES" gives "_ZSALES".
        if (objectName.charAt(0) == '/') {
            return objectName.replace('/', '_');
        } else if (objectName.charAt(0) == '0') {
            return objectName.replaceFirst("0", "_");
        }
        return new StringBuilder(objectName.length() + 1).append('_').append(objectName)
                .toString();
    }

    public static String resolveActiveTableForDataStoreObject(String dataStoreObjectName,
            Map<String, String> namespaceMap) {
        // The namespace is everything up to and including the last slash and must be a key of
        // namespaceMap. Its mapped value replaces it, followed by 'A', the bare name and "00", so
        // with "/ABC/" mapped to "/XYZ/", "/ABC/SALES" gives "/XYZ/ASALES00".
        if (dataStoreObjectName.charAt(0) == '/') {
            int index = dataStoreObjectName.lastIndexOf('/');
            String namespace = dataStoreObjectName.substring(0, index + 1);

            if (!namespaceMap.containsKey(namespace)) {
                throw new RuntimeException(String.format(
                        "No mapping found for namespace '%s': %s", namespace,
                        namespaceMap.toString()));
            }

            return new StringBuilder(dataStoreObjectName.length() + 3)
                    .append(namespaceMap.get(namespace)).append(SAPBWUtil.getActiveVersion())
                    .append(dataStoreObjectName.substring(index + 1, dataStoreObjectName.length()))
                    .append("00").toString();
        }

        // Names without a namespace use "/BIC/", so "ZSALES" gives "/BIC/AZSALES00".
        return new StringBuilder(dataStoreObjectName.length() + 8).append("/BIC/")
                .append(SAPBWUtil.getActiveVersion()).append(dataStoreObjectName).append("00")
                .toString();
    }

    public static String rightPadWithSpaces(String value, int length) {
        // A value already at or beyond the length comes back unchanged, never truncated; shorter
        // ones are padded on the right, so "AB" with 4 gives "AB  ".
        if (value.length() == length) {
            return value;
        }

        StringBuilder sb = new StringBuilder(length).append(value);
        while (sb.length() < length) {
            sb.append(' ');
        }

        return sb.toString();
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private SAPBWUtil() {
        super();
    }

}
