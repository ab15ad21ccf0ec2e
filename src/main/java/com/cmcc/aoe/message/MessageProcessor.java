package com.cmcc.aoe.message;

import com.synolor.gegw.aoi.protocol.IAoiMessage;

/**
 * Implementations return the reply to send back, or null when no reply is due.
 */
public interface MessageProcessor {
	
	/**
	 * Process incoming messages from gegw.
	 */
	public IAoiMessage process(IAoiMessage aoiMessage);
}
