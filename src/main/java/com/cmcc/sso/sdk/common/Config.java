package com.cmcc.sso.sdk.common;

import android.content.Context;

import java.io.File;

public class Config {

	/**
	 * The server environments config.properties can name.
	 */
	public enum ENV {
		RELEASE, DEBUG, DEVELOP, TEST
	}

	/**
	 * Where assets are extracted to before they are loaded.
	 */
	public static String getContextDownloadDir(Context context) {
		return new File(context.getFilesDir(), "download").getPath();
	}

	public static String getVersionNum() {
		return Property.VERSION_NUM;
	}
}
