/*
 * Tests the SQL that the HANA CSV export, CSV import and table create builders send over
 * SAPHanaConnection, by reading back the statements the HanaSim JDBC side recorded in order.
 * Options that were never set produce no clause, and single and double quotes in names or values
 * are doubled. A builder that fails validation sends nothing. Each test clears the record first,
 * so it sees only its own statements.
 */
package org.talend.sap.test.odp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.sap.ISAPConnection;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.impl.SAPHanaConnection;
import org.talend.sap.impl.model.hana.SAPHanaCsvExport;
import org.talend.sap.impl.model.hana.SAPHanaCsvImport;
import org.talend.sap.impl.model.hana.SAPHanaTableCreate;
import org.talend.sap.model.hana.ISAPHanaCsvImport;

import hanasim.HanaSim;
import sapsim.SAPSystem;

/**
 * H1: CSV export, CSV import and table create on a {@code SAPHanaConnection} whose JDBC side is the recording HANA
 * stand-in; the statements it receives are the ones built from the options.
 */
class HanaCsvTest {

	private ISAPConnection connection;
	private SAPHanaConnection hana;

	@BeforeEach
	void setUp() throws Exception {
		SAPSystem sap = new SAPSystem("hana.test");
		connection = SAPConnectionFactory.getInstance().createConnection(sap.clientProperties());
		Properties jdbc = new Properties();
		jdbc.setProperty("user", "SYSTEM");
		jdbc.setProperty("password", "manager");
		// The URL is HanaSim's prefix plus "h1", so JDBC calls go to HanaSim and not to a server.
		hana = new SAPHanaConnection(((SAPConnection) connection).getDestination(), HanaSim.URL_PREFIX + "h1", jdbc);
		HanaSim.clear();
	}

	@AfterEach
	void tearDown() {
		connection.close();
		SAPSystem.shutdownAll();
	}

	@Test
	void exportsWithAndWithoutOptions() {
		// A blank filter adds no WHERE clause, and a null schema leaves the table name
		// unqualified.
		String plain = new SAPHanaCsvExport(hana, null, "ZSALES").filter("  ").exportInto("/exp/sales").getSql();
		// With both statisticsOnly and noStatistics set, only NO STATISTICS is emitted. A seed
		// without scramble(true) gives SCRAMBLE BY with the seed.
		String full = new SAPHanaCsvExport(hana, "SAPABAP1", "/BIC/AZSALES2").filter("CALDAY >= '20240101'").replace(true)
				.catalogOnly(true).noDependencies(true).scrambleBy("se'ed").strip(true).threadSize(4).statisticsOnly(true)
				.noStatistics(true).exportInto("/exp/o'neil").getSql();
		assertEquals("EXPORT ZSALES AS CSV INTO '/exp/sales'\n;", plain);
		assertEquals("EXPORT SAPABAP1./BIC/AZSALES2 WHERE CALDAY >= '20240101' AS CSV INTO '/exp/o''neil'\nWITH\n  REPLACE\n"
				+ "  CATALOG ONLY\n  NO DEPENDENCIES\n  SCRAMBLE BY 'se''ed'\n  STRIP\n  THREADS 4\n  NO STATISTICS\n;", full);
		// With scramble(true) the seed is left out and plain SCRAMBLE is emitted. statisticsOnly
		// alone gives STATISTICS ONLY.
		new SAPHanaCsvExport(hana, "S", "T").scrambleBy("x").scramble(true).statisticsOnly(true).exportInto("/e");
		// An empty target path throws, and no fourth statement is recorded.
		assertThrows(IllegalArgumentException.class, () -> new SAPHanaCsvExport(hana, "S", "T").exportInto(""));
		assertEquals(List.of(plain, full, "EXPORT S.T AS CSV INTO '/e'\nWITH\n  SCRAMBLE\n  STATISTICS ONLY\n;"),
				HanaSim.getStatements());
	}

	@Test
	void importsOnlyWithBothDelimiters() {
		// The record delimiter is checked before the field delimiter, so a missing record
		// delimiter is reported first. A null table name also throws, and none of these attempts
		// sends a statement.
		ISAPHanaCsvImport csv = new SAPHanaCsvImport(hana, "/imp/sales.csv").delimiterField(";");
		assertEquals("Record delimiter is null or empty", assertThrows(IllegalArgumentException.class, () -> csv.importInto("T")).getMessage());
		csv.delimiterRecord("\\n").delimiterField(null);
		assertEquals("Field delimiter is null or empty", assertThrows(IllegalArgumentException.class, () -> csv.importInto("T")).getMessage());
		csv.delimiterField(";");
		assertThrows(IllegalArgumentException.class, () -> csv.importInto("S", null));
		assertEquals(List.of(), HanaSim.getStatements());

		csv.importInto("ZSALES");
		// Each option adds its own line after the two delimiters. The error log comes after FAIL
		// ON INVALID DATA, separated by two spaces, with the quote in it's doubled.
		csv.formatDate("YYYY-MM-DD").formatTime("HH24:MI:SS").skipRows(1).threadSize(2).batchSize(1000).errorLogFile("/log/it's.err")
				.importInto("SAPABAP1", "ZSALES");
		assertEquals(List.of("IMPORT FROM CSV FILE '/imp/sales.csv' INTO ZSALES\nWITH\n  RECORD DELIMITED BY '\\n'\n"
				+ "  FIELD DELIMITED BY ';'\n  FAIL ON INVALID DATA;",
				"IMPORT FROM CSV FILE '/imp/sales.csv' INTO SAPABAP1.ZSALES\nWITH\n  RECORD DELIMITED BY '\\n'\n"
						+ "  FIELD DELIMITED BY ';'\n  DATE FORMAT 'YYYY-MM-DD'\n  TIME FORMAT 'HH24:MI:SS'\n  SKIP FIRST 1 ROW\n"
						+ "  THREADS 2\n  BATCH 1000\n  FAIL ON INVALID DATA  ERROR LOG '/log/it''s.err'\n;"),
				HanaSim.getStatements());
	}

	@Test
	void createsColumnAndRowTables() {
		// Key columns, set by the fourth argument, are NOT NULL and go into the PRIMARY KEY.
		// AMOUNT and TEXT, with true and false, get no constraint. The quote in CAL"DAY is doubled
		// inside the double-quoted name.
		new SAPHanaTableCreate(hana, "ZSALES").addColumn("MATERIAL", "NVARCHAR(18)", true, true)
				.addColumn("CAL\"DAY", "DATE", false, true).addColumn("AMOUNT", "DECIMAL(17,2)", true, false).create();
		// useColumnStore(false) makes a ROW TABLE, and with no key columns there is no PRIMARY KEY
		// clause.
		new SAPHanaTableCreate(hana, "ZLOG").useColumnStore(false).addColumn("TEXT", "NCLOB", true, false).create();
		assertEquals(List.of("CREATE COLUMN TABLE ZSALES (\n  \"MATERIAL\" NVARCHAR(18) NOT NULL\n ,\"CAL\"\"DAY\" DATE NOT NULL\n"
				+ " ,\"AMOUNT\" DECIMAL(17,2)\n ,PRIMARY KEY (\"MATERIAL\", \"CAL\"\"DAY\")\n)",
				"CREATE ROW TABLE ZLOG (\n  \"TEXT\" NCLOB\n)"),
				HanaSim.getStatements());
	}
}
