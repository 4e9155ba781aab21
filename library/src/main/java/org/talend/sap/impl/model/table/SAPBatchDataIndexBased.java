/*
 * Reads the rows of fixed-width text files that a background job writes into an FTP directory, and
 * exposes each row's fields through typed getters. nextRow pulls lines from the current reader and
 * asks nextReader for the next file when one runs out. nextReader polls for a start marker, then
 * opens data files whose ".end" companions exist, and queues consumed files for deletion. It
 * returns null at the job end marker and throws on the error marker. next slices each line into
 * values by field lengths, the index-based getters convert those values, and
 * waitForResourceRelease removes leftover files.
 */
package org.talend.sap.impl.model.table;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.sap.IFTPProperties;
import org.talend.sap.TalendFTPClient;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.table.ISAPBatchData;
import org.talend.sap.model.table.ISAPTableJoinField;

public class SAPBatchDataIndexBased implements ISAPBatchData {

	private static final Logger LOGGER = LoggerFactory.getLogger(SAPBatchDataIndexBased.class);

	public static final String PATTERN = "_(\\d{8})_(\\d{6})";

	private static final long DEFAULT_START_TIMEOUT_IN_MS = 8000L /* milliseconds */;

	private static final long POLL_INTERVAL_IN_MS = 5000L /* milliseconds */;

	private final DateFormat dateFormat = SAPUtil.createDateFormat();

	private final DateFormat timeFormat = SAPUtil.createTimeFormat();

	// query input and configuration
	private final List<ISAPTableJoinField> fields;
	/**
	 * Field widths in field order; next uses them to cut each line into consecutive segments.
	 */
	private final int[] lengths;
	/**
	 * Values of the current row, overwritten by every call to next; an entry is null when its
	 * segment is missing or empty after trimming.
	 */
	protected String[] values;
	private final String path;
	private final String prefix;
	private final long startTimeoutInMs;
	private final long waitTimeoutInMs;

	// SAP job info
	private final String jobName;
	private final String jobCount;

	// FTP connection
	private final IFTPProperties ftpProperties;
	/**
	 * Replaced by every getFtpClient call, so it always refers to the most recently opened
	 * connection.
	 */
	private TalendFTPClient ftpClient;

	private String bapiName;

	// internal states
	private boolean isStarted;
	/**
	 * Set once the job end marker is seen; it ends the data-wait loop in nextReader.
	 */
	private boolean isEnded;

	// batch file system
	private final Queue<String> dataFiles = new LinkedList<>();
	/**
	 * Marker and data files already consumed. They are deleted on the next nextReader call that
	 * finds no queued data files, or in waitForResourceRelease.
	 */
	private final Queue<String> filesToDelete = new LinkedList<>();
	private final Pattern startPattern;
	private final Pattern dataFileEndPattern;
	private final Pattern endPattern;
	private final Pattern errorPattern;
	private BufferedReader currentReader;

	// field parsing
	private final StringBuilder valueBuilder;
	/**
	 * Applies only to STRING and RAW fields; every other type is always trimmed.
	 */
	private boolean trim = true;

	/**
	 * Remaining wait budget, shared across the recursive nextReader calls. It starts at
	 * startTimeoutInMs, is reset to waitTimeoutInMs after the start marker and after each reader
	 * is obtained, and drops by POLL_INTERVAL_IN_MS per sleep.
	 */
	private long timeout;

	private boolean isAborted;

	/**
	 * A null or negative start timeout becomes 8000 ms, and a null or negative wait timeout
	 * becomes 0, which disables the data-wait limit. A trailing slash is dropped only from paths
	 * longer than two characters, so "/out/" becomes "/out" while "//" is kept. The fields list is
	 * copied.
	 */
	public SAPBatchDataIndexBased(IFTPProperties ftpProperties, TalendFTPClient ftpClient, String path, String prefix,
			String regex, List<ISAPTableJoinField> fields, Long startTimeoutInMs, Long waitTimeoutInMs, String jobName,
			String jobCount) {
		this.ftpProperties = ftpProperties;
		this.ftpClient = ftpClient;
		if (startTimeoutInMs == null || startTimeoutInMs < 0L) {
			this.startTimeoutInMs = DEFAULT_START_TIMEOUT_IN_MS;
		} else {
			this.startTimeoutInMs = startTimeoutInMs;
		}
		if (waitTimeoutInMs == null || waitTimeoutInMs < 0L) {
			this.waitTimeoutInMs = 0L;
		} else {
			this.waitTimeoutInMs = waitTimeoutInMs;
		}
		if (path != null && path.length() > 2 && path.endsWith("/")) {
			this.path = path.substring(0, path.length() - 1);
		} else {
			this.path = path;
		}
		this.prefix = prefix;
		this.jobName = jobName;
		this.jobCount = jobCount;

		this.fields = new ArrayList<>(fields);
		this.lengths = new int[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			lengths[i] = fields.get(i).getLength();
		}
		values = new String[fields.size()];

		// The given regex is combined with four suffixes: the start marker, a per-chunk end marker
		// with a 4 or 5 digit sequence, the job end marker and the error marker.
		startPattern = Pattern.compile(regex + "_start.stt");
		dataFileEndPattern = Pattern.compile(regex + "_(\\d{4,5}).end");
		endPattern = Pattern.compile(regex + "_end.end");
		errorPattern = Pattern.compile(regex + "_error.err");

		int maxLength = 0;
		for (Integer l : lengths) {
			if (l > maxLength) {
				maxLength = l;
			}
		}

		// Sized to the widest field so appends in next never need to grow it.
		valueBuilder = new StringBuilder(maxLength);

	}

	/**
	 * Closes the current client and opens a new one. Each nextReader call, including each
	 * recursive one, therefore works on a fresh connection.
	 */
	private TalendFTPClient getFtpClient() throws Exception {
		ftpClient.close();
		ftpClient = ftpProperties.createClient();
		return ftpClient;
	}

	/**
	 * Falls back to a text built from the exception so that an unreadable error file still yields
	 * a message.
	 */
	private String getErrorMessage(TalendFTPClient client, String file) {
		try {
			return client.getFileContent(file);
		} catch (Exception e) {
			return "Failed to read error file: " + e.getMessage();
		}
	}

	/**
	 * When a reader is exhausted it is closed and replaced, and the method recurses to return the
	 * first line of the new file; an empty data file simply triggers another nextReader call. It
	 * returns false only when nextReader returns null, which happens after the end marker is
	 * found.
	 */
	@Override
	public boolean nextRow() throws Exception {
		if (currentReader != null) {
			String line = currentReader.readLine();
			if (line != null) {
				next(line);
				return true;
			}
			currentReader.close();
		}
		currentReader = nextReader();
		if (currentReader != null) {
			return nextRow();
		}
		return false;
	}

	private BufferedReader nextReader() throws Exception {
		TalendFTPClient client = getFtpClient();

		if (!isStarted) {
			List<String> files = Collections.emptyList();
			timeout = startTimeoutInMs;
			// Sleeps before each check. With the default 8000 ms: sleep 5000 and check with 3000
			// left, then sleep 3000 and check with -2000 left, so two checks. A start timeout of 0
			// sleeps 0 ms and checks once.
			while (timeout >= 0L && files.isEmpty()) {
				LOGGER.debug("Waiting for the background job to start, remaining time: {} ms", timeout);
				TimeUnit.MILLISECONDS.sleep(Math.min(timeout, POLL_INTERVAL_IN_MS));
				timeout -= POLL_INTERVAL_IN_MS;
				files = client.findFiles(path, startPattern);
			}
			if (files.isEmpty()) {
				LOGGER.error(
						"BAPI failed to start the background job. Please have a look into SM37 (job overview)");
				throw new RuntimeException(
						"BAPI failed to start the background job. Please have a look into SM37 (job overview)");
			} else {
				LOGGER.info("Background job has started");
				// Only the first start marker found is queued for deletion.
				filesToDelete.offer(files.get(0));
				isStarted = true;
				timeout = waitTimeoutInMs;
			}
		}

		if (!dataFiles.isEmpty()) {
			String dataFile = dataFiles.poll();
			filesToDelete.offer(dataFile);
			// Swaps the last four characters for ".end", for example "X_0001.dat" gives
			// "X_0001.end", so the chunk marker is deleted along with its data.
			filesToDelete.offer(dataFile.substring(0, dataFile.length() - 4) + ".end");
			return client.read(dataFile);
		} else {
			LOGGER.debug("Files to delete: {}", filesToDelete.size());
			// Runs only after the previous data file was read to the end, since a queued file is
			// returned earlier.
			while (!filesToDelete.isEmpty()) {
				ftpClient.deleteQuietly(filesToDelete.poll());
			}

			List<String> files = client.findFiles(path, dataFileEndPattern);
			for (String file : files) {
				// A chunk end marker means its data file is complete, so the ".dat" name is
				// derived from the marker name instead of listing data files directly.
				dataFiles.offer(file.substring(0, file.length() - 4) + ".dat");
			}
			if (!dataFiles.isEmpty()) {
				LOGGER.debug("Data files to process: {}", dataFiles.size());
				// Recurses to open the first queued file; the recursion also replaces the
				// connection.
				return nextReader();
			}

			// Checked only when no chunk markers are left, so every completed chunk is read before
			// the job counts as ended.
			files = client.findFiles(path, endPattern);
			if (!files.isEmpty()) {
				LOGGER.info("Background job has ended");
				ftpClient.deleteQuietly(files.get(0));
				isEnded = true;
				return null;
			}

			files = client.findFiles(path, errorPattern);
			if (!files.isEmpty()) {
				String message = getErrorMessage(client, files.get(0));
				ftpClient.deleteQuietly(files.get(0));
				LOGGER.error("Background job failed with error");
				throw new RuntimeException(message);
			}
		}

		// Reached when nothing is found. It sleeps, charges the budget and retries through
		// recursion until a reader appears or the job ends. With a 12000 ms wait timeout the
		// checks see 12000, 7000, 2000 and -3000, and the last one throws. A wait timeout of 0
		// waits without limit.
		BufferedReader reader;
		do {
			if (waitTimeoutInMs != 0L && timeout < 0L) {
				LOGGER.error(
						"Waiting for next data file to complete, exceeded timeout. Please have a look into SM37 (job overview)");
				throw new RuntimeException(
						"Waiting for next data file to complete, exceeded timeout. Please have a look into SM37 (job overview)");
			}
			LOGGER.info("Waiting for next data file to complete");
			TimeUnit.MILLISECONDS.sleep(POLL_INTERVAL_IN_MS);
			timeout -= POLL_INTERVAL_IN_MS;
			reader = nextReader();
		} while (reader == null && !isEnded);

		// Restores the full budget so each new data file gets its own wait window.
		timeout = waitTimeoutInMs;
		return reader;
	}

	/**
	 * A single cursor c runs across the whole line. With widths {3,5}, "ABCDEFGH" gives "ABC" and
	 * "DEFGH", while "AB" gives "AB" and leaves the second field null because its segment is
	 * empty.
	 */
	protected void next(String line) {
		int c = 0;
		for (int i = 0; i < lengths.length; i++) {
			for (int j = 0; j < lengths[i] && c < line.length(); c++, j++) {
				valueBuilder.append(line.charAt(c));
			}
			if (valueBuilder.length() > 0) {
				String value = valueBuilder.toString();
				ISAPTableJoinField field = fields.get(i);
				if (field.getType() == SAPType.STRING || field.getType() == SAPType.RAW) {
					value = SAPUtil.trimOrKeep(value, trim);
				} else {
					value = SAPUtil.trimOrKeep(value, true);
				}
				// A value that is empty after trimming is stored as null, so isNull and the
				// getters treat it as absent.
				values[i] = value.isEmpty() ? null : value;
				// Clears the builder for the next field; the empty branch has nothing to clear.
				valueBuilder.setLength(0);
			} else {
				values[i] = null;
			}
		}
	}

	@Override
	public void setTrim(boolean trim) {
		this.trim = trim;
	}

	/**
	 * Only sets a flag; reading is not stopped. The flag makes waitForResourceRelease also collect
	 * every file with the prefix.
	 */
	public void abort() {
		isAborted = true;
		LOGGER.debug("Job name: {}, Job count: {}, Batch file path: {}, File prefix: {}", getJobName(), getJobCount(),
				getFilePath(), getFilePrefix());
	}

	/**
	 * Numeric getters pass the value through SAPUtil.fromNumericString before parsing, and any
	 * NumberFormatException becomes an SAPException that names the field alias.
	 */
	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SAPException {
		String value = values[columnIndex];
		if (value == null) {
			return null;
		}

		try {
			return new BigDecimal(SAPUtil.fromNumericString(value));
		} catch (NumberFormatException e) {
			throw newParseException(columnIndex, value, e.getMessage());
		}
	}

	/**
	 * Every name-based accessor throws UnsupportedOperationException; only index access is
	 * supported.
	 */
	@Override
	public BigDecimal getBigDecimal(String columnName) throws SAPException {
		throw new UnsupportedOperationException();
	}

	@Override
	public BigInteger getBigInteger(int columnIndex) throws SAPException {
		String value = values[columnIndex];
		if (value == null) {
			return null;
		}

		try {
			return new BigInteger(SAPUtil.fromNumericString(value));
		} catch (NumberFormatException e) {
			throw newParseException(columnIndex, value, e.getMessage());
		}
	}

	@Override
	public BigInteger getBigInteger(String columnName) throws SAPException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Byte getByte(int columnIndex) throws SAPException {
		String value = values[columnIndex];
		if (value == null) {
			return null;
		}

		try {
			// Unlike the other numeric getters, the value is parsed as is, without
			// SAPUtil.fromNumericString.
			return Byte.valueOf(value);
		} catch (NumberFormatException e) {
			throw newParseException(columnIndex, value, e.getMessage());
		}
	}

	@Override
	public Byte getByte(String columnName) throws SAPException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getDate(int columnIndex) throws SAPException {
		String value = values[columnIndex];
		// Only DATE values are checked with SAPUtil.isEmptyDate and mapped to null; TIME values
		// always go to the parser.
		if (value == null || (fields.get(columnIndex).getType() == SAPType.DATE && SAPUtil.isEmptyDate(value))) {
			return null;
		}

		try {
			// Fields of any type other than DATE or TIME produce a parse error instead of a date.
			switch (fields.get(columnIndex).getType()) {
			case DATE:
				return dateFormat.parse(value);
			case TIME:
				return timeFormat.parse(value);
			default:
				throw newParseException(columnIndex, value,
						String.format("Field has type %s, but only DATE or TIME can be parsed!",
								fields.get(columnIndex).getType().name()));
			}
		} catch (ParseException e) {
			throw newParseException(columnIndex, value, e.getMessage());
		}
	}

	@Override
	public Date getDate(String columnName) throws SAPException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Double getDouble(int columnIndex) throws SAPException {
		String value = values[columnIndex];
		if (value == null) {
			return null;
		}

		try {
			return Double.valueOf(SAPUtil.fromNumericString(value));
		} catch (NumberFormatException e) {
			throw newParseException(columnIndex, value, e.getMessage());
		}
	}

	@Override
	public Double getDouble(String columnName) throws SAPException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Float getFloat(int columnIndex) throws SAPException {
		String value = values[columnIndex];
		if (value == null) {
			return null;
		}

		try {
			return Float.valueOf(SAPUtil.fromNumericString(value));
		} catch (NumberFormatException e) {
			throw newParseException(columnIndex, value, e.getMessage());
		}
	}

	@Override
	public Float getFloat(String columnName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Integer getInteger(int columnIndex) throws SAPException {
		String value = values[columnIndex];
		if (value == null) {
			return null;
		}

		try {
			return Integer.valueOf(SAPUtil.fromNumericString(value));
		} catch (NumberFormatException e) {
			throw newParseException(columnIndex, value, e.getMessage());
		}
	}

	@Override
	public Integer getInteger(String columnName) throws SAPException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Long getLong(int columnIndex) throws SAPException {
		String value = values[columnIndex];
		if (value == null) {
			return null;
		}

		try {
			return Long.valueOf(SAPUtil.fromNumericString(value));
		} catch (NumberFormatException e) {
			throw newParseException(columnIndex, value, e.getMessage());
		}
	}

	@Override
	public Long getLong(String columnName) throws SAPException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getRaw(int columnIndex) throws SAPException {
		String value = values[columnIndex];
		// Uses the platform default charset to turn the stored text into bytes.
		return value != null ? value.getBytes() : null;
	}

	@Override
	public byte[] getRaw(String columnName) throws SAPException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Short getShort(int columnIndex) throws SAPException {
		String value = values[columnIndex];
		if (value == null) {
			return null;
		}

		try {
			return Short.valueOf(SAPUtil.fromNumericString(value));
		} catch (NumberFormatException e) {
			throw newParseException(columnIndex, value, e.getMessage());
		}
	}

	@Override
	public Short getShort(String columnName) throws SAPException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getString(int columnIndex) throws SAPException {
		return values[columnIndex];
	}

	@Override
	public String getString(String columnName) throws SAPException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isNull(int columnIndex) throws SAPException {
		return values[columnIndex] == null;
	}

	@Override
	public boolean isNull(String columnName) throws SAPException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Creates a new data parse error exception.
	 * 
	 * @param columnIndex
	 *            The column in which the parsing error occurred.
	 * @param columnValue
	 *            The string value which could not be parsed.
	 * @param message
	 *            The message giving more details about the record which could not
	 *            be parsed.
	 * @return {@link SAPException}
	 */
	protected SAPException newParseException(int columnIndex, String columnValue, String message) {
		// Error code and group are fixed at -1; bapiName stays null unless setBapiName was called.
		return SAPException.newBuilder().errorCode(-1).errorGroup(-1)
				.errorMessage(String.format("Value '%s' of field '%s' could not be parsed: %s", columnValue,
						fields.get(columnIndex).getAlias(), message))
				.bapiName(bapiName).build();
	}

	@Override
	public void setBapiName(String bapiName) {
		this.bapiName = bapiName;
	}

	@Override
	public List<ISAPTableJoinField> getFields() {
		return fields;
	}

	/**
	 * Every exception is swallowed, and the client, if one was opened, is closed in finally.
	 */
	@Override
	public void waitForResourceRelease() {
		TalendFTPClient client = null;
		try {
			// Check for files in case of abort
			if (isStarted && isAborted) {
				client = getFtpClient();
				if (isStarted && isAborted) {
					LOGGER.debug("Checking files to delete after background job abort...");
					// Pattern.quote makes the prefix match literally, so any file whose name
					// starts with it is collected; names already queued are skipped to avoid
					// deleting them twice.
					String regex = "^" + Pattern.quote(prefix) + ".*";
					Pattern pattern = Pattern.compile(regex);
					List<String> files = client.findFiles(path, pattern);
					files.stream().filter(filePath -> !filesToDelete.contains(filePath)).forEach(filesToDelete::offer);
				}
			}

			// Delete files
			while (!filesToDelete.isEmpty()) {
				// The connection is opened lazily, so no client is created when nothing is queued
				// and no abort happened.
				if (client == null) {
					client = getFtpClient();
				}
				client.deleteQuietly(filesToDelete.poll());
			}
		} catch (Exception e) {
			// Ignore
		} finally {
			if (client != null) {
				client.close();
			}
		}
	}

	@Override
	public String getFilePath() {
		return path;
	}

	@Override
	public String getFilePrefix() {
		return prefix;
	}

	@Override
	public String getJobName() {
		return jobName;
	}

	@Override
	public String getJobCount() {
		return jobCount;
	}
}
