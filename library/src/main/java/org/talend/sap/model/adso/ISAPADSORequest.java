/*
 * Declares the write side of loading rows into an ADSO, whose fields ISAPADSOField describes in
 * the same package. Each value type has a pair of setters, one that picks the field by position
 * and one by name. Every setter, send and both forms of close can throw SAPException.
 */
package org.talend.sap.model.adso;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.talend.sap.exception.SAPException;

/**
 * Pushes rows into an ADSO: appendRow starts a row, the setters fill its fields by index or name,
 * send ships the rows collected so far as one packet, and close ends the request.
 */
public interface ISAPADSORequest {

	/**
	 * Unlike the setters, send and close, this declares no SAPException.
	 */
	void appendRow();

	void close() throws SAPException;

	/**
	 * Takes the exception that led to closing, while the plain close takes none.
	 */
	void close(Exception closingCause) throws SAPException;

	String getName();

	void send() throws SAPException;

	void setBigDecimal(int fieldIndex, BigDecimal value) throws SAPException;

	void setBigDecimal(String fieldName, BigDecimal value) throws SAPException;

	void setBigInteger(int fieldIndex, BigInteger value) throws SAPException;

	void setBigInteger(String fieldName, BigInteger value) throws SAPException;

	void setByte(int fieldIndex, byte value) throws SAPException;

	void setByte(String fieldName, byte value) throws SAPException;

	void setDate(int fieldIndex, Date value) throws SAPException;

	void setDate(String fieldName, Date value) throws SAPException;

	void setDouble(int fieldIndex, double value) throws SAPException;

	void setDouble(String fieldName, double value) throws SAPException;

	/**
	 * SAPType has no FLOAT or LONG constant, yet the request still accepts float and long values.
	 */
	void setFloat(int fieldIndex, float value) throws SAPException;

	void setFloat(String fieldName, float value) throws SAPException;

	void setInteger(int fieldIndex, int value) throws SAPException;

	void setInteger(String fieldName, int value) throws SAPException;

	void setLong(int fieldIndex, long value) throws SAPException;

	void setLong(String fieldName, long value) throws SAPException;

	/**
	 * Takes no value, so a field can be left empty without a typed setter.
	 */
	void setNull(int fieldIndex) throws SAPException;

	void setNull(String fieldName) throws SAPException;

	void setShort(int fieldIndex, short value) throws SAPException;

	void setShort(String fieldName, short value) throws SAPException;

	void setString(int fieldIndex, String value) throws SAPException;

	void setString(String fieldName, String value) throws SAPException;
}
