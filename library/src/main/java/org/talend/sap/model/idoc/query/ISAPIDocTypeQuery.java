package org.talend.sap.model.idoc.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.idoc.ISAPIDocType;

/**
 * The builder object querying SAP IDoc types.
 * 
 */
public interface ISAPIDocTypeQuery {

	/**
	 * Sets a condition on the description.
	 */
	ISAPIDocTypeQuery description(String description);

	/**
	 * Sets a condition on the extension name.
	 */
	ISAPIDocTypeQuery extension(String extension);

	/**
	 * Sets a condition on the name.
	 */
	ISAPIDocTypeQuery name(String name);

	/**
	 * Runs the query.
	 * 
	 * @return the IDoc types matching the conditions
	 * @throws SAPException when the query fails
	 */
	List<ISAPIDocType> query() throws SAPException;

	/**
	 * Starts a condition on the release.
	 */
	ISAPIDocReleaseQuery<ISAPIDocTypeQuery> release();

}
