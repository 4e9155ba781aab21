package org.talend.sap.bw;

import java.util.Date;
import java.util.Set;

import org.talend.sap.bw.request.SAPDataRequestType;
import org.talend.sap.model.SAPDataSourceType;

/**
 * The SAP BW data request interface.
 * <p>
 * This interface defines a general data request arriving at the SAP 
 * source system.
 */
public interface ISAPBWDataRequest {
	
	/**
	 * Gets the data source name.
	 * 
	 * @return The data source name.
	 */
	public String getDataSourceName();

	/**
	 * Gets the data source type.
	 * 
	 * @return The data source type.
	 */
	public SAPDataSourceType getDataSourceType();
	
	/**
	 * Gets the ID of this request.
	 * 
	 * @return The request ID.
	 */
	public String getId();

	/**
	 * Gets the language selection for the data source.
	 * 
	 * @return The selected languages.
	 */
	public Set<String> getLanguageSelection();
	
	/**
	 * Gets the size of a data package to request.
	 * 
	 * @return The size of a data package to request.
	 */
	public int getPackageSize();

	/**
	 * Gets the source system name.
	 * 
	 * @return The source system name.
	 */
	public String getSourceSystemName();

	/**
	 * Gets the TID related to this request.
	 * 
	 * @return The TID.
	 */
	public String getTID();

	/**
	 * Gets the time of this request.
	 * 
	 * @return The request time.
	 */
	public Date getTime();

	/**
	 * Gets the data request type.
	 * 
	 * @return The data request type.
	 */
	public SAPDataRequestType getType();	
	
	/**
	 * Gets the user who started the request.
	 * 
	 * @return The user name.
	 */
	public String getUsername();
	
}
