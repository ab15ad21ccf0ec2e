package com.synolor.gegw.aoi.protocol;

/**
 * Whether a REG comes from a China Mobile number or from a client without one.
 */
public enum UserType {
	Mobile, NoneNumber
}
