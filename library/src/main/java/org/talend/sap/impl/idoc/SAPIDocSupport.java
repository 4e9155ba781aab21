/*
 * Builds IDOC objects from character arrays, files or streams, and writes them back to files;
 * getInstance hands out one shared instance. Every read path ends in from, which checks the
 * minimum length and the newline after the fixed-width control record. from also makes sure the
 * text ends with a newline before wrapping it. fromFile checks the file and opens a stream for
 * fromStream. fromStream joins the lines again with '\n', so CRLF input comes out with plain
 * newlines.
 */
package org.talend.sap.impl.idoc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.talend.sap.idoc.ISAPIDoc;
import org.talend.sap.idoc.ISAPIDocSupport;
import org.talend.sap.impl.idoc.record.SAPIDocControlRecord;
import org.talend.sap.impl.idoc.record.SAPIDocDataRecord;

public class SAPIDocSupport implements ISAPIDocSupport {

    /**
     * Created eagerly; the protected constructor leaves getInstance as the way for other classes
     * to get an instance.
     */
    private static final ISAPIDocSupport INSTANCE = new SAPIDocSupport();

    public static ISAPIDocSupport getInstance() {
        return INSTANCE;
    }

    protected SAPIDocSupport() {
    }

    @Override
    public ISAPIDoc from(final char[] array) {
        if (array == null) {
            throw new IllegalArgumentException("The given character array is null.");
        }
        // The shortest accepted text is the control record, its newline and one data record of
        // MIN_RECORD_SIZE characters.
        if (array.length < SAPIDocControlRecord.FIXED_RECORD_SIZE + 1 + SAPIDocDataRecord.MIN_RECORD_SIZE) {
            throw new RuntimeException(String.format(
                    "Malformed IDOC: An IDOC must contain at least one complete data record (second line) with %d characters.",
                    SAPIDocDataRecord.MIN_RECORD_SIZE));
        }
        // A control record of exactly the fixed width puts its newline at index FIXED_RECORD_SIZE.
        if (array[SAPIDocControlRecord.FIXED_RECORD_SIZE] != '\n') {
            throw new RuntimeException(String.format(
                    "Malformed IDOC: The control record (first line) must contain exactly %d characters.",
                    SAPIDocControlRecord.FIXED_RECORD_SIZE));
        }
        // The last record ends with a newline, as the iterator takes a record's length up to it;
        // text without one gets it here.
        if (array[array.length - 1] != '\n') {
            // Copies into an array one longer, leaving the caller's array untouched.
            final char[] ended = Arrays.copyOf(array, array.length + 1);
            ended[array.length] = '\n';
            return new SAPIDoc(ended);
        }
        return new SAPIDoc(array);
    }

    public ISAPIDoc fromFile(final File file) throws IOException {
        return this.fromFile(file, Charset.defaultCharset().displayName());
    }

    public ISAPIDoc fromFile(final File file, final String charsetName) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("The given file is null.");
        }
        if (!file.exists()) {
            throw new IllegalArgumentException(String.format("The given file '%s' does not exist.", file.getAbsolutePath()));
        }
        if (!file.isFile()) {
            throw new IllegalArgumentException(String.format("The given file '%s' is not a file.", file.getAbsolutePath()));
        }
        // fromStream closes this stream through its try-with-resources.
        return this.fromStream(new FileInputStream(file), charsetName);
    }

    public ISAPIDoc fromFile(final String filePath) throws IOException {
        return this.fromFile(filePath, Charset.defaultCharset().displayName());
    }

    public ISAPIDoc fromFile(final String filePath, final String charsetName) throws IOException {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("The given file path is null or empty.");
        }
        return this.fromFile(new File(filePath), charsetName);
    }

    public ISAPIDoc fromStream(final InputStream stream) throws IOException {
        return this.fromStream(stream, Charset.defaultCharset().displayName());
    }

    public ISAPIDoc fromStream(final InputStream stream, final String charsetName) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("The given stream is null.");
        }
        if (charsetName == null) {
            throw new IllegalArgumentException("The given charset name is null.");
        }
        // Starts at DEFAULT_IDOC_CAPACITY and grows in the loop below.
        final StringBuilder builder = new StringBuilder(SAPIDocUtil.DEFAULT_IDOC_CAPACITY);
        // Closes both the reader and the given stream; closing a stream a second time has no
        // effect.
        try (InputStream input = stream; BufferedReader r = new BufferedReader(new InputStreamReader(input, charsetName))) {
            String line = r.readLine();
            // An empty stream gives null and fails the same way; readLine drops the line
            // terminator, so the length counts only the record's characters.
            if (line == null || line.length() != SAPIDocControlRecord.FIXED_RECORD_SIZE) {
                throw new RuntimeException(String.format(
                        "Malformed IDOC: The control record (first line) must contain exactly %d characters.",
                        SAPIDocControlRecord.FIXED_RECORD_SIZE));
            }
            builder.append(line);
            while ((line = r.readLine()) != null) {
                // Example: with capacity 100 and length 90, a 15-character line needs 16
                // characters, more than the 10 left, so capacity grows to 200 before the append.
                if (line.length() + 1 > builder.capacity() - builder.length()) {
                    builder.ensureCapacity(builder.capacity() * 2);
                }
                builder.append('\n');
                builder.append(line);
            }
        }
        // The last record ends with a newline too, as in a received IDOC; the iterator takes a
        // record's length up to its newline.
        builder.append('\n');
        // Copies the text into an array of its exact length.
        final char[] array = new char[builder.length()];
        builder.getChars(0, builder.length(), array, 0);
        return this.from(array);
    }

    protected void toFile(final ISAPIDoc idoc, final File file) throws IOException {
        this.toFile(idoc, file, Charset.defaultCharset().displayName());
    }

    protected void toFile(final ISAPIDoc idoc, final File file, final String charsetName) throws IOException {
        if (idoc == null) {
            throw new IllegalArgumentException("The given IDOC is null.");
        }
        if (file == null) {
            throw new IllegalArgumentException("The given file is null.");
        }
        // A missing file is allowed and gets created; an existing path that is not a regular file
        // is refused.
        if (file.exists() && !file.isFile()) {
            throw new IllegalArgumentException(String.format("The given file '%s' is not a file.", file.getAbsolutePath()));
        }
        if (charsetName == null) {
            throw new IllegalArgumentException("The given charset name is null.");
        }
        // FileOutputStream truncates an existing file, and the whole array is written, trailing
        // newline included.
        try (FileOutputStream stream = new FileOutputStream(file);
                OutputStreamWriter output = new OutputStreamWriter(stream, charsetName)) {
            output.write(idoc.array(), 0, idoc.array().length);
        }
    }

    protected void toFile(final ISAPIDoc idoc, final String filePath) throws IOException {
        this.toFile(idoc, filePath, Charset.defaultCharset().displayName());
    }

    protected void toFile(final ISAPIDoc idoc, final String filePath, final String charsetName) throws IOException {
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("The given file path is null or empty.");
        }
        this.toFile(idoc, new File(filePath), charsetName);
    }
}
