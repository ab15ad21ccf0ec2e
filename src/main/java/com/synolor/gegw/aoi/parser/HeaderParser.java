/*
 * Splits the header bytes into lines, checks that the start line is a method followed by
 * AoiMessage.VERSION, builds the message class for that method, then copies each "Name: value"
 * line into its headers. Every rejection raises AOIProtocolException with 400.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.PASS;
import com.synolor.gegw.aoi.protocol.POST;
import com.synolor.gegw.aoi.protocol.PSTA;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;

import java.nio.charset.StandardCharsets;

/**
 * Reads a message's start line and headers, with '\n' line endings, up to the blank line.
 */
public class HeaderParser {

	public static AoiMessage parseHeader(byte[] headerData) throws AOIProtocolException {
		// Lines split on '\n' alone; split drops trailing empty lines.
		String[] lines = new String(headerData, StandardCharsets.UTF_8).split("\n");
		String[] start = lines[0].trim().split(" ");
		// Example: "RSP AOP/2.0" gives two parts and passes; "RSP AOP/1.0", or a start line with a
		// third word, is rejected.
		if (start.length != 2 || !AoiMessage.VERSION.equals(start[1])) {
			throw new AOIProtocolException(StatusCode._400);
		}
		AoiMessage message = create(start[0]);
		for (int i = 1; i < lines.length; i++) {
			// Blank lines, such as the one ending the headers, are skipped.
			if (lines[i].isEmpty()) {
				continue;
			}
			// Only the first ": " splits, so "STATUS: 200 OK" gives name STATUS and value "200
			// OK"; a line with no ": ", or one that starts with it, has no name and fails. A
			// repeated name keeps its last value.
			int colon = lines[i].indexOf(": ");
			if (colon <= 0) {
				throw new AOIProtocolException(StatusCode._400);
			}
			message.setHeader(lines[i].substring(0, colon), lines[i].substring(colon + 2));
		}
		// Parsing MSEQ and CONTENT-LENGTH now turns a non-number into a 400 here; absent headers
		// read as 0 and pass.
		try {
			message.getMSEQ();
			message.getContentLength();
		} catch (NumberFormatException e) {
			throw new AOIProtocolException(StatusCode._400);
		}
		return message;
	}

	/**
	 * Only these nine method names parse; any other, such as QAOG or UNKNOWN, is rejected with
	 * 400.
	 */
	private static AoiMessage create(String method) throws AOIProtocolException {
		switch (method) {
			case "REG":
				return new REG();
			case "RSP":
				return new RSP();
			case "ACT":
				return new ACT();
			case "BYE":
				return new BYE();
			case "NOTI":
				return new NOTI();
			case "POST":
				return new POST();
			case "PSTA":
				return new PSTA();
			case "LOG":
				return new LOG();
			case "PASS":
				return new PASS();
			default:
				throw new AOIProtocolException(StatusCode._400);
		}
	}
}
