/*
 * Checks BW object lists, details and InfoObject master data metadata against the fixed data that
 * BWSapSide serves. A fresh simulated system and connection are built before every test and closed
 * after it, so no test sees another's calls. The names helper flattens result lists to strings for
 * comparison and is reused by BWHanaTest.
 */
package org.talend.sap.test.bw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.model.SAPDataSourceType;
import org.talend.sap.model.SAPDataStoreObjectType;
import org.talend.sap.model.SAPInfoCubeType;
import org.talend.sap.model.SAPInfoObjectType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.bw.ISAPDataSourceDetail;
import org.talend.sap.model.bw.ISAPDataStoreObjectDetail;
import org.talend.sap.model.bw.ISAPInfoObjectDetail;
import org.talend.sap.model.bw.ISAPInfoObjectField;
import org.talend.sap.service.ISAPBWMetadataService;

/**
 * W1-W3: BW object lists, details and InfoObject master data metadata through the BW metadata service.
 */
class BWMetadataTest {

	private BWSapSide side;
	private ISAPConnection connection;
	private ISAPBWMetadataService metadata;

	@BeforeEach
	void setUp() throws Exception {
		side = new BWSapSide("bw-metadata.test", "750");
		connection = SAPConnectionFactory.getInstance().createConnection(side.sap.clientProperties());
		metadata = connection.getBWMetadataService();
	}

	/**
	 * The client connection is closed before the simulated system it talks to is shut down.
	 */
	@AfterEach
	void tearDown() throws Exception {
		connection.close();
		side.sap.shutdown();
	}

	/**
	 * Maps each object with the given function and keeps list order; the function may return any
	 * text, such as an enum name that the caller parses back.
	 */
	static <T> List<String> names(List<T> objects, Function<T, String> name) {
		return objects.stream().map(name).collect(Collectors.toList());
	}

	@Test
	void listsObjectsMatchingTheirConditions() throws Exception {
		// 0MATERIAL* matches both 0MATERIAL_ATTR and 0MATERIAL_TEXT, and ECC* then drops the text
		// DataSource, whose source system is CRMCLNT100.
		assertEquals(List.of("0MATERIAL_ATTR"), names(metadata.createDataSourceQuery().name("0MATERIAL*")
				.sourceSystem("ECC*").query(), d -> d.getName()));
		// Of the three DataSources only 0MATERIAL_TEXT has the texts type, so one line comes back.
		assertEquals(List.of("0MATERIAL_TEXT CRMCLNT100"), names(metadata.createDataSourceQuery()
				.type(SAPDataSourceType.MASTER_DATA_TEXTS).query(), d -> d.getName() + " " + d.getSourceSystemName()));
		// Sales* matches the descriptions of both DSOs, which come back in the order BWSapSide
		// declares them.
		assertEquals(List.of("ZSALES", "ZORDERS"), names(metadata.createDataStoreObjectQuery().description("Sales*")
				.query(), d -> d.getName()));
		// '+' stands for exactly one character, so ZS+LES matches ZSALES but not ZORDERS.
		assertEquals(List.of("ZSALES"), names(metadata.createDataStoreObjectQuery().name("ZS+LES").query(),
				d -> d.getName()));
		// ZREMOTE is the only listed cube whose type is R; ZCUBE has type B.
		assertEquals(List.of("ZREMOTE"), names(metadata.createInfoCubeQuery().type(SAPInfoCubeType.REMOTE_PROVIDER)
				.query(), c -> c.getName()));
		assertEquals(List.of("ZCUBE"), names(metadata.createInfoCubeQuery().name("Z*").description("Sales*").query(),
				c -> c.getName()));
		// Two of the InfoObjects starting with 0 are key figures; the rest are characteristics or
		// a data packet object.
		assertEquals(List.of("0AMOUNT", "0RATIO_10"), names(metadata.createInfoObjectQuery().name("0*")
				.type(SAPInfoObjectType.KEY_FIGURE).query(), i -> i.getName()));
		// a lone "*" adds no selection and lists everything
		assertEquals(BWSapSide.IOBJ.size(), metadata.createInfoObjectQuery().name("*").query().size());
	}

	@Test
	void readsDetails() throws Exception {
		// A DataSource is looked up by name and source system together.
		ISAPDataSourceDetail dataSource = metadata.getDataSourceDetailByName("2LIS_11_VAHDR", "ECCCLNT800");
		assertEquals(SAPDataSourceType.TRANSACTION_DATA, dataSource.getType());
		assertEquals(List.of("VBELN", "ERDAT", "NETWR"), names(dataSource.getFields(), f -> f.getName()));
		ISAPBWTableField netValue = dataSource.getFields().get(2);
		assertEquals(SAPType.BIG_DECIMAL, netValue.getType());
		assertEquals(2, netValue.getScale());
		assertEquals("Net value", netValue.getBusinessDescription());
		// VBELN has 0 decimals and is expected to report no scale at all, while NETWR reports 2.
		assertNull(dataSource.getFields().get(0).getScale());
		SAPException unknown = assertThrows(SAPException.class, () -> metadata.getDataSourceDetailByName("ZNONE",
				"ECCCLNT800"));
		assertEquals(40, unknown.getErrorCode());
		// An empty source system is rejected with IllegalArgumentException rather than a
		// SAPException.
		assertThrows(IllegalArgumentException.class, () -> metadata.getDataSourceDetailByName("2LIS_11_VAHDR", ""));

		// sent in reverse, the DSO fields come back in position order
		ISAPDataStoreObjectDetail dso = metadata.getDataStoreObjectDetailByName("ZSALES");
		assertEquals(BWSapSide.DSO_FIELDS, names(dso.getFields(), f -> f.getName()));
		// The simulated detail leaves KEY_NOT_UNIQUE blank.
		assertTrue(dso.isKeyUnique());
		assertEquals(SAPDataStoreObjectType.STANDARD, dso.getType());
		// Index 3 is 0AMOUNT, whose DDIC field name is AMOUNT and whose output length is 20, not
		// its length of 17.
		ISAPInfoObjectField amount = dso.getFields().get(3);
		assertEquals(SAPInfoObjectType.KEY_FIGURE, amount.getInfoObjectType());
		assertEquals("AMOUNT", amount.getTechnicalName());
		assertEquals(20, amount.getOutputLength());
		// only the leading zero of an InfoObject name becomes '_'
		assertEquals("_RATIO_10", dso.getFields().get(4).getNameForTalend());

		// navigation attributes and data packet characteristics are left out of the cube
		assertEquals(List.of("0MATERIAL", "0CALDAY", "0AMOUNT"), names(metadata.getInfoCubeDetailByName("ZCUBE")
				.getFields(), f -> f.getName()));

		// The simulated BAPI sends /BIC/ZCOLOR with position 2 before 0MATL_GROUP with position 1,
		// plus an inactive 0OLD_GROUP; the expected list is in position order and leaves out the
		// inactive one.
		ISAPInfoObjectDetail material = metadata.getInfoObjectDetailByName("0MATERIAL");
		assertEquals(List.of("0MATL_GROUP", "/BIC/ZCOLOR"), material.getAttributeNames());
		assertEquals(List.of("0PLANT"), material.getCompoundNames());
		assertEquals("/BI0/PMATERIAL", material.getAttributeDetail().getTableName());
		assertEquals("/BI0/TMATERIAL", material.getTextDetail().getTableName());
		// The simulated detail sets the language and medium text flags but no short text flag.
		assertTrue(material.getTextDetail().isLanguageDependent() && material.getTextDetail().hasMediumText());
		assertFalse(material.getTextDetail().hasShortText());
		// The simulated detail sets no reference characteristic for 0MATERIAL.
		assertNull(material.getHierarchyDetail().getReferenceCharacteristic());
		assertEquals("MATERIAL", material.asField().getTechnicalName());
		// 0PLANT has no attribute table flag in the simulated detail, so asking for its attribute
		// detail is expected to throw.
		assertThrows(UnsupportedOperationException.class, () -> metadata.getInfoObjectDetailByName("0PLANT")
				.getAttributeDetail());
	}

	@Test
	void readsMasterDataMetadata() throws Exception {
		ISAPInfoObjectDetail material = metadata.getInfoObjectDetailByName("0MATERIAL");
		List<ISAPBWTableField> attributes = metadata.getInfoObjectAttributeMetadata(material.getAttributeDetail());
		// The attribute fields follow the DDIC order of /BI0/PMATERIAL without OBJVERS and
		// CHANGED.
		assertEquals(List.of("PLANT", "MATERIAL", "MATL_GROUP", "/BIC/ZCOLOR"), names(attributes, f -> f.getName()));
		// PLANT becomes _PLANT and /BIC/ZCOLOR becomes _BIC_ZCOLOR.
		assertEquals(List.of("_PLANT", "_MATERIAL", "_MATL_GROUP", "_BIC_ZCOLOR"), names(attributes,
				f -> f.getNameForTalend()));
		assertEquals(List.of("PLANT", "MATERIAL", "LANGU", "TXTMD"), names(metadata.getInfoObjectTextMetadata(
				material.getTextDetail()), f -> f.getTechnicalName()));
		// The expected names are in alphabetical order and come from both RSHIEDIR and
		// /BI0/HMATERIAL, without OBJVERS or IOBJNM.
		assertEquals(List.of("DATEFROM", "DATETO", "HIEID", "HIENM", "NODEID", "NODENAME", "VERSION"), names(metadata
				.getInfoObjectHierarchyMetadata(material.getHierarchyDetail()), f -> f.getName()));
		// A null text detail is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> metadata.getInfoObjectTextMetadata(null));
	}
}
