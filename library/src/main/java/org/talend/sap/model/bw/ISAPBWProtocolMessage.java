package org.talend.sap.model.bw;

/**
 * A message of the protocol SAP BW returns for a master data update.
 */
public interface ISAPBWProtocolMessage {

	public String getId();

	public short getNumber();

	public String getText();

	public char getType();

	public String getVariable1();

	public String getVariable2();

	public String getVariable3();

	public String getVariable4();
}
