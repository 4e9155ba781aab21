/*
 * Tests the IDoc round trip against an in-process SAP system. Text IDocs built by IDocSAP.idoc are
 * written to files or read from char arrays and streams. Their control fields and typed segment
 * data are checked, and the parsed IDocs are sent so the received text can be compared with the
 * input. Malformed text and an empty send list must be refused.
 */
package org.talend.sap.impl.idoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sap.exception.SAPException;
import org.talend.sap.idoc.ISAPIDoc;
import org.talend.sap.idoc.ISAPIDocData;
import org.talend.sap.idoc.ISAPIDocIterator;
import org.talend.sap.idoc.ISAPIDocSupport;

/**
 * D2: IDocs built from files and streams, read through their records and typed fields, and sent to SAP.
 */
class IDocSendTest {

	/** the control record of the material IDocs, without the number */
	static final String CONTROL = "TABNAM=EDI_DC40;MANDT=100;DOCREL=750;STATUS=30;DIRECT=2;IDOCTYP=MATMAS05;MESTYP=MATMAS;"
			+ "SNDPOR=SAPT01;SNDPRT=LS;SNDPRN=T01CLNT100;RCVPOR=EXTPORT;RCVPRT=LS;RCVPRN=EXTSYSTEM;CREDAT=20240131;CRETIM=235959;DOCNUM=";
	/** two material IDocs; the last record of each ends in a non-blank character */
	static final String A = IDocSAP.idoc(CONTROL + "0000000000004711",
			"E1MARAM|000001|000000|01|005MAT-1             2024013112.500-", "E1MAKTM|000002|000001|02|EMaterial text-END");
	/**
	 * The TEST pair follows DOCNUM in the string, which works because IDocSAP.idoc looks for each
	 * control field among all pairs; it gives B the test flag that A lacks.
	 */
	static final String B = IDocSAP.idoc(CONTROL + "0000000000004712;TEST=X", "E1MARAM|000001|000000|01|005MAT-2",
			"E1MARCM|000002|000001|02|1000LAST");

	/**
	 * JUnit makes a new instance per test, so each test gets its own simulated system whose
	 * inbound list holds only that test's IDocs; tearDown shuts it down.
	 */
	private final IDocSAP sap = new IDocSAP("idoc-send.test");

	@AfterEach
	void tearDown() {
		sap.sap.shutdown();
	}

	@Test
	void buildReadAndSend(@TempDir final Path dir) throws Exception {
		// A is stored without its final newline and B with CRLF line ends, so both file readers
		// must cope with either ending and still give IDocs that arrive as A and B.
		final Path a = Files.writeString(dir.resolve("a.idoc"), A.substring(0, A.length() - 1));
		final Path b = Files.writeString(dir.resolve("b.idoc"), B.replace("\n", "\r\n"));
		final ISAPIDocSupport support = SAPIDocSupport.getInstance();
		final ISAPIDoc first = support.fromFile(a.toString(), "UTF-8");
		final ISAPIDoc second = support.fromFile(b.toFile());

		assertEquals("MATMAS05", first.getType());
		assertEquals("MATMAS", first.getMessageType());
		assertEquals("0000000000004711", first.getNumber());
		assertEquals("T01CLNT100", first.getSenderPartnerNumber());
		assertEquals(30, first.getStatus());
		assertNull(first.getExtension());
		assertFalse(first.hasTestFlag());
		assertTrue(second.hasTestFlag());
		assertEquals("2024-01-31 23:59:59", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(first.getCreationDateTime()));

		final ISAPIDocIterator records = first.iterator();
		final ISAPIDocData data = records.getApplicationData();
		assertEquals("E1MARAM", records.getSegmentName());
		// Offsets count from the start of SDATA as the E1MARAM fields lay it out: MSGFN takes 0 to
		// 2, MATNR 3 to 20, ERSDA starts at 21 and BRGEW at 29. So "12.500-" with its trailing
		// minus reads as -12.500, and reading "MAT-1" as an integer fails with error code -1.
		assertEquals("MAT-1", data.getString(3, 18));
		assertEquals("20240131", new SimpleDateFormat("yyyyMMdd").format(data.getDate(21)));
		assertEquals(new BigDecimal("-12.500"), data.getBigDecimal(29, 14));
		assertEquals(-1, assertThrows(SAPException.class, () -> data.getInteger(3, 18)).getErrorCode());
		assertTrue(records.nextRecord());
		assertEquals("E1MAKTM", records.getSegmentName());
		assertEquals(2, records.getSegmentNumber());
		assertEquals(1, records.getParentSegmentNumber());
		assertEquals(2, records.getHierarchyLevel());
		// SPRAS holds "E" at offset 0, so the text starts at 1.
		assertEquals("Material text-END", data.getString(1, 40));
		assertTrue(records.isLastRecord());
		assertFalse(records.nextRecord());

		// text without a final newline gives the same IDoc as the text with one
		final ISAPIDoc unended = support.from(A.substring(0, A.length() - 1).toCharArray());
		final ISAPIDocIterator last = unended.iterator();
		last.nextRecord();
		assertEquals("Material text-END", last.getApplicationData().getString(1, 40));

		sap.connect(true).getIDocService().send(List.of(first, second));
		sap.connect(true).getIDocService().send(List.of(unended));
		// The inbound list keeps IDocs in arrival order, each rebuilt as text by IDocSAP.texts, so
		// every sent IDoc must match its original text exactly, whatever line ends its source had.
		assertEquals(List.of(A, B, A), sap.inbound);
	}

	@Test
	void malformedIdocsAreRefused() throws Exception {
		final ISAPIDocSupport support = SAPIDocSupport.getInstance();
		final String shortControl = A.substring(1);
		// Dropping the first character shortens the control line, which the stream reader rejects
		// with a message starting "Malformed IDOC"; a control line with no data record below it is
		// refused as well.
		assertTrue(assertThrows(RuntimeException.class,
				() -> support.fromStream(new ByteArrayInputStream(shortControl.getBytes(StandardCharsets.UTF_8))))
				.getMessage().startsWith("Malformed IDOC"));
		final String noData = A.substring(0, A.indexOf('\n') + 1);
		assertThrows(RuntimeException.class,
				() -> support.fromStream(new ByteArrayInputStream(noData.getBytes(StandardCharsets.UTF_8))));
		assertThrows(IllegalArgumentException.class, () -> sap.connect(true).getIDocService().send(List.of()));
	}
}
