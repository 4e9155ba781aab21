/*
 * Holds only the remote function name for batched InfoProvider reads.
 */
package org.talend.sap.contract.bw;

public interface Z_TLD_BI_READ_INFOPROV_BATCH {

	/** Function name */
	public static final String NAME = "Z_TLD_BI_READ_INFOPROV_BATCH";
}
