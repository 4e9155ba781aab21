package org.talend.sap.model.stream;

/**
 * A running data stream as the stream receiver keeps it.
 */
public interface ISAPStream {

}
