/*
 * Serves SAP BW data requests as an RFC server endpoint. init registers this object as the handler
 * for BAPI_ISOURCE_DP_REQUEST and as the transaction-id handler, so each incoming call reaches
 * handleRequest. handleRequest turns the import parameters and the language table into an
 * SAPBWDataRequest and puts it on a blocking queue. Consumers pull requests with receive, which
 * also starts a stopped server before waiting on the queue. stop only enqueues a poison request;
 * the server itself is stopped inside receive when it dequeues that marker or times out.
 */
package org.talend.sap.impl.bw;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.talend.sap.bw.ISAPBWDataRequest;
import org.talend.sap.bw.ISAPBWSourceSystem;
import org.talend.sap.contract.bw.BAPI_ISOURCE_DP_REQUEST;
import org.talend.sap.impl.AbstractSAPServer;

public class SAPBWSourceSystem extends AbstractSAPServer implements ISAPBWSourceSystem,
        JCoServerFunctionHandler, JCoServerTIDHandler {

    /**
     * One formatter per thread, because SimpleDateFormat is not thread-safe and handleRequest may
     * run on several server threads at once.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {

        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }

    };

    private static final ThreadLocal<DateFormat> TIME_FORMAT = new ThreadLocal<DateFormat>() {

        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss");
        }

    };

    /**
     * Unbounded queue shared between the server threads that add requests and the callers of
     * receive that take them.
     */
    private final BlockingQueue<ISAPBWDataRequest> requestQueue;

    public SAPBWSourceSystem(JCoServer server) {
        super(server);
        this.requestQueue = new LinkedBlockingQueue<ISAPBWDataRequest>();

        // Registering here means the handlers are in place before receive can start the server.
        this.init();
    }

    protected void init() {
        DefaultServerHandlerFactory.FunctionHandlerFactory functionHandlerFactory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
        functionHandlerFactory.registerHandler("BAPI_ISOURCE_DP_REQUEST", this);
        this.server.setCallHandlerFactory(functionHandlerFactory);
        // this is the important part that activates the transactional RFC
        this.server.setTIDHandler(this);
    }

    /**
     * Synchronized, so concurrent callers are served one at a time, including the start of a
     * stopped server; a negative timeout waits without limit.
     */
    public synchronized ISAPBWDataRequest receive(long timeout) {
        ISAPBWDataRequest request = null;

        try {
            switch (this.server.getState()) {
            case ALIVE:
            case STARTED:
                request = take(timeout);
                break;
            case DEAD:
                return null;
            case STOPPED:
                this.start();
                request = take(timeout);
                break;
            case STOPPING:
                TimeUnit.SECONDS.sleep(1);
                // While the server is stopping, this waits one second and retries with a 100 ms
                // timeout instead of the caller's timeout; the lock is reentrant, so the recursive
                // call does not block itself.
                return this.receive(100);
            default:
                break;
            }
        } catch (InterruptedException ex) {
            return null;
        }

        // An empty poll after the timeout is handled like the poison request: the server is
        // stopped and null is returned. The default branch also leaves request null and so stops
        // the server.
        if (request == null || SAPBWUtil.isPoison(request)) {
            super.stop();
            return null;
        }

        return request;
    }

    private ISAPBWDataRequest take(long timeout) throws InterruptedException {
        // A negative timeout blocks until a request arrives; zero or more polls for that many
        // milliseconds and gives null on expiry.
        return (timeout < 0) ? this.requestQueue.take() : this.requestQueue.poll(timeout,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        // Leaves the actual stop to receive, so requests queued ahead of the marker are still
        // handed out first.
        this.requestQueue.add(SAPBWUtil.getPoisonRequest());
    }

    public void handleRequest(JCoServerContext serverContext, JCoFunction function) {
        // The TID from the server context ties the request to its transactional RFC call.
        SAPBWDataRequest request = new SAPBWDataRequest(serverContext.getTID());
        JCoParameterList importList = function.getImportParameterList();

        String date = BAPI_ISOURCE_DP_REQUEST.IMPORT.getDateAsString(importList);
        String time = BAPI_ISOURCE_DP_REQUEST.IMPORT.getTimeAsString(importList);

        request.setDataSourceName(BAPI_ISOURCE_DP_REQUEST.IMPORT.getDataSourceName(importList));
        request.setDataSourceType(BAPI_ISOURCE_DP_REQUEST.IMPORT.getDataSourceType(importList));
        request.setId(BAPI_ISOURCE_DP_REQUEST.IMPORT.getId(importList));
        request.setPackageSize(BAPI_ISOURCE_DP_REQUEST.IMPORT.getPackageSize(importList));
        request.setSourceSystemName(BAPI_ISOURCE_DP_REQUEST.IMPORT.getSourceSystemName(importList));
        request.setTime(this.toTime(date, time));
        request.setType(BAPI_ISOURCE_DP_REQUEST.IMPORT.getType(importList));
        request.setUsername(BAPI_ISOURCE_DP_REQUEST.IMPORT.getUsername(importList));

        function.getTableParameterList().getTable("SELDATA");

        JCoTable languages = function.getTableParameterList().getTable("SELLANGUAGES");
        // Each row contributes the value in its first column as one language code; setRow moves
        // the table cursor before each read.
        for (int i = 0; i < languages.getNumRows(); i++) {
            languages.setRow(i);
            request.addLanguage(languages.getString(0));
        }

        // Queued only after every field is set, so consumers never see a partly filled request.
        this.requestQueue.add(request);
    }

    protected Date toTime(String date, String time) {
        // Parses the date as year-month-day and the time as hours:minutes:seconds separately, both
        // in the default time zone. It then copies year, month and day from the date calendar onto
        // the time calendar, which keeps the clock fields, giving one instant. Unparseable input
        // becomes a RuntimeException that names both strings.
        Calendar creationDate = Calendar.getInstance();
        Calendar creationTime = Calendar.getInstance();

        try {
            creationDate.setTime(DATE_FORMAT.get().parse(date));
            creationTime.setTime(TIME_FORMAT.get().parse(time));
        } catch (ParseException ex) {
            throw new RuntimeException(String.format(
                    "Request time '%s %s' could not be parsed.", date, time), ex);
        }

        // Copy date parts (year, month, day) into time to yield 1 single date (a tick).
        creationTime.set(creationDate.get(Calendar.YEAR),
                creationDate.get(Calendar.MONTH), creationDate.get(Calendar.DATE));

        return creationTime.getTime();
    }

    public boolean checkTID(JCoServerContext serverContext, String tid) {
        // Accepts every transaction id; commit, confirmTID and rollback below do nothing, so no
        // record of processed TIDs is kept here.
        return true;
    }

    public void commit(JCoServerContext serverContext, String tid) {
    }

    public void confirmTID(JCoServerContext serverContext, String tid) {
    }

    public void rollback(JCoServerContext serverContext, String tid) {
    }

}
