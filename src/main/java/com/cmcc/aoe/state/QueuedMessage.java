/*
 * Carries one outgoing message through MessageQueue: a request id that removeById and findById
 * match on, a session id, the protocol message, and an AoeTask whose type and app id the queue's
 * other lookups compare. It is a plain mutable holder without synchronization.
 */
package com.cmcc.aoe.state;

import com.cmcc.aoe.db.AoeTask;
import com.synolor.gegw.aoi.protocol.IAoiMessage;

public class QueuedMessage {
    private String requestId;
    private String sessionId;
    private IAoiMessage aoiMessage;
    private AoeTask dbMessage;

    public String getRequestId() {
		return requestId;
	}

    public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

    public String getSessionId() {
		return sessionId;
	}

    public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

    public IAoiMessage getAoiMessage() {
		return aoiMessage;
	}

    public void setAoiMessage(IAoiMessage aoiMessage) {
		this.aoiMessage = aoiMessage;
	}

    public AoeTask getDbMessage() {
		return dbMessage;
	}

    public void setDbMessage(AoeTask dbMessage) {
		this.dbMessage = dbMessage;
	}
}
