/*
 * Builds an in-memory H2 database holding the SYS.TABLES and SYS.TABLE_COLUMNS catalog and one
 * active table, then lists, describes and reads advanced DSOs through a SAPHanaConnection that
 * pairs the BWSapSide destination with that JDBC URL. Listing and field detail go through the BW
 * metadata service, and row reads go through the BW service. The closing checks show that a failed
 * read does not stop later metadata or data calls.
 */
package org.talend.sap.test.bw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.talend.sap.IGenericDataAccess;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.impl.SAPHanaConnection;
import org.talend.sap.impl.service.SAPBWMetadataService;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.table.ISAPTableFieldMetadata;
import org.talend.sap.service.ISAPBWService;

/**
 * W9: advanced DSOs read over the HANA connection of a SAPHanaConnection, its JDBC side an H2 database holding
 * SYS.TABLES, SYS.TABLE_COLUMNS and the active tables.
 */
class BWHanaTest {

	@Test
	void listsDescribesAndReadsAdvancedDataStoreObjects() throws Exception {
		BWSapSide side = new BWSapSide("bw-hana.test", "750");
		// A named in-memory H2 database lives while at least one connection to it is open; h2
		// stays open until the finally block, so the connections SAPHanaConnection opens on the
		// same URL see this schema and these rows.
		Connection h2 = DriverManager.getConnection("jdbc:h2:mem:bwhana");
		try (Statement ddl = h2.createStatement()) {
			ddl.execute("CREATE SCHEMA SYS");
			ddl.execute("CREATE TABLE SYS.TABLES (SCHEMA_NAME VARCHAR(128), TABLE_NAME VARCHAR(128))");
			ddl.execute("CREATE TABLE SYS.TABLE_COLUMNS (SCHEMA_NAME VARCHAR(128), TABLE_NAME VARCHAR(128), "
					+ "COLUMN_NAME VARCHAR(128), DATA_TYPE_NAME VARCHAR(32), \"LENGTH\" INT, SCALE INT, "
					+ "COMMENTS VARCHAR(128), \"POSITION\" INT)");
			ddl.execute("CREATE TABLE \"/BIC/AZSALES2\" (\"MATERIAL\" VARCHAR(18), \"AMOUNT\" DECIMAL(17,2))");
		}
		try (PreparedStatement tables = h2.prepareStatement("INSERT INTO SYS.TABLES VALUES (?, ?)");
				PreparedStatement columns = h2.prepareStatement("INSERT INTO SYS.TABLE_COLUMNS VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
				PreparedStatement rows = h2.prepareStatement("INSERT INTO \"/BIC/AZSALES2\" VALUES (?, ?)")) {
			// Four catalog rows, of which the listing asserts below expect only ZORDERS and
			// ZSALES: the PUBLIC tables named /BIC/A<name>2, not the one ending in 1 and not the
			// one in schema OTHER.
			for (String[] t : new String[][] { { "PUBLIC", "/BIC/AZSALES2" }, { "PUBLIC", "/BIC/AZORDERS2" },
					{ "PUBLIC", "/BIC/AZSALES1" }, { "OTHER", "/BIC/AZOTHER2" } }) {
				tables.setString(1, t[0]);
				tables.setString(2, t[1]);
				tables.execute();
			}
			// Each array fills parameters 3 to 8: column name, type name, length, scale, comment,
			// position. AMOUNT is inserted first but has position 2, and the detail below expects
			// MATERIAL first, so fields follow POSITION rather than insert order.
			Object[][] fields = { { "AMOUNT", "DECIMAL", 17, 2, "Amount", 2 }, { "MATERIAL", "NVARCHAR", 18, 0,
					"Material", 1 } };
			for (Object[] c : fields) {
				columns.setString(1, "PUBLIC");
				columns.setString(2, "/BIC/AZSALES2");
				for (int i = 0; i < c.length; i++) {
					columns.setObject(i + 3, c[i]);
				}
				columns.execute();
			}
			for (Object[] r : new Object[][] { { "M1", new BigDecimal("80.50") }, { "M2", new BigDecimal("8.25") } }) {
				rows.setObject(1, r[0]);
				rows.setObject(2, r[1]);
				rows.execute();
			}
		}
		SAPConnection sap = (SAPConnection) SAPConnectionFactory.getInstance().createConnection(side.sap
				.clientProperties());
		SAPHanaConnection hana = new SAPHanaConnection(sap.getDestination(), "jdbc:h2:mem:bwhana", new Properties());
		try {
			SAPBWMetadataService metadata = (SAPBWMetadataService) hana.getBWMetadataService();
			// ZSALES was inserted into the catalog before ZORDERS, yet the expected list is in
			// name order.
			assertEquals(List.of("ZORDERS", "ZSALES"), BWMetadataTest.names(metadata
					.createAdvancedDataStoreObjectQuery().name("*").query(), d -> d.getName()));
			assertEquals(List.of("ZSALES"), BWMetadataTest.names(metadata.createAdvancedDataStoreObjectQuery()
					.name("ZS*").query(), d -> d.getName()));
			List<ISAPTableFieldMetadata> fields = metadata.getAdvancedDataStoreObjectDetailByName("ZSALES");
			assertEquals(List.of("MATERIAL", "AMOUNT"), BWMetadataTest.names(fields, f -> f.getName()));
			// NVARCHAR is expected to map to STRING and DECIMAL to BIG_DECIMAL; the type goes to
			// its name and back so that names() can be reused.
			assertEquals(List.of(SAPType.STRING, SAPType.BIG_DECIMAL), BWMetadataTest.names(fields,
					f -> f.getType().name()).stream().map(SAPType::valueOf).toList());
			assertEquals(2, fields.get(1).getScale());

			ISAPBWService bw = hana.getBWService();
			// An empty name is rejected when the request is created, and a ZSALES request with no
			// field added is rejected as well.
			assertThrows(IllegalArgumentException.class, () -> bw.createAdvancedDataStoreObjectRequest(""));
			assertThrows(IllegalArgumentException.class, () -> bw.createAdvancedDataStoreObjectRequest("ZSALES")
					.readable());
			IGenericDataAccess data = bw.createAdvancedDataStoreObjectRequest("ZSALES").addField("AMOUNT")
					.addField("MATERIAL").readable();
			List<String> read = new ArrayList<>();
			while (data.hasNextRow()) {
				read.add(data.getString("MATERIAL") + "|" + data.getBigDecimal("AMOUNT"));
			}
			// AMOUNT keeps the column's scale of 2, so 80.50 prints as "80.50" and not "80.5".
			assertEquals(List.of("M1|80.50", "M2|8.25"), read);

			// each call has a JDBC connection of its own: a finished or failed read leaves the next calls working
			assertThrows(RuntimeException.class, () -> bw.createAdvancedDataStoreObjectRequest("ZSALES")
					.addField("NOSUCH").readable());
			assertEquals(2, metadata.createAdvancedDataStoreObjectQuery().name("*").query().size());
			data = bw.createAdvancedDataStoreObjectRequest("ZSALES").addField("MATERIAL").readable();
			assertEquals(true, data.hasNextRow());
			assertEquals("M1", data.getString("MATERIAL"));
		} finally {
			// h2 is closed after hana, so the in-memory database is dropped once the HANA side is
			// done with it.
			hana.close();
			sap.close();
			h2.close();
			side.sap.shutdown();
		}
	}
}
