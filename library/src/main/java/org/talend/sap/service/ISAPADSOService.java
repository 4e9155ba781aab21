package org.talend.sap.service;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.adso.ISAPADSO;
import org.talend.sap.model.adso.ISAPADSOMetadata;
import org.talend.sap.model.adso.ISAPADSORequest;

/**
 * Lists advanced DataStore objects (ADSOs) of SAP BW, reads their metadata and pushes data into
 * them; the data services of context BW are reached through the inherited ODP calls.
 */
public interface ISAPADSOService extends ISAPODPService {

	/**
	 * @param adsoName the ADSO to write into
	 * @return a request that sends rows to the ADSO
	 * @throws SAPException when the request cannot be opened
	 */
	ISAPADSORequest createRequest(String adsoName) throws SAPException;

	/**
	 * @param adsoName the ADSO to write into
	 * @param maxStringLength the length given to string fields without an output length
	 * @return a request that sends rows to the ADSO
	 * @throws SAPException when the request cannot be opened
	 */
	ISAPADSORequest createRequest(String adsoName, int maxStringLength) throws SAPException;

	/**
	 * @param adso the ADSO to describe
	 * @return its fields
	 * @throws SAPException when the SAP call fails
	 */
	ISAPADSOMetadata getMetadata(ISAPADSO adso) throws SAPException;

	/**
	 * @param adsoName the name of the ADSO to describe
	 * @return its fields
	 * @throws SAPException when the SAP call fails
	 */
	ISAPADSOMetadata getMetadataByName(String adsoName) throws SAPException;

	/**
	 * @param conditionOnName a pattern on the ADSO name, or null
	 * @param conditionOnDescription a pattern on the description, or null
	 * @return the matching ADSOs
	 * @throws SAPException when the SAP call fails
	 */
	List<ISAPADSO> search(String conditionOnName, String conditionOnDescription) throws SAPException;
}
