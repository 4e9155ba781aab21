/*
 * Declares a factory that builds SAP server-side endpoints, IDoc receivers and a BW source system,
 * each configured from a Properties object and failing with SAPException.
 */
package org.talend.sap;

import java.util.Properties;

import org.talend.sap.bw.ISAPBWSourceSystem;
import org.talend.sap.exception.SAPException;
import org.talend.sap.idoc.ISAPIDocReceiver;

public interface ISAPServerFactory
{
    ISAPIDocReceiver createIDocReceiver (Properties properties) throws SAPException;

    /**
     * Overload of the method above that also takes a boolean flag; how the flag is used is left to
     * each implementation.
     */
    ISAPIDocReceiver createIDocReceiver (Properties properties, boolean idocTypeFromServer) throws SAPException;

    ISAPBWSourceSystem createSourceSystem (Properties properties) throws SAPException;
}
