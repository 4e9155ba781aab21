/*
 * Checks the ODP services against the simulated SAP system of OdpSapSide. The tests search and
 * describe SAPI data sources through the connection's ODP service, reset subscriptions, check
 * availability once the simulated system is reset, and read the BW context through the ADSO
 * service. Each test gets a fresh simulated system with the ODP function modules and logon
 * language DE, plus a connection built from that system's client properties; both are closed and
 * shut down after the test. Subscriptions are put straight into the simulation's set, so a reset
 * is checked by the key disappearing from it.
 */
package org.talend.sap.test.odp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.impl.model.odp.SAPDataServiceRequest;
import org.talend.sap.impl.odp.SAPODPUtil;
import org.talend.sap.impl.service.SAPADSOService;
import org.talend.sap.impl.service.SAPODPService;
import org.talend.sap.model.SAPDataServiceType;
import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.odp.ISAPDataService;
import org.talend.sap.model.odp.ISAPDataServiceField;
import org.talend.sap.model.odp.ISAPDataServiceMetadata;
import org.talend.sap.service.ISAPODPService;

import sapsim.SAPSystem;

/**
 * O1 and the ODP part of O2: data services of the SAPI context through the connection's ODP service, and of context
 * BW through the ADSO service.
 */
class ODPServiceTest {

	private OdpSapSide sap;
	private ISAPConnection connection;

	/**
	 * The language is set before clientProperties() is called, so the properties the connection is
	 * built from carry it; the BW test expects the German descriptions.
	 */
	@BeforeEach
	void setUp() throws Exception {
		sap = new OdpSapSide("odp.test");
		sap.defineOdp();
		sap.sap.language("DE");
		connection = SAPConnectionFactory.getInstance().createConnection(sap.sap.clientProperties());
	}

	@AfterEach
	void tearDown() {
		connection.close();
		SAPSystem.shutdownAll();
	}

	/**
	 * Flattens each service to name:description:type so a whole search result compares as one
	 * list, e.g. 0MATERIAL_TEXT:Material text:MASTER_DATA_TEXTS.
	 */
	private static List<String> names(List<ISAPDataService> services) {
		return services.stream().map(s -> s.getName() + ":" + s.getDescription() + ":" + s.getType())
				.collect(Collectors.toList());
	}

	@Test
	void searchesDescribesAndResetsDataServices() throws SAPException {
		ISAPODPService service = connection.getODPService();
		assertTrue(service.isAvailable());
		// The pattern 0MATERIAL* matches two of the three SAPI sources; their DataSource types
		// ATTR and TEXT come back as MASTER_DATA_ATTRIBUTES and MASTER_DATA_TEXTS.
		assertEquals(List.of("0MATERIAL_ATTR:Material:MASTER_DATA_ATTRIBUTES", "0MATERIAL_TEXT:Material text:MASTER_DATA_TEXTS"),
				names(service.searchDataServices("0MATERIAL*")));
		// A null pattern is expected to yield all three sources.
		assertEquals(3, service.searchDataServices(null).size());

		ISAPDataServiceMetadata metadata = service.getDataServiceMetadataByName("2LIS_11_VAITM");
		assertEquals("Sales document item", metadata.getDescription());
		assertTrue(metadata.supportsDeltaExtraction());
		assertTrue(metadata.supportsFullExtraction());
		List<ISAPDataServiceField> fields = metadata.getFields();
		assertEquals(List.of("VBELN", "POSNR", "NETWR", "ERDAT"), fields.stream().map(ISAPDataServiceField::getName).collect(Collectors.toList()));
		ISAPDataServiceField net = fields.get(2);
		// NETWR is packed type P with length 15, output length 17 and 2 decimals; POSNR, of type
		// N, comes back as an integer.
		assertEquals(List.of(SAPType.BIG_DECIMAL, SAPInternalType.BCD, 15, 17, 2, SAPType.INTEGER),
				List.of(net.getType(), net.getInternalType(), net.getLength(), net.getOutputLength(), net.getScale(), fields.get(1).getType()));
		assertTrue(fields.get(0).isKey() && fields.get(0).isMandatoryForSelection() && fields.get(0).canBeUsedForPatternSelection());
		assertTrue(fields.get(3).canBeUsedForIntervalSelection() && !fields.get(3).isKey() && !fields.get(3).canBeUsedForPatternSelection());
		assertFalse(service.getDataServiceMetadataByName("0MATERIAL_TEXT").supportsDeltaExtraction());
		// An unknown name makes the detail function raise NOT_FOUND, which the test expects as
		// error code 1.
		assertEquals(1, assertThrows(SAPException.class, () -> service.getDataServiceMetadataByName("NOPE")).getErrorCode());

		// The key must be built exactly as OdpSapSide.reset joins subscriber type, subscriber,
		// process and data service, or the reset finds nothing to remove.
		String key = String.join("|", SAPODPUtil.getSubscriberType(), "SUBSCRIBER", "LOAD_ITEMS", "2LIS_11_VAITM");
		sap.subscriptions.add(key);
		SAPDataServiceRequest request = new SAPDataServiceRequest();
		request.setName("2LIS_11_VAITM");
		request.setSubscriberName("SUBSCRIBER");
		request.setSubscriberProcessName("LOAD_ITEMS");
		((SAPODPService) service).resetSubscription(request);
		assertFalse(sap.subscriptions.contains(key));
		// The first reset consumed the subscription, so the second one hits NO_SUBSCRIPTION and is
		// expected to fail with error code 1.
		assertEquals(1, assertThrows(SAPException.class, () -> ((SAPODPService) service).resetSubscription(request)).getErrorCode());
	}

	@Test
	void isNotAvailableWithoutTheListFunction() throws SAPException {
		// With the simulated system reset, the test expects the service to report itself
		// unavailable and a search to fail with error code 20.
		sap.sap.reset();
		assertFalse(connection.getODPService().isAvailable());
		assertEquals(20, assertThrows(SAPException.class, () -> connection.getODPService().searchDataServices("*")).getErrorCode());
	}

	@Test
	void bwContextListsInTheLogonLanguage() throws SAPException {
		// The ADSO service is built on the same connection and reads context BW; its list carries
		// the German description because the logon language is DE.
		SAPADSOService service = new SAPADSOService((SAPConnection) connection);
		assertTrue(service.isAvailable());
		List<ISAPDataService> odps = service.searchDataServices("ZSALES*");
		assertEquals(List.of("ZSALES_A:Verkauf Ist:TRANSACTION_DATA"), names(odps));
		// The empty pattern must reach the second BW ODP, 0MATERIAL$T, whose semantics T maps to
		// master data texts.
		assertEquals(SAPDataServiceType.MASTER_DATA_TEXTS, service.searchDataServices("").get(1).getType());

		ISAPDataServiceMetadata metadata = service.getDataServiceMetadata(odps.get(0));
		assertEquals(SAPDataServiceType.TRANSACTION_DATA, metadata.getType());
		// ZSALES_A is the first BW ODP, the only one the simulation gives the four ODP_FIELDS
		// rows.
		assertEquals(4, metadata.getFields().size());
		assertTrue(metadata.supportsDeltaExtraction());

		String key = String.join("|", SAPODPUtil.getSubscriberType(), "SUBSCRIBER", "P1", "ZSALES_A");
		sap.subscriptions.add(key);
		SAPDataServiceRequest request = new SAPDataServiceRequest();
		request.setName("ZSALES_A");
		request.setSubscriberName("SUBSCRIBER");
		request.setSubscriberProcessName("P1");
		service.resetSubscription(request);
		// The BW reset goes through the same key check, so the one planted subscription is removed
		// and the set is left empty.
		assertTrue(sap.subscriptions.isEmpty());
	}
}
