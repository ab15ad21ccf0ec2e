/*
 * Returns the 16-byte MD5 of the string's UTF-8 bytes; a missing MD5 provider is rethrown as an
 * unchecked IllegalStateException.
 */
package com.synolor.gegw.aoi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest that signs a message.
 */
public class Digest {

	public static byte[] digest(String data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
