package com.cmcc.sso.sdk.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

	/**
	 * An extracted dex or jar is made read-only, as Android requires of code it loads.
	 */
	public static void processExtractedFile(Context context, File file) {
		if (file.exists() && !file.setReadOnly()) {
			LogUtil.error("can not make " + file + " read-only");
		}
	}
}
