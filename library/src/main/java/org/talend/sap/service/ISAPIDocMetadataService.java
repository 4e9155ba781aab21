package org.talend.sap.service;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.idoc.ISAPIDocType;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.query.ISAPIDocTypeQuery;
import org.talend.sap.model.idoc.query.ISAPMessageTypeQuery;

/**
 * The service library accessing IDoc types, records and fields metadata providing information
 * about available columns, lengths and data types
 * 
 */
public interface ISAPIDocMetadataService {

	/**
	 * Prepares a builder object querying SAP IDoc types.
	 * 
	 * @return a new builder object
	 */
	ISAPIDocTypeQuery createIDocTypeQuery();

	/**
	 * Prepares a builder object querying SAP message types.
	 * 
	 * @return a new builder object
	 */
	ISAPMessageTypeQuery createMessageTypeQuery();

	/**
	 * A specific IDoc type version based on the properties specified in the ISAPIDocType
	 * 
	 * @param iDocType the IDoc type properties
	 * @return the IDoc type metadata
	 * @throws SAPException when retrieving IDoc metadata fails
	 */
	ISAPIDocTypeMetadata getIDocMetadata(ISAPIDocType iDocType) throws SAPException;

	/**
	 * An IDoc type specified by the type name.
	 * 
	 * @param iDocType the IDoc type name
	 * @return the IDoc type metadata
	 * @throws SAPException when retrieving IDoc metadata fails
	 */
	ISAPIDocTypeMetadata getIDocMetadataByName(String iDocType) throws SAPException;

	/**
	 * An IDoc type specified by the type name and the type extension name
	 * 
	 * @param iDocType the name of IDoc type
	 * @param iDocTypeExt the name of IDoc type extension
	 * @return the IDoc type metadata
	 * @throws SAPException when retrieving IDoc metadata fails
	 */
	ISAPIDocTypeMetadata getIDocMetadataByName(String iDocType, String iDocTypeExt) throws SAPException;

	/**
	 * An IDoc type specified by the type name and the SAP release
	 * 
	 * @param iDocType the name of IDoc type
	 * @param sapRelease the SAP release or {@code null} for the partner release
	 * @return the IDoc type metadata
	 * @throws SAPException when retrieving IDoc metadata fails
	 */
	ISAPIDocTypeMetadata getIDocMetadataByNameAndRelease(String iDocType, String sapRelease) throws SAPException;

	/**
	 * An IDoc type specified by the type name, the SAP release and the type extension name
	 * 
	 * @param iDocType the name of IDoc type
	 * @param sapRelease the SAP release or {@code null} for the partner release
	 * @param iDocTypeExt the name of IDoc type extension or {@code null}
	 * @return the IDoc type metadata
	 * @throws SAPException when retrieving IDoc metadata fails
	 */
	ISAPIDocTypeMetadata getIDocMetadataByNameAndRelease(String iDocType, String sapRelease, String iDocTypeExt)
			throws SAPException;

}
