/*
 * Growable byte buffer for the parser: cache holds the bytes, length counts those in use, and last
 * is a scan marker that the parser reads and writes directly. append grows capacity by doubling,
 * and delete removes a range and shifts the rest down.
 */
package com.synolor.gegw.aoi.parser;

import java.util.Arrays;

/**
 * 功能：
 * 可动态扩展的内存区域
 */

public class ByteCache {

    public static final int Default_Init_Length = 1024;

    byte[] cache;
    int length = 0;
    int last = 0;

    public ByteCache(int init) {
        cache = new byte[init];
    }

    public ByteCache() {
        this(Default_Init_Length);
    }

    /**
     * Bounds follow the used length, not the array capacity.
     */
    public byte byteAt(int i) {
        if (i < 0 || i >= length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return cache[i];
    }

    public void append(byte[] b) {
        // Capacity doubles until the new bytes fit; e.g. 1024 with 1000 used plus 100 added grows
        // to 2048.
        if ((length + b.length) > cache.length) {
            int len = cache.length;
            while (len < (length + b.length)) {
                len = len << 1;
            }

            byte[] tmp = new byte[len];

            System.arraycopy(cache, 0, tmp, 0, length);
            cache = tmp;
        }
        System.arraycopy(b, 0, cache, length, b.length);
        length += b.length;
    }

    public void append(byte b) {
        if ((length + 1) > cache.length) {
            int len = cache.length;
            while (len < (length + 1)) {
                len = len << 1;
            }

            byte[] tmp = new byte[len];

            System.arraycopy(cache, 0, tmp, 0, length);
            cache = tmp;
        }
        cache[length++] = b;
    }

    public int length() {
        return length;
    }

    /**
     * Returns the removed range [start, end) and zeroes the freed tail; e.g. with length 10,
     * delete(0, 4) returns four bytes, moves six down and zeroes indices 6 to 9.
     */
    public byte[] delete(int start, int end) {
        if (start < 0 || end < start || end > length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        int lenDel = end - start;
        byte[] deleted = new byte[lenDel];
        System.arraycopy(cache, start, deleted, 0, lenDel);

        System.arraycopy(cache, end, cache, start, length - end);
        length -= lenDel;

        Arrays.fill(cache, length, length + lenDel, (byte) 0x0);
        return deleted;
    }

    public byte[] getBytes() {
        byte[] ret = new byte[length];
        System.arraycopy(cache, 0, ret, 0, length);
        return ret;
    }
}
