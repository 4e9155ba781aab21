package org.talend.sap.internal;

/**
 * The fields of a fixed-width row, in their order, with offset and length by field name.
 *
 * @param <T>
 *            the field type
 */
public interface IGenericDataLayout<T> extends Iterable<T> {

	T get(String fieldName);

	int getFieldCount();

	int getFieldLength(String fieldName);

	int getFieldOffset(String fieldName);
}
