package com.cmcc.aoe.message;

import android.content.Context;

import com.cmcc.aoe.connection.AoiGwPasskeyGetter;
import com.cmcc.aoe.db.AoeDbHelper;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.util.Log;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;

/**
 * Handles messages on a AoiGwPasskeyGetter. A PASS response stores the passkey and raises the
 * success or failure event.
 */
public class GwPasskeyMessageProcessor implements MessageProcessor
{
	private String tag = "GwPasskeyMessageProcessor";
	private AoiGwPasskeyGetter session;

	public GwPasskeyMessageProcessor(AoiGwPasskeyGetter session) {
		this.session = session;
	}

	@Override
	public IAoiMessage process(IAoiMessage msg)
	{
		switch (msg.getType()) {
		case RSP:
			this.handleResponse((RSP) msg);

			return null;
		case BYE:
			this.handleBye((BYE) msg);

			return null;
		}

		// Types other than RSP and BYE get a 418 response. The handled types return null, so no reply
		// is sent for them.
		RSP rspMsg = msg.toResponse();
		rspMsg.setStatusCode(StatusCode._418);
		return rspMsg;
	}

	/**
	 * handle RSP message from GEGW.
	 */
	public void handleResponse(RSP message) {
		// Only PASS responses are handled; any other method is dropped without a log.
		switch (message.getFromMethod()) {
		case PASS:
			this.handlePasskeyResponse(message);
			break;
		default:
			break;
		}
	}

	/**
	 * Handle BYE message.
	 */
	public void handleBye(BYE message) {
		try {
			RSP rspMsg = message.toResponse();
			this.session.write(rspMsg, -1);
		} catch (AOIException e) {
			Log.w(tag, " bye " +  e.getMessage());
		} finally {
			// The session is closed even when the BYE reply cannot be written.
			this.session.close();
		}
	}

	/**
	 * Handle PASS response.
	 */
	public void handlePasskeyResponse(RSP response) 
	{
		// clear message
		AoeDbHelper.getInstance(this.session.getContext()).deleteByType("passkeyreg");

		if (response != null && response.getStatusCode() != StatusCode._200) 
		{
			Log.showTestInfo(this.tag, "Passkey PASS err: " + response.getStatusCode().getDesc());
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_PASSKEY_GET_FAILED);
		} 
		else if (this.savePasskey(response, this.session.getContext())) 
		{
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_PASSKEY_GET_SUCC);
		} 
		else 
		{
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_PASSKEY_GET_FAILED);
		}

		// The session is closed after every outcome, including a null passkey.
		this.session.close();

	}

	/**
	 * Save Passkey
	 */
	private boolean savePasskey(RSP response, Context context) {
		String passkey = response.getPass();
		// Only a null passkey counts as failure.
		if (passkey != null) {
			AoiPushSetting.updateAoiGwPasskey(context, passkey);
			return true;
		}
		return false;
	}

}
