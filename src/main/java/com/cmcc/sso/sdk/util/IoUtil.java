/*
 * Hands a stream, null or not, to StreamUtils.close, which ignores close failures.
 */
package com.cmcc.sso.sdk.util;

import java.io.Closeable;

public class IoUtil {

	public static void close(Closeable closeable) {
		StreamUtils.close(closeable);
	}
}
