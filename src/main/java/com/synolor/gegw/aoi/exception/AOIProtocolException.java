package com.synolor.gegw.aoi.exception;

import com.synolor.gegw.aoi.protocol.StatusCode;

/**
 * Bytes that do not form a valid AOI message: a bad start line, header or field.
 */
public class AOIProtocolException extends AOIException {

	public AOIProtocolException(StatusCode statusCode) {
		super(statusCode);
	}
}
