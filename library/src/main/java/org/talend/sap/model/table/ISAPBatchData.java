/*
 * Reads rows from a batch whose data is left in files by a job, identified by job name, job count,
 * file path and file prefix. A caller advances with nextRow and reads columns through typed
 * getters, which may throw SAPException; getFields describes the columns. waitForResourceRelease
 * is the cleanup step, and calling abort first makes it also delete the job's files.
 */
package org.talend.sap.model.table;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import org.talend.sap.exception.SAPException;

public interface ISAPBatchData {
	/**
	 * nextRow declares a plain Exception, so callers must handle more than SAPException here.
	 */
	boolean nextRow() throws Exception;

	void waitForResourceRelease();

	/**
	 * Marks the batch as aborted, so that waitForResourceRelease also deletes the files left by the job.
	 */
	void abort();

	void setBapiName(String bapiName);

	void setTrim(boolean trim);

	String getFilePath();

	String getFilePrefix();

	String getJobName();

	String getJobCount();

	BigDecimal getBigDecimal(int index) throws SAPException;

	BigDecimal getBigDecimal(String fieldName) throws SAPException;

	BigInteger getBigInteger(int index) throws SAPException;

	BigInteger getBigInteger(String fieldName) throws SAPException;

	Byte getByte(int index) throws SAPException;

	Byte getByte(String fieldName) throws SAPException;

	Date getDate(int index) throws SAPException;

	Date getDate(String fieldName) throws SAPException;

	Double getDouble(int index) throws SAPException;

	Double getDouble(String fieldName) throws SAPException;

	Float getFloat(int index) throws SAPException;

	Float getFloat(String fieldName) throws SAPException;

	/**
	 * Every typed getter comes in two forms: one takes a column index and the other a field name.
	 */
	List<ISAPTableJoinField> getFields();

	Integer getInteger(int index) throws SAPException;

	Integer getInteger(String fieldName) throws SAPException;

	Long getLong(int index) throws SAPException;

	Long getLong(String fieldName) throws SAPException;

	byte[] getRaw(int index) throws SAPException;

	byte[] getRaw(String fieldName) throws SAPException;

	Short getShort(int index) throws SAPException;

	Short getShort(String fieldName) throws SAPException;

	String getString(int index) throws SAPException;

	String getString(String fieldName) throws SAPException;

	/**
	 * The getters return boxed types or arrays, so isNull lets a caller test a column before
	 * unboxing its value.
	 */
	boolean isNull(int index) throws SAPException;

	boolean isNull(String fieldName) throws SAPException;
}
