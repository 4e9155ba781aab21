package org.talend.sap.idoc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.talend.sap.exception.SAPException;

/**
 * The SAP IDoc application data interface.
 * <p>
 * Typed access to the application data (SDATA) of a data record; offsets are relative to its start. Blank values
 * are returned as {@code null}.
 */
public interface ISAPIDocData {

	/**
	 * @throws SAPException if the value cannot be parsed.
	 */
	public BigDecimal getBigDecimal(int offset, int length) throws SAPException;

	/**
	 * @throws SAPException if the value cannot be parsed.
	 */
	public BigInteger getBigInteger(int offset, int length) throws SAPException;

	/**
	 * @return {@code true} if the flag at the offset is set.
	 */
	public boolean getBoolean(int offset);

	/**
	 * @throws SAPException if the value cannot be parsed.
	 */
	public Byte getByte(int offset, int length) throws SAPException;

	/**
	 * Reads a date (yyyyMMdd).
	 *
	 * @throws SAPException if the value cannot be parsed.
	 */
	public Date getDate(int offset) throws SAPException;

	/**
	 * @throws SAPException if the value cannot be parsed.
	 */
	public Integer getInteger(int offset, int length) throws SAPException;

	/**
	 * @throws SAPException if the value cannot be parsed.
	 */
	public Long getLong(int offset, int length) throws SAPException;

	/**
	 * @throws SAPException if the value cannot be parsed.
	 */
	public Short getShort(int offset, int length) throws SAPException;

	/**
	 * @return The trimmed value.
	 */
	public String getString(int offset, int length);

	/**
	 * Reads a time (HHmmss).
	 *
	 * @throws SAPException if the value cannot be parsed.
	 */
	public Date getTime(int offset) throws SAPException;

}
