/*
 * Writes "TYPE version", then every header as "Name: value" in the order it was set, then a blank
 * line, then the raw content bytes. Example: an ACT with MSEQ 5 gives "ACT AOP/2.0\nMSEQ: 5\n\n".
 */
package com.synolor.gegw.aoi.util;

import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.IAoiMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes a message in its text form, the one HeaderParser and ByteBufferedMessageParser read.
 */
public class MessageTextEncoder {

	public static byte[] encode(IAoiMessage message) {
		// Any other IAoiMessage implementation fails here with ClassCastException.
		AoiMessage aoiMessage = (AoiMessage) message;
		StringBuilder sb = new StringBuilder();
		sb.append(message.getType()).append(' ').append(message.getVersion()).append('\n');
		for (Map.Entry<String, String> header : aoiMessage.getHeaders().entrySet()) {
			sb.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
		}
		sb.append('\n');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
		out.write(head, 0, head.length);
		byte[] content = aoiMessage.getContent();
		// Null content writes no body; the CONTENT-LENGTH header is written as it stands, and
		// setContent keeps it equal to the content's length.
		if (content != null) {
			out.write(content, 0, content.length);
		}
		return out.toByteArray();
	}
}
