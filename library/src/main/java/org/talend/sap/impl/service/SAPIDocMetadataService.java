/*
 * Reads IDOC type metadata and lists IDOC types and message types from an SAP server by calling
 * remote function modules through JCo. Metadata extraction calls IDOCTYPE_READ_COMPLETE, then
 * builds the header, then the segments in table order keyed by type name, then the fields, whose
 * value rows are read from a second table through one forward-moving cursor. Both list methods
 * call IDOCTYPES_LIST_WITH_MESSAGES and filter its rows on the client side. getIDocTypeMap turns
 * that call's two tables into IDOC types keyed by name or "name|extension", and the message-type
 * listing looks up the same keys to attach IDOC types to each message type. Query objects are
 * created with this service passed in.
 */
package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.talend.sap.contract.idoc.IDOCTYPES_LIST_WITH_MESSAGES;
import org.talend.sap.contract.idoc.IDOCTYPE_READ_COMPLETE;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.idoc.SAPIDocUtil;
import org.talend.sap.impl.idoc.record.SAPIDocDataRecord;
import org.talend.sap.impl.model.idoc.SAPIDocType;
import org.talend.sap.impl.model.idoc.SAPIDocTypeMetadata;
import org.talend.sap.impl.model.idoc.SAPMessageType;
import org.talend.sap.impl.model.idoc.SAPSegment;
import org.talend.sap.impl.model.idoc.SAPSegmentField;
import org.talend.sap.impl.model.idoc.SAPSegmentFieldValue;
import org.talend.sap.impl.model.idoc.query.SAPIDocQuery;
import org.talend.sap.impl.model.idoc.query.SAPIDocTypeQuery;
import org.talend.sap.impl.model.idoc.query.SAPMessageTypeQuery;
import org.talend.sap.model.idoc.ISAPIDocType;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.ISAPMessageType;
import org.talend.sap.model.idoc.query.ISAPIDocTypeQuery;
import org.talend.sap.model.idoc.query.ISAPMessageTypeQuery;
import org.talend.sap.service.ISAPIDocMetadataService;

/**
 * Default implementation of the service that manages IDOC metadata on SAP server.
 */
public class SAPIDocMetadataService extends AbstractSAPService implements ISAPIDocMetadataService {

    public SAPIDocMetadataService(final SAPConnection connection) {
        super(connection);
    }

    @Override
    public ISAPIDocTypeQuery createIDocTypeQuery() {
        // The query is built with this service passed in, so the conditions set on it are filtered
        // by this class's list overloads.
        return new SAPIDocTypeQuery(this);
    }

    @Override
    public ISAPMessageTypeQuery createMessageTypeQuery() {
        return new SAPMessageTypeQuery(this);
    }

    @Override
    public ISAPIDocTypeMetadata getIDocMetadata(final ISAPIDocType idocType) throws SAPException {
        // Checked here because the type's getters are called next; the by-name overloads instead
        // pass null release or extension on to the full method.
        if (idocType == null) {
            throw new IllegalArgumentException("The given IDOC type is null.");
        }
        // Uses the type's own release and extension, so the metadata matches the listed variant
        // rather than the partner release.
        return getIDocMetadataByNameAndRelease(idocType.getName(), idocType.getRelease(), idocType.getExtensionName());
    }

    @Override
    public ISAPIDocTypeMetadata getIDocMetadataByName(final String idocTypeName) throws SAPException {
        // A null release and extension mean that neither PI_RELEASE nor PI_CIMTYP is sent, and the
        // result takes its release from the connection's partner release.
        return getIDocMetadataByNameAndRelease(idocTypeName, null, null);
    }

    @Override
    public ISAPIDocTypeMetadata getIDocMetadataByName(final String idocTypeName, final String extensionName)
            throws SAPException {
        return getIDocMetadataByNameAndRelease(idocTypeName, null, extensionName);
    }

    @Override
    public ISAPIDocTypeMetadata getIDocMetadataByNameAndRelease(final String idocTypeName, final String sapRelease)
            throws SAPException {
        return getIDocMetadataByNameAndRelease(idocTypeName, sapRelease, null);
    }

    @Override
    public ISAPIDocTypeMetadata getIDocMetadataByNameAndRelease(final String idocTypeName,
            String sapRelease,
            final String extensionName) throws SAPException {
        // Logged before validation, so a null or empty name still shows up in the log before the
        // exception is thrown.
        getLogger().info("Extracting metadata of IDOC type '{}' using release '{}'", idocTypeName, sapRelease);

        if (idocTypeName == null) {
            throw new IllegalArgumentException("The given IDOC type name is null!");
        }
        if (idocTypeName.isEmpty()) {
            throw new IllegalArgumentException("The given IDOC type is empty!");
        }

        final JCoFunction function = getFunction("IDOCTYPE_READ_COMPLETE");
        function.getImportParameterList().setValue("PI_IDOCTYP", idocTypeName);
        // Only a non-empty release is sent to SAP. Otherwise the parameter is reassigned to the
        // partner release from the connection metadata, so the returned metadata always carries a
        // release value; this is why the parameter is not final.
        if (sapRelease != null && !sapRelease.isEmpty()) {
            function.getImportParameterList().setValue("PI_RELEASE", sapRelease);
        } else {
            sapRelease = connection.getMetadata().getPartnerRelease();
        }
        // The extension is optional; without it only the basic IDOC type is read.
        if (extensionName != null && !extensionName.isEmpty()) {
            getLogger().info("Using extension '{}'", extensionName);
            function.getImportParameterList().setValue("PI_CIMTYP", extensionName);
        }

        try {
            executeFunction(function);
        } catch (JCoException e) {
            // The JCo error key selects the error code: OBJECT_UNKNOWN gives "type not available",
            // RELATION_NOT_FOUND gives "relation invalid", and any other key is reported as a
            // communication error.
            final boolean isUnknown = "OBJECT_UNKNOWN".equals(e.getKey());
            final boolean isRelationInvalid = "RELATION_NOT_FOUND".equals(e.getKey());
            final int errorCode;
            if (isUnknown) {
                errorCode = SAPException.ERROR_IDOC_TYPE_NOT_AVAILABLE;
            } else if (isRelationInvalid) {
                errorCode = SAPException.ERROR_IDOC_TYPE_RELATION_INVALID;
            } else {
                errorCode = SAPException.ERROR_COMMUNICATION;
            }

            throw SAPUtil.createExceptionBuilder(e).errorCode(errorCode).bapiName(function.getName()).build();
        }

        // extractHeader sets the release from PE_HEADER, but the next line replaces it with the
        // requested release or the partner release.
        final SAPIDocTypeMetadata metadata = extractHeader(function);
        metadata.setRelease(sapRelease);

        // Segments must be extracted before fields, because extractFields finds each field's
        // segment by type name in this map.
        final Map<String, SAPSegment> segmentMap = extractSegments(function);
        getLogger().info("Number of segments found: {}", segmentMap.size()); //$NON-NLS-1$

        final int fieldCount = extractFields(function, segmentMap);
        getLogger().info("Number of fields found: {}", fieldCount); //$NON-NLS-1$

        // The list is flat and holds child segments as well as top-level ones, in the order the
        // server returned them, because the map is a LinkedHashMap.
        metadata.setSegments(new ArrayList<>(segmentMap.values()));

        return metadata;
    }

    /**
     * The remote call gets no import parameters, so the whole IDOC type list is fetched and the
     * query conditions are applied in getIDocTypeMap.
     */
    public List<ISAPIDocType> list(final SAPIDocTypeQuery query) throws SAPException {
        getLogger().info("Querying IDOC types with following conditions:");
        if (query.getConditionOnName() != null) {
            getLogger().info("+ Name: {}", query.getConditionOnName());
        }
        if (query.getConditionOnDescription() != null) {
            getLogger().info("+ Description: {}", query.getConditionOnDescription());
        }
        if (query.getConditionOnExtension() != null) {
            getLogger().info("+ Extension: {}", query.getConditionOnExtension());
        }
        if (query.getRelease() != null) {
            getLogger().info("+ Release: {} {}", query.getReleaseComparator().name(), query.getRelease());
        }

        final JCoFunction function = getFunction("IDOCTYPES_LIST_WITH_MESSAGES");
        try {
            executeFunction(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e)
                    .errorCode(SAPException.ERROR_COMMUNICATION)
                    .bapiName(function.getName())
                    .build();
        }

        // The map is a TreeMap, so the list is sorted by key: the plain name, or "name|extension"
        // for extended types.
        return new ArrayList<>(getIDocTypeMap(query, function).values());
    }

    /**
     * Lists message types whose name and description match the query, each holding the IDOC types
     * it references whose release passes the query's release condition.
     */
    public List<ISAPMessageType> list(final SAPMessageTypeQuery query) throws SAPException {
        getLogger().info("Querying message types with following conditions:");
        if (query.getConditionOnName() != null) {
            getLogger().info("+ Name: {}", query.getConditionOnName());
        }
        if (query.getConditionOnDescription() != null) {
            getLogger().info("+ Description: {}", query.getConditionOnDescription());
        }
        if (query.getRelease() != null) {
            getLogger().info("+ Release: {} {}", query.getReleaseComparator().name(), query.getRelease());
        }

        final JCoFunction function = getFunction("IDOCTYPES_LIST_WITH_MESSAGES");
        try {
            executeFunction(function);
        } catch (JCoException e) {
            throw SAPUtil.createExceptionBuilder(e)
                    .errorCode(SAPException.ERROR_COMMUNICATION)
                    .bapiName(function.getName())
                    .build();
        }

        // Built from a new query rather than the caller's, so the caller's name and description
        // conditions filter message types here and not the IDOC types being looked up.
        final Map<String, ISAPIDocType> idocTypeMap = getIDocTypeMap(new SAPIDocTypeQuery(this), function);
        final Map<String, SAPMessageType> messageTypeMap = new TreeMap<>();

        // The builder is reused for every row and reset before each key is built.
        final StringBuilder sb = new StringBuilder(61);
        final JCoTable messageTypeTable = function.getTableParameterList().getTable("PT_MESSAGES");
        for (int i = 0; i < messageTypeTable.getNumRows(); i++) {
            messageTypeTable.setRow(i);

            final String messageTypeName = IDOCTYPES_LIST_WITH_MESSAGES.MESSAGETYPES.getTypeName(messageTypeTable);
            final String description = IDOCTYPES_LIST_WITH_MESSAGES.MESSAGETYPES.getDescription(messageTypeTable);

            // PT_MESSAGES has one row per message type and IDOC type pair, so a name can repeat.
            // Name and description filtering runs until a row for that name is accepted; after
            // that, later rows only add IDOC types to the existing entry.
            SAPMessageType messageType = messageTypeMap.get(messageTypeName);
            if (messageType == null) {
                if (!matches(messageTypeName, query.getConditionOnName()) ||
                    !matches(description, query.getConditionOnDescription())) {
                    continue;
                }

                messageType = new SAPMessageType();
                messageType.setDescription(description);
                messageType.setName(messageTypeName);
                messageTypeMap.put(messageType.getName(), messageType);
            }

            // Add IDOC type to the message type
            final String idocTypeName = IDOCTYPES_LIST_WITH_MESSAGES.MESSAGETYPES.getIDocTypeName(messageTypeTable);
            final String extensionName = IDOCTYPES_LIST_WITH_MESSAGES.MESSAGETYPES.getIDocExtensionName(messageTypeTable);

            // The key is built in the same way as in getIDocTypeMap, e.g. "ORDERS05|EXT1" or just
            // "ORDERS05", so the lookup below can find the entry.
            final String key;
            if (extensionName != null) {
                sb.setLength(0);
                sb.append(idocTypeName);
                sb.append('|');
                sb.append(extensionName);
                key = sb.toString();
            } else {
                key = idocTypeName;
            }

            final ISAPIDocType idocType = idocTypeMap.get(key);
            // Skips pairs whose IDOC type was not listed, or whose release fails the query's
            // release condition.
            if (idocType == null || !releaseMatches(idocType.getRelease(), query)) {
                continue;
            }

            messageType.addIDocType(idocType);
        }

        // Message types that ended up with no IDOC type are dropped, so a name match alone is not
        // enough for a message type to be listed.
        final List<ISAPMessageType> list = new ArrayList<>(messageTypeMap.size());
        for (final ISAPMessageType messageType : messageTypeMap.values()) {
            if (!messageType.getIDocTypes().isEmpty()) {
                list.add(messageType);
            }
        }
        getLogger().info("Filtered message types: {}", list.size());
        return list;
    }

    /**
     * Walks PT_FIELDS once, and moves a single cursor through PT_FVALUES alongside it. Value rows
     * are attached only when they come in the same segment and field order as the field rows. A
     * cursor of -1 means there are no value rows, so the value step is skipped for every field.
     */
    protected int extractFields(final JCoFunction function, final Map<String, SAPSegment> segmentMap) {
        final JCoTable fieldTable = function.getTableParameterList().getTable("PT_FIELDS");
        final JCoTable fieldValueTable = function.getTableParameterList().getTable("PT_FVALUES");
        int fieldValueTableIndex = fieldValueTable.isEmpty() ? -1 : 0;
        for (int i = 0; i < fieldTable.getNumRows(); i++) {
            fieldTable.setRow(i);

            final SAPSegmentField field = new SAPSegmentField();

            field.setDataType(IDOCTYPE_READ_COMPLETE.FIELDS.getDataType(fieldTable));
            field.setDescription(IDOCTYPE_READ_COMPLETE.FIELDS.getDescription(fieldTable));
            field.setLength(IDOCTYPE_READ_COMPLETE.FIELDS.getLength(fieldTable));
            field.setName(IDOCTYPE_READ_COMPLETE.FIELDS.getName(fieldTable));

            // Make the offset relative to the segment data part of the record
            final int offset = IDOCTYPE_READ_COMPLETE.FIELDS.getOffset(fieldTable) - SAPIDocDataRecord.MIN_RECORD_SIZE - 1;
            field.setOffset(offset);
            // Derived from the data type just set, so the setters must run in this order.
            field.setType(SAPIDocUtil.getIDocFieldType(field.getDataType()));

            final String segmentTypeName = IDOCTYPE_READ_COMPLETE.FIELDS.getSegmentTypeName(fieldTable);

            // The returned cursor points at the first value row that belongs to a later field. It
            // may equal the row count, in which case later calls add nothing.
            if (fieldValueTableIndex >= 0) {
                fieldValueTableIndex = extractFieldValues(fieldValueTable,
                        fieldValueTableIndex,
                        segmentTypeName,
                        field);
            }

            // Associate field to segment
            segmentMap.get(segmentTypeName).addField(field);
        }

        // Counts every field row, including those whose segment lookup succeeded only by name.
        return fieldTable.getNumRows();
    }

    /**
     * Attaches the consecutive value rows that match the given segment and field, starting at the
     * cursor, and returns the index of the first row that does not match. For example, rows
     * (S1,F1), (S1,F1), (S1,F2) with field F1 and cursor 0 add two values and return 2. A field
     * with no value rows at the cursor leaves it unchanged.
     */
    protected int extractFieldValues(final JCoTable fieldValueTable,
            int fieldValueTableIndex,
            final String currentSegmentTypeName,
            final SAPSegmentField currentField) {
        for (; fieldValueTableIndex < fieldValueTable.getNumRows(); fieldValueTableIndex++) {
            fieldValueTable.setRow(fieldValueTableIndex);

            final String segmentTypeName = IDOCTYPE_READ_COMPLETE.VALUES.getSegmentTypeName(fieldValueTable);
            final String fieldName = IDOCTYPE_READ_COMPLETE.VALUES.getFieldName(fieldValueTable);

            // Stops at the first row of another field, and does not search further ahead, so the
            // cursor is left for the next field.
            if (!currentSegmentTypeName.equals(segmentTypeName) || !currentField.getName().equals(fieldName)) {
                break;
            }

            final SAPSegmentFieldValue value = new SAPSegmentFieldValue();
            value.setDescription(IDOCTYPE_READ_COMPLETE.VALUES.getDescription(fieldValueTable));
            value.setValue(IDOCTYPE_READ_COMPLETE.VALUES.getValue(fieldValueTable));

            currentField.addValue(value);
        }

        return fieldValueTableIndex;
    }

    /**
     * Reads only the PE_HEADER export structure. The caller overwrites the release set here.
     */
    protected SAPIDocTypeMetadata extractHeader(final JCoFunction function) {
        final JCoStructure structure = function.getExportParameterList().getStructure("PE_HEADER");

        final SAPIDocTypeMetadata metadata = new SAPIDocTypeMetadata();
        metadata.setDescription(IDOCTYPE_READ_COMPLETE.HEADER.getDescription(structure));
        metadata.setExtensionName(IDOCTYPE_READ_COMPLETE.HEADER.getExtensionName(structure));
        metadata.setName(IDOCTYPE_READ_COMPLETE.HEADER.getName(structure));
        metadata.setRelease(IDOCTYPE_READ_COMPLETE.HEADER.getRelease(structure));

        return metadata;
    }

    /**
     * Builds segments from PT_SEGMENTS, keyed by type name. A parent is linked only if its row
     * came earlier in the table, so the server's top-down order is relied upon.
     */
    protected Map<String, SAPSegment> extractSegments(final JCoFunction function) {
        final Map<String, SAPSegment> segmentMap = new LinkedHashMap<>();

        final JCoTable table = function.getTableParameterList().getTable("PT_SEGMENTS");

        for (int i = 0; i < table.getNumRows(); i++) {
            table.setRow(i);

            final SAPSegment segment = new SAPSegment();
            segment.setDefinitionName(IDOCTYPE_READ_COMPLETE.SEGMENTS.getDefinitionName(table));
            segment.setDescription(IDOCTYPE_READ_COMPLETE.SEGMENTS.getDescription(table));
            segment.setHierarchyLevel(IDOCTYPE_READ_COMPLETE.SEGMENTS.getHierarchyLevel(table));
            segment.setLength(IDOCTYPE_READ_COMPLETE.SEGMENTS.getLength(table));
            segment.setNumber(IDOCTYPE_READ_COMPLETE.SEGMENTS.getNumber(table));
            // The qualifier flag, like the other flags below, is a character value turned into a
            // boolean by isTrue.
            segment.setQualified(isTrue(IDOCTYPE_READ_COMPLETE.SEGMENTS.getQualifierFlag(table)));
            segment.setTypeName(IDOCTYPE_READ_COMPLETE.SEGMENTS.getTypeName(table));

            // Segment or group
            if (isTrue(IDOCTYPE_READ_COMPLETE.SEGMENTS.getParentFlag(table))) {
                segment.setMaximumOccurence(IDOCTYPE_READ_COMPLETE.SEGMENTS.getMaxGroupOccurrence(table));
                segment.setMinimumOccurence(IDOCTYPE_READ_COMPLETE.SEGMENTS.getMinGroupOccurrence(table));
                segment.setRequired(isTrue(IDOCTYPE_READ_COMPLETE.SEGMENTS.getGroupRequiredFlag(table)));
            } else { // Segment
                segment.setMaximumOccurence(IDOCTYPE_READ_COMPLETE.SEGMENTS.getMaxOccurrence(table));
                segment.setMinimumOccurence(IDOCTYPE_READ_COMPLETE.SEGMENTS.getMinOccurrence(table));
                segment.setRequired(isTrue(IDOCTYPE_READ_COMPLETE.SEGMENTS.getRequiredFlag(table)));
            }
            // An optional segment always gets minimum 0, whatever minimum the server reported;
            // e.g. a row with minimum 1 and no required flag ends up with 0.
            if (!segment.isRequired()) {
                segment.setMinimumOccurence(0L);
            }

            // Associates the segment with its parent
            final SAPSegment parent = segmentMap.get(IDOCTYPE_READ_COMPLETE.SEGMENTS.getParentSegmentName(table));
            if (parent != null) {
                segment.setParent(parent);
                parent.addChild(segment);
            }

            // A later row with the same type name replaces the earlier entry in the map.
            segmentMap.put(segment.getTypeName(), segment);
        }

        return segmentMap;
    }

    /**
     * In the first pass, PT_IDOCTYPES gives a description and release per name, with the last
     * duplicate winning. In the second pass, PT_MESSAGES produces the types, because only message
     * rows carry extension names. A type that appears in PT_IDOCTYPES but is never referenced by a
     * message row is therefore not returned.
     */
    protected Map<String, ISAPIDocType> getIDocTypeMap(final SAPIDocTypeQuery query, final JCoFunction function) {
        final Map<String, String> descriptionMap = new HashMap<>(256);
        final Map<String, String> releaseMap = new HashMap<>(256);

        final JCoTable idocTypeTable = function.getTableParameterList().getTable("PT_IDOCTYPES");
        for (int i = 0; i < idocTypeTable.getNumRows(); i++) {
            idocTypeTable.setRow(i);

            final String idocTypeName = IDOCTYPES_LIST_WITH_MESSAGES.IDOCTYPES.getTypeName(idocTypeTable);
            final String description = IDOCTYPES_LIST_WITH_MESSAGES.IDOCTYPES.getDescription(idocTypeTable);
            final String release = IDOCTYPES_LIST_WITH_MESSAGES.IDOCTYPES.getRelease(idocTypeTable);

            descriptionMap.put(idocTypeName, description);
            releaseMap.put(idocTypeName, release);
        }

        final Map<String, ISAPIDocType> idocTypeMap = new TreeMap<>();

        final StringBuilder sb = new StringBuilder(61);

        final JCoTable messageTypeTable = function.getTableParameterList().getTable("PT_MESSAGES");
        for (int i = 0; i < messageTypeTable.getNumRows(); i++) {
            messageTypeTable.setRow(i);

            final String idocTypeName = IDOCTYPES_LIST_WITH_MESSAGES.MESSAGETYPES.getIDocTypeName(messageTypeTable);
            // Name filtering comes first, so later lookups run only for rows that can match.
            if (!matches(idocTypeName, query.getConditionOnName())) {
                continue;
            }

            // Release matching
            final String release;
            // Falls back to the message row's own release when the IDOC type is missing from
            // PT_IDOCTYPES.
            if (releaseMap.containsKey(idocTypeName)) {
                release = releaseMap.get(idocTypeName);
            } else {
                release = IDOCTYPES_LIST_WITH_MESSAGES.MESSAGETYPES.getRelease(messageTypeTable);
            }

            if (!releaseMatches(release, query)) {
                continue;
            }

            // Description matching
            final String description;
            // The same fallback to the message row is used for the description.
            if (descriptionMap.containsKey(idocTypeName)) {
                description = descriptionMap.get(idocTypeName);
            } else {
                description = IDOCTYPES_LIST_WITH_MESSAGES.MESSAGETYPES.getDescription(messageTypeTable);
            }
            if (!matches(description, query.getConditionOnDescription())) {
                continue;
            }

            // Extension matching
            final String extensionName = IDOCTYPES_LIST_WITH_MESSAGES.MESSAGETYPES.getIDocExtensionName(messageTypeTable);
            final String key;
            if (extensionName != null) {
                sb.setLength(0);
                sb.append(idocTypeName);
                sb.append("|");
                sb.append(extensionName);

                key = sb.toString();
            } else {
                key = idocTypeName;
            }
            // The first accepted row for a key wins, and later rows for the same key are skipped.
            // The extension condition is tested against the extension name, which may be null for
            // basic types.
            if (idocTypeMap.containsKey(key) || !matches(extensionName, query.getConditionOnExtension())) {
                continue;
            }

            final SAPIDocType idocType = new SAPIDocType();
            idocType.setDescription(description);
            idocType.setExtensionName(extensionName);
            idocType.setName(idocTypeName);
            idocType.setRelease(release);

            idocTypeMap.put(key, idocType);
        }

        descriptionMap.clear();
        releaseMap.clear();

        return idocTypeMap;
    }

    /**
     * A release condition that isAll accepts lets every release pass. Otherwise the values are
     * compared as text, ignoring case, not as numbers. With condition "740" and release "731", the
     * comparison is positive, so BEFORE matches, EQUAL_TO and AFTER do not.
     */
    protected boolean releaseMatches(final String release, final SAPIDocQuery<?> query) {
        final String releaseCondition = query.getRelease();
        if (isAll(releaseCondition)) {
            return true;
        }

        switch (query.getReleaseComparator()) {
        case BEFORE:
            return releaseCondition.compareToIgnoreCase(release) > 0;
        case EQUAL_TO:
            return releaseCondition.compareToIgnoreCase(release) == 0;
        case AFTER:
            return releaseCondition.compareToIgnoreCase(release) < 0;
        default:
            // A comparator value other than the three handled rejects every release.
            return false;
        }
    }
}
