package org.talend.sap.impl.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the values of stored destination files (AES/GCM, the IV put before the
 * cipher text, Base64 encoded).
 */
public final class EncryptUtil {

	/** the cipher transformation */
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/** the IV length in bytes */
	private static final int IV_LENGTH = 12;
	/** the authentication tag length in bits */
	private static final int TAG_LENGTH = 128;
	/** the key, derived from a phrase */
	private static final SecretKeySpec KEY = createKey("org.talend.sap.impl.SAPConnectionDataProvider");
	/** the random source for the IVs */
	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptUtil() {
	}

	private static SecretKeySpec createKey(final String phrase) {
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the given value.
	 *
	 * @param value
	 *            the plain value, may be null
	 * @return the encrypted value, null for null
	 */
	public static String encrypt(final String value) {
		if (value == null) {
			return null;
		}
		try {
			final byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_LENGTH, iv));
			final byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv)
					.put(encrypted).array());
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException("The value could not be encrypted.", e);
		}
	}

	/**
	 * Decrypts the given value.
	 *
	 * @param value
	 *            the value returned by {@link #encrypt(String)}, may be null
	 * @return the plain value, null for null
	 */
	public static String decrypt(final String value) {
		if (value == null) {
			return null;
		}
		try {
			final byte[] data = Base64.getDecoder().decode(value);
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_LENGTH, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (final GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("The value could not be decrypted.", e);
		}
	}
}
