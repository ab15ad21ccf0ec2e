/*
 * Turns raw bytes, fed in arbitrary chunks through appendBytes, into parsed messages. getMessage
 * cuts a header ending in a blank line (LF LF or CR LF CR LF) off the front of the cache and hands
 * it to HeaderParser. For NOTI, POST and LOG it then takes the declared content length as the
 * body. On incomplete data it returns null and keeps its progress, either in the cache's scan
 * marker or in the pending message field, so callers append more bytes and call again.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.NotiPostBase;

/**
 * 功能： 二进制消息解析
 */
public class ByteBufferedMessageParser extends AbstractMessageParser {

    static byte endline = (byte) '\n';
    static byte CR = (byte) '\r';

    public void appendBytes(byte[] b) {
        cache.append(b);
    }

    ByteCache cache = new ByteCache();

    public void appendBytes(byte[] b, int off, int len) {
        byte[] tmp = new byte[len];
        System.arraycopy(b, off, tmp, 0, len);

        cache.append(tmp);
    }

    /**
     * Holds a parsed header whose body had not fully arrived; getMessage resumes with it instead
     * of scanning for a new header.
     */
    private IAoiMessage message;

    @Override
    public IAoiMessage getMessage() throws AOIMessageException, AOIProtocolException {
        // A pending message is taken and the field cleared, so it is handed out once; if its body
        // is still short it is parked again below.
        IAoiMessage message = this.message;
        if (message == null) {
            message = getHeader();
            if (message == null) {
                return null;
            }
        } else {
            this.message = null;
        }

        if (message.getType() == AoiMethod.NOTI || message.getType() == AoiMethod.POST
                || message.getType() == AoiMethod.LOG) {
            int length = 0;
            if (message.getType() == AoiMethod.NOTI || message.getType() == AoiMethod.POST) {
                length = ((NotiPostBase) message).getContentLength();
            } else {
                length = ((LOG) message).getContentLength();
            }

            if (length > 0) {
                // Not enough body bytes yet: park the message and return null, leaving the cache
                // untouched.
                if (cache.length() < length) {
                    this.message = message;
                    return null;
                }

                byte[] content = cache.delete(0, length);
                if (message.getType() == AoiMethod.NOTI || message.getType() == AoiMethod.POST) {
                    ((NotiPostBase) message).setContent(content);
                } else {
                    ((LOG) message).setContent(content);
                }

                // Drop a line break after the body so the next header scan starts at header bytes;
                // an LF goes here, a CR LF pair in the next check.
                if (cache.length >= 1 && cache.cache[0] == endline) {
                    cache.delete(0, 1);
                }

                if (cache.length >= 2 && cache.cache[0] == CR && cache.cache[1] == endline) {
                    cache.delete(0, 2);
                }
            }
        }

        // Protocol violations are printed and rethrown as AOIMessageException carrying the message
        // and its status code.
        try {
            message.validate();
        } catch (AOIProtocolException e) {
            e.printStackTrace();
            throw new AOIMessageException(message, e.getStatusCode());
        }

        return message;
    }

    private IAoiMessage getHeader() throws AOIMessageException, AOIProtocolException {
        int end = 0;
        boolean isWindows = false;
        // Start three bytes before the last scan position, so a four-byte terminator split across
        // two appends is still matched; e.g. last 9 resumes at index 6.
        int index = cache.last;
        if (index < 3) {
            index = 0;
        } else {
            index -= 3;
        }

        int length = cache.length;

        while (index < length) {
            if (cache.cache[index] == endline && index + 1 <= (length - 1) && cache.cache[index + 1] == endline) {
                end = index + 2;
                break;
            }

            if (cache.cache[index] == CR && (index + 3) <= (length - 1) && cache.cache[index + 1] == endline && cache.cache[index
                    + 2] == CR && cache.cache[index + 3] == endline) {
                end = index + 4;
                isWindows = true;
                break;
            }

            index++;
        }

        if (end > 0) {
            byte[] headerData = cache.delete(0, end);

            cache.last = 0;
            if (isWindows) {
                headerData = processWindows(headerData);
            }

            return HeaderParser.parseHeader(headerData);
        }

        // No terminator found: remember the final byte index so the next call does not rescan from
        // the start.
        if (cache.getBytes().length > 0) {
            cache.last = cache.getBytes().length - 1;
        }
        return null;
    }

    /**
     * Compacts data in place, replacing each CR LF with a single LF, and returns a trimmed copy;
     * e.g. the five bytes a CR LF CR LF become a LF LF. A lone CR is kept.
     */
    public static byte[] processWindows(byte[] data) {

        int length = data.length;
        int k = 0;
        int i = 0;

        while (i < length) {
            if (data[i] == CR && (i + 1) <= (length - 1) && data[i + 1] == endline) {
                data[k] = data[i + 1];
                i++;
            } else {
                data[k] = data[i];
            }
            i++;
            k++;
        }

        byte[] ret = new byte[k];
        System.arraycopy(data, 0, ret, 0, k);
        return ret;
    }

    public void clear() {
        cache.delete(0, cache.length);
        cache.last = 0;
        message = null;
    }
}
