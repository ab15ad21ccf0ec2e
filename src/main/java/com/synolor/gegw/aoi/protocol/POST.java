package com.synolor.gegw.aoi.protocol;

/**
 * Data an app of the client sends up through the gateway.
 */
public class POST extends NotiPostBase {

	public POST() {
		super(AoiMethod.POST);
	}
}
