/*
 * Computes MD5 hex digests of strings.
 */
package de.belrivex.zombiewars.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 for the login challenge.
 */
public class MD5Util {

	/**
	 * The MD5 of the UTF-8 bytes of text, as 32 lowercase hex digits.
	 */
	public static String createMD5(String text) {
		try {
			// Encoding as UTF-8 makes the digest independent of the platform's default charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5. The exception is rethrown unchecked, so
			// callers need no catch.
			throw new IllegalStateException(e);
		}
	}
}
