/*
 * Stores and reads single values in the private preferences file named share_date, choosing the
 * typed accessor from the runtime class of the value passed in. Five types are supported: String,
 * Integer, Boolean, Float and Long. The three SP_ constants are key names for callers.
 */
package com.cmcc.aoe.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

	public static final String SP_UA_INFO_STATE = "sp_ua_info_state";

	public static final String SP_UA_INFO_DATA = "sp_ua_info_data";
	
	public static final String SP_POST_DATE_TIME = "sp_post_date_time";
	
	/**
	 * 插入一条数据
	 * @param context 上下文
	 * @param key key
	 * @param object 添加的对象数据
	 */
	public static void setParam(Context context, String key, Object object) {
		// A null object throws NullPointerException here. For example, 5L has simple name Long and
		// goes to putLong.
		String type = object.getClass().getSimpleName();
		SharedPreferences sharedPreferences = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		if ("String".equals(type)) {
			editor.putString(key, (String) object);
		} else if ("Integer".equals(type)) {
			editor.putInt(key, (Integer) object);
		} else if ("Boolean".equals(type)) {
			editor.putBoolean(key, (Boolean) object);
		} else if ("Float".equals(type)) {
			editor.putFloat(key, (Float) object);
		} else if ("Long".equals(type)) {
			editor.putLong(key, (Long) object);
		}
		// For an unsupported type such as Double, nothing is put, but commit still runs. commit
		// writes synchronously, and its result is ignored.
		editor.commit();
	}


	/**
	 * 获取一个数据
	 * @param context 上下文
	 * @param key key
	 * @param defaultObject 默认的对象数据
	 * @return Object
	 */
	public static Object getParam(Context context, String key, Object defaultObject) {
		// The default decides which getter runs, so it must match the stored type. Reading a
		// stored Long with an Integer default makes SharedPreferences throw ClassCastException.
		String type = defaultObject.getClass().getSimpleName();
		SharedPreferences sharedPreferences = context.getSharedPreferences("share_date", Context.MODE_PRIVATE);
		if ("String".equals(type)) {
			return sharedPreferences.getString(key, (String) defaultObject);
		} else if ("Integer".equals(type)) {
			return sharedPreferences.getInt(key, (Integer) defaultObject);
		} else if ("Boolean".equals(type)) {
			return sharedPreferences.getBoolean(key, (Boolean) defaultObject);
		} else if ("Float".equals(type)) {
			return sharedPreferences.getFloat(key, (Float) defaultObject);
		} else if ("Long".equals(type)) {
			return sharedPreferences.getLong(key, (Long) defaultObject);
		}

		// Reached only for a default of an unsupported type; the stored value is not read.
		return null;
	}

}
