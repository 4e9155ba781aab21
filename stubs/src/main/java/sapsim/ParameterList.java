// Stand-in SAP system: a parameter list of the JCo stand-in.
package sapsim;

import com.sap.conn.jco.JCoParameterList;

/**
 * The parameters of one direction of a function.
 */
public final class ParameterList extends Structure implements JCoParameterList {

	ParameterList(final SAPSystem system, final ListMeta meta) {
		super(system, meta);
	}
}
