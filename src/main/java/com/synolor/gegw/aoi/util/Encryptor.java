/*
 * Both directions share one DES cipher in ECB mode with PKCS5 padding, and any cipher failure is
 * rethrown as IllegalArgumentException.
 */
package com.synolor.gegw.aoi.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES of the gateway link's text messages, keyed with the passkey's bytes.
 */
public class Encryptor {

	public static byte[] encrypt(byte[] data, byte[] key) {
		return des(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt(byte[] data, byte[] key) {
		return des(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] des(int mode, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// Only the key's first 8 bytes are used; a shorter key makes SecretKeySpec throw
			// IllegalArgumentException.
			cipher.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
