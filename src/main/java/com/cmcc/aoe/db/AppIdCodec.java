package com.cmcc.aoe.db;

import android.content.ContentValues;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reversible codec that app ids, tokens and the like are stored in. The same text always
 * encodes the same, so encoded values can be looked up.
 */
public class AppIdCodec {

	private static final byte[] KEY = "cmcc.aoe.app.id!".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Null stays null.
	 */
	public static String encode(String plain) {
		if (plain == null) {
			return null;
		}
		byte[] data = crypt(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Null stays null; text that is not an encoded value is given back as it is.
	 */
	public static String decode(String encoded) {
		if (encoded == null) {
			return null;
		}
		try {
			return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return encoded;
		}
	}

	public static void putEncoded(ContentValues values, String column, String plain) {
		values.put(column, encode(plain));
	}

	private static byte[] crypt(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
