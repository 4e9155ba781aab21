/*
 * Supplies JCo with destination properties, keyed by generated names, from an in-memory map backed
 * by files. addDestinationProperties stores the properties under a random UUID and also writes an
 * encrypted copy to a file named after that UUID in the directory from the jco.destinations.dir
 * system property, the working directory by default. When JCo asks for a destination,
 * getDestinationProperties looks in the map first, and otherwise loads the file, decrypts it when
 * it carries the marker key and caches the result. Change events are not supported, so JCo is
 * never told that a destination changed.
 */
package org.talend.sap.impl;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.talend.sap.impl.encrypt.EncryptUtil;

/**
 * The provider for SAP connection data.
 */
public class SAPConnectionDataProvider implements DestinationDataProvider {

	/** the file suffix */
	private static final String DESTINATION_FILE_SUFFIX = ".jcoDestination";
	/** the system property key for the destinations directory */
	private static final String JCO_DESTINATIONS_DIR_KEY = "jco.destinations.dir";

	/** the marker property for encrypted destination files */
	private final String ENCRYPT_PROPERTIES_KEY = "encrypt.properties";
	/** the index of connection data instances */
	private final ConcurrentHashMap<String, Properties> connectionDataIndex;

	/**
	 * Creates a new instance of {@code SAPConnectionDataProvider}.
	 */
	public SAPConnectionDataProvider() {
		this.connectionDataIndex = new ConcurrentHashMap<>();
	}

	/**
	 * Adds the destination properties to the provider.
	 *
	 * @param destinationProperties
	 *            the connection properties
	 * @return the destination name
	 */
	protected String addDestinationProperties(final Properties destinationProperties) {
		// A random UUID gives each registration its own name, so two calls with equal properties
		// still produce two separate destinations.
		final String destinationName = UUID.randomUUID().toString();
		this.connectionDataIndex.putIfAbsent(destinationName, destinationProperties);

		// The map entry is made before the file is written, so if writing fails with a
		// RuntimeException the in-memory entry still exists.
		createDestinationDataFile(destinationName, destinationProperties);

		return destinationName;
	}

	private void createDestinationDataFile(String destinationName, Properties destinationProperties) {
		if (destinationProperties == null) {
			return;
		}
		// the values are stored encrypted
		Properties props = cloneAndEncryptProperties(destinationProperties);
		// The same directory lookup is used when reading, so the property must not change between
		// writing and loading a destination file.
		String directory = System.getProperty(JCO_DESTINATIONS_DIR_KEY, ".");
		// Create the configuration for the connection data
		File destCfg = new File(directory, destinationName + DESTINATION_FILE_SUFFIX);

		// Create the destination configuration file
		FileOutputStream fos = null;
		try {
			// Passing false overwrites any existing file of the same name instead of appending to
			// it.
			fos = new FileOutputStream(destCfg, false);
			final Writer writer = new OutputStreamWriter(fos, "UTF-8");
			// Properties.store flushes the writer, so closing the underlying stream in the finally
			// block is enough for the data to reach the file.
			props.store(writer, "the properties file for callback");
		} catch (final Exception e) {
			throw new RuntimeException("Unable to create the destination files", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}

		// The file is removed when the JVM exits normally, so destinations written to disk last
		// only for this process.
		destCfg.deleteOnExit();
	}

	private Properties cloneAndEncryptProperties(Properties destinationProperties) {
		final Properties props = new Properties();
		// propertyNames also includes any default properties, so those values are encrypted and
		// written as well.
		Enumeration<?> keys = destinationProperties.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			final String value = destinationProperties.getProperty(key);
			props.setProperty(key, EncryptUtil.encrypt(value));
		}
		// Only the presence of a non-empty value matters to decryptPropertiesIfNecessary; the
		// marker itself is not encrypted.
		props.put(ENCRYPT_PROPERTIES_KEY, "any");
		return props;
	}

	@Override
	public Properties getDestinationProperties(final String destinationName) {

		Properties properties = this.connectionDataIndex.get(destinationName);
		if (properties == null) {
			// not known in memory, so load it from the destination file
			final String directory = System.getProperty(JCO_DESTINATIONS_DIR_KEY, ".");

			File destinationFile = new File(directory, destinationName + DESTINATION_FILE_SUFFIX);

			// A name that is neither in memory nor on disk ends in an unchecked exception, which
			// JCo gets instead of a null property set.
			if (!destinationFile.exists()) {
				throw new RuntimeException(
						String.format("The destination file '%s' does not exists.", destinationFile.getAbsolutePath()));
			}
			if (!destinationFile.isFile()) {
				throw new RuntimeException(
						String.format("The destination file '%s' is not a file.", destinationFile.getAbsolutePath()));
			}
			try (final Reader reader = new InputStreamReader(new FileInputStream(destinationFile), "UTF-8")) {
				properties = new Properties();
				properties.load(reader);
			} catch (final IOException e) {
				throw new RuntimeException(String.format("The properties of the destination file '%s' could not be loaded.", destinationFile.getAbsolutePath()));
			}
			// Decrypting before caching means later lookups of the same name get the plain values
			// straight from the map.
			decryptPropertiesIfNecessary(properties);
			this.connectionDataIndex.put(destinationName, properties);
		}

		return properties;
	}

	private void decryptPropertiesIfNecessary(Properties properties) {
		String encrypted = properties.getProperty(ENCRYPT_PROPERTIES_KEY);
		if (encrypted != null && !encrypted.isEmpty()) {
			Enumeration<?> keys = properties.propertyNames();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// The marker key is skipped because its value was never encrypted; it stays in the
				// returned properties.
				if (ENCRYPT_PROPERTIES_KEY.equals(key)) {
					continue;
				}
				final String value = properties.getProperty(key);
				properties.setProperty(key, EncryptUtil.decrypt(value));
			}
		}
	}

	@Override
	public void setDestinationDataEventListener(final DestinationDataEventListener eventListener) {

	}

	@Override
	public boolean supportsEvents() {
		return false;
	}
}
