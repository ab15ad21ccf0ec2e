/*
 * Each method carries a fixed number read by getValue; MessageTextEncoder writes the constant's
 * name, not the number.
 */
package com.synolor.gegw.aoi.protocol;

/**
 * The AOI methods with their numbers.
 */
public enum AoiMethod {
	UNKNOWN(0), REG(1), ACT(2), ACK(3), NOTI(4), POST(5), INFO(6), QSP(7), BYE(8), PSTA(9), RSP(10), QAOG(11), PASS(12), LOG(13);

	private final int value;

	AoiMethod(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
