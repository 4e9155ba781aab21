package org.talend.sap.bw;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.bw.ISAPBWProtocolMessage;

/**
 * The writable SAP BW table data interface.
 * <p>
 * Rows are started with {@link #appendRow()}, filled by the setters and sent with {@link #submit()}.
 */
public interface ISAPBWTableDataWritable {

	public void appendRow();

	/**
	 * Gets the messages SAP returned for the last submit, when a protocol was requested.
	 *
	 * @return The protocol messages.
	 */
	public List<ISAPBWProtocolMessage> getProtocol();

	public int getRowCount();

	public void setBigDecimal(int columnIndex, BigDecimal value) throws SAPException;

	public void setBigDecimal(String columnName, BigDecimal value) throws SAPException;

	public void setBigInteger(int columnIndex, BigInteger value) throws SAPException;

	public void setBigInteger(String columnName, BigInteger value) throws SAPException;

	public void setByte(int columnIndex, byte value) throws SAPException;

	public void setByte(String columnName, byte value) throws SAPException;

	public void setDate(int columnIndex, Date value) throws SAPException;

	public void setDate(String columnName, Date value) throws SAPException;

	public void setDouble(int columnIndex, double value) throws SAPException;

	public void setDouble(String columnName, double value) throws SAPException;

	public void setFloat(int columnIndex, float value) throws SAPException;

	public void setFloat(String columnName, float value) throws SAPException;

	public void setInteger(int columnIndex, int value) throws SAPException;

	public void setInteger(String columnName, int value) throws SAPException;

	public void setLong(int columnIndex, long value) throws SAPException;

	public void setLong(String columnName, long value) throws SAPException;

	public void setNull(int columnIndex) throws SAPException;

	public void setNull(String columnName) throws SAPException;

	public void setShort(int columnIndex, short value) throws SAPException;

	public void setShort(String columnName, short value) throws SAPException;

	public void setString(int columnIndex, String value) throws SAPException;

	public void setString(String columnName, String value) throws SAPException;

	/**
	 * Sends the rows written so far to SAP.
	 *
	 * @throws SAPException In case SAP refused the data.
	 */
	public void submit() throws SAPException;
}
