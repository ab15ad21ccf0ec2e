package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.util.Encryptor;

import java.nio.charset.StandardCharsets;

/**
 * Reads the binary frames that CodingBufferedMessageParser.coding writes: three version bytes, a
 * type byte, then the tagged fields that the type carries. decoding gives the text message back.
 */
public class DecodingBufferedMessageParser {

	private static final String[] METHODS = {"REG", "ACT", "NOTI", "POST", "BYE", "PSTA", "LOG", "ACK", "INFO", "QSP"};

	private final ByteCache cache = new ByteCache();

	public void appendBytes(byte[] b) {
		cache.append(b);
	}

	/**
	 * The next whole frame, or null while it is incomplete.
	 */
	public byte[] getMessage() {
		Frame frame = read(cache.cache, cache.length);
		return frame == null ? null : cache.delete(0, frame.length);
	}

	/**
	 * The text message of a frame: its content, decrypted with the key when there is one, or for
	 * a frame without content the start line and headers its fields give.
	 */
	public byte[] decoding(byte[] data, byte[] key) {
		Frame frame = read(data, data.length);
		if (frame == null) {
			return null;
		}
		if (frame.content != null && frame.content.length > 0) {
			return key == null ? frame.content : Encryptor.decrypt(frame.content, key);
		}
		StringBuilder sb = new StringBuilder();
		String method = frame.type >= 99 ? "UNKNOWN" : METHODS[(frame.type - 1) / 2];
		boolean response = frame.type % 2 == 0;
		sb.append(response ? "RSP" : method).append(' ').append(frame.version).append('\n');
		sb.append("MSEQ: ").append(frame.mseq).append('\n');
		if (response) {
			sb.append("STATUS: ").append(frame.result).append('\n');
			sb.append("METHOD: ").append(method).append('\n');
		}
		return sb.append('\n').toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The tags a type carries, in the order coding writes them.
	 */
	private static byte[] fields(int type) {
		switch (type) {
			case 1:
				return new byte[] {1, 2, 4};
			case 2:
				return new byte[] {3, 2, 4};
			case 3:
			case 9:
				return new byte[] {2};
			case 5:
			case 7:
			case 11:
			case 13:
				return new byte[] {2, 4};
			case 4:
			case 6:
			case 8:
			case 10:
			case 12:
			case 14:
			case 99:
			case 100:
				return new byte[] {3, 2};
			default:
				return new byte[0];
		}
	}

	private static Frame read(byte[] buf, int length) {
		if (length < 4) {
			return null;
		}
		Frame frame = new Frame();
		frame.version = "AOP/" + buf[0] + "." + buf[1] + (buf[2] == 0 ? "" : "." + buf[2]);
		frame.type = buf[3] & 0xff;
		int pos = 4;
		for (byte tag : fields(frame.type)) {
			if (pos >= length) {
				return null;
			}
			if (buf[pos] != tag) {
				continue;
			}
			if (tag == 2) {
				if (pos + 5 > length) {
					return null;
				}
				frame.mseq = (int) number(buf, pos + 1, 4);
				pos += 5;
				continue;
			}
			// the user field has its user type byte before the length
			int start = tag == 1 ? pos + 2 : pos + 1;
			if (start + 2 > length) {
				return null;
			}
			int size = (int) number(buf, start, 2);
			if (start + 2 + size > length) {
				return null;
			}
			byte[] value = new byte[size];
			System.arraycopy(buf, start + 2, value, 0, size);
			if (tag == 3) {
				frame.result = new String(value, StandardCharsets.UTF_8);
			} else if (tag == 4) {
				frame.content = value;
			}
			pos = start + 2 + size;
		}
		frame.length = pos;
		return frame;
	}

	private static long number(byte[] buf, int off, int size) {
		long n = 0;
		for (int i = 0; i < size; i++) {
			n = (n << 8) | (buf[off + i] & 0xff);
		}
		return n;
	}

	private static class Frame {
		String version;
		int type;
		int mseq;
		String result;
		byte[] content;
		int length;
	}
}
