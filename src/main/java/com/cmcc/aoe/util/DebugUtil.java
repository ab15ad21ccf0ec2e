package com.cmcc.aoe.util;

import android.content.Context;

import com.cmcc.aoe.state.AoiGwInfo;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.state.AoiStateManager;

public class DebugUtil {

	/**
	 * Logs what a registration rests on: the LID, the gateway, whether a passkey is held and the
	 * state, under the tag given or "DebugUtil".
	 */
	public static void dump(Context context, String tag) {
		AoiGwInfo gw = AoiPushSetting.readAoiGwInfo(context);
		Log.showTestInfo(tag == null ? "DebugUtil" : tag, "lid=" + AoiPushSetting.readLidFace(context, false, null)
				+ ", gw=" + (gw == null ? null : gw.getHost() + ":" + gw.getPushPort() + "/" + gw.getSslPort())
				+ ", passkey=" + (AoiPushSetting.readAoiGwPasskey(context) != null)
				+ ", state=" + AoiStateManager.stateMachine.getState().getServiceState());
	}
}
