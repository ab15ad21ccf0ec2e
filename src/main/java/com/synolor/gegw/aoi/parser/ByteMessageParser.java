/*
 * Feeds the whole array to a new ByteBufferedMessageParser and asks it once for a message.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.StatusCode;

/**
 * Reads one whole text message.
 */
public class ByteMessageParser {

	public static IAoiMessage parseMessage(byte[] data) throws AOIMessageException, AOIProtocolException {
		ByteBufferedMessageParser parser = new ByteBufferedMessageParser();
		parser.appendBytes(data);
		IAoiMessage message = parser.getMessage();
		// Null means the bytes did not complete a message, and that counts as a 400 protocol error
		// here.
		if (message == null) {
			throw new AOIProtocolException(StatusCode._400);
		}
		return message;
	}
}
