package org.talend.sap.model.bapi.parameter;

import org.talend.sap.exception.SAPException;

/**
 * The parameters of a BAPI, or the fields of a structure or table, by position.
 */
public interface ISAPParameterMetadataList {

	int getParameterCount();

	ISAPParameterMetadata getParameterMetadata(int parameterIndex);

	/**
	 * Returns the fields of a structure or table parameter
	 * 
	 * @param parameterIndex the position of the parameter
	 * @return the field list
	 * @throws SAPException when the type of the parameter cannot be read
	 */
	ISAPParameterMetadataList getParameterMetadataList(int parameterIndex) throws SAPException;

	boolean isSingle(int parameterIndex);

	boolean isStructure(int parameterIndex);

	boolean isTable(int parameterIndex);
}
