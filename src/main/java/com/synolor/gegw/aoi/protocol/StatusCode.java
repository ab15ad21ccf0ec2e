package com.synolor.gegw.aoi.protocol;

/**
 * Response status codes, written as "value description" in a response.
 */
public enum StatusCode {
	_191(191, "Target Appid Missing"),
	_195(195, "Passkey Expired"),
	_200(200, "OK"),
	_201(201, "Uplink SMS Required"),
	_400(400, "Bad Request"),
	_406(406, "Not Acceptable"),
	_418(418, "Unsupported Or Not Connected");

	private final int value;
	private final String desc;

	StatusCode(int value, String desc) {
		this.value = value;
		this.desc = desc;
	}

	public int value() {
		return value;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * The code of a "value description" text, or null when none has that value.
	 */
	public static StatusCode parse(String text) {
		String value = text.trim().split(" ", 2)[0];
		for (StatusCode code : values()) {
			if (String.valueOf(code.value).equals(value)) {
				return code;
			}
		}
		return null;
	}
}
