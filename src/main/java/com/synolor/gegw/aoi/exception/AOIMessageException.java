package com.synolor.gegw.aoi.exception;

import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.StatusCode;

/**
 * A whole message was read but failed its checks; it has already left the parser's buffer.
 */
public class AOIMessageException extends AOIException {

	public AOIMessageException(IAoiMessage aoiMessage, StatusCode statusCode) {
		super(statusCode);
	}
}
