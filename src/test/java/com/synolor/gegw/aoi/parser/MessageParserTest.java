/*
 * Round-trips gateway protocol messages through the parsers. A registration, a sync notification
 * and a registration response are written as text and read back from one buffer, also when their
 * bytes arrive in pieces. The same messages, plus a 406 response and an ACT with its response, are
 * coded with a hex passkey, split into frames and decoded. Malformed text must raise
 * AOIProtocolException with status 400, or AOIMessageException from the buffered parser, which can
 * still go on to the next message.
 */
package com.synolor.gegw.aoi.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.ClientNumber;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.NotiPostBase;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;
import com.synolor.gegw.aoi.protocol.UserType;
import com.synolor.gegw.aoi.protocol.factory.BaseFactory;
import com.synolor.gegw.aoi.protocol.factory.NotiFactory;
import com.synolor.gegw.aoi.protocol.factory.RegFactory;
import com.synolor.gegw.aoi.protocol.factory.UserAgent;
import com.synolor.gegw.aoi.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MessageParserTest {

    /**
     * A hex key string, turned into key bytes by ByteUtil.hexstrTobytes for coding and decoding.
     */
    private static final String PASSKEY = "0123456789abcdef";

    private static REG reg() {
        REG reg = RegFactory.getClientToAoiGateway("4711", "10.0.0.1",
                UserAgent.getUAfromString("AOIP=1.4.5;OS=android;DEV=phone;SCREEN=1080*1920"));
        reg.setUserType(UserType.Mobile);
        // The accepted list is kept with its trailing comma, so the round trip must preserve it
        // exactly.
        reg.setACCEPTED("123456789012,");
        return reg;
    }

    private static NOTI noti() {
        NOTI noti = NotiFactory.getSync(new ClientNumber(ClientNumber.ClientNumberType.LID, "4711"), "123456789012",
                new ClientNumber(ClientNumber.ClientNumberType.APPID, "123456789012"), "sp",
                NotiPostBase.ContentEncoding.identity, "hello\n\nworld".getBytes());
        noti.setPushType(2);
        noti.setClientMsgId("m-1");
        return noti;
    }

    private static RSP rsp() {
        RSP rsp = reg().toResponse();
        rsp.setToken("123456789012,tok-1");
        rsp.setHb(600);
        rsp.setCnf("{\"reg\":{\"interval\":\"5\",\"retry\":\"3\"}}");
        return rsp;
    }

    /**
     * Compares by message type, header map and content bytes rather than by identity. The casts
     * require every message to be an AoiMessage.
     */
    private static void assertSame(IAoiMessage expected, IAoiMessage actual) {
        assertEquals(expected.getType(), actual.getType());
        assertEquals(((AoiMessage) expected).getHeaders(), ((AoiMessage) actual).getHeaders());
        assertArrayEquals(((AoiMessage) expected).getContent(), ((AoiMessage) actual).getContent());
    }

    @Test
    public void textFormRoundTripsEachMessage() throws Exception {
        IAoiMessage[] messages = {reg(), noti(), rsp()};
        ByteBufferedMessageParser parser = new ByteBufferedMessageParser();
        for (IAoiMessage message : messages) {
            // All three messages go into one buffer; getMessage returns them in order, and then
            // null once none is left.
            parser.appendBytes(message.toBytes());
        }
        assertSame(messages[0], parser.getMessage());
        NOTI noti = (NOTI) parser.getMessage();
        assertSame(messages[1], noti);
        assertEquals("hello\n\nworld", new String(noti.getContent()));
        RSP rsp = (RSP) parser.getMessage();
        assertEquals(StatusCode._200, rsp.getStatusCode());
        assertEquals(AoiMethod.REG, rsp.getFromMethod());
        assertEquals(600, rsp.getHb());
        assertEquals("123456789012,tok-1", rsp.getToken());
        assertNull(parser.getMessage());
    }

    @Test
    public void bodySplitAcrossAppendsWaitsForTheRest() throws Exception {
        NOTI noti = noti();
        byte[] bytes = noti.toBytes();
        ByteBufferedMessageParser parser = new ByteBufferedMessageParser();
        // With the last four body bytes missing, the message is incomplete and getMessage returns
        // null until they are appended.
        parser.appendBytes(bytes, 0, bytes.length - 4);
        assertNull(parser.getMessage());
        parser.appendBytes(bytes, bytes.length - 4, 4);
        assertSame(noti, parser.getMessage());

        // Sixty bytes of a second copy make another incomplete message. clear() discards them, so
        // the following ACT text is parsed on its own and yields MSEQ 4.
        parser.appendBytes(bytes, 0, 60);
        assertNull(parser.getMessage());
        parser.clear();
        parser.appendBytes("ACT AOP/2.0\nMSEQ: 4\n\n".getBytes());
        assertEquals(4, parser.getMessage().getMSEQ());
    }

    @Test
    public void userAgentValuesKeepEqualsSignsAndMayBeEmpty() {
        UserAgent ua = UserAgent.getUAfromString("AOIP=1.4.5;OS=android;DEV=phone;SCREEN=1080*1920");
        // An "=" inside a value and an empty value must both survive toString and reparsing; the
        // empty one reads back as "" and not null.
        ua.setINFO("aGk=");
        ua.setUNI_TOKEN("");
        UserAgent read = UserAgent.getUAfromString(ua.toString());
        assertEquals("aGk=", read.getINFO());
        assertEquals("", read.getUNI_TOKEN());
    }

    @Test
    public void binaryCodingRoundTripsWithThePasskey() throws Exception {
        byte[] key = ByteUtil.hexstrTobytes(PASSKEY);
        RSP failed = reg().toResponse();
        failed.setStatusCode(StatusCode._406);
        ACT act = BaseFactory.getACT();
        // Six messages cover a success, a 406 failure and an ACT exchange with no body.
        IAoiMessage[] messages = {reg(), noti(), rsp(), failed, act, act.toResponse()};
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (IAoiMessage message : messages) {
            // Each coded frame is written one after another, so the decoder has to find the frame
            // boundaries itself.
            stream.write(CodingBufferedMessageParser.coding(message, key, "LID=4711"));
        }
        byte[] all = stream.toByteArray();
        DecodingBufferedMessageParser decoder = new DecodingBufferedMessageParser();
        // Ten bytes are not a full frame, so nothing is returned until the rest arrives.
        decoder.appendBytes(java.util.Arrays.copyOf(all, 10));
        assertNull(decoder.getMessage());
        decoder.appendBytes(java.util.Arrays.copyOfRange(all, 10, all.length));
        List<IAoiMessage> decoded = new ArrayList<>();
        byte[] frame;
        while ((frame = decoder.getMessage()) != null) {
            // getMessage gives raw frame bytes; decoding them with the same key yields text that
            // ByteMessageParser turns back into a message.
            decoded.add(ByteMessageParser.parseMessage(decoder.decoding(frame, key)));
        }
        assertEquals(messages.length, decoded.size());
        for (int i = 0; i < messages.length; i++) {
            assertSame(messages[i], decoded.get(i));
        }
    }

    @Test
    public void malformedMessagesRaiseWhatTheConnectionsCatch() throws Exception {
        // The three inputs are an unknown method word, a header with no colon and a non-numeric
        // MSEQ, and each must fail with status 400.
        String[] bad = {"HELLO AOP/2.0\nMSEQ: 1\n\n", "ACT AOP/2.0\nMSEQ 1\n\n", "ACT AOP/2.0\nMSEQ: x\n\n"};
        for (String text : bad) {
            try {
                ByteMessageParser.parseMessage(text.getBytes());
                fail(text);
            } catch (AOIProtocolException expected) {
                assertEquals(StatusCode._400, expected.getStatusCode());
            }
        }
        ByteBufferedMessageParser parser = new ByteBufferedMessageParser();
        // A bare RSP followed by an ACT in one buffer. The RSP must raise AOIMessageException; any
        // other AOIException fails the test.
        parser.appendBytes("RSP AOP/2.0\nMSEQ: 3\n\nACT AOP/2.0\nMSEQ: 4\n\n".getBytes());
        try {
            parser.getMessage();
            fail();
        } catch (AOIMessageException expected) {
        } catch (AOIException other) {
            fail(other.toString());
        }
        // After the failure the parser has moved past the RSP, so the next call returns the ACT
        // with MSEQ 4.
        assertEquals(4, parser.getMessage().getMSEQ());
    }
}
