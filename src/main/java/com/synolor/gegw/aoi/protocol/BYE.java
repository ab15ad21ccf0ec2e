package com.synolor.gegw.aoi.protocol;

/**
 * Ends a link; the side that gets it answers and closes.
 */
public class BYE extends AoiMessage {

	public BYE() {
		super(AoiMethod.BYE);
	}
}
