package org.talend.sap.service;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.bapi.ISAPBapi;
import org.talend.sap.model.bapi.ISAPBapiGroup;
import org.talend.sap.model.bapi.ISAPBapiMetadata;

/**
 * The service library to search BAPIs and their groups and to read the parameters of a BAPI.
 * 
 */
public interface ISAPBapiMetadataService {

	/**
	 * Lists the BAPIs of the given group
	 * 
	 * @param group the BAPI group
	 * @return the BAPIs of the group
	 * @throws SAPException when the search fails on the SAP side
	 */
	List<ISAPBapi> getBapisByGroup(ISAPBapiGroup group) throws SAPException;

	/**
	 * Lists the BAPIs of the group with the given name
	 * 
	 * @param groupName the name of the BAPI group
	 * @return the BAPIs of the group
	 * @throws SAPException when the search fails on the SAP side
	 */
	List<ISAPBapi> getBapisByGroupName(String groupName) throws SAPException;

	/**
	 * Reads the parameters of the given BAPI
	 * 
	 * @param bapi the BAPI
	 * @return the parameter lists and the input and output XSDs
	 * @throws SAPException when the BAPI is unknown or its metadata cannot be read
	 */
	ISAPBapiMetadata getBapiMetadata(ISAPBapi bapi) throws SAPException;

	/**
	 * Reads the parameters of the BAPI with the given name
	 * 
	 * @param bapiName the name of the BAPI
	 * @return the parameter lists and the input and output XSDs
	 * @throws SAPException when the BAPI is unknown or its metadata cannot be read
	 */
	ISAPBapiMetadata getBapiMetadataByName(String bapiName) throws SAPException;

	/**
	 * Searches BAPIs by name and group name
	 * 
	 * @param conditionOnName the name pattern, "*" as wildcard, or null for any name
	 * @param conditionOnGroupName the group name pattern, "*" as wildcard, or null for any group
	 * @return the BAPIs found
	 * @throws SAPException when the search fails on the SAP side
	 */
	List<ISAPBapi> searchBapis(String conditionOnName, String conditionOnGroupName) throws SAPException;

	/**
	 * Searches BAPI groups by name
	 * 
	 * @param conditionOnGroupName the group name pattern, "*" as wildcard, or null for any group
	 * @return the BAPI groups found
	 * @throws SAPException when the search fails on the SAP side
	 */
	List<ISAPBapiGroup> searchBapiGroups(String conditionOnGroupName) throws SAPException;
}
