/*
 * Decodes unpadded Base32 in the standard alphabet (letters in either case, digits 2 to 7) into
 * bytes or a UTF-8 string. Any other character, including '=', or nonzero leftover bits throws
 * UnsupportedEncodingException.
 */
package com.cmcc.aoe.push;

import java.io.UnsupportedEncodingException;

public final class Base32Decoder {

    public static String decodeString(String str) throws UnsupportedEncodingException {
        if (str == null) {
            return null;
        }
        return new String(decodeToBytes(str), "utf-8");
    }

    public static byte[] decodeToBytes(String string)  throws UnsupportedEncodingException{
        // Five bits per character, rounded down: 8 characters give 5 bytes and 3 give 1. A byte is
        // written each time 8 bits collect.
        final int outLen = string.length() * 5 / 8;
        byte[] out = new byte[outLen];
        int opos = 0;
        int accum = 0;
        int bits = 0;
        for (int ipos = 0; ipos != string.length(); ++ipos) {
            final char c = string.charAt(ipos);
            final int value = decodeChar(c);
            accum <<= 5;
            accum |= value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out[opos++] = (byte) (accum >>> bits);
            }
        }
        // Leftover bits short of a byte must be zero; after 3 characters 7 bits remain, and any
        // set bit rejects the input.
        if ((accum & ((1 << bits) - 1)) != 0) {
            throwDecodeError();
        }
        return out;
    }
    private static int decodeChar(char c)throws UnsupportedEncodingException {
        if ('a' <= c && 'z' >= c) {
            return c - 'a';
        } else if ('2' <= c && '7' >= c) {
            return c - 50 + 26;
        } else if ('A' <= c && 'Z' >= c) {
            return c - 'A';
        } else {
            return throwDecodeError();
        }
    }
    private static int throwDecodeError() throws UnsupportedEncodingException {
        throw new UnsupportedEncodingException();
    }
}
