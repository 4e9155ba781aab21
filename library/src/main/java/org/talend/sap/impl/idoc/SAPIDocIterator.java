/*
 * Walks the newline-ended records of one IDOC held in a char array, skipping the control record
 * that fills the first FIXED_RECORD_SIZE characters and its newline. The fields start and end mark
 * the current record: start is its first character and end is its '\n', or the array's last index.
 * Every navigation method moves both fields, and the field getters read fixed slices measured from
 * start. The constructor places the cursor on the first data record before handing this iterator
 * to the application data object.
 */
package org.talend.sap.impl.idoc;

import org.talend.sap.idoc.ISAPIDocData;
import org.talend.sap.idoc.ISAPIDocIterator;
import org.talend.sap.impl.idoc.record.SAPIDocControlRecord;
import org.talend.sap.impl.idoc.record.SAPIDocDataRecord;

public class SAPIDocIterator implements ISAPIDocIterator {

    private final ISAPIDocData data;
    private final char[] array;
    private final int size;
    private int start, end;

    /**
     * Expects the layout SAPIDocSupport.from produces: the control record, a '\n' at index
     * FIXED_RECORD_SIZE, then records that each end in '\n'.
     */
    public SAPIDocIterator(final char[] array) {
        this.array = array;
        this.size = array.length;
        this.data = new SAPIDocData(this);
        this.firstRecord();
    }

    protected char[] array() {
        return this.array;
    }

    protected int end() {
        return this.end;
    }

    /**
     * Stops on the record's '\n', or at size - 1, where the final record's trailing newline stands.
     */
    protected void findEndPosition() {
        this.end = this.start;
        while (this.end < this.size - 1 && this.array[this.end] != '\n') this.end++;
    }

    /**
     * Walks back from end to the character just after the preceding '\n', or to index 0.
     */
    protected void findStartPosition() {
        this.start = this.end;
        while (this.start > 0 && this.array[this.start - 1] != '\n') this.start--;
    }

    public void firstRecord() {
        this.start = SAPIDocControlRecord.FIXED_RECORD_SIZE + 1;
        this.findEndPosition();
    }

    /**
     * Reads length characters at the field's offset within the current record and trims them; a
     * field of only spaces gives null.
     */
    protected String get(final SAPIDocDataRecord dataRecordField) {
        final String value = new String(this.array, this.start + dataRecordField.offset(), dataRecordField.length()).trim();
        return value.isEmpty() ? null : value;
    }

    public String getClient() {
        return this.get(SAPIDocDataRecord.CLIENT);
    }

    @Override
    public ISAPIDocData getApplicationData() {
        return this.data;
    }

    public String getDocumentNumber() {
        return this.get(SAPIDocDataRecord.DOCUMENT_NUMBER);
    }

    /**
     * A blank field comes back as null, which Integer.parseInt rejects with NumberFormatException.
     */
    public int getHierarchyLevel() {
        return Integer.parseInt(this.get(SAPIDocDataRecord.HIERARCHY_LEVEL));
    }

    public int getParentSegmentNumber() {
        return Integer.parseInt(this.get(SAPIDocDataRecord.PARENT_SEGMENT_NUMBER));
    }

    public String getSegmentName() {
        return this.get(SAPIDocDataRecord.SEGMENT_NAME);
    }

    public int getSegmentNumber() {
        return Integer.parseInt(this.get(SAPIDocDataRecord.SEGMENT_NUMBER));
    }

    /**
     * True once the current record's newline is the array's final character.
     */
    public boolean isLastRecord() {
        return this.end == this.size - 1;
    }

    public boolean isFirstRecord() {
        return this.start == SAPIDocControlRecord.FIXED_RECORD_SIZE + 1;
    }

    public void lastRecord() {
        this.end = this.size - 1;
        this.findStartPosition();
    }

    @Override
    public boolean nextRecord() {
        if (this.isLastRecord()) {
            return false;
        }
        // Steps past the current newline; a record spanning 30..45 with its '\n' at 45 is followed
        // by one starting at 46.
        this.start = this.end + 1;
        this.findEndPosition();
        return true;
    }

    @Override
    public int position() {
        return this.start;
    }

    public boolean previousRecord() {
        if (this.isFirstRecord()) {
            return false;
        }
        // Puts end on the previous record's newline; findStartPosition then walks back to that
        // record's first character.
        this.end = this.start - 1;
        this.findStartPosition();
        return true;
    }

    protected int start() {
        return this.start;
    }

    @Override
    public String toString() {
        // The length end - start leaves out the record's trailing newline.
        return new String(this.array, this.start, this.end - this.start);
    }
}
