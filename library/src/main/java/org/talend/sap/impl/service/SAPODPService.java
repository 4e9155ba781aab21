/*
 * Lists replication sources, reads one source's metadata and resets a subscription through SAP RFC
 * functions. Each executed call looks up its function, sets import parameters including the
 * subscriber type from SAPODPUtil, and executes it. Any JCoException is mapped to an SAPException
 * with the communication error code and the function name. A data service's name is sent as the
 * queue name, and parsing of metadata output is left to the inherited extractMetadata.
 */
package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.util.LinkedList;
import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.model.odp.SAPDataService;
import org.talend.sap.impl.model.odp.SAPDataServiceRequest;
import org.talend.sap.impl.odp.SAPODPUtil;
import org.talend.sap.model.odp.ISAPDataService;
import org.talend.sap.model.odp.ISAPDataServiceMetadata;
import org.talend.sap.service.ISAPODPService;

public class SAPODPService extends AbstractODPService implements ISAPODPService {

	/**
	 * Value returned to the base class through getContext.
	 */
	private static final String CONTEXT = "SAPI";

	public SAPODPService(SAPConnection connection) {
		super(connection);
	}

	@Override
	protected String getContext() {
		return CONTEXT;
	}

	@Override
	public ISAPDataServiceMetadata getDataServiceMetadata(ISAPDataService dataService) throws SAPException {
		if (dataService == null) {
			throw new IllegalArgumentException("The given data service is null.");
		}
		JCoFunction function = getFunction("RODPS_REPL_SOURCE_GET_DETAIL");
		function.getImportParameterList().setValue("I_SUBSCRIBER_TYPE", SAPODPUtil.getSubscriberType());
		// Only the name is read from dataService to build the request; it is passed as the queue
		// name.
		function.getImportParameterList().setValue("I_QUEUENAME", dataService.getName());
		try {
			executeFunction(function);
		} catch (JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName())
					.build();
		}
		// Parsing of the executed function's output is delegated to extractMetadata, which also
		// receives the original dataService object.
		return extractMetadata(dataService, function);
	}

	@Override
	public ISAPDataServiceMetadata getDataServiceMetadataByName(String dataServiceName) throws SAPException {
		if (dataServiceName == null) {
			throw new IllegalArgumentException("The given data service name is null.");
		}
		if (dataServiceName.isEmpty()) {
			throw new IllegalArgumentException("The given data service name is empty.");
		}
		// A fresh SAPDataService carries just the name; its other properties stay unset when it
		// reaches extractMetadata.
		SAPDataService dataService = new SAPDataService();
		dataService.setName(dataServiceName);
		return getDataServiceMetadata(dataService);
	}

	@Override
	public boolean isAvailable() {
		// Probes only whether the list function can be looked up; nothing is executed, and any
		// SAPException from the lookup yields false.
		try {
			getFunction("RODPS_REPL_SOURCES_GET_LIST");
			return true;
		} catch (SAPException e) {
			return false;
		}
	}

	@Override
	public void resetSubscription(SAPDataServiceRequest request) throws SAPException {
		// request must be non-null; its subscriber name, process name and name are sent unchanged
		// as the reset parameters.
		JCoFunction function = getFunction("RODPS_REPL_SOURCE_RESET");
		function.getImportParameterList().setValue("I_SUBSCRIBER_TYPE", SAPODPUtil.getSubscriberType());
		function.getImportParameterList().setValue("I_SUBSCRIBER_NAME", request.getSubscriberName());
		function.getImportParameterList().setValue("I_SUBSCRIBER_PROCESS", request.getSubscriberProcessName());
		function.getImportParameterList().setValue("I_QUEUENAME", request.getName());
		try {
			executeFunction(function);
		} catch (JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName())
					.build();
		}
	}

	@Override
	public List<ISAPDataService> searchDataServices(String conditionOnName) throws SAPException {
		JCoFunction function = getFunction("RODPS_REPL_SOURCES_GET_LIST");
		// A null or empty condition falls back to the pattern "*", so the call always receives a
		// search pattern.
		if (conditionOnName == null || conditionOnName.isEmpty()) {
			conditionOnName = "*";
		}
		function.getImportParameterList().setValue("I_SUBSCRIBER_TYPE", SAPODPUtil.getSubscriberType());
		function.getImportParameterList().setValue("I_SEARCH_PATTERN", conditionOnName);
		try {
			executeFunction(function);
		} catch (JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName())
					.build();
		}
		JCoTable table = function.getTableParameterList().getTable("ET_NODES");
		List<ISAPDataService> dataServices = new LinkedList<>();
		// setRow positions the cursor so the getString calls read row i; a result table with no
		// rows yields an empty list.
		for (int i = 0; i < table.getNumRows(); i++) {
			table.setRow(i);
			SAPDataService dataService = new SAPDataService();
			dataService.setDescription(table.getString("DESCRIPTION"));
			dataService.setName(table.getString("NODENAME"));
			// The raw TYPE code is mapped to a data service type by SAPODPUtil.
			dataService.setType(SAPODPUtil.getDataServiceType(table.getString("TYPE")));
			dataServices.add(dataService);
		}
		return dataServices;
	}

}
