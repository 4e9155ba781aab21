/*
 * Reads the header fields of an IDoc held as one char array. Each getter names a control-record
 * field whose offset and length come from SAPIDocControlRecord. get cuts that span out, trims it
 * and maps a blank value to null. Iteration over records and file output hand the same array to
 * SAPIDocIterator and to the shared SAPIDocSupport instance.
 */
package org.talend.sap.impl.idoc;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.talend.sap.idoc.ISAPIDoc;
import org.talend.sap.idoc.ISAPIDocIterator;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.idoc.record.SAPIDocControlRecord;

public class SAPIDoc implements ISAPIDoc {

    /**
     * The IDoc as characters; array() and each iterator get this same array, not a copy.
     */
    private final char[] array;

    public SAPIDoc(final char[] array) {
        this.array = array;
    }

    @Override
    public char[] array() {
        return array;
    }

    /**
     * Cuts the field's span out of the array and trims it; a span of only whitespace gives null
     * rather than an empty string.
     */
    protected String get(final SAPIDocControlRecord controlRecord) {

        final String value = new String(array, controlRecord.offset(), controlRecord.length()).trim();
        return value.isEmpty() ? null : value;
    }

    public String getClient() {
        return get(SAPIDocControlRecord.CLIENT);
    }

    @Override
    public Date getCreationDateTime() {

        final DateFormat dateFormat = SAPUtil.createDateFormat();
        final DateFormat timeFormat = SAPUtil.createTimeFormat();
        final Calendar creationDate = Calendar.getInstance();
        final Calendar creationTime = Calendar.getInstance();
        final String creationDateValue = get(SAPIDocControlRecord.CREATION_DATE);
        final String creationTimeValue = get(SAPIDocControlRecord.CREATION_TIME);

        if (creationDateValue == null || creationTimeValue == null) {
            return null;
        }

        try {
            creationDate.setTime(dateFormat.parse(creationDateValue));
            creationTime.setTime(timeFormat.parse(creationTimeValue));
        }
        catch (final ParseException e) {
            throw new RuntimeException(String.format("IDOC creation time '%s' could not be parsed.", creationDateValue + creationTimeValue),
                e);
        }

        creationTime.set(creationDate.get(Calendar.YEAR), creationDate.get(Calendar.MONTH), creationDate.get(Calendar.DATE));
        return creationTime.getTime();
    }

    public String getExtension() {
        return get(SAPIDocControlRecord.EXTENSION);
    }

    public String getMessageType() {
        return get(SAPIDocControlRecord.MESSAGE_TYPE);
    }

    public String getNumber() {
        return get(SAPIDocControlRecord.DOCUMENT_NUMBER);
    }

    public String getReceiverPartnerNumber() {
        return get(SAPIDocControlRecord.RECEIVER_PARTNER_NUMBER);
    }

    public String getReceiverPartnerType() {
        return get(SAPIDocControlRecord.RECEIVER_PARTNER_TYPE);
    }

    public String getReceiverPort() {
        return get(SAPIDocControlRecord.RECEIVER_PORT);
    }

    public String getRelease() {
        return get(SAPIDocControlRecord.DOCUMENT_RELEASE);
    }

    /**
     * A blank status field makes get return null, and Integer.parseInt then throws
     * NumberFormatException; non-numeric text fails the same way.
     */
    public int getStatus() {
        return Integer.parseInt(get(SAPIDocControlRecord.STATUS));
    }

    public String getSenderPartnerNumber() {
        return get(SAPIDocControlRecord.SENDER_PARTNER_NUMBER);
    }

    public String getSenderPartnerType() {
        return get(SAPIDocControlRecord.SENDER_PARTNER_TYPE);
    }

    public String getSenderPort() {
        return get(SAPIDocControlRecord.SENDER_PORT);
    }

    /**
     * Casts the shared instance, so getInstance must return a SAPIDocSupport.
     */
    protected SAPIDocSupport getSupport() {
        return (SAPIDocSupport) SAPIDocSupport.getInstance();
    }

    public String getType() {
        return get(SAPIDocControlRecord.TYPE);
    }

    public boolean hasTestFlag() {
        return SAPUtil.isTrue(get(SAPIDocControlRecord.TEST_FLAG));
    }

    @Override
    public ISAPIDocIterator iterator() {
        // Each call returns a new iterator over the same array.
        return new SAPIDocIterator(array);
    }

    public void toFile(final File file) throws IOException {
        getSupport().toFile(this, file);
    }

    public void toFile(final File file, final String charsetName) throws IOException {
        getSupport().toFile(this, file, charsetName);
    }

    public void toFile(final String filePath) throws IOException {
        getSupport().toFile(this, filePath);
    }

    public void toFile(final String filePath, final String charsetName) throws IOException {
        getSupport().toFile(this, filePath, charsetName);
    }
    
    /**
     * Returns the whole array as one string, untrimmed.
     */
    @Override
    public String toString() {
        return new String(array);
    }
}
