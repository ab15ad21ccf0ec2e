package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.IAoiMessage;

/**
 * Takes bytes as they arrive and gives back each whole message, or null while none is complete.
 */
public abstract class AbstractMessageParser {

	public abstract void appendBytes(byte[] b);

	public abstract IAoiMessage getMessage() throws AOIMessageException, AOIProtocolException;
}
