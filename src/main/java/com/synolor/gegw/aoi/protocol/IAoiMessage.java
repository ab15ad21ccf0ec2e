package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIProtocolException;

/**
 * An AOI message. Its text form is a start line "METHOD version", "Name: value" header lines, a
 * blank line and, for NOTI, POST and LOG, a body of the header's content length.
 */
public interface IAoiMessage {

	AoiMethod getType();

	String getVersion();

	int getMSEQ();

	void setMSEQ(int mseq);

	/**
	 * A 200 response to this message, with the same MSEQ.
	 */
	RSP toResponse();

	byte[] toBytes();

	String toBytesString();

	void validate() throws AOIProtocolException;
}
