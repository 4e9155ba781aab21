package org.talend.sap.service;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.model.stream.SAPTableJoinDataStreamBuilder;
import org.talend.sap.model.stream.ISAPTableDataStream;
import org.talend.sap.model.stream.ISAPTableJoinDataStreamBuilder;

/**
 * The service to start table and table-join data streams in SAP.
 */
public interface ISAPStreamService {

	/**
	 * Creates a builder for a data stream over one table.
	 * 
	 * @return the stream builder
	 */
	ISAPTableJoinDataStreamBuilder createTableDataStream();

	/**
	 * Creates a builder for a data stream over a table join.
	 * 
	 * @return the stream builder
	 */
	ISAPTableJoinDataStreamBuilder createTableJoinDataStream();

	/**
	 * Starts the data stream described by the builder.
	 * 
	 * @param builder the stream builder
	 * @return the started stream
	 * @throws SAPException when SAP refuses to start the stream
	 */
	ISAPTableDataStream stream(SAPTableJoinDataStreamBuilder builder) throws SAPException;
}
