/*
 * Encodes a message into a binary frame: version bytes, a type byte, then tagged fields, each a
 * tag byte followed by its data. Tag 0x01 is the user, 0x02 the 4-byte sequence number, 0x03 the
 * result text and 0x04 the body; variable data is preceded by a 2-byte big-endian length. The
 * key-and-user overload first renders the message as text, encrypts it if a key is given and trims
 * the user string. The first overload then picks the fields to write from the type code.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.logging.Logger;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;
import com.synolor.gegw.aoi.protocol.UserType;
import com.synolor.gegw.aoi.util.Encryptor;
import com.synolor.gegw.aoi.util.MessageTextEncoder;

import java.io.ByteArrayOutputStream;

/**
 * 功能：
 * 文本消息编码
 */
public class CodingBufferedMessageParser {

    /**
     * Field order depends on the type code: REG writes user, sequence and body, and responses
     * write the result before the sequence. Codes 15 to 20 match no branch and produce only
     * version and type.
     */
    public static byte[] coding(IAoiMessage message, byte[] content, byte[] user) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream(128);

        addVersion(baos, message);

        int type = addType(baos, message);
        if (type == 1) {// REG
            addUser(baos, user, ((REG) message).getUserType());
            addMSEQ(baos, message);
            addContent(baos, content);
        } else if (type == 2) {// RSP-REG
            addResult(baos, message);
            addMSEQ(baos, message);
            // A response whose status is not _200 still writes a content field, with zero length.
            if (((RSP) message).getStatusCode() == StatusCode._200) {
                addContent(baos, content);
            } else {
                addContent(baos, new byte[0]);
            }
        } else if (type == 3 || type == 9) {// ACT or BYE
            addMSEQ(baos, message);
        } else if (type == 4 || type == 10 || type == 12 || type == 14) { // RSP-ACT or RSP-BYE or RSP-PSTA or RSP-LOG
            addResult(baos, message);
            addMSEQ(baos, message);
        } else if (type == 5 || type == 7 || type == 11 || type == 13) { // NOTI or POST or PSTA or LOG
            addMSEQ(baos, message);
            addContent(baos, content);
        } else if (type == 6 || type == 8) { // RSP-NOTI or RSP-POST
            addResult(baos, message);
            addMSEQ(baos, message);
        } else if (type == 99 || type == 100) {
            // Code 99 also comes from an RSP whose originating method matched no case in getType,
            // so the result is written only for real responses.
            if (message.getType() == AoiMethod.RSP) {
                addResult(baos, message);
            }
            addMSEQ(baos, message);
        }

        return baos.toByteArray();
    }

    public static byte[] coding(IAoiMessage message, byte[] key, String userInfo) {

        byte[] content = MessageTextEncoder.encode(message);
        // A null encoding skips logging and encryption, and addContent then leaves the content
        // field out.
        if (content != null) {
            if (content.length > 0) {
                Logger.log("EncryptTextToBinary: \n" + new String(content));
            }
            if (key != null) {
                content = Encryptor.encrypt(content, key);
            }
        }

        // Keep only the text after the first '='; an '=' at index 0 is left in place.
        if (userInfo.indexOf("=") > 0) {
            userInfo = userInfo.substring(userInfo.indexOf("=") + 1);
        }

        byte[] user = userInfo.getBytes();
        return coding(message, content, user);
    }

    public static byte[] coding(byte[] message, byte[] key, String userInfo) throws AOIMessageException, AOIProtocolException {
        return coding(ByteMessageParser.parseMessage(message), key, userInfo);
    }

    /**
     * Writes each dotted number after the slash as one byte and pads a two-part version to three
     * bytes; e.g. X/1.2 becomes 1, 2, 0.
     */
    private static void addVersion(ByteArrayOutputStream baos, IAoiMessage message) {
        String version = message.getVersion();
        version = version.substring(version.indexOf("/") + 1);
        String[] array = version.split("\\.");
        for (int i = 0; i < array.length; i++) {
            baos.write((byte) Integer.parseInt(array[i].trim()));
        }
        if (array.length == 2) {
            baos.write((byte) 0x00);
        }
    }

    private static int addType(ByteArrayOutputStream baos, IAoiMessage message) {
        int type = getType(message);
        baos.write((byte) type);
        return type;
    }

    /**
     * Writes tag 0x01, a user-type byte (0x00 for Mobile, 0x01 otherwise), a 2-byte length and the
     * user bytes.
     */
    private static void addUser(ByteArrayOutputStream baos, byte[] user, UserType userType) {
        baos.write((byte) 0x01);
        if (userType == UserType.Mobile) {
            baos.write((byte) 0x00);
        } else {
            baos.write((byte) 0x01);
        }
        addBytes(baos, int2Byte(user.length, 2));
        addBytes(baos, user);
    }

    private static void addResult(ByteArrayOutputStream baos, IAoiMessage message) {
        baos.write((byte) 0x03);
        RSP rsp = (RSP) message;

        // Result text is the status value, a space and its description, in the default charset.
        String result = rsp.getStatusCode().value() + " " + rsp.getStatusCode().getDesc();
        byte[] resultBytes = result.getBytes();
        addBytes(baos, int2Byte(resultBytes.length, 2));
        addBytes(baos, resultBytes);
    }

    private static void addMSEQ(ByteArrayOutputStream baos, IAoiMessage message) {
        baos.write((byte) 0x02);
        addBytes(baos, int2Byte(message.getMSEQ(), 4));
    }

    private static void addContent(ByteArrayOutputStream baos, byte[] cnt) {
        // A null body writes nothing, not even the tag.
        if (cnt != null) {
            baos.write((byte) 0x04);
            addBytes(baos, int2Byte(cnt.length, 2));
            addBytes(baos, cnt);
        }
    }

    /**
     * Requests get odd codes and each response gets its request's code plus one; unknown maps to
     * 99 or 100, and unmatched responses fall through to 99.
     */
    private static int getType(IAoiMessage message) {
        switch (message.getType()) {
            case REG:
                return 1;
            case ACT:
                return 3;
            case NOTI:
                return 5;
            case POST:
                return 7;
            case BYE:
                return 9;
            case PSTA:
                return 11;
            case LOG:
                return 13;
            case ACK:
                return 15;
            case INFO:
                return 17;
            case QSP:
                return 19;
            case UNKNOWN:
                return 99;
            case RSP:
                RSP rsp = (RSP) message;
                switch (rsp.getFromMethod()) {
                    case REG:
                        return 2;
                    case ACT:
                        return 4;
                    case NOTI:
                        return 6;
                    case POST:
                        return 8;
                    case BYE:
                        return 10;
                    case PSTA:
                        return 12;
                    case LOG:
                        return 14;
                    case ACK:
                        return 16;
                    case INFO:
                        return 18;
                    case QSP:
                        return 20;
                    case UNKNOWN:
                        return 100;
                }
                break;
        }
        return 99;
    }

    /**
     * 注意大端和小端的差异
     */
    private static byte[] int2Byte(int num, int byteNum) {
        // Big-endian, most significant byte first; e.g. 300 in 2 bytes gives 0x01, 0x2C. High
        // bytes that don't fit are dropped, so 70000 gives 0x11, 0x70.
        byte[] ret = new byte[byteNum];
        for (int i = 0; i < byteNum; i++) {
            ret[i] = (byte) ((num) >>> ((byteNum - i - 1) * 8));
        }
        return ret;
    }

    private static void addBytes(ByteArrayOutputStream baos, byte[] bytes) {
        baos.write(bytes, 0, bytes.length);
    }
}
