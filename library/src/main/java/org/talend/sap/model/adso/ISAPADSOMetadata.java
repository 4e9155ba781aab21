package org.talend.sap.model.adso;

import java.util.Date;
import java.util.List;

/**
 * The fields of an ADSO, in row order, and the time of its last change.
 */
public interface ISAPADSOMetadata extends ISAPADSO {

	List<ISAPADSOField> getFields();

	Date getModifiedAt();
}
