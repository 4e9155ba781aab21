// Stand-in SAP system: the repository of the JCo stand-in (function and record type metadata of an SAP system).
package sapsim;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

/**
 * Functions and metadata from the definitions of an {@link SAPSystem}.
 */
final class Repository implements com.sap.conn.jco.JCoRepository {

	/** the system */
	private final SAPSystem system;
	/** the name */
	private final String name;

	Repository(final SAPSystem system, final String name) {
		this.system = system;
		this.name = name;
	}

	@Override
	public JCoFunction getFunction(final String functionName) throws JCoException {
		final FunctionModule module = system.module(functionName);
		return module == null ? null : new Function(system, module);
	}

	@Override
	public JCoListMetaData getFunctionInterface(final String functionName) throws JCoException {
		final FunctionModule module = system.module(functionName);
		if (module == null) {
			throw new JCoException(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND, "FU_NOT_FOUND", "Function module "
					+ functionName + " not found");
		}
		return module.all.copy();
	}

	@Override
	public JCoRecordMetaData getRecordMetaData(final String recordTypeName) throws JCoException {
		final RecordMeta type = system.recordMeta(recordTypeName);
		if (type == null) {
			throw new JCoException(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND, "NOT_FOUND", "Record type "
					+ recordTypeName + " not found");
		}
		return type.copy();
	}
}
