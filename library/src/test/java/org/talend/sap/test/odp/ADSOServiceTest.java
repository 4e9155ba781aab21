/*
 * Tests the ADSO service over two paths selected by the api.use_bw_on_hana connection property:
 * search with name and description patterns, metadata with field layout, and row push through a
 * request. Each test defines the ADSOs on a fresh simulated system, builds the service from a
 * connection kept for teardown, and then checks what the simulated side stored. Push sends two
 * packets under one transaction sequence number (TSN), and a lowercase material is rejected on the
 * second packet.
 */
package org.talend.sap.test.odp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.impl.service.SAPADSOService;
import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.adso.ISAPADSO;
import org.talend.sap.model.adso.ISAPADSOField;
import org.talend.sap.model.adso.ISAPADSOMetadata;
import org.talend.sap.model.adso.ISAPADSORequest;

import sapsim.SAPSystem;

/**
 * O2: ADSO search, metadata and push requests through {@code new SAPADSOService(connection)}, by RFC and with
 * {@code api.use_bw_on_hana}.
 */
class ADSOServiceTest {

	private OdpSapSide sap;
	private ISAPConnection connection;

	@BeforeEach
	void setUp() {
		// Both definitions are made, so either path can be tested against the same ADSO names.
		sap = new OdpSapSide("adso.test");
		sap.defineAdso();
		sap.defineAdsoBwOnHana();
	}

	@AfterEach
	void tearDown() {
		connection.close();
		SAPSystem.shutdownAll();
	}

	/**
	 * Stores the connection in the field so tearDown can close it. Each call replaces any earlier
	 * connection, so each test calls this once.
	 */
	private SAPADSOService service(boolean bwOnHana) throws SAPException {
		Properties properties = sap.sap.clientProperties();
		properties.setProperty("api.use_bw_on_hana", String.valueOf(bwOnHana));
		connection = SAPConnectionFactory.getInstance().createConnection(properties);
		return new SAPADSOService((SAPConnection) connection);
	}

	private static List<String> names(List<ISAPADSO> adsos) {
		return adsos.stream().map(a -> a.getName() + ":" + a.getDescription()).collect(Collectors.toList());
	}

	/** writes row 1 and 2 as one packet, row 3 as a second one */
	private static void push(ISAPADSORequest request, String material3) throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		request.appendRow();
		request.setString("MATERIAL", "M-100");
		request.setDate("CALDAY", day.parse("20240301"));
		request.setBigDecimal("AMOUNT", new BigDecimal("1250.5"));
		request.setString("NOTE", "first order");
		request.appendRow();
		// Index setters follow the metadata field order MATERIAL 0, CALDAY 1, AMOUNT 2, which is
		// why getFields().get(2) below is AMOUNT.
		request.setString(0, "M-200");
		request.setDate(1, day.parse("20240302"));
		request.setBigDecimal(2, new BigDecimal("-40.125"));
		request.send();
		request.appendRow();
		request.setString("MATERIAL", material3);
		request.setDate("CALDAY", day.parse("20240303"));
		request.setBigDecimal("AMOUNT", BigDecimal.ZERO);
		request.send();
		request.close();
	}

	/**
	 * Expected stored rows: AMOUNT is written at scale 2, so 1250.5 becomes "1250.50" and -40.125
	 * becomes "-40.13". Fields never set, here NOTE on rows 2 and 3 and WEIGHT and CO2 everywhere,
	 * are stored as empty strings.
	 */
	private static final List<Map<String, String>> PUSHED = List.of(
			Map.of("MATERIAL", "M-100", "CALDAY", "20240301", "AMOUNT", "1250.50", "NOTE", "first order", "WEIGHT", "", "CO2", ""),
			Map.of("MATERIAL", "M-200", "CALDAY", "20240302", "AMOUNT", "-40.13", "NOTE", "", "WEIGHT", "", "CO2", ""),
			Map.of("MATERIAL", "M-300", "CALDAY", "20240303", "AMOUNT", "0.00", "NOTE", "", "WEIGHT", "", "CO2", ""));

	@Test
	void searchesDescribesAndPushesByRfc() throws Exception {
		SAPADSOService service = service(false);
		// The name pattern is trimmed before matching, and a null description pattern places no
		// limit on the description.
		assertEquals(List.of("ZSALES_A:Sales actuals", "ZSALES_P:Sales plan"), names(service.search(" ZSALES* ", null)));
		assertEquals(List.of("ZSALES_P:Sales plan"), names(service.search("ZSALES*", "*plan")));

		ISAPADSOMetadata metadata = service.getMetadataByName("ZSALES_A");
		assertEquals("Sales actuals", metadata.getDescription());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-01 14:30:00"), metadata.getModifiedAt());
		// ZSTOCK has no change timestamp, so getModifiedAt gives null rather than failing.
		assertNull(service.getMetadataByName("ZSTOCK").getModifiedAt());
		ISAPADSOField amount = metadata.getFields().get(2);
		// Over RFC, AMOUNT is a packed decimal at byte offset 26 with output length 14 and 2
		// decimals.
		assertEquals(List.of(SAPType.BIG_DECIMAL, SAPInternalType.BCD, 26, 14, 2),
				List.of(amount.getType(), amount.getInternalType(), amount.getOffset(), amount.getOutputLength(), amount.getScale()));
		assertEquals(1, assertThrows(SAPException.class, () -> service.getMetadataByName("NOPE")).getErrorCode());

		push(service.createRequest("ZSALES_A"), "M-300");
		assertEquals(PUSHED, sap.adsoRows.get("ZSALES_A"));
		// Both send calls went under the one TSN, which counts two packets.
		assertEquals(2, sap.tsnPacket.get("TSN00001"));
	}

	@Test
	void rejectedPacketFailsWithCode40AndAbortsTheRequest() throws Exception {
		SAPADSOService service = service(false);
		ISAPADSORequest request = service.createRequest("ZSALES_A");
		SAPException e = assertThrows(SAPException.class, () -> push(request, "m-300"));
		assertEquals(40, e.getErrorCode());
		assertTrue(e.getErrorMessage().contains("lowercase"), e.getErrorMessage());
		request.close(new IllegalStateException(e.getErrorMessage()));
		assertTrue(sap.aborted.get("TSN00001").contains("lowercase"));
		assertNull(sap.adsoRows.get("ZSALES_A"));
		assertEquals(1, assertThrows(SAPException.class, () -> service.createRequest("NOPE")).getErrorCode());
	}

	@Test
	void bwOnHanaSendsEachRowOnce() throws Exception {
		SAPADSOService service = service(true);
		// On this path the search lists all three ADSOs for this description pattern.
		assertEquals(List.of("ZSALES_A:Sales actuals", "ZSALES_P:Sales plan", "ZSTOCK:Stock levels"), names(service.search(null, "*plan")));
		// The HANA path lays fields out at offsets 1, 19 and 27, not at the RFC offsets.
		assertEquals(List.of(1, 19, 27), service.getMetadataByName("ZSALES_A").getFields().stream().limit(3)
				.map(ISAPADSOField::getOffset).collect(Collectors.toList()));
		push(service.createRequest("ZSALES_A"), "M-300");
		assertEquals(PUSHED, sap.adsoRows.get("ZSALES_A"));
		// decimal floating point fields are written with the value's own digits
		ISAPADSORequest decimals = service.createRequest("ZSALES_P");
		decimals.appendRow();
		decimals.setString("MATERIAL", "M-400");
		decimals.setDate("CALDAY", new SimpleDateFormat("yyyyMMdd").parse("20240304"));
		decimals.setBigDecimal("AMOUNT", BigDecimal.ONE);
		decimals.setBigDecimal("WEIGHT", new BigDecimal("98765.4321"));
		decimals.setBigDecimal("CO2", new BigDecimal("-1234.5"));
		decimals.send();
		assertEquals(List.of("98765.4321", "-1234.5"), List.of(sap.adsoRows.get("ZSALES_P").get(0).get("WEIGHT"),
				sap.adsoRows.get("ZSALES_P").get(0).get("CO2")));
		SAPException e = assertThrows(SAPException.class, () -> push(service.createRequest("ZSALES_A"), "m-300"));
		assertEquals(40, e.getErrorCode());
		assertTrue(e.getErrorMessage().contains("RSDSO_DU"), e.getErrorMessage());
		// Five rows: three from the first push plus the two rows of the failing push's first
		// packet, which stay stored when the second packet fails with RSDSO_DU in the message.
		assertEquals(5, sap.adsoRows.get("ZSALES_A").size());
	}
}
