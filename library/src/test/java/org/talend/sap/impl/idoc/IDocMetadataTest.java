/*
 * Checks the IDoc metadata service against an IDocSAP whose sap field is the SAPSystem. types()
 * and messageTypes() flatten query results into one string each, so a single assertion compares a
 * whole result in the order the query returns it. The tests cover filters on name, extension,
 * description and release, segment and field metadata of a basic and an extended type, a save to
 * JSON and load back, and the error codes for unknown types.
 */
package org.talend.sap.impl.idoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.model.idoc.SAPIDocTypeMetadataUtil;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.idoc.ISAPIDocType;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.ISAPMessageType;
import org.talend.sap.model.idoc.ISAPSegment;
import org.talend.sap.model.idoc.ISAPSegmentField;
import org.talend.sap.service.ISAPIDocMetadataService;

/**
 * D1: IDoc type and message type queries, IDoc type metadata, and the metadata saved to and loaded from JSON.
 */
class IDocMetadataTest {

	/**
	 * JUnit creates a new instance per test method, so every test gets its own IDocSAP, which
	 * tearDown shuts down.
	 */
	private final IDocSAP sap = new IDocSAP("idoc-metadata.test");
	private ISAPIDocMetadataService service;

	@BeforeEach
	void setUp() throws Exception {
		service = sap.connect(false).getIDocMetadataService();
	}

	@AfterEach
	void tearDown() {
		sap.sap.shutdown();
	}

	/**
	 * Formats each type as name, "|" and extension when there is one, "@" and release; for example
	 * MATMAS05 with extension ZMATMAS at 46C becomes "MATMAS05|ZMATMAS@46C", and DEBMAS07 at 700
	 * becomes "DEBMAS07@700".
	 */
	private static String types(final List<ISAPIDocType> types) {
		return types.stream().map(t -> t.getName() + (t.getExtensionName() != null ? "|" + t.getExtensionName() : "") + "@"
				+ t.getRelease()).collect(Collectors.joining(" "));
	}

	private static String messageTypes(final List<ISAPMessageType> types) {
		// Each message type is followed by its IDoc types in parentheses, e.g.
		// "MATMAS(MATMAS05@46C MATMAS05|ZMATMAS@46C)".
		return types.stream().map(t -> t.getName() + "(" + types(t.getIDocTypes()) + ")").collect(Collectors.joining(" "));
	}

	@Test
	void queryIdocTypes() throws Exception {
		assertEquals("DEBMAS07@700 MATMAS05@46C MATMAS05|ZMATMAS@46C ORDERS05@46C ZZZ01@740",
				types(service.createIDocTypeQuery().query()));
		// The lower-case pattern "mat*" still matches MATMAS05, and the extension filter "Z*"
		// leaves out the basic type without extension.
		assertEquals("MATMAS05|ZMATMAS@46C", types(service.createIDocTypeQuery().name("mat*").extension("Z*").query()));
		// after("620") keeps releases 700 and 740 and drops every 46C type.
		assertEquals("DEBMAS07@700 ZZZ01@740", types(service.createIDocTypeQuery().release().after("620").query()));
		assertEquals("ORDERS05@46C", types(service.createIDocTypeQuery().description("*Sales").release().equalTo("46C").query()));
		assertEquals("Custom message", service.createIDocTypeQuery().name("ZZZ01").query().get(0).getDescription());
	}

	@Test
	void queryMessageTypes() throws Exception {
		assertEquals("DEBMAS(DEBMAS07@700) MATMAS(MATMAS05@46C MATMAS05|ZMATMAS@46C) ORDERS(ORDERS05@46C) "
				+ "ORDRSP(ORDERS05@46C) ZZMSG(ZZZ01@740)", messageTypes(service.createMessageTypeQuery().query()));
		assertEquals("ORDERS(ORDERS05@46C) ORDRSP(ORDERS05@46C)",
				messageTypes(service.createMessageTypeQuery().name("ORD*").release().before("700").query()));
		assertEquals("DEBMAS(DEBMAS07@700) MATMAS(MATMAS05@46C MATMAS05|ZMATMAS@46C)",
				messageTypes(service.createMessageTypeQuery().description("*master").query()));
	}

	@Test
	void idocTypeMetadata(@TempDir final Path dir) throws Exception {
		// Read by name, MATMAS05 reports release 750, while the type query above lists it at 46C.
		final ISAPIDocTypeMetadata basic = service.getIDocMetadataByName("MATMAS05");
		assertEquals("Material master", basic.getDescription());
		assertEquals("750", basic.getRelease());
		assertNull(basic.getExtensionName());
		assertEquals(3, basic.getSegmentCount());
		final ISAPSegment root = basic.getSegment(0);
		assertEquals("E2MARAM001", root.getDefinitionName());
		assertTrue(root.isRequired());
		assertEquals(2, root.getChildCount());
		// Field 3 of the root segment starts at offset 29 and is 14 long, and its type maps to
		// BIG_DECIMAL.
		final ISAPSegmentField weight = root.getField(3);
		assertEquals("BRGEW", weight.getName());
		assertEquals(29, weight.getOffset());
		assertEquals(14, weight.getLength());
		assertEquals(SAPType.BIG_DECIMAL, weight.getType());
		assertEquals(SAPType.DATE, root.getField(2).getType());
		// Segment 1 is an optional child of the root with 0 to 99 occurrences; its field 0 has two
		// fixed values and field 1 has none.
		final ISAPSegment text = basic.getSegment(1);
		assertEquals(root, text.getParent());
		assertFalse(text.isRequired());
		assertEquals(0, text.getMinimumOccurrence());
		assertEquals(99, text.getMaximumOccurrence());
		assertEquals("D German", text.getField(0).getValue(0).getValue() + " " + text.getField(0).getValue(0).getDescription());
		assertEquals(2, text.getField(0).getValueCount());
		assertEquals(0, text.getField(1).getValueCount());
		final ISAPSegment plant = basic.getSegment(2);
		assertEquals(List.of(true, 1L, 9999L, 19), List.of(plant.isRequired(), plant.getMinimumOccurrence(),
				plant.getMaximumOccurrence(), plant.getLength()));

		// The extension ZMATMAS adds a fourth segment, and that segment's first field starts at
		// offset 0.
		final ISAPIDocTypeMetadata extended = service.getIDocMetadata(service.createIDocTypeQuery().extension("ZMATMAS").query()
				.get(0));
		assertEquals(List.of("ZMATMAS", "46C", 4), List.of(extended.getExtensionName(), extended.getRelease(),
				extended.getSegmentCount()));
		assertEquals("ZZCOLOR", extended.getSegment(3).getField(0).getName());
		assertEquals(0, extended.getSegment(3).getField(0).getOffset());

		// save writes the metadata into dir and returns what load reads; the loaded copy keeps the
		// name, segment counts, parent links, field offsets and value descriptions.
		final ISAPIDocTypeMetadata loaded = SAPIDocTypeMetadataUtil.load(SAPIDocTypeMetadataUtil.save(extended, dir.toString()));
		assertEquals(List.of("MATMAS05", 4, 3), List.of(loaded.getName(), loaded.getSegmentCount(),
				loaded.getSegment(0).getChildCount()));
		assertEquals("E1MARAM", loaded.getSegment(3).getParent().getTypeName());
		assertEquals(29, loaded.getSegment(0).getField(3).getOffset());
		assertEquals("English", loaded.getSegment(1).getField(0).getValue(1).getDescription());
	}

	@Test
	void unknownIdocTypes() {
		// An unknown name and a known name at a release it does not have both give
		// ERROR_IDOC_TYPE_NOT_AVAILABLE, an extension that does not belong to the type gives
		// ERROR_IDOC_TYPE_RELATION_INVALID, and an empty name is refused with
		// IllegalArgumentException.
		assertEquals(SAPException.ERROR_IDOC_TYPE_NOT_AVAILABLE,
				assertThrows(SAPException.class, () -> service.getIDocMetadataByName("NOSUCH01")).getErrorCode());
		assertEquals(SAPException.ERROR_IDOC_TYPE_NOT_AVAILABLE, assertThrows(SAPException.class,
				() -> service.getIDocMetadataByNameAndRelease("DEBMAS07", "620")).getErrorCode());
		assertEquals(SAPException.ERROR_IDOC_TYPE_RELATION_INVALID, assertThrows(SAPException.class,
				() -> service.getIDocMetadataByName("ORDERS05", "ZMATMAS")).getErrorCode());
		assertThrows(IllegalArgumentException.class, () -> service.getIDocMetadataByName(""));
	}
}
