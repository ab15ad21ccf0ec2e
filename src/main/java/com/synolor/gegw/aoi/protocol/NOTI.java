package com.synolor.gegw.aoi.protocol;

/**
 * Data the gateway pushes to an app of the client.
 */
public class NOTI extends NotiPostBase {

	public NOTI() {
		super(AoiMethod.NOTI);
	}
}
