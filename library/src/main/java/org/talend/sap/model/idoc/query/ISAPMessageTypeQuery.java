package org.talend.sap.model.idoc.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.idoc.ISAPMessageType;

/**
 * The builder object querying SAP message types.
 * 
 */
public interface ISAPMessageTypeQuery {

	/**
	 * Sets a condition on the description.
	 */
	ISAPMessageTypeQuery description(String description);

	/**
	 * Sets a condition on the name.
	 */
	ISAPMessageTypeQuery name(String name);

	/**
	 * Runs the query.
	 * 
	 * @return the message types matching the conditions
	 * @throws SAPException when the query fails
	 */
	List<ISAPMessageType> query() throws SAPException;

	/**
	 * Starts a condition on the release of the IDoc types.
	 */
	ISAPIDocReleaseQuery<ISAPMessageTypeQuery> release();

}
