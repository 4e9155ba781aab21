package org.talend.sap.impl.idoc;

/**
 * enqueue treats only IN_PROGRESS (timeout) and ROLLBACK as failures after its wait.
 */
public enum SAPIDocTransactionState {

   /** wait for commit or rollback of IDoc package */
   IN_PROGRESS,

   /** commit IDoc package */
   COMMIT,

   /** rollback IDoc package */
   ROLLBACK,

   /** abort IDoc package processing */
   ABORT;

}
