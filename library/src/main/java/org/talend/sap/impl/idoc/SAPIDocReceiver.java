/*
 * Serves the JCo function IDOC_INBOUND_ASYNCHRONOUS. For each call, the control and data tables
 * are flattened into one text buffer per IDOC, and the shared IDOC support turns each buffer into
 * an IDOC object. The IDOCs are grouped into a package with the caller's partner host and TID, and
 * the package is put on a blocking queue. Consumers take packages through receive, and stop queues
 * a sentinel package so a blocked receive returns. Each IDOC's text is the control fields joined
 * together, a newline, then one newline-ended line per data record, which is the layout the IDOC
 * iterator walks.
 */
package org.talend.sap.impl.idoc;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;

import java.nio.CharBuffer;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.talend.sap.ISAPServer;
import org.talend.sap.ISAPServerFunction;
import org.talend.sap.idoc.ISAPIDoc;
import org.talend.sap.idoc.ISAPIDocPackage;
import org.talend.sap.idoc.ISAPIDocReceiver;
import org.talend.sap.idoc.ISAPIDocSupport;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.idoc.record.SAPIDocControlRecord;
import org.talend.sap.impl.idoc.record.SAPIDocDataRecord;
import org.talend.sap.impl.idoc.record.SAPIDocRecordField;

public class SAPIDocReceiver implements ISAPIDocReceiver, ISAPServerFunction, JCoServerFunctionHandler {

    /**
     * DateFormat instances must not be shared between threads, and handler calls may run on
     * several threads, so each thread gets its own formatter.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return SAPUtil.createDateFormat();
        }
    };

    private static final ThreadLocal<DateFormat> TIME_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return SAPUtil.createTimeFormat();
        }
    };

    /**
     * Unbounded with the default constructor; with a bounded queue, add throws
     * IllegalStateException once the queue is full.
     */
    private final BlockingQueue<ISAPIDocPackage> idocQueue;
    private final ISAPIDocSupport idocSupport;
    /** the server this receiver is registered on */
    private ISAPServer server;

    public SAPIDocReceiver() {
        this(new LinkedBlockingQueue<ISAPIDocPackage>());
    }

    public SAPIDocReceiver(final BlockingQueue<ISAPIDocPackage> idocQueue) {
        this.idocQueue = idocQueue;
        this.idocSupport = SAPIDocSupport.getInstance();
    }

    protected void enqueue(final SAPIDocPackage idocPackage) {
        this.idocQueue.add(idocPackage);
    }

    protected void enqueue(final String partnerHost, final String tid, final CharBuffer... buffers) {
        // Uses the count constructor, so the package's state is null and its commit and rollback
        // do nothing.
        final SAPIDocPackage idocPackage = new SAPIDocPackage(partnerHost, tid, buffers.length);
        for (final CharBuffer buffer : buffers) {
            idocPackage.add(this.getIDoc(buffer));
        }
        this.enqueue(idocPackage);
    }

    protected ISAPIDoc getIDoc(final CharBuffer buffer) {
        // position is the number of characters written, which is usually below capacity because
        // capacity assumes each data record is as long as it can be; rewind then reads from index
        // 0, so only the written text is copied.
        final int length = buffer.position();
        final char[] array = new char[length];
        buffer.rewind();
        buffer.get(array, 0, length);
        return this.idocSupport.from(array);
    }

    /**
     * One control row per IDOC, so this row count is the number of IDOCs in the call.
     */
    protected int getIDocCount(final JCoFunction function) {
        return function.getTableParameterList().getTable("IDOC_CONTROL_REC_40").getNumRows();
    }

    public String getName() {
        return "IDOC_INBOUND_ASYNCHRONOUS";
    }

    protected void handleMultiple(final JCoServerContext serverContext, final JCoFunction function) {
        // Source records
        final JCoTable controlRecordTable = function.getTableParameterList().getTable("IDOC_CONTROL_REC_40");
        final JCoTable dataRecordTable = function.getTableParameterList().getTable("IDOC_DATA_REC_40");
        // Book keeping
        int[] capacities = new int[controlRecordTable.getNumRows()];
        for (int i = 0; i < capacities.length; i++) {
            capacities[i] = SAPIDocControlRecord.FIXED_RECORD_SIZE + 1; // Include control record.
        }
        // Maps each document number to its control row; if two control rows share a number, the
        // later row's index wins.
        Map<String, Integer> documentIndex = new HashMap<String, Integer>(capacities.length, 1);
        for (int i = 0; i < controlRecordTable.getNumRows(); i++) {
            controlRecordTable.setRow(i);
            String documentNumber = controlRecordTable.getString(SAPIDocControlRecord.DOCUMENT_NUMBER.fieldName());
            documentIndex.put(documentNumber, i);
        }
        // Determine the packet sizes per IDOC.
        for (int i = 0; i < dataRecordTable.getNumRows(); i++) {
            dataRecordTable.setRow(i);
            String documentNumber = dataRecordTable.getString(SAPIDocDataRecord.DOCUMENT_NUMBER.fieldName());
            // A data row whose document number matches no control row gets null here, and unboxing
            // that null throws NullPointerException.
            int index = documentIndex.get(documentNumber);
            // Example: with control rows A and B and data rows A, B, A, the capacities become
            // F+1+2(M+1) and F+1+(M+1), where F is FIXED_RECORD_SIZE and M is MAX_RECORD_SIZE.
            capacities[index] += SAPIDocDataRecord.MAX_RECORD_SIZE + 1; // Add data record.
        }
        // Hold the data of each IDOC in a single GC managed object.
        CharBuffer[] buffers = new CharBuffer[capacities.length];
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = CharBuffer.allocate(capacities[i]);
        }
        // Copy the control records from the SAP table to the CharBuffers.
        for (int i = 0; i < controlRecordTable.getNumRows(); i++) {
            controlRecordTable.setRow(i);
            // Control row i goes into buffer i, so each buffer holds its control record before any
            // data record is appended.
            this.putControlRecord(buffers[i], controlRecordTable);
        }
        // Copy the data records from the SAP table to the CharBuffers.
        for (int i = 0; i < dataRecordTable.getNumRows(); i++) {
            dataRecordTable.setRow(i);
            String documentNumber = dataRecordTable.getString(SAPIDocDataRecord.DOCUMENT_NUMBER.fieldName());
            int index = documentIndex.get(documentNumber);
            // Data rows are appended in table order, so each IDOC keeps its rows' relative order
            // even when rows of different documents interleave.
            this.putDataRecord(buffers[index], dataRecordTable);
        }
        // Add to the transaction queue.
        final String partnerHost = serverContext.getConnectionAttributes().getPartnerHost();
        final String tid = serverContext.getTID();
        this.enqueue(partnerHost, tid, buffers);
        // Free unused resources.
        controlRecordTable.clear();
        dataRecordTable.clear();
        capacities = null;
        documentIndex.clear();
        buffers = null;
    }

    public void handleRequest(final JCoServerContext serverContext, final JCoFunction function) {
        // Branches on the number of control rows in the call.
        switch (this.getIDocCount(function)) {
            // An empty call queues nothing.
            case 0:
                return;
            case 1:
                // The single path skips the document-number lookup and attaches every data row to
                // the only control record.
                this.handleSingle(serverContext, function);
                break;
            default:
                this.handleMultiple(serverContext, function);
                break;
        }
    }

    protected void handleSingle(final JCoServerContext serverContext, final JCoFunction function) {
        // Source records
        final JCoTable controlRecordTable = function.getTableParameterList().getTable("IDOC_CONTROL_REC_40");
        final JCoTable dataRecordTable = function.getTableParameterList().getTable("IDOC_DATA_REC_40");
        // Determine the packet size.
        int capacity = SAPIDocControlRecord.FIXED_RECORD_SIZE + 1; // Include control record.
        for (int i = 0; i < dataRecordTable.getNumRows(); i++) {
            dataRecordTable.setRow(i);
            capacity += SAPIDocDataRecord.MAX_RECORD_SIZE + 1; // Add data record.
        }
        // Hold the data of the IDOC in a single GC managed object.
        CharBuffer buffer = CharBuffer.allocate(capacity);
        // Copy the control record from the SAP table to the CharBuffer.
        controlRecordTable.firstRow();
        this.putControlRecord(buffer, controlRecordTable);
        // Copy the data records from the SAP table to the CharBuffer.
        for (int i = 0; i < dataRecordTable.getNumRows(); i++) {
            dataRecordTable.setRow(i);
            this.putDataRecord(buffer, dataRecordTable);
        }
        // Add to the transaction queue.
        final String partnerHost = serverContext.getConnectionAttributes().getPartnerHost();
        final String tid = serverContext.getTID();
        this.enqueue(partnerHost, tid, buffer);
        // Free unused resources.
        controlRecordTable.clear();
        dataRecordTable.clear();
        buffer = null;
    }

    public boolean isAlive() {
        // Delegates to the server given through setServer, which must be called before this.
        return this.server.isAlive();
    }

    public boolean isStarted() {
        return this.server.isStarted();
    }

    public boolean isStopped() {
        return this.server.isStopped();
    }

    public boolean isTransactional() {
        // Always false.
        return false;
    }

    public void onStop() {
        // Poison pill allows clients to terminate a blocking poll.
        this.enqueue(SAPIDocUtil.getPoisonPackage());
    }

    protected void put(final CharBuffer buffer, final JCoTable table, final SAPIDocRecordField recordField) {
        // Appends the field's characters with no separator; the offsets the iterator reads depend
        // on this plain concatenation.
        buffer.put(table.getCharArray(recordField.fieldName()));
    }

    protected void put(final CharBuffer buffer, final JCoTable table, final SAPIDocRecordField recordField, final DateFormat dateFormat) {
        // Writes dates as text through the calling thread's formatter.
        buffer.put(dateFormat.format(table.getDate(recordField.fieldName())));
    }

    protected void putControlRecord(final CharBuffer buffer, final JCoTable controlRecordTable) {
        // The order of these calls defines the control record's layout, and so the offsets the
        // iterator's getters rely on.
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.TABLE_STRUCTURE);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.CLIENT);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.DOCUMENT_NUMBER);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.DOCUMENT_RELEASE);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.STATUS);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.DIRECTION);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.OUTPUT_MODE);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.EXPRESS);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.TEST_FLAG);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.TYPE);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.EXTENSION);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.MESSAGE_TYPE);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.MESSAGE_CODE);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.MESSAGE_FUNCTION);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.STANDARD_FLAG);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.STANDARD_VERSION);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.STANDARD_MESSAGE_TYPE);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.SENDER_PORT);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.SENDER_PARTNER_TYPE);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.SENDER_PARTNER_FUNCTION);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.SENDER_PARTNER_NUMBER);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.SENDER_ADDRESS);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.SENDER_ADDRESS_LOGICAL);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.RECEIVER_PORT);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.RECEIVER_PARTNER_TYPE);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.RECEIVER_PARTNER_FUNCTION);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.RECEIVER_PARTNER_NUMBER);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.RECEIVER_ADDRESS);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.RECEIVER_ADDRESS_LOGICAL);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.CREATION_DATE, DATE_FORMAT.get());
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.CREATION_TIME, TIME_FORMAT.get());
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.EDI_INTERCHANGE);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.EDI_MESSAGE_GROUP);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.EDI_MESSAGE);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.ARCHIVE_KEY);
        this.put(buffer, controlRecordTable, SAPIDocControlRecord.SERIAL);
        // When the fields total FIXED_RECORD_SIZE characters, this newline lands at the index
        // SAPIDocSupport.from checks; otherwise from throws.
        buffer.put('\n');
    }

    protected void putDataRecord(final CharBuffer buffer, final JCoTable dataRecordTable) {
        this.put(buffer, dataRecordTable, SAPIDocDataRecord.SEGMENT_NAME);
        this.put(buffer, dataRecordTable, SAPIDocDataRecord.CLIENT);
        this.put(buffer, dataRecordTable, SAPIDocDataRecord.DOCUMENT_NUMBER);
        this.put(buffer, dataRecordTable, SAPIDocDataRecord.SEGMENT_NUMBER);
        this.put(buffer, dataRecordTable, SAPIDocDataRecord.PARENT_SEGMENT_NUMBER);
        this.put(buffer, dataRecordTable, SAPIDocDataRecord.HIERARCHY_LEVEL);
        // Application data may contain CR or LF, which would split the record when the iterator
        // scans for '\n', so they become spaces and the record's length stays the same.
        final String sdata = dataRecordTable.getString(SAPIDocDataRecord.APPLICATION_DATA.fieldName());
        buffer.put(this.replaceNewlineCharacters(sdata));
        // Every data record, including the last, ends in a newline, so from has no need to append
        // one.
        buffer.put('\n');
    }

    /**
     * A negative timeout waits without limit; otherwise it waits up to timeout milliseconds and
     * returns null if nothing arrives. An interruption also gives null. The lock makes concurrent
     * callers wait one after another.
     */
    public synchronized ISAPIDocPackage receive(final long timeout) {
        try {
            return (timeout < 0) ? this.idocQueue.take() : this.idocQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException ex) {
            return null;
        }
    }

    /**
     * Sets the server this receiver is registered on.
     */
    public void setServer(final ISAPServer server) {
        this.server = server;
    }

    public void start() {
        this.server.start();
    }

    /**
     * Stops the server, then {@link #onStop()} wakes a blocked receive.
     */
    public void stop() {
        // The server stops first, then the sentinel is queued, so a consumer blocked in receive
        // wakes up.
        this.server.stop();
        this.onStop();
    }

    /**
     * Example: "AB\r\nC" becomes "AB  C" with the same length; null and empty input are returned
     * unchanged.
     */
    protected String replaceNewlineCharacters(final String sdata) {
        if (sdata == null || sdata.isEmpty()) {
            return sdata;
        }
        final StringBuilder sb = new StringBuilder(sdata.length());
        for (int i = 0; i < sdata.length(); i++) {
            final char c = sdata.charAt(i);
            if (c != '\r' && c != '\n') {
                sb.append(c);
            } else {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
