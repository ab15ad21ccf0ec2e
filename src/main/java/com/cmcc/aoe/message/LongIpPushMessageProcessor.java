/*
 * Routes messages arriving on a gateway connection. BYE closes the connection and raises the
 * gateway registration timeout event. NOTI pushes are deduplicated by client message id and handed
 * to the target app. RSP messages are dispatched by the method they answer. POST and PSTA
 * responses are matched to pending tasks in the shared pendingQueue by MSEQ, and their stored rows
 * and queue entries are removed once the app has been called back. A REG response drives the state
 * machine: 406 deletes push settings, 200 stores heartbeat, config and per-app tokens, 201 sends
 * an uplink SMS, and 195 clears the passkey.
 */
package com.cmcc.aoe.message;

import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcc.aoe.business.BusinessLogReporter;
import com.cmcc.aoe.business.BusinessScheduler;
import com.cmcc.aoe.config.Params;
import com.cmcc.aoe.connection.AoiGwConnection;
import com.cmcc.aoe.db.AoeApp;
import com.cmcc.aoe.db.AoeAppStore;
import com.cmcc.aoe.db.AoeDbHelper;
import com.cmcc.aoe.db.AoeTask;
import com.cmcc.aoe.db.AoeVersion;
import com.cmcc.aoe.db.AoeVersionDao;
import com.cmcc.aoe.db.NotiRecord;
import com.cmcc.aoe.db.NotiRecordStore;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.state.QueuedMessage;
import com.cmcc.aoe.push.PushNotificationHandler;
import com.cmcc.aoe.sdk.AoeHelperInternal;
import com.cmcc.aoe.service.AlarmHelper;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.ProcessorUtil;
import com.cmcc.aoe.util.SharedPreferencesUtils;
import com.cmcc.aoe.util.SimUtil;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.NotiPostBase;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;
import com.synolor.gegw.aoi.util.ByteUtil;

import org.json.JSONObject;

public class LongIpPushMessageProcessor implements MessageProcessor
{
	/**
	 * The connection whose context backs every database, preference and callback call here; it
	 * also owns the heartbeat and registration timers that responses cancel.
	 */
	private AoiGwConnection session;
	private final String tag = "LongIpPushMessageProcessor";

	public LongIpPushMessageProcessor(AoiGwConnection session) {
		this.session = session;
	}

	@Override
	public IAoiMessage process(final IAoiMessage msg)
	{
		// The numeric type is used only for the log line.
		int id = msg.getType().getValue();
		Log.showTestInfo(tag, "process id = " + id);
		
		// Stays null for BYE and RSP, so no reply is sent for them; NOTI supplies its own
		// acknowledgement and any other type gets a 418 response.
		IAoiMessage iAoiMsg = null;
		
		switch (msg.getType()) {
		case BYE:
			this.handleBye((BYE) msg);
			break;
		case NOTI:
			iAoiMsg = this.handleNoti((NOTI) msg);
			break;
		case RSP:
			this.dispatchResponse((RSP) msg);
			break;
		default:
			RSP rspMsg = msg.toResponse();
			rspMsg.setStatusCode(StatusCode._418);
			iAoiMsg = rspMsg;
			break;
		}

		return iAoiMsg;
	}

	/**
	 * handle RSP message from GEGW.
	 */
	public void dispatchResponse(RSP rsp) {
		// Used only for logging; an unmatched method is logged and otherwise ignored.
		int id = rsp.getFromMethod().getValue();
		Log.showTestInfo(tag, "processRSP id = " + id);
		switch (rsp.getFromMethod()) {
			case REG:
				this.handleRegResponse(rsp);
				break;
			case ACT:
				handleHeartbeatResponse(rsp);
				break;
			case POST:
				this.handlePostResponse(rsp);
				break;
			case PSTA:
				this.handlePstaResponse(rsp);
				break;
			case LOG:
				handleBusinessResponse(rsp);
				break;
			default:
				Log.showTestInfo(tag, "LongIpMessageProcessor RSP NOTHING EQUALS AOIMETHOD = "+id);
				break;
		}
	}

	
	
	private void handleHeartbeatResponse(RSP response) {
		// Only a 200 cancels the heartbeat timeout and records the time, so a failed heartbeat
		// leaves the timeout armed; the stored heart rows are deleted for every status.
		if (response.getStatusCode() == StatusCode._200) 
		{
			Log.showTestInfo(this.tag, "receiver heart respone");
			session.unregisterHeartTimeout();
			AoiPushSetting.PstSharedPreferences.setLastHeartbeatTime(session.getContext(), System.currentTimeMillis());
		} 
		else 
		{
			Log.showTestInfo(this.tag, "receiver heart respone===" + response.getStatusCode());
		}

		// clear message
		AoeDbHelper.getInstance(this.session.getContext()).deleteByType("heart");
	}
	
	
	/**
	 * Handle BYE message.
	 */
	private void handleBye(BYE bye) 
	{
		try {
			RSP rspMsg = bye.toResponse();
	
			// If sending the reply fails, the finally block still tears the connection down.
			session.send(rspMsg);
	
		} 
		catch (AOIException e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			// The connection is closed, the heartbeat unregistered, heart rows deleted and
			// AOI_GW_REG_TIMEOUT set, even when building or sending the reply threw.
			session.close();
			session.unregisterHeartbeat();
			
			// clear message
			AoeDbHelper.getInstance(this.session.getContext()).deleteByType("heart");
	
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_GW_REG_TIMEOUT);
		}
	}
	
	private void handleBusinessResponse(RSP rsp) {
		// A 200 finishes the report; on an error status it is finished only once BusinessScheduler
		// reports its retries exhausted, and otherwise is left unfinished.
		if (rsp.getStatusCode() == StatusCode._200) {
			BusinessScheduler.finishReport();
		} else {
			if (BusinessScheduler.isRetryExhausted()) {
				BusinessScheduler.finishReport();
			}
		}
	}
	

	private IAoiMessage handleNoti(NOTI msg) 
	{
		// Check gzip
		if (msg.getContentEncoding() == NotiPostBase.ContentEncoding.gzip) {
			// Content is unzipped in place first, so the data read below and passed to the app is
			// the decompressed payload.
			msg.setContent(ByteUtil.unGZip(msg.getContent()));
		}
		String appId = msg.getDstAppid();	
		// When a first app id is mapped for the received id, the push is delivered to that id and
		// the received id travels along as originAppId; otherwise originAppId stays null.
		String trustedAppId = AoeUtil.getFirstAppId(appId, this.session.getContext());
		String originAppId = null;

		// Use the first app id when one is mapped, keeping the received id as origin
		if (trustedAppId != null) {
			Log.showTestInfo("LongIpPushMessageProcessor", "firstAppid is not null");
			originAppId = appId;
			appId = trustedAppId;
		}
		
		String seq = msg.getClientMsgId();
		byte[] data = msg.getContent();
		int type = msg.getPushType();
		String pushProperty = msg.getPushProperty();
		
		// A null or empty target id is answered with 191 and nothing is delivered or recorded.
		if (appId == null || appId.isEmpty()) 
		{
			RSP rspMsg = msg.toResponse();
			rspMsg.setStatusCode(StatusCode._191);
			return rspMsg;
		} 
		else 
		{
			NotiRecordStore store = NotiRecordStore.getInstance(this.session.getContext());

			// Only a client message id not already in the store is delivered, so a repeated NOTI
			// reaches the app once but is still acknowledged below.
			if (store.find(seq) == null) 
			{
				// Old records are cleaned up before the new id is stored with the current time.
				store.cleanup();
				String timestamp = String.valueOf(System.currentTimeMillis());
				NotiRecord record = new NotiRecord(seq, timestamp);
				store.insert(record);

				try {
					// The task id check affects only logging; delivery below runs either way.
					if(TextUtils.isEmpty(PushNotificationHandler.getTaskId(pushProperty)))
					{
						Log.showTestInfo("LongIpPushMessageProcessor", "processNOTI taskID=" + msg.getTaskId());
					}
					Log.showTestInfo("LongIpPushMessageProcessor", "pushProperty=" + pushProperty + " ,getTaskId=" + msg.getTaskId());

					ProcessorUtil.callbackNoti(session.getContext(), appId, type, pushProperty, "notiResp", data, seq, originAppId);
				} catch (RemoteException e) {
					Log.showTestInfo("LongIpPushMessageProcessor", "callbackNOTI RemoteException:" + e.toString());
					// If the callback fails, the message is saved and a wakeup is issued instead
					// of being dropped.
					ProcessorUtil.saveAndWakeup(this.session.getContext(), appId, "notiResp", data, pushProperty, String.valueOf(type), seq, originAppId);
				}
			}
			// Both new and duplicate pushes get the same plain acknowledgement.
			return msg.toResponse();
		} 
	}
	
	/**
	 * Handle POST response.
	 */
	private void handlePostResponse(RSP response) 
	{
		// MSEQ is turned into the string key of the pending queue, e.g. MSEQ 12 becomes "12".
		String mSeq = response.getMSEQ() + "";
		QueuedMessage queuedMessage = AoiStateManager.pendingQueue.findById(mSeq);
		
		AoeTask task = null;
		if(queuedMessage != null){
			task = queuedMessage.getDbMessage();
		}
		// A response with no matching pending task is ignored, and nothing is deleted.
		if (task == null)
		{
			Log.showTestInfo("LongIpPushMessageProcessor", "DefaultMessageProcessor processPOST task is null");
			return;
		}
		
		try 
		{
			String statusCode = response.getStatusCode().toString();
			if (response.getStatusCode() == StatusCode._200) 
			{
				// Business log tasks go to BusinessLogReporter instead of an app callback, and the
				// early return skips the database cleanup at the end of the method.
				if(task.getAppId().equals(Params.BUSINESS_APPID)){
					AoiStateManager.pendingQueue.removeById(task.getSequence());
					
					BusinessLogReporter.onReportSuccess();
					return;
				}else {
					ProcessorUtil.callbackResult(session.getContext(), task.getAppId(), "POSTSUCC", task.getData(), statusCode);
				}
			} 
			else 
			{
				Log.showTestInfo("LongIpPushMessageProcessor", "POSTRSP error code:" + response.getStatusCode().value() + " - " + response.getStatusCode().getDesc());
				if(task.getAppId().equals(Params.BUSINESS_APPID)){
					AoiStateManager.pendingQueue.removeById(task.getSequence());
					
					// On failure the task data is handed back as a string so the reporter can
					// handle the unsent log.
					BusinessLogReporter.onReportFailed(this.session.getContext(), new String(task.getData()));
					
					return;
				}else {
					ProcessorUtil.callbackResult(session.getContext(), task.getAppId(), "POSTFAILD", task.getData(), statusCode);
				}
			}
		} 
		catch (RemoteException e) 
		{
			Log.showTestInfo("LongIpPushMessageProcessor", "callres err:" + e.getMessage());
			// A failed app callback stores the result for later, and the cleanup below still runs.
			ProcessorUtil.saveAndWakeup(this.session.getContext(), task.getAppId(), task.getType(), task.getData(), null, null, null, null);
		}

		// The task sequence serves as the row type, so only this task's stored row is removed.
		AoeDbHelper.getInstance(this.session.getContext()).deleteByType(task.getSequence());
		AoiStateManager.pendingQueue.removeById(mSeq);
	}
	
	/**
	 * Handle PSTA response.
	 */
	private void handlePstaResponse(RSP response) 
	{
		String mSeq = response.getMSEQ() + "";
		QueuedMessage queuedMessage = AoiStateManager.pendingQueue.findById(mSeq);
		
		AoeTask task = null;
		if(queuedMessage != null){
			task = queuedMessage.getDbMessage();
		}
		
		if (task == null) 
		{
			Log.showTestInfo("LongIpPushMessageProcessor", "DefaultMessageProcessor processPSTA task is null");
			return;
		}
		
		try 
		{
			String statusCode = response.getStatusCode().toString();
			if (response.getStatusCode() == StatusCode._200) 
			{
				// Unlike POST, the payload handed back is the task type's bytes, not the task
				// data.
				ProcessorUtil.callbackResult(session.getContext(), task.getAppId(), "PSTASUCC", task.getType().getBytes(), statusCode);
			} 
			else 
			{
				Log.showTestInfo("LongIpPushMessageProcessor", "PSTARSP error Code:" + response.getStatusCode().value() + " - " + response.getStatusCode().getDesc());
				ProcessorUtil.callbackResult(session.getContext(), task.getAppId(), "PSTAFAILD", task.getType().getBytes(), statusCode);
			}
		}
		catch (RemoteException e) 
		{
			Log.showTestInfo("LongIpPushMessageProcessor", "psta err:" + e.getMessage());
			ProcessorUtil.saveAndWakeup(this.session.getContext(), task.getAppId(), task.getType(), task.getData(), null, null, null, null);
		}

		AoeDbHelper.getInstance(this.session.getContext()).deleteByType(task.getSequence());
		AoiStateManager.pendingQueue.removeById(mSeq);
	}
	
	/**
	 * Handle Registration response.
	 */
	private void handleRegResponse(RSP response)
	{
		// The reg timeout is unregistered first, for every status.
		session.unregisterRegTimeout();
		
		// 406 ends this registration: the pending uninstall is failed, reg data cleared, the
		// connection closed, push settings deleted and the DNS registration timeout event raised.
		if (response.getStatusCode() == StatusCode._406) 
		{
			Log.showTestInfo("LongIpPushMessageProcessor", "receive 406,REGRSP is Success...");

			// callback to app
			String mSeq = response.getMSEQ() + "";
			QueuedMessage queuedMessage = AoiStateManager.pendingQueue.findById(mSeq);
			if (queuedMessage != null) 
			{
				AoeTask task = queuedMessage.getDbMessage();
				String action = task.getType();
				
				// Only an uninstallApp task is told of the failure, with code -1.
				if ("uninstallApp".equals(action)) {
					try 
					{
						ProcessorUtil.callbackErrorCode(this.session.getContext(), task.getAppId(), -1);
	
						AoiStateManager.pendingQueue.removeByType(task.getType());
	
					} 
					catch (RemoteException e1) 
					{
						Log.showTestInfo("LongIpPushMessageProcessor", "reg406 err:" + e1.getMessage());
						e1.printStackTrace();
					}
				}
			}
			
			// clear message
			AoeDbHelper.getInstance(this.session.getContext()).deleteByType("reg");
			// Stored reg rows and queued reg entries are both cleared, so neither is resent.
			AoiStateManager.pendingQueue.removeByType("reg");
			
			// close Connection
			this.session.close();
			// clean up local data
			AoiPushSetting.delete(this.session.getContext());

			// change the states
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_DNS_REG_TIMEOUT);
		} 
		else if (response.getStatusCode() == StatusCode._200) 
		{
			//Set ua_info_state to 1
			SharedPreferencesUtils.setParam(session.getContext(), SharedPreferencesUtils.SP_UA_INFO_STATE, "1");
			Log.showTestInfo("LongIpPushMessageProcessor", "receive 200,REGRSP is Success...");
			
			// save token					
			String token = response.getToken();
			
			// A zero or negative heartbeat is stored as 0, e.g. -5 becomes 0.
			int heart = response.getHb();
			if(heart <= 0){
				heart = 0;
			}
			AoiPushSetting.updateHeartBeatTime(heart,this.session.getContext());
			
			// read the reg interval and retry count from the CNF
			try 
			{
				// CNF is expected as JSON whose "reg" value is parsed again as JSON holding
				// interval and retry; both are read before either is saved, so a missing key or
				// bad JSON skips both and is only logged.
				String cnf = response.getCnf();
				
				JSONObject cnfObject = new JSONObject(cnf);
				
				String reg = cnfObject.getString("reg");
				
				JSONObject regObject = new JSONObject(reg);
				
				String interval = regObject.getString("interval");
				
				String retry = regObject.getString("retry");
				
				AoiPushSetting.updateInterval(interval, this.session.getContext());
				
				AoiPushSetting.updateRetry(retry, this.session.getContext());
			}
			catch (Exception e) 
			{
				Log.showTestInfo("LongIpPushMessageProcessor",  "CNF ERROR");
				
			}
			
			//change the state if gw is reging
			if (AoiStateManager.stateMachine.getState().getServiceState() == AoiDnsEvent.AOI_GW_REGING) {
				AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN);
			}

			// With no token, a pending uninstall is reported with code 0 and every queued
			// uninstallApp entry is removed.
			if (TextUtils.isEmpty(token)) {
				Log.showTestInfo("LongIpPushMessageProcessor", "token null");
				String mSeq = response.getMSEQ() + "";
				QueuedMessage queuedMessage = AoiStateManager.pendingQueue.findById(mSeq);
				if (queuedMessage != null) {
					AoeTask task = queuedMessage.getDbMessage();
					String action = task.getType();

					if ("uninstallApp".equals(action)) {
						try {
							ProcessorUtil.callbackErrorCode(
									this.session.getContext(), task.getAppId(), 0);
						} catch (RemoteException e1) {
							Log.showTestInfo("LongIpPushMessageProcessor",
									"reg,uninstall err:" + e1.getMessage());
							e1.printStackTrace();
						}
					}
				}
				AoiStateManager.pendingQueue.removeByType("uninstallApp");
			} else {
				// Each parsed pair is read as [app id, token].
				String[][] ret = ProcessorUtil.parsePairs(token);

				for (int i = 0; i < ret.length; i++) {
					String itoken = ret[i][1];
					String trueAppId = ret[i][0];
					String anAppId = AoeUtil.getFirstAppId(trueAppId, this.session.getContext());
					String InAppId = null;
					// A mapped first app id becomes the key for storage and callback, with the
					// received id kept as extra; without a mapping the extra is null.
					if (anAppId == null) {
						anAppId = trueAppId;
					} else {
						InAppId = trueAppId;
					}
					

					// store token to DB
					AoeAppStore store = AoeAppStore.getInstance(this.session.getContext());
					AoeApp app = store.getByAppId(anAppId);
					Log.showTestInfo("LongIpPushMessageProcessor", "findoutapp:" + anAppId + "," + app);
					// An existing app gets the new token; otherwise a record is created only if a
					// version entry gives its package name, and the token is still saved and
					// called back either way.
					if (app != null) 
					{
						app.setToken(itoken);
						app.setExtra(InAppId);
						store.updateApp(app);
						Log.showTestInfo("LongIpPushMessageProcessor", "update:" + anAppId + "," + app);
					}
					else
					{
						AoeVersion aoeVersion = AoeVersionDao.getInstance(this.session.getContext()).getByAppId(anAppId);
						if(aoeVersion != null)
						{
							app = new AoeApp(anAppId, aoeVersion.getPkgName(), itoken);

							app.setExtra(InAppId);

							Log.showTestInfo("LongIpPushMessageProcessor", "addapp:" + anAppId + "," + app);
							store.insertApp(app);
						}
						else
						{
							Log.showTestInfo("LongIpPushMessageProcessor", "warn findversion null:" + anAppId + "," + app);
						}
					}
					
					AoeHelperInternal.getInstance().saveTokenInfo(anAppId, itoken);

					try 
					{
						ProcessorUtil.callbackReg(this.session.getContext(), anAppId, "reg", itoken, InAppId);
					} 
					catch (RemoteException e) 
					{
						Log.showTestInfo("LongIpPushMessageProcessor", "callreg err:" + e.getMessage());
						// On callback failure the token is saved as bytes and the app woken,
						// keeping the mapped id as origin.
						ProcessorUtil.saveAndWakeup(this.session.getContext(), anAppId, "reg", itoken.getBytes(), null, null, null, InAppId);
						e.printStackTrace();
					}
				}
				AlarmHelper.getInstance(this.session.getContext()).registerRegSucceed();
				if(!BusinessScheduler.isReportDisabled())
				{
					String lastScheduleTime = BusinessScheduler.getPendingReport();
					boolean shouldReport = false;
					// A business report is queued only when a pending report exists and the
					// schedule time is positive.
					if (!"".equals(lastScheduleTime) && BusinessScheduler.getScheduleTime() > 0) {
						shouldReport = true;
					}
					
					if (shouldReport) 
					{
						AoeTask pshTask = new AoeTask();
						pshTask.setSessionId("99");
						// The business app id makes the POST response for this task take the
						// BusinessLogReporter branch in handlePostResponse.
						pshTask.setAppId(Params.BUSINESS_APPID);
						pshTask.setData(lastScheduleTime.getBytes());
						pshTask.setType("log");
						pshTask.setDeadline(AoeUtil.getTimestampPlus30Seconds());
						pshTask.setPackageName(AoeUtil.getAppPackageName(this.session.getContext()));

						QueuedMessage queuedMessage = new QueuedMessage();
						queuedMessage.setRequestId(pshTask.getSequence());
						queuedMessage.setSessionId(pshTask.getSessionId());
						queuedMessage.setDbMessage(pshTask);
						
						MsgConverter converter = new MsgConverter();
						// The task is converted to a protocol message before queueing, so the send
						// queue holds both the stored task and the message to send.
						queuedMessage.setAoiMessage(converter.convert(pshTask, this.session.getContext()));
						// put to queue at last.
						AoiStateManager.sendQueue.enqueue(queuedMessage);
					}
				}
			}
			
			// Runs for every 200, with or without tokens, before the reg rows and queue entries
			// are cleared.
			AoiPushSetting.updateFusionREG("reg", this.session.getContext());
			
			// clear message
			AoeDbHelper.getInstance(this.session.getContext()).deleteByType("reg");
			AoiStateManager.pendingQueue.removeByType("reg");
		} 
		else if (response.getStatusCode() == StatusCode._201) 
		{
			//发送上行短信到gateway
			try
			{
				Log.showTestInfo("LongIpPushMessageProcessor", "receive 201,send uplink SMS message..");
				boolean readLId = AoeUtil.checkAoeServiceConfig(this.session.getContext());
				String lid = AoiPushSetting.readLidFace(this.session.getContext(), readLId, null);
				StringBuilder upLinkSms = new StringBuilder();
				// The SMS body has the form "ZCAOI:LID=<lid>;IMSI=<subscriber id>".
				upLinkSms.append("ZCAOI:")
						.append("LID=")
						.append(lid)
						.append(";IMSI=")
						.append(SimUtil.getSubscriberId(this.session.getContext()));
	
				AoeUtil.sendSmsToGateway(this.session.getContext(), upLinkSms.toString());
			}
			catch(Exception e)
			{
				// Any failure building or sending the SMS is only logged, with no state change.
				Log.showTestInfo("LongIpPushMessageProcessor", "receive 201,send uplink SMS Exception："+e.getMessage());
			}
		}
		else if(response.getStatusCode() == StatusCode._195)
		{
			Log.showTestInfo("LongIpPushMessageProcessor", "receive 195,Remove the passkey");
			
			if(this.session != null)
			{
				// The stored passkey is replaced with an empty string before the state moves to
				// AOI_PASSKEY_GETTING.
				AoiPushSetting.updateAoiGwPasskey(this.session.getContext(), "");
			}
			
			//设置状态为  AOI_PASSKEY_GETTING
			AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_PASSKEY_GETTING);
		}
	}
}
