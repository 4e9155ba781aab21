/*
 * Presents a selected subset of JCo metadata fields as an indexed parameter list. The first
 * constructor filters a function's parameter list by direction. The second exposes every field of
 * a structure or table row type. The indexes list maps each public parameter index to a field
 * index in the underlying metadata. getParameterMetadataList uses the second constructor to
 * descend into nested record types.
 */
package org.talend.sap.impl.model.bapi.parameter;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;

import java.util.ArrayList;
import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.model.bapi.parameter.ISAPParameterMetadata;
import org.talend.sap.model.bapi.parameter.ISAPParameterMetadataList;

public class SAPParameterMetadataList implements ISAPParameterMetadataList {

	private final JCoRepository repository;
	private final JCoMetaData metaData;
	/**
	 * Position p in this list holds the metadata field index of parameter p, so every accessor
	 * translates its index through this list. Accessors throw IndexOutOfBoundsException for p
	 * outside 0 to size minus 1.
	 */
	private final List<Integer> indexes;
	
	public SAPParameterMetadataList(JCoRepository repository, JCoListMetaData metaDataList, boolean isInput) {
		this.repository = repository;
		this.metaData = metaDataList;
		
		indexes = new ArrayList<>(metaDataList.getFieldCount());
		if (isInput) {
			for (int i = 0; i < this.metaData.getFieldCount(); ++i) {
				// && binds tighter than ||, so a table counts as input only when it is not also
				// marked export. For example, with import A at 0, export B at 1 and plain table C
				// at 2, input gives [0, 2] and output gives [1, 2].
				if (metaDataList.isImport(i) || metaDataList.isChanging(i) || metaDataList.isTable(i) && !metaDataList.isExport(i)) {
					indexes.add(i);
				}
			}
		} else {
			for (int i = 0; i < metaDataList.getFieldCount(); ++i) {
				if (metaDataList.isExport(i) || metaDataList.isChanging(i) || metaDataList.isTable(i) && !metaDataList.isImport(i)) {
					indexes.add(i);
				}
			}
		}
	}
	
	/**
	 * Used for record metadata, such as a structure or table row type, where every field is
	 * exposed in its original order.
	 */
	public SAPParameterMetadataList(JCoRepository repository, JCoMetaData metaData) {
		this.repository = repository;
		this.metaData = metaData;
		indexes = new ArrayList<>(metaData.getFieldCount());
		for (int i = 0; i < metaData.getFieldCount(); ++i) {
			indexes.add(i);
		}
	}

	@Override
	public int getParameterCount() {
		return indexes.size();
	}

	@Override
	public ISAPParameterMetadata getParameterMetadata(int parameterIndex) {
		SAPParameterMetadata metadata = new SAPParameterMetadata();
		metadata.setDescription(this.metaData.getDescription(this.indexes.get(parameterIndex)));
		metadata.setName(this.metaData.getName(this.indexes.get(parameterIndex)));
		metadata.setType(SAPUtil.getParameterType(this.metaData.getType(this.indexes.get(parameterIndex))));
		// Length is set only for scalar parameters; structures and tables leave it unset.
		if (isSingle(parameterIndex)) {
			metadata.setLength(this.metaData.getLength(this.indexes.get(parameterIndex)));
		}

		// Default values and optional flags exist only on parameter list metadata, so lists built
		// from record metadata leave both unset.
		if (this.metaData instanceof JCoListMetaData) {
			JCoListMetaData metaDataList = (JCoListMetaData) this.metaData;
			metadata.setDefaultValue(metaDataList.getDefault(this.indexes.get(parameterIndex)));
			metadata.setOptional(metaDataList.isOptional(this.indexes.get(parameterIndex)));
		}

		return metadata;
	}

	@Override
	public ISAPParameterMetadataList getParameterMetadataList(int parameterIndex) throws SAPException {
		JCoRecordMetaData recordMetaData = null;
		try {
			// The record type name of a structure or table parameter is resolved through the
			// repository into its field metadata. A JCoException there is reported as a
			// communication error.
			recordMetaData = this.repository.getRecordMetaData(this.metaData.getRecordTypeName(this.indexes.get(parameterIndex)));
		} catch (JCoException e) {
			throw SAPUtil.createExceptionBuilder(e)
				.errorCode(SAPException.ERROR_COMMUNICATION)
				.build();
		}
		return new SAPParameterMetadataList(this.repository, recordMetaData);
	}

	@Override
	public boolean isSingle(int parameterIndex) {
		return !isStructure(parameterIndex) && !isTable(parameterIndex);
	}

	@Override
	public boolean isStructure(int parameterIndex) {
		return this.metaData.getType(this.indexes.get(parameterIndex)) == JCoMetaData.TYPE_STRUCTURE;
	}

	@Override
	public boolean isTable(int parameterIndex) {
		return this.metaData.getType(this.indexes.get(parameterIndex)) == JCoMetaData.TYPE_TABLE;
	}

}
