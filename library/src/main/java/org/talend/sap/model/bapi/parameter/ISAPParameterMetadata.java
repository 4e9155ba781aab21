package org.talend.sap.model.bapi.parameter;

import org.talend.sap.model.SAPType;

/**
 * One parameter of a BAPI or one field of a structure or table. The type is {@code null} for
 * structures and tables.
 */
public interface ISAPParameterMetadata {

	String getDefaultValue();

	String getDescription();

	int getLength();

	String getName();

	SAPType getType();

	boolean isOptional();
}
