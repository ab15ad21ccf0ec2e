package com.synolor.gegw.aoi.protocol;

/**
 * The heartbeat: a client keeps its gateway link alive with it.
 */
public class ACT extends AoiMessage {

	public ACT() {
		super(AoiMethod.ACT);
	}
}
