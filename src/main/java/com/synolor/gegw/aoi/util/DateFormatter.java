package com.synolor.gegw.aoi.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The date that signed messages put in their signature, as yyyyMMddHHmmss.
 */
public class DateFormatter {

	public static String format(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}
}
