/*
 * Loads config.properties from the class path once, in the static initializer, and exposes the
 * chosen environment and tag as mutable static fields. If the resource is missing or fails to
 * load, readProperty returns early, so ENVIRONMENT keeps RELEASE and TAG stays null.
 */
package com.cmcc.sso.sdk.common;

import com.cmcc.sso.sdk.util.IoUtil;
import com.cmcc.sso.sdk.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Property {
	public static final String VERSION_NUM = "3.1.1.3";

	public static Config.ENV ENVIRONMENT = Config.ENV.RELEASE;
	public static String TAG = null;

	static {
		readProperty();
	}

	public static void readProperty() {
		Properties properties = null;

		InputStream inputStream = Property.class.getClassLoader().getResourceAsStream("config.properties");

		if (null == inputStream) {
			LogUtil.error("config not found...");
			return;
		} else {
			properties = new Properties();
			try {
				properties.load(inputStream);

			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				// Runs on both the success and the IOException path, so the stream is closed
				// either way.
				IoUtil.close(inputStream);
			}
		}

		ENVIRONMENT = stringToEnv(properties.getProperty("ENVIRONMENT"));
		TAG = properties.getProperty("TAG");
	}

	/**
	 * Compares s case-sensitively against each constant's toString(); null or any other value
	 * falls back to RELEASE, so "debug" would give RELEASE if the constant's string is "DEBUG".
	 */
	public static Config.ENV stringToEnv(String s) {
		if (Config.ENV.DEBUG.toString().equals(s)) {
			return Config.ENV.DEBUG;
		} else if(Config.ENV.DEVELOP.toString().equals(s)){
			return Config.ENV.DEVELOP;
		}else if(Config.ENV.TEST.toString().equals(s)){
			return Config.ENV.TEST;
		} else {
			return Config.ENV.RELEASE;
		}
	}

}
