/*
 * Computes MD5 digests of a file, a string or a byte array and renders each as lower-case hex, two
 * characters per byte, so a digest gives 32 characters. Errors are printed rather than thrown. On
 * failure the file variant returns an empty string and the byte variant returns null.
 */
package com.cmcc.sso.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String hashFile(File file) {
        MessageDigest digest = null;
        FileInputStream in = null;
        ByteBuffer byteBuffer = null;
        String md5 = "";
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            FileChannel channel = in.getChannel();
            // Maps the whole file read-only as one region, so a file longer than Integer.MAX_VALUE
            // bytes makes map throw. The broad catch below then leaves the result empty.
            byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0,
                    file.length());
            digest.update(byteBuffer);
            md5 = toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the input through StreamUtils whether hashing succeeded or failed.
            StreamUtils.close(in);
        }
        return md5;

    }

    public static String hashString(String message) {
        // getBytes() uses the platform default charset, so the same text can hash differently on
        // platforms with different defaults.
        return hashBytes(message.getBytes());
    }

    public static String hashBytes(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            return toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String toHex(byte bytes[]) {
        return toHexRange(bytes, 0, bytes.length);
    }

    private static String toHexRange(byte bytes[], int offset, int length) {
        StringBuffer buffer = new StringBuffer(length * 2);
        for (int i = offset; i < offset + length; i++) {
            appendHexByte(bytes[i], buffer);
        }

        return buffer.toString();
    }

    private static void appendHexByte(byte b, StringBuffer buffer) {
        // Masking before the shift keeps the high nibble right for negative bytes. For example,
        // byte -1 gives index 15 twice, which is "ff".
        buffer.append(HEX_DIGITS[(b & 0xf0) >> 4]);
        buffer.append(HEX_DIGITS[b & 0xf]);
    }
}
