// Stand-in SAP system: a function of the JCo stand-in, built from a function module's definition.
package sapsim;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;

/**
 * A call of a function module: four parameter lists, executed on the SAP system the destination reaches.
 */
public final class Function implements JCoFunction {

	/** the name */
	private final String name;
	/** the import parameters */
	final ParameterList imports;
	/** the export parameters */
	final ParameterList exports;
	/** the changing parameters */
	final ParameterList changing;
	/** the table parameters */
	final ParameterList tables;

	Function(final SAPSystem system, final FunctionModule module) {
		this.name = module.name;
		this.imports = new ParameterList(system, module.imports.copy());
		this.exports = new ParameterList(system, module.exports.copy());
		this.changing = new ParameterList(system, module.changing.copy());
		this.tables = new ParameterList(system, module.tables.copy());
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public JCoParameterList getImportParameterList() {
		return imports;
	}

	@Override
	public JCoParameterList getExportParameterList() {
		return exports;
	}

	@Override
	public JCoParameterList getChangingParameterList() {
		return changing;
	}

	@Override
	public JCoParameterList getTableParameterList() {
		return tables;
	}

	@Override
	public void execute(final JCoDestination destination) throws JCoException {
		((Destination) destination).logon().execute(this, destination.getDestinationName());
	}

	@Override
	public String toString() {
		return name + imports + exports + changing + tables;
	}
}
