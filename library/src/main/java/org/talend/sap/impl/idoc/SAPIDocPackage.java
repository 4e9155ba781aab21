/*
 * Holds the IDOCs delivered under one transaction ID, with the partner host and a transaction
 * state that commit and rollback move to a final value. A package built with a count starts with a
 * null state, which turns commit and rollback into no-ops; one built from a list starts
 * IN_PROGRESS. After COMMIT, ROLLBACK or ABORT, setState refuses any further change. After
 * changing the state, commit and rollback wake one thread waiting on the package's monitor.
 */
package org.talend.sap.impl.idoc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.talend.sap.idoc.ISAPIDoc;
import org.talend.sap.idoc.ISAPIDocPackage;

public class SAPIDocPackage implements ISAPIDocPackage {

    private final List<ISAPIDoc> idocList;
    private final String partnerHost;
    private final String tid;
    private SAPIDocTransactionState state;
    private String rollbackMessage;

    public SAPIDocPackage(final String partnerHost, final String tid, final int idocCount) {
        this.partnerHost = partnerHost;
        this.tid = tid;
        // The count only sizes the list; the IDOCs arrive later through add.
        this.idocList = new ArrayList<ISAPIDoc>(idocCount);
        this.state = null;
    }

    public SAPIDocPackage(final String partnerHost, final String tid, List<ISAPIDoc> idocs) {
        this.partnerHost = partnerHost;
        this.tid = tid;
        // The given list is kept as is, so later changes to it show through this package.
        this.idocList = idocs;
        this.state = SAPIDocTransactionState.IN_PROGRESS;
    }

    protected void add(final ISAPIDoc idoc) {
        this.idocList.add(idoc);
    }

    public void commit() {
        if (this.state == null) {
            return;
        }
        synchronized (this) {
            // setState throws IllegalStateException if the package has already ended, so a
            // repeated commit fails before notify runs.
            this.setState(SAPIDocTransactionState.COMMIT);
            this.notify();
        }
    }

    public ISAPIDoc get(final int index) {
        return this.idocList.get(index);
    }

    public String getPartnerHost() {
        return this.partnerHost;
    }

    protected String getRollbackMessage() {
        return this.rollbackMessage;
    }

    protected SAPIDocTransactionState getState() {
        return this.state;
    }

    @Override
    public String getTID() {
        return this.tid;
    }

    public Iterator<ISAPIDoc> iterator() {
        return this.idocList.iterator();
    }

    public void rollback() {
        this.rollback(null);
    }

    public void rollback(final String message) {
        if (this.state == null) {
            return;
        }
        synchronized (this) {
            // The message is stored before the state changes, so a thread woken by notify can read
            // it through getRollbackMessage.
            this.rollbackMessage = message;
            this.setState(SAPIDocTransactionState.ROLLBACK);
            this.notify();
        }
    }

    protected synchronized void setState(final SAPIDocTransactionState state) {
        // A null or IN_PROGRESS state accepts any new value.
        if (this.state == SAPIDocTransactionState.COMMIT) {
            throw new IllegalStateException("The transaction has already been committed.");
        }
        if (this.state == SAPIDocTransactionState.ROLLBACK) {
            throw new IllegalStateException("The transaction has already been rolled back.");
        }
        if (this.state == SAPIDocTransactionState.ABORT) {
            throw new IllegalStateException("The transaction has already been aborted.");
        }
        this.state = state;
    }

    public int size() {
        return this.idocList.size();
    }
}
