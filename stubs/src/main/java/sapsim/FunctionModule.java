// Stand-in SAP system: the definition of a function module (parameters and the handler that plays SAP).
package sapsim;

import static com.sap.conn.jco.JCoMetaData.*;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

/**
 * A function module on an {@link SAPSystem}: declared parameters (all optional to declare) and a handler.
 */
public final class FunctionModule {

	/**
	 * Plays SAP for one call: reads the function's imports, changing values and tables, fills its exports, changing
	 * values and tables, or throws a {@link JCoException} (see {@link SAPSystem#abapException(String, String)}).
	 */
	@FunctionalInterface
	public interface Handler {
		void handle(JCoFunction function) throws JCoException;
	}

	/** the name */
	final String name;
	/** the import parameters */
	final ListMeta imports;
	/** the export parameters */
	final ListMeta exports;
	/** the changing parameters */
	final ListMeta changing;
	/** the table parameters */
	final ListMeta tables;
	/** all parameters in order of declaration */
	final ListMeta all;
	/** the handler (null: the call does nothing) */
	volatile Handler handler;
	/** the parameter declared last */
	private Field last;

	FunctionModule(final String name) {
		this.name = name;
		this.imports = new ListMeta(name, 'I');
		this.exports = new ListMeta(name, 'E');
		this.changing = new ListMeta(name, 'C');
		this.tables = new ListMeta(name, 'T');
		this.all = new ListMeta(name, (char) 0);
	}

	/**
	 * Declares a parameter. direction: 'I'mport, 'E'xport, 'C'hanging or 'T'ables; type: JCoMetaData.TYPE_*; the
	 * record type names the line type of a structure or table (else null).
	 */
	public FunctionModule parameter(final char direction, final String parameterName, final int type, final int length,
			final String recordTypeName) {
		last = new Field(parameterName, type, length, recordTypeName, direction);
		(direction == 'I' ? imports : direction == 'E' ? exports : direction == 'C' ? changing : tables).add(last);
		all.add(last);
		return this;
	}

	/** declares an import parameter of a JCo type and length */
	public FunctionModule importing(final String parameterName, final int type, final int length) {
		return parameter('I', parameterName, type, length, null);
	}

	/** declares an import structure of a record type */
	public FunctionModule importing(final String parameterName, final String recordTypeName) {
		return parameter('I', parameterName, TYPE_STRUCTURE, 0, recordTypeName);
	}

	/** declares an export parameter of a JCo type and length */
	public FunctionModule exporting(final String parameterName, final int type, final int length) {
		return parameter('E', parameterName, type, length, null);
	}

	/** declares an export structure of a record type */
	public FunctionModule exporting(final String parameterName, final String recordTypeName) {
		return parameter('E', parameterName, TYPE_STRUCTURE, 0, recordTypeName);
	}

	/** declares a changing parameter of a JCo type and length */
	public FunctionModule changing(final String parameterName, final int type, final int length) {
		return parameter('C', parameterName, type, length, null);
	}

	/** declares a table parameter of a line type */
	public FunctionModule tables(final String parameterName, final String recordTypeName) {
		return parameter('T', parameterName, TYPE_TABLE, 0, recordTypeName);
	}

	/** sets the decimals of the parameter declared last */
	public FunctionModule decimals(final int decimals) {
		last.decimals = decimals;
		return this;
	}

	/** sets the description of the parameter declared last */
	public FunctionModule description(final String description) {
		last.description = description;
		return this;
	}

	/** makes the parameter declared last optional, with a default value (may be null) */
	public FunctionModule optional(final String defaultValue) {
		last.optional = true;
		last.defaultValue = defaultValue;
		return this;
	}

	/** sets the handler that plays SAP */
	public FunctionModule handler(final Handler newHandler) {
		this.handler = newHandler;
		return this;
	}
}
