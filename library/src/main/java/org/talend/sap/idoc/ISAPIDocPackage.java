package org.talend.sap.idoc;

/**
 * The SAP IDoc package interface.
 * <p>
 * An IDoc package is a bundle of IDoc records which are received together.  
 * @see ISAPIDocReceiver
 */
public interface ISAPIDocPackage extends Iterable<ISAPIDoc> {

	/**
	 * Commits this IDoc package.
	 * 
	 * @throws IllegalStateException if this IDoc package cannot be committed.
	 */
	public void commit() throws IllegalStateException; 
	
	/**
	 * Gets an IDoc by accessing the specified index.
	 * @param index The index.
	 * @return The IDoc instance.
	 */
	public ISAPIDoc get(int index);
	
	/**
	 * Gets the TID of this IDoc package.
	 * @return The TID.
	 */
	public String getTID();
	
	/**
	 * Rolls back this IDoc package.
	 * 
	 * @throws IllegalStateException if this IDoc package cannot be rolled back.
	 */
	public void rollback() throws IllegalStateException;
	
	/**
	 * Rolls back the specified TID.
	 *  
	 * @param tid The TID to roll back.
	 * @throws IllegalStateException if the rollback cannot be done.
	 */
	public void rollback(String tid) throws IllegalStateException;
	
	/**
	 * Gets the number of IDocs in this package.
	 * @return The number of IDocs.
	 */
	public int size();
	
}
