/*
 * Reads rows from fixed-length data files that a background job writes into an FTP directory, and
 * exposes each row's fields through typed getters. nextRow consumes lines of the current file;
 * when one runs out, nextReader polls the directory. It first waits for a start marker, then maps
 * each completed ".end" marker to its ".dat" file. It ends on the end marker and fails on the
 * error marker. Each line is cut into a values map using offsets computed once in the constructor,
 * and the getters parse those strings. Processed files are queued and deleted on later listings or
 * by waitForResourceRelease.
 */
package org.talend.sap.impl.model.table;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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

/**
 * Reads the fixed-length rows written by an SAP background job as files on an FTP server.
 * The FTP client is recreated before each access to the server.
 */
public class SAPBatchData implements ISAPBatchData {

	/**
	 * For the data file name generation
	 */
	public static final String PATTERN = "_(\\d{8})_(\\d{6})";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SAPBatchData.class);

	/**
	 * Used when the caller passes null or a negative start timeout.
	 */
	private static final long DEFAULT_START_TIMEOUT_IN_MS = 8000L;

	/**
	 * Each polling round sleeps this long and subtracts the same amount from the remaining
	 * timeout.
	 */
	private static final long POLL_INTERVAL_IN_MS = 5000L;
	
	private final DateFormat dateFormat = SAPUtil.createDateFormat();
	private final DateFormat timeFormat = SAPUtil.createTimeFormat();
	private final List<ISAPTableJoinField> fieldList;
	/**
	 * Set only by the first constructor, after delegation. When non-null, every numeric column
	 * index resolves through this list instead of fieldList.
	 */
	private List<ISAPTableJoinField> fields4IndexLookup; // may contains just a sub list with fields which should be found
	private final Map<String, ISAPTableJoinField> fieldIndex;
	/**
	 * Offsets are the running sum of preceding lengths in list order. For example, lengths 10, 4
	 * and 8 give offsets 0, 10 and 14.
	 */
	private final Map<String, Integer> lengthIndex = new HashMap<>();
	private final Map<String, Integer> offsetIndex = new HashMap<>();
	/**
	 * Holds only the current row, keyed by alias. A missing key is what the getters report as
	 * null.
	 */
	private final Map<String, String> values;
	private final String path;
	private final String prefix;
	private final long startTimeoutInMs;
	private final long waitTimeoutInMs;
	private final String jobName;
	private final String jobCount;
	private final IFTPProperties ftpProperties;
	/**
	 * Replaced by a new client each time getFtpClient is called.
	 */
	private TalendFTPClient ftpClient;
	private String bapiName;
	private boolean isStarted;
	private boolean isEnded;
	private boolean trim = true;
	/**
	 * Paths of ".dat" files whose ".end" marker was seen but which have not been opened yet.
	 */
	private final Queue<String> dataFiles = new LinkedList<>();
	/**
	 * Markers and data files already handled. They are deleted before the next directory listing
	 * so they are not picked up twice.
	 */
	private final Queue<String> filesToDelete = new LinkedList<>();
	private final Pattern startPattern;
	private final Pattern dataFileEndPattern;
	private final Pattern endPattern;
	private final Pattern errorPattern;
	private BufferedReader currentReader;
	/**
	 * Remaining wait in ms. It is used first for the start wait, then for waits between data
	 * files, and is refilled from waitTimeoutInMs after each successful wait.
	 */
	private long timeout;
	/**
	 * Set by abort and read only by waitForResourceRelease.
	 */
	private boolean isAborted;

	public SAPBatchData(IFTPProperties ftpProperties,
			TalendFTPClient ftpClient, String path, String prefix,
			List<ISAPTableJoinField> fields,
			List<ISAPTableJoinField> fields4IndexLookup, Long startTimeoutInMs,
			Long waitTimeoutInMs) {
		// The prefix is joined with PATTERN to form the regex that all four marker patterns are
		// built from. Job name and count stay null on this path.
		this(ftpProperties, ftpClient, path, prefix, prefix + PATTERN, fields,
				startTimeoutInMs, waitTimeoutInMs, null, null);
		this.fields4IndexLookup = fields4IndexLookup;
	}

	public SAPBatchData(IFTPProperties ftpProperties,
			TalendFTPClient ftpClient, String path, String prefix, String regex,
			List<ISAPTableJoinField> fields, Long startTimeoutInMs,
			Long waitTimeoutInMs, String jobName, String jobCount) {
		this.ftpProperties = ftpProperties;
		this.ftpClient = ftpClient;
		// A null or negative value falls back to the default of 8000 ms.
		if (startTimeoutInMs == null || startTimeoutInMs < 0) {
			this.startTimeoutInMs = DEFAULT_START_TIMEOUT_IN_MS;
		} else {
			this.startTimeoutInMs = startTimeoutInMs;
		}
		// Zero, which null or negative input also becomes, makes the data-file wait in nextReader
		// unbounded.
		if (waitTimeoutInMs == null || waitTimeoutInMs < 0) {
			this.waitTimeoutInMs = 0;
		} else {
			this.waitTimeoutInMs = waitTimeoutInMs;
		}
		// Drops one trailing slash from paths longer than two characters. For example, "/out/"
		// becomes "/out", while "/" and "a/" are kept as given.
		if(path != null && path.length() > 2 && path.endsWith("/")) {
			this.path = path.substring(0, path.length() - 1);
		} else {
			this.path = path;
		}
		this.prefix = prefix;
		this.jobName = jobName;
		this.jobCount = jobCount;
		this.fieldList = fields;
		this.fieldIndex = new HashMap<>();
		this.values = new HashMap<>(fieldList.size(), 1);
		int i = 0;
		// Builds the alias lookups and cumulative offsets. Each field's offset reads the previous
		// field's entries, which the previous iteration has just stored.
		for (ISAPTableJoinField field : fieldList) {
			fieldIndex.put(field.getAlias(), field);
			lengthIndex.put(field.getAlias(), field.getLength());
			int offset;
			if (i == 0) {
				offset = 0;
			} else {
				ISAPTableJoinField prev = fieldList.get(i - 1);
				int prevLength = lengthIndex.get(prev.getAlias());
				int prevOffset = offsetIndex.get(prev.getAlias());
				offset = prevOffset + prevLength;
			}
			offsetIndex.put(field.getAlias(), offset);
			i++;
		}
		// Four markers are recognised: the start file, one ".end" marker per finished data file
		// with a 4- or 5-digit sequence, the end file and the error file.
		this.startPattern = Pattern.compile(regex + "_start.stt");
		this.dataFileEndPattern = Pattern.compile(regex + "_(\\d{4,5}).end");
		this.endPattern = Pattern.compile(regex + "_end.end");
		this.errorPattern = Pattern.compile(regex + "_error.err");
	}
	
	/**
	 * Closes the current client before creating a new one. nextRow only asks for a new reader
	 * after the current one has returned null and been closed, so no unread stream is cut off
	 * here.
	 */
	private TalendFTPClient getFtpClient() throws Exception {
		ftpClient.close();
		ftpClient = ftpProperties.createClient();
		return ftpClient;
	}
	
	/**
	 * Falls back to a message describing the read failure, so the caller can still throw for the
	 * job error.
	 */
	private String getErrorMessage(TalendFTPClient client, String file) {
		try {
			return client.getFileContent(file);
		} catch (Exception e) {
			return "Failed to read error file: " + e.getMessage();
		}
	}

	@Override
	public boolean nextRow() throws Exception {
		if (currentReader != null) {
			String line = currentReader.readLine();
			if (line != null) {
				next(line);
				return true;
			} else {
				currentReader.close();
			}
		}
		currentReader = nextReader();
		if (currentReader != null) {
			return nextRow();
		} else {
			return false;
		}
	}
	
	/**
	 * Returns a reader for the next data file, or null once the job has ended. It throws if the
	 * job never starts, reports an error, or the data wait times out.
	 */
	private BufferedReader nextReader() throws Exception {
		TalendFTPClient client = getFtpClient();
		if (!isStarted) {
			List<String> files = Collections.emptyList();
			timeout = startTimeoutInMs;
			// For example, with 8000 ms: sleep 5000, list, 3000 left; sleep 3000, list, -2000
			// left, stop. With 0 there is one immediate listing.
			while (timeout >= 0 && files.isEmpty()) {
				LOGGER.debug("Waiting for the background job to start, remaining time: {} ms", timeout);
				TimeUnit.MILLISECONDS.sleep(Math.min(timeout, POLL_INTERVAL_IN_MS));
				files = client.findFiles(path, startPattern);
				timeout -= POLL_INTERVAL_IN_MS;
			}
			if (files.isEmpty()) {
				LOGGER.error("BAPI failed to start the background job. Please have a look into SM37 (job overview)");
				throw new RuntimeException("BAPI failed to start the background job. Please have a look into SM37 (job overview)");
			}
			LOGGER.info("Background job has started");
			// Only the first matching start marker is queued for deletion.
			filesToDelete.offer(files.get(0));
			isStarted = true;
			// From here on, the timeout budgets the wait for data files.
			timeout = waitTimeoutInMs;
		}
		if (!dataFiles.isEmpty()) {
			String dataFile = dataFiles.poll();
			filesToDelete.offer(dataFile);
			// Swaps the four-character ".dat" extension for ".end", so the data file and its
			// marker are deleted together later.
			filesToDelete.offer(dataFile.substring(0, dataFile.length() - 4) + ".end");
			return client.read(dataFile);
		} else {
			LOGGER.info("Files to delete: {}", filesToDelete.size());
			// Deleting handled ".end" markers before listing keeps them from being turned into
			// ".dat" entries and read again.
			while (!filesToDelete.isEmpty()){
				ftpClient.deleteQuietly(filesToDelete.poll());
			}
			List<String> files = client.findFiles(path, dataFileEndPattern);
			for (String file : files) {
				// A data file counts as complete only once its ".end" marker exists. Its name is
				// the marker name with the extension swapped.
				dataFiles.offer(file.substring(0, file.length() - 4) + ".dat");
			}
			if (!dataFiles.isEmpty()) {
				LOGGER.info("Data files to process: {}", dataFiles.size());
				// Recursing gets a fresh client and serves the first queued file through the
				// branch above.
				return nextReader();
			} else {
				// no data files, check whether the job has ended
				files = client.findFiles(path, endPattern);
				if (!files.isEmpty()) {
					LOGGER.info("Background job has ended");
					ftpClient.deleteQuietly(files.get(0));
					isEnded = true;
					return null;
				} else {
					// not ended, check whether the job has failed
					files = client.findFiles(path, errorPattern);
					if (!files.isEmpty()) {
						String message = getErrorMessage(client, files.get(0));
						ftpClient.deleteQuietly(files.get(0));
						LOGGER.error("Background job failed with error");
						// The error file's content becomes the exception message.
						throw new RuntimeException(message);
					}

					// poll until the next data file is complete or the job has ended
					while (true) {
						// The recursive call repeats all checks. If nothing is ready, it enters
						// its own copy of this loop, so each round adds a call level while the
						// shared timeout keeps counting down. For example, with 12000 ms: 7000,
						// 2000, then -3000 remain, and the fourth level throws.
						if (waitTimeoutInMs == 0 || timeout >= 0) {
							LOGGER.info("Waiting for next data file to complete");
							TimeUnit.MILLISECONDS.sleep(POLL_INTERVAL_IN_MS);
							timeout -= POLL_INTERVAL_IN_MS;
							BufferedReader reader = nextReader();
							if (reader != null || isEnded) {
								// A return from the recursion always carries a reader or follows
								// the end marker. The budget is refilled here for the next gap
								// between files.
								timeout = waitTimeoutInMs;
								return reader;
							}
						} else {
							LOGGER.error("Waiting for next data file to complete, exceeded timeout. Please have a look into SM37 (job overview)");
							throw new RuntimeException(
									"Waiting for next data file to complete, exceeded timeout. Please have a look into SM37 (job overview)");
						}
					}
				}
			}
		}
	}

	/**
	 * Splits a fixed-length line into the field values; empty values and empty dates are left out.
	 */
	private void next(String line) {
		// Clearing first keeps values from the previous line when a field is empty in this one.
		values.clear();
		for (ISAPTableJoinField field : fieldList) {
			String value;
			// Only STRING and RAW fields use the trim setting. All other types use the overload
			// without it.
			if(field.getType() == SAPType.STRING || field.getType() == SAPType.RAW) {
				value = SAPUtil.extractFieldData(line, field.getAlias(), offsetIndex, lengthIndex, trim);
			}else {
				value = SAPUtil.extractFieldData(line, field.getAlias(), offsetIndex, lengthIndex);
			}
			// Empty values, and DATE values that isEmptyDate rejects, are left out. Their getters
			// return null and isNull reports true.
			if (value != null && !value.isEmpty()) {
				if (field.getType() == SAPType.DATE) {
					if (!SAPUtil.isEmptyDate(value)) {
						values.put(field.getAlias(), value);
					}
				} else {
					values.put(field.getAlias(), value);
				}
			}
		}
	}
	
	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SAPException {
		// Index-based getters resolve the alias through getFieldByIndex and delegate to the
		// name-based variant.
		return getBigDecimal(getFieldByIndex(columnIndex).getAlias());
	}

	@Override
	public BigDecimal getBigDecimal(String columnName) throws SAPException {
		String value = getValue(columnName);
		if (value == null) {
			return null;
		} else {
			try {
				// Numeric getters convert through fromNumericString before parsing. A
				// NumberFormatException becomes an SAPException carrying the value and the column
				// name.
				return new BigDecimal(SAPUtil.fromNumericString(value));
			} catch (NumberFormatException e) {
				throw newParseException(columnName, value, e.getMessage());
			}
		}
	}

	@Override
	public BigInteger getBigInteger(int columnIndex) throws SAPException {
		return getBigInteger(getFieldByIndex(columnIndex).getAlias());
	}

	@Override
	public BigInteger getBigInteger(String columnName) throws SAPException {
		String value = getValue(columnName);
		if (value == null) {
			return null;
		} else {
			try {
				return new BigInteger(SAPUtil.fromNumericString(value));
			} catch (NumberFormatException e) {
				throw newParseException(columnName, value, e.getMessage());
			}
		}
	}

	@Override
	public Byte getByte(int columnIndex) throws SAPException {
		return getByte(getFieldByIndex(columnIndex).getAlias());
	}

	@Override
	public Byte getByte(String columnName) throws SAPException {
		String value = getValue(columnName);
		if (value == null) {
			return null;
		} else {
			try {
				// Unlike the other numeric getters, this passes the raw value without
				// fromNumericString.
				return Byte.valueOf(value);
			} catch (NumberFormatException e) {
				throw newParseException(columnName, value, e.getMessage());
			}
		}
	}

	@Override
	public Date getDate(int columnIndex) throws SAPException {
		return getDate(getFieldByIndex(columnIndex));
	}

	@Override
	public Date getDate(String columnName) throws SAPException {
		return getDate(fieldIndex.get(columnName));
	}

	/**
	 * Chooses the parser from the field type. Any type other than DATE or TIME raises an
	 * SAPException. Errors here name the field by getFieldName rather than by alias.
	 */
	protected Date getDate(ISAPTableJoinField field) throws SAPException {
		String value = getValue(field.getAlias());
		if (value == null) {
			return null;
		} else {
			try {
				switch (field.getType()) {
				case DATE:
					return dateFormat.parse(value);
				case TIME:
					return timeFormat.parse(value);
				default:
					throw newParseException(field.getFieldName(), value, String.format("Field has type %s, but only DATE or TIME can be parsed!", field.getType().name()));
				}
			} catch (ParseException e) {
				throw newParseException(field.getFieldName(), value, e.getMessage());
			}
		}
	}

	@Override
	public Double getDouble(int columnIndex) throws SAPException {
		return getDouble(getFieldByIndex(columnIndex).getAlias());
	}

	@Override
	public Double getDouble(String columnName) throws SAPException {
		String value = getValue(columnName);
		if (value == null) {
			return null;
		} else {
			try {
				return Double.valueOf(SAPUtil.fromNumericString(value));
			} catch (NumberFormatException e) {
				throw newParseException(columnName, value, e.getMessage());
			}
		}
	}

	@Override
	public Float getFloat(int columnIndex) throws SAPException {
		return getFloat(getFieldByIndex(columnIndex).getAlias());
	}

	@Override
	public Float getFloat(String columnName) throws SAPException {
		String value = getValue(columnName);
		if (value == null) {
			return null;
		} else {
			try {
				return Float.valueOf(SAPUtil.fromNumericString(value));
			} catch (NumberFormatException e) {
				throw newParseException(columnName, value, e.getMessage());
			}
		}
	}

	@Override
	public Integer getInteger(int columnIndex) throws SAPException {
		return getInteger(getFieldByIndex(columnIndex).getAlias());
	}

	@Override
	public Integer getInteger(String columnName) throws SAPException {
		String value = getValue(columnName);
		if (value == null) {
			return null;
		} else {
			try {
				return Integer.valueOf(SAPUtil.fromNumericString(value));
			} catch (NumberFormatException e) {
				throw newParseException(columnName, value, e.getMessage());
			}
		}
	}

	@Override
	public Long getLong(int columnIndex) throws SAPException {
		return getLong(getFieldByIndex(columnIndex).getAlias());
	}

	@Override
	public Long getLong(String columnName) throws SAPException {
		String value = getValue(columnName);
		if (value == null) {
			return null;
		} else {
			try {
				return Long.valueOf(SAPUtil.fromNumericString(value));
			} catch (NumberFormatException e) {
				throw newParseException(columnName, value, e.getMessage());
			}
		}
	}

	@Override
	public byte[] getRaw(int columnIndex) throws SAPException {
		return getRaw(getFieldByIndex(columnIndex).getAlias());
	}

	@Override
	public byte[] getRaw(String columnName) throws SAPException {
		String value = getValue(columnName);
		// String.getBytes uses the platform default charset.
		return value != null ? value.getBytes() : null;
	}

	@Override
	public Short getShort(int columnIndex) throws SAPException {
		return getShort(getFieldByIndex(columnIndex).getAlias());
	}

	@Override
	public Short getShort(String columnName) throws SAPException {
		String value = getValue(columnName);
		if (value == null) {
			return null;
		} else {
			try {
				return Short.valueOf(SAPUtil.fromNumericString(value));
			} catch (NumberFormatException e) {
				throw newParseException(columnName, value, e.getMessage());
			}
		}
	}

	@Override
	public String getString(int columnIndex) throws SAPException {
		return getString(getFieldByIndex(columnIndex).getAlias());
	}

	@Override
	public String getString(String columnName) throws SAPException {
		return getValue(columnName);
	}

	protected String getValue(String columnName) {
		// Returns null both for an unknown column name and for a value next left out of the row.
		return values.get(columnName);
	}

	@Override
	public boolean isNull(int columnIndex) throws SAPException {
		return isNull(getFieldByIndex(columnIndex).getAlias());
	}
	
	private ISAPTableJoinField getFieldByIndex(int columnIndex) {
		// Index lookups go through fields4IndexLookup when it is set, otherwise through fieldList.
		if(fields4IndexLookup == null) {
			// we search the field by the original list of fields
			return fieldList.get(columnIndex);
		} else {
			// if column index lookup has been set so we must search the field by the lookup list
			return fields4IndexLookup.get(columnIndex);
		}
	}

	@Override
	public boolean isNull(String columnName) throws SAPException {
		return getValue(columnName) == null;
	}

	@Override
	public void setTrim(boolean trim) {
		this.trim = trim;
	}

	@Override
	public void abort() {
		// Only sets the flag and logs. Reading is not interrupted, and the flag matters only in
		// waitForResourceRelease.
		this.isAborted = true;
		LOGGER.debug("Job name: {}, Job count: {}, Batch file path: {}, File prefix: {}", getJobName(), getJobCount(), getFilePath(), getFilePrefix());
	}

	protected SAPException newParseException(String columnName, String columnValue, String message) {
		// Uses -1 for the error code and group, and includes the BAPI name given to setBapiName,
		// if any.
		return SAPException.newBuilder().errorCode(-1).errorGroup(-1).errorMessage(String.format("Value '%s' of field '%s' could not be parsed: %s", columnValue, columnName, message)).bapiName(bapiName).build();
	}

	@Override
	public void setBapiName(String bapiName) {
		this.bapiName = bapiName;
	}

	@Override
	public List<ISAPTableJoinField> getFields() {
		// Returns the constructor's list itself, not a copy.
		return fieldList;
	}
	
	public void waitForResourceRelease() {
		// deletes the pending files, after an abort also all remaining files with this prefix
		TalendFTPClient client = null;
		try {
			client = getFtpClient();
			// Only after both start and abort does it sweep the directory for every file beginning
			// with the prefix, since remaining data and markers would otherwise stay behind.
			if(isStarted && isAborted) {
				LOGGER.debug("Checking files to delete after background job abort...");
				// Quoting makes the prefix match literally here, unlike in the marker patterns
				// built in the constructor.
				String regex = "^" + Pattern.quote(prefix) + ".*";
				Pattern pattern = Pattern.compile(regex);
				List<String> files = client.findFiles(path, pattern);
				// queue each found file once
				files.stream().filter(filePath -> !filesToDelete.contains(filePath)).forEach(filesToDelete::offer);
				
			}
			// Pending deletions run whether or not the job was aborted.
			while (!filesToDelete.isEmpty()){
				client.deleteQuietly(filesToDelete.poll());
			}
		}catch(Exception e) {
			//ignore
		} finally {
			// The client is closed on every path. Any exception from creating, listing or deleting
			// is swallowed above.
			if(client != null) {
				client.close();
			}
		}
	}
	
	public String getFilePath() {
		return path;
	}

	public String getFilePrefix() {
		return prefix;
	}

	/**
	 * Null when the object was built through the first constructor. The same holds for
	 * getJobCount.
	 */
	public String getJobName() {
		return jobName;
	}

	public String getJobCount() {
		return jobCount;
	}
}
