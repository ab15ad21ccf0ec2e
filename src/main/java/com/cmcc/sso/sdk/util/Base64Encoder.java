/*
 * Encodes a byte array as standard Base64 text. Each three bytes are packed into a 24-bit int,
 * which gives four 6-bit alphabet indices, and a one- or two-byte tail is padded with "=".
 */
package com.cmcc.sso.sdk.util;

public class Base64Encoder {

    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    public static String encode(byte[] data) {
        int start = 0;
        int len = data.length;
        StringBuffer buf = new StringBuffer(data.length * 3 / 2);

        int end = len - 3;
        int i = start;
        int n = 0;

        // The loop runs while at least three bytes remain. For 7 bytes, end is 4, so groups start
        // at 0 and 3, and the single byte at index 6 goes to the tail branch.
        while (i <= end) {
            int d = ((data[i] & 0x0ff) << 16) | ((data[i + 1] & 0x0ff) << 8) | (data[i + 2] & 0x0ff);

            buf.append(ALPHABET[(d >> 18) & 63]);
            buf.append(ALPHABET[(d >> 12) & 63]);
            buf.append(ALPHABET[(d >> 6) & 63]);
            buf.append(ALPHABET[d & 63]);

            i += 3;

            // a space after every 15 encoded groups
            if (n++ >= 14) {
                n = 0;
                buf.append(" ");
            }
        }

        // Two leftover bytes give three characters and "=", and one byte gives two characters and
        // "==". Empty input yields an empty string.
        if (i == start + len - 2) {
            int d = ((data[i] & 0x0ff) << 16) | ((data[i + 1] & 0x0ff) << 8);

            buf.append(ALPHABET[(d >> 18) & 63]);
            buf.append(ALPHABET[(d >> 12) & 63]);
            buf.append(ALPHABET[(d >> 6) & 63]);
            buf.append("=");
        } else if (i == start + len - 1) {
            int d = (data[i] & 0x0ff) << 16;

            buf.append(ALPHABET[(d >> 18) & 63]);
            buf.append(ALPHABET[(d >> 12) & 63]);
            buf.append("==");
        }

        return buf.toString();
    }
}
