package com.cmcc.sso.sdk.util;

import android.content.Context;

public class VersionUtils {

	/**
	 * The name of the SDK's jar for a version, as it stands in the assets (with ".jaar").
	 */
	public static String getAssetName(Context context, String versionNum) {
		return "ssosdk_" + versionNum + ".jar";
	}
}
