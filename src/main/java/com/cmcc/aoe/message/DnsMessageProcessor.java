package com.cmcc.aoe.message;

import android.content.Context;

import com.cmcc.aoe.connection.AoiGwInfoGetter;
import com.cmcc.aoe.db.AoeDbHelper;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.state.AoiGwInfo;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.SimUtil;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Handles messages on a AoiGwInfoGetter. A successful DNS REG response saves the gateway address and
 * closes the session.
 */
public class DnsMessageProcessor implements MessageProcessor
{
	private AoiGwInfoGetter session;
	private String tag = "DnsMessageProcessor";

	public DnsMessageProcessor(AoiGwInfoGetter session) {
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

		// Types other than RSP and BYE are answered with a 418 response. The handled types return
		// null, so no reply is sent for them.
		RSP rspMsg = msg.toResponse();
		rspMsg.setStatusCode(StatusCode._418);
		return rspMsg;
	}

	/**
	 * handle RSP message from GEGW.
	 */
	private void handleResponse(RSP message) {
		switch (message.getFromMethod()) {
		case REG:
			this.handleDnsRegResponse(message);
			break;

		}
	}

	private void handleBye(BYE message) {
		try {
			RSP rspMsg = message.toResponse();
			this.session.write(rspMsg, -1);
		} catch (AOIException e) {
			e.printStackTrace();
		} finally {
			// The session is closed even when writing the BYE reply fails.
			this.session.close();
		}
	}

	/**
	 * Stored dnsreg messages are cleared whatever the result. Only the success branch closes the
	 * session; failures leave it open.
	 */
	private void handleDnsRegResponse(RSP response) {
		// clear message
		AoeDbHelper.getInstance(this.session.getContext()).deleteByType("dnsreg");

		// On Fail
		if (response != null && response.getStatusCode() != StatusCode._200) {
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_DNS_REG_FAILED);
			Log.showTestInfo(this.tag, "DNS REG response error: " + response.getStatusCode().getDesc());
		} else if (this.updateGwInfo(response, this.session.getContext())) { // On Success																						
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_DNS_REG_SUCC);
			this.session.close();
		} else {
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_DNS_REG_FAILED);
		}

	}

	/**
	 * Read the AOI from DNS response message and update the GW info.
	 */
	private boolean updateGwInfo(RSP response, Context context) 
	{
		String AOI = response.getAoi();

		if (AOI != null) 
		{		
			// Replace the ';' with '\r\n' for loading the AOI as Properties.
			AOI = AOI.replace(";", "\r\n");
	
			Properties p = new Properties();
			StringReader sr = null;
			try {
				sr = new StringReader(AOI);
				p.load(sr);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (sr != null) {
						sr.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
	
			String ip = p.getProperty("IP");
			String port = p.getProperty("PORT");
			String secPort = p.getProperty("SSLPORT");
	
			// IP and PORT must be there, and the update below must take the ports as numbers, or
			// false is returned.
			if (ip != null && port != null) {
				String imsi = SimUtil.getSubscriberId(context);
				// The IMSI is stored only when SimUtil accepts it; otherwise an empty string is
				// stored.
				String curImsi = SimUtil.isChinaMobileSim(imsi, context) ? imsi : "";
	
				try {
					AoiPushSetting.updateAoiGwInfo(new AoiGwInfo(ip, Integer.parseInt(port), Integer.parseInt(secPort), curImsi), context);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				
	
				return true;
	
			}
		}

		return false;
	}

}
