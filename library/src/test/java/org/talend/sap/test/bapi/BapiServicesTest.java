/*
 * Runs BAPI calls and BAPI metadata lookups through the library against a SAPSystem. The system
 * defines one order function, handled by simulate, and two search functions, handled by search
 * over the FUNCTIONS and GROUPS tables. start defines the record types and functions before it
 * opens the single connection that all tests share. stop closes that connection and then shuts the
 * system down. The tests execute an XML template built from INPUT and check its output and error
 * codes. They also check search results, parameter metadata, and that the input and output XML
 * validate against the generated XSDs.
 */
package org.talend.sap.test.bapi;

import static com.sap.conn.jco.JCoMetaData.TYPE_BCD;
import static com.sap.conn.jco.JCoMetaData.TYPE_CHAR;
import static com.sap.conn.jco.JCoMetaData.TYPE_DATE;
import static com.sap.conn.jco.JCoMetaData.TYPE_INT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.bapi.ISAPBapiMetadata;
import org.talend.sap.model.bapi.ISAPBapiTemplate;
import org.talend.sap.model.bapi.parameter.ISAPParameterMetadataList;
import org.talend.sap.service.ISAPBapiMetadataService;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import sapsim.SAPSystem;

/**
 * BAPI calls through XML templates (B1) and BAPI metadata (B2). The SAP side prices an order from
 * its items and searches functions and groups in the test list below.
 */
class BapiServicesTest {

	/** the functions SAP knows: name, group, short text */
	private static final String[][] FUNCTIONS = { { "/TST/ORDER_SIMULATE", "/TST/ORDERS", "Simulate an order" },
			{ "/TST/ORDER_CREATE", "/TST/ORDERS", "Create an order" },
			{ "BAPI_USER_GET_DETAIL", "SU_USER", "Read user details" } };
	/** the function groups: name, short text */
	private static final String[][] GROUPS = { { "/TST/ORDERS", "Test orders" }, { "SU_USER", "User maintenance" } };
	/**
	 * The root element "_-TST_-ORDER_SIMULATE" is the function name /TST/ORDER_SIMULATE with each
	 * "/" written as "_-". The quantities 2.5 and 4 total 6.50. With two items, REQ_DATE
	 * 2024-03-01 becomes a delivery date of 2024-03-03. RETURN is sent empty and filled by the
	 * handler.
	 */
	private static final String INPUT = "<_-TST_-ORDER_SIMULATE><INPUT><CUSTOMER>C100</CUSTOMER>"
			+ "<ADDRESS><STREET>Main St 1</STREET><CITY>Berlin</CITY></ADDRESS><REQ_DATE>2024-03-01</REQ_DATE></INPUT>"
			+ "<CHANGING><NOTE>urgent</NOTE></CHANGING>"
			+ "<TABLES><ITEMS><item><MATNR>M1</MATNR><QTY>2.5</QTY></item><item><MATNR>M2</MATNR><QTY>4</QTY></item>"
			+ "</ITEMS><RETURN/></TABLES></_-TST_-ORDER_SIMULATE>";

	private static SAPSystem sap;
	private static ISAPConnection connection;

	@BeforeAll
	static void start() throws Exception {
		sap = new SAPSystem("bapi.test");
		sap.recordType("ZADDR").field("STREET", TYPE_CHAR, 20).field("CITY", TYPE_CHAR, 15);
		// QTY is a BCD of length 7 with 2 decimals, so the handler receives 2.5 and 4 as decimal
		// strings.
		sap.recordType("ZITEM").field("MATNR", TYPE_CHAR, 10).field("QTY", TYPE_BCD, 7, 2);
		sap.recordType("BAPIRET2").field("TYPE", TYPE_CHAR, 1).field("MESSAGE", TYPE_CHAR, 220);
		// NOTE is a changing parameter, so it appears in both the input and the output metadata.
		// REQ_DATE is optional. TOTAL keeps 2 decimals, which is why the result reads "6.50".
		sap.function("/TST/ORDER_SIMULATE").importing("CUSTOMER", TYPE_CHAR, 10).description("Customer")
				.importing("ADDRESS", "ZADDR").importing("REQ_DATE", TYPE_DATE, 8).optional(null)
				.exporting("TOTAL", TYPE_BCD, 9).decimals(2).exporting("ITEM_COUNT", TYPE_INT, 10)
				.exporting("SHIP_TO", TYPE_CHAR, 40).exporting("DELIV_DATE", TYPE_DATE, 8).changing("NOTE", TYPE_CHAR, 20)
				.tables("ITEMS", "ZITEM")
				.tables("RETURN", "BAPIRET2").handler(BapiServicesTest::simulate);
		// Both search functions share one handler, which is told the table to fill and the
		// exception to raise when nothing matches.
		sap.function("RFC_FUNCTION_SEARCH").handler(f -> search(f, "FUNCTIONS", "NO_FUNCTION_FOUND"));
		sap.function("RFC_GROUP_SEARCH").handler(f -> search(f, "GROUPS", "NO_GROUP_FOUND"));
		connection = SAPConnectionFactory.getInstance().createConnection(sap.clientProperties());
	}

	@AfterAll
	static void stop() {
		connection.close();
		sap.shutdown();
	}

	/** totals the items, acknowledges each one, ships one day later per item and upper-cases the note */
	private static void simulate(JCoFunction f) throws com.sap.conn.jco.JCoException {
		JCoParameterList in = f.getImportParameterList();
		JCoParameterList out = f.getExportParameterList();
		// An empty CUSTOMER raises the ABAP exception NO_CUSTOMER; executesBapiThroughXmlTemplate
		// expects the library to report it as error code 22.
		if (in.getString("CUSTOMER").isEmpty()) {
			throw SAPSystem.abapException("NO_CUSTOMER", "No customer given");
		}
		JCoTable items = f.getTableParameterList().getTable("ITEMS");
		JCoTable messages = f.getTableParameterList().getTable("RETURN");
		BigDecimal total = BigDecimal.ZERO;
		for (int i = 0; i < items.getNumRows(); i++) {
			// setRow moves the table cursor, so the getString calls below read row i; each item
			// adds one success row to RETURN.
			items.setRow(i);
			total = total.add(new BigDecimal(items.getString("QTY")));
			messages.appendRow();
			messages.setValue("TYPE", "S");
			messages.setValue("MESSAGE", "Item " + items.getString("MATNR") + " priced");
		}
		out.setValue("TOTAL", total);
		f.getChangingParameterList().setValue("NOTE", f.getChangingParameterList().getString("NOTE").toUpperCase());
		out.setValue("ITEM_COUNT", items.getNumRows());
		out.setValue("SHIP_TO", in.getString("CUSTOMER") + ", " + in.getStructure("ADDRESS").getString("CITY"));
		// The date goes to a LocalDate in the system zone, gains one day per item, and is turned
		// back into a Date at the start of that day: 2024-03-01 plus 2 items gives 2024-03-03.
		out.setValue("DELIV_DATE", Date.from(in.getDate("REQ_DATE").toInstant().atZone(ZoneId.systemDefault())
				.toLocalDate().plusDays(items.getNumRows()).atStartOfDay(ZoneId.systemDefault()).toInstant()));
	}

	/** lists the functions or groups whose names match the "*" patterns, texts in English only */
	private static void search(JCoFunction f, String table, String notFound) throws com.sap.conn.jco.JCoException {
		JCoParameterList in = f.getImportParameterList();
		// The flag picks the source table, the column that holds the group name (index 1 for
		// functions, 0 for groups) and the name column written out.
		boolean functions = table.equals("FUNCTIONS");
		JCoTable result = f.getTableParameterList().getTable(table);
		for (String[] entry : functions ? FUNCTIONS : GROUPS) {
			// For group searches FUNCNAME is not checked, and GROUPNAME is matched against the
			// group's own name.
			if ((!functions || glob(in.getString("FUNCNAME"), entry[0]))
					&& glob(in.getString("GROUPNAME"), entry[functions ? 1 : 0])) {
				result.appendRow();
				result.setValue(functions ? "FUNCNAME" : "GROUPNAME", entry[0]);
				if (functions) {
					result.setValue("GROUPNAME", entry[1]);
				}
				// The short text is the last column of the entry, and it is filled only when
				// LANGUAGE is EN.
				result.setValue("STEXT", in.getString("LANGUAGE").equals("EN") ? entry[entry.length - 1] : "");
			}
		}
		// An empty result raises NO_FUNCTION_FOUND or NO_GROUP_FOUND; searchesBapisAndGroups
		// expects the service to turn this into an empty list.
		if (result.isEmpty()) {
			throw SAPSystem.abapException(notFound, "Nothing found");
		}
	}

	private static boolean glob(String pattern, String name) {
		return name.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
	}

	@Test
	void executesBapiThroughXmlTemplate() throws Exception {
		ISAPBapiTemplate template = connection.getBapiService().getBapiTemplate("/TST/ORDER_SIMULATE");
		template.setXml(DocumentHelper.parseText(INPUT));
		Document result = template.execute();
		Element root = result.getRootElement();
		assertEquals("_-TST_-ORDER_SIMULATE", root.getName());
		// The changing NOTE "urgent" comes back upper-cased by the handler.
		assertEquals("URGENT", root.element("CHANGING").elementText("NOTE"));
		Element output = root.element("OUTPUT");
		assertEquals("6.50", output.elementText("TOTAL"));
		assertEquals("2", output.elementText("ITEM_COUNT"));
		assertEquals("C100, Berlin", output.elementText("SHIP_TO"));
		assertEquals("2024-03-03", output.elementText("DELIV_DATE"));
		List<Element> messages = root.element("TABLES").element("RETURN").elements("item");
		assertEquals(List.of("Item M1 priced", "Item M2 priced"),
				messages.stream().map(m -> m.elementText("MESSAGE")).toList());
		assertEquals(2, root.element("TABLES").element("ITEMS").elements("item").size());

		// ZADDR has no TOWN field, so setXml itself fails with code 21 before any call is made.
		SAPException unknownField = assertThrows(SAPException.class,
				() -> template.setXml(DocumentHelper.parseText(INPUT.replace("CITY>", "TOWN>"))));
		assertEquals(21, unknownField.getErrorCode());
		// Removing C100 leaves CUSTOMER empty; the XML is accepted, and the handler's exception
		// surfaces on execute as code 22.
		template.setXml(DocumentHelper.parseText(INPUT.replace("C100", "")));
		assertEquals(22, assertThrows(SAPException.class, template::execute).getErrorCode());
		// A function SAP does not know fails with code 20 as early as getBapiTemplate.
		assertEquals(20, assertThrows(SAPException.class,
				() -> connection.getBapiService().getBapiTemplate("/TST/NONE")).getErrorCode());
	}

	@Test
	void searchesBapisAndGroups() throws Exception {
		ISAPBapiMetadataService service = connection.getBapiMetadataService();
		// Both /TST/ functions match, in the order of FUNCTIONS, with their group and English
		// text.
		assertEquals(List.of("/TST/ORDER_SIMULATE /TST/ORDERS Simulate an order",
				"/TST/ORDER_CREATE /TST/ORDERS Create an order"), service.searchBapis("/TST/*", null).stream()
						.map(b -> b.getName() + " " + b.getGroupName() + " " + b.getDescription()).toList());
		assertEquals(List.of("BAPI_USER_GET_DETAIL"),
				service.getBapisByGroupName("SU_USER").stream().map(b -> b.getName()).toList());
		assertEquals(List.of(), service.searchBapis("NOPE*", "*"));
		assertEquals(List.of("/TST/ORDERS Test orders"),
				service.searchBapiGroups("/TST/*").stream().map(g -> g.getName() + " " + g.getDescription()).toList());
		assertEquals(List.of(), service.searchBapiGroups("NOPE*"));
	}

	@Test
	void describesParametersAndTheTemplatesXml() throws Exception {
		ISAPBapiMetadata metadata = connection.getBapiMetadataService().getBapiMetadataByName("/TST/ORDER_SIMULATE");
		ISAPParameterMetadataList input = metadata.getInputMetadata();
		// Input lists the importing parameters, then the changing NOTE, then the tables. Output
		// lists the exporting parameters, then NOTE, then the tables.
		assertEquals(List.of("CUSTOMER", "ADDRESS", "REQ_DATE", "NOTE", "ITEMS", "RETURN"), names(input));
		assertEquals(List.of("TOTAL", "ITEM_COUNT", "SHIP_TO", "DELIV_DATE", "NOTE", "ITEMS", "RETURN"),
				names(metadata.getOutputMetadata()));
		// A CHAR parameter maps to SAPType.STRING and keeps its declared length of 10.
		assertEquals(SAPType.STRING, input.getParameterMetadata(0).getType());
		assertEquals(10, input.getParameterMetadata(0).getLength());
		// By index: 1 is ADDRESS (a structure), 2 is REQ_DATE (a single value) and 4 is ITEMS (a
		// table).
		assertTrue(input.isStructure(1) && input.isTable(4) && input.isSingle(2));
		assertTrue(input.getParameterMetadata(2).isOptional());
		assertEquals(List.of("STREET", "CITY"), names(input.getParameterMetadataList(1)));

		// the template's input and output XML follow the two XSDs
		validate(metadata.getInputMetadataAsXsd(), INPUT);
		// A fresh template is executed so that its output XML can be checked against the output
		// XSD.
		ISAPBapiTemplate template = connection.getBapiService().getBapiTemplate("/TST/ORDER_SIMULATE");
		template.setXml(DocumentHelper.parseText(INPUT));
		validate(metadata.getOutputMetadataAsXsd(), template.execute().asXML());

		assertEquals(20, assertThrows(SAPException.class,
				() -> connection.getBapiMetadataService().getBapiMetadataByName("/TST/NONE")).getErrorCode());
	}

	private static List<String> names(ISAPParameterMetadataList list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getParameterCount(); i++) {
			names.add(list.getParameterMetadata(i).getName());
		}
		return names;
	}

	private static void validate(InputStream xsd, String xml) throws Exception {
		// The validator throws a SAXException on the first mismatch with the schema, which fails
		// the test.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(xsd)).newValidator()
				.validate(new StreamSource(new StringReader(xml)));
	}
}
