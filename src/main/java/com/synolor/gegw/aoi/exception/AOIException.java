package com.synolor.gegw.aoi.exception;

import com.synolor.gegw.aoi.protocol.StatusCode;

/**
 * A protocol or connection failure, carrying the status code that describes it.
 */
public class AOIException extends Exception {

	private final StatusCode statusCode;

	public AOIException(StatusCode statusCode) {
		super(statusCode.value() + " " + statusCode.getDesc());
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
