package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoTable;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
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

    protected JCoFunction getFunction(final String functionName) throws SAPException {
        JCoFunction function = null;
        try {
            function = repository.getFunction(functionName);
            if (function == null) {
                // 123: error group used for "function not found"
                throw new JCoException(123,
                        String.format("Function module '%s' not found!", functionName));
            }
            return function;
        } catch (final JCoException e) {
            // Group 123, which includes the missing-function case thrown above, maps to error code
            // 20. Every other JCo failure maps to code 1.
            final int errorCode = (e.getGroup() == 123) ? 20 : 1;
            throw SAPUtil.createExceptionBuilder(e).errorCode(errorCode).bapiName(functionName).build();
        }
    }

    protected boolean isAll(final String condition) {
        // Null, empty and "*" all mean "match everything".
        return ((condition == null) || condition.isEmpty() || condition.equals("*"));
    }

    protected boolean isTrue(final String value) {
        return SAPUtil.isTrue(value);
    }

}
