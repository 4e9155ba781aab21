package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoTable;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPHanaConnection;
import org.talend.sap.impl.SAPUtil;

public abstract class AbstractSAPService {

    protected final SAPConnection connection;
    protected final JCoDestination destination;
    protected final JCoRepository repository;

    /**
     * A null connection leaves the destination and the repository null as well; the fields are
     * final, so nothing can set them later.
     */
    protected AbstractSAPService(SAPConnection connection) {
        super();
        if (connection != null) {
            this.connection = connection;
            this.destination = connection.getDestination();
            this.repository = connection.getRepository();
        } else {
            this.connection = null;
            this.destination = null;
            this.repository = null;
        }
    }

    /**
     * appendRow makes the new row current, so the FIELDNAME value goes into that row.
     */
    protected void addField(final JCoTable fields, final String fieldName) {
        fields.appendRow();
        fields.setValue("FIELDNAME", fieldName);
    }

    /**
     * Runs the function on the destination. A live transaction of this thread has begun a stateful
     * session on the destination, so the call runs in that session; otherwise it runs on its own.
     */
    protected void executeFunction(final JCoFunction function) throws JCoException {
        function.execute(destination);
    }

    /**
     * Checks the return table ET_RETURN, see {@link #checkReturn(JCoFunction, String)}.
     */
    protected void checkReturn(final JCoFunction function) throws JCoException {
        checkReturn(function, "ET_RETURN");
    }

    /**
     * Checks every row of the given return table, an export table or else a table parameter; the
     * first error row is thrown.
     */
    protected void checkReturn(final JCoFunction function, final String tableName) throws JCoException {
        JCoParameterList list = function.getExportParameterList();
        if (list == null || !list.getMetaData().hasField(tableName)) {
            list = function.getTableParameterList();
        }
        final JCoTable returnTable = list.getTable(tableName);
        for (int i = 0; i < returnTable.getNumRows(); i++) {
            returnTable.setRow(i);
            checkReturnRecord(returnTable);
        }
    }

    /**
     * Checks the return structure RETURN of the exports.
     */
    protected void checkReturnStructure(final JCoFunction function) throws JCoException {
        checkReturnRecord(function.getExportParameterList().getStructure("RETURN"));
    }

    /**
     * A return message of type E (error) or A (abort) is thrown with its text.
     */
    private void checkReturnRecord(final JCoRecord returnRecord) throws JCoException {
        final char type = returnRecord.getChar("TYPE");
        if (type == 'E' || type == 'A') {
            // 105: error group used for messages returned by a function module
            throw new JCoException(105, returnRecord.getString("MESSAGE"));
        }
    }

    protected JCoFunction getFunction(final String functionName) throws SAPException {
        JCoFunction function = null;
        try {
            function = repository.getFunction(functionName);
            if (function == null) {
                // 123: error group used for "function not found"
                throw new JCoException(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND,
                        String.format("Function module '%s' not found!", functionName));
            }
            return function;
        } catch (final JCoException e) {
            // Group 123, which includes the missing-function case thrown above, maps to error code
            // 20. Every other JCo failure maps to code 1.
            final int errorCode = (e.getGroup() == JCoException.JCO_ERROR_FUNCTION_NOT_FOUND)
                    ? SAPException.ERROR_BAPI_NOT_AVAILABLE : SAPException.ERROR_COMMUNICATION;
            throw SAPUtil.createExceptionBuilder(e).errorCode(errorCode).bapiName(functionName).build();
        }
    }

    /**
     * The connection as HANA connection, or null if it is none.
     */
    protected SAPHanaConnection getHanaConnection() {
        return connection instanceof SAPHanaConnection ? (SAPHanaConnection) connection : null;
    }

    protected Logger getLogger() {
        return LoggerFactory.getLogger(getClass());
    }

    protected boolean isAll(final String condition) {
        // Null, empty and "*" all mean "match everything".
        return ((condition == null) || condition.isEmpty() || condition.equals("*"));
    }

    /**
     * Matches the value against the condition, where "*" stands for any characters and case is
     * ignored; a condition that {@link #isAll(String)} accepts matches every value, even null.
     */
    protected boolean matches(final String value, final String condition) {
        if (isAll(condition)) {
            return true;
        }
        if (value == null) {
            return false;
        }
        final String[] parts = condition.split("\\*", -1);
        final StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    protected boolean isTrue(final String value) {
        return SAPUtil.isTrue(value);
    }

}
