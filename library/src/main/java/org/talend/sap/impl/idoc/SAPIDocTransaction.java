package org.talend.sap.impl.idoc;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.talend.sap.idoc.ISAPIDocPackage;

/**
 * A blocking IDoc reception, which awaits a commit or rollback of each received IDoc package.
 * Without a commit or rollback the transaction is aborted after the abort timeout.
 */
public class SAPIDocTransaction extends SAPIDocReceiver {

   /**
    * Milliseconds passed to Object.wait; zero makes the wait unbounded, so a package with no
    * commit or rollback blocks forever.
    */
   private final long abortTimeout;

   /**
    * Transaction abort timeout in milliseconds, throws a runtime exception after this timeout occurs.
    */
   public SAPIDocTransaction(long abortTimeout) {
      this(abortTimeout, new LinkedBlockingQueue<ISAPIDocPackage>());
   }

   /**
    * Transaction abort timeout in milliseconds, throws a runtime exception after this timeout occurs.
    */
   public SAPIDocTransaction(long abortTimeout, BlockingQueue<ISAPIDocPackage> idocQueue) {
      super(idocQueue);
      this.abortTimeout = abortTimeout;
   }

   protected void abort(String message) {
      throw new RuntimeException(String.format("Transaction aborted: %s", message));
   }

   @Override
   protected void enqueue(SAPIDocPackage idocPackage) {
      // The state is set before the package is queued, so a commit or rollback set by the consumer
      // is not overwritten afterwards.
      idocPackage.setState(SAPIDocTransactionState.IN_PROGRESS);

      super.enqueue(idocPackage);

      // the poison package does not need to be committed or rolled back
      if (SAPIDocUtil.isPoison(idocPackage)) {
         return;
      }

      // The consumer notifies on this same package object, so the wait has to hold its monitor.
      synchronized (idocPackage) {
         try {
            // we wait for a commit or rollback notification, unless the consumer gave one before
            // this monitor was taken; a wakeup without one waits again for the time that is left
            final long deadline = System.currentTimeMillis() + abortTimeout;
            long left = abortTimeout;
            while (idocPackage.getState() == SAPIDocTransactionState.IN_PROGRESS && (abortTimeout == 0 || left > 0)) {
               idocPackage.wait(left);
               left = abortTimeout == 0 ? 0 : deadline - System.currentTimeMillis();
            }
            // COMMIT, or any other state, falls through and enqueue returns normally.
            switch (idocPackage.getState()) {
            case IN_PROGRESS:
               // wait returned by time expiration
               idocPackage.setState(SAPIDocTransactionState.ABORT);
               // abort always throws here, so the break is reached only if a subclass overrides
               // abort to return.
               abort(String.format("Abort timeout of %d milliseconds expired.", abortTimeout));
               break;
            case ROLLBACK:
               rollback(idocPackage.getRollbackMessage());
               break;
            default:
               break;
            }
         }
         catch (InterruptedException e) {
            idocPackage.setState(SAPIDocTransactionState.ABORT);
            abort(String.format("InterruptedException occured: %s", e.getMessage()));
         }
      }
   }

   @Override
   public boolean isTransactional() {
      return true;
   }

   /**
    * Always throws; a null message gives the shorter text.
    */
   protected void rollback(String message) {
      if (message != null) {
         throw new RuntimeException(String.format("Transaction rolled back: %s", message));
      }
      else {
         throw new RuntimeException("Transaction rolled back.");
      }
   }

}
