package org.talend.sap.impl.model.bw;

import org.talend.sap.model.bw.ISAPBWProtocolMessage;

/**
 * One message of the protocol SAP BW returns for a master data update.
 */
public class SAPBWProtocolMessage implements ISAPBWProtocolMessage {

	/** the message class */
	private String id;
	/** the message number */
	private short number;
	/** the message text */
	private String text;
	/** the message type */
	private char type;
	/** the message variables */
	private String variable1;
	private String variable2;
	private String variable3;
	private String variable4;

	public String getId() {
		return id;
	}

	public short getNumber() {
		return number;
	}

	public String getText() {
		return text;
	}

	public char getType() {
		return type;
	}

	public String getVariable1() {
		return variable1;
	}

	public String getVariable2() {
		return variable2;
	}

	public String getVariable3() {
		return variable3;
	}

	public String getVariable4() {
		return variable4;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNumber(short number) {
		this.number = number;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setType(char type) {
		this.type = type;
	}

	public void setVariable1(String variable1) {
		this.variable1 = variable1;
	}

	public void setVariable2(String variable2) {
		this.variable2 = variable2;
	}

	public void setVariable3(String variable3) {
		this.variable3 = variable3;
	}

	public void setVariable4(String variable4) {
		this.variable4 = variable4;
	}
}
