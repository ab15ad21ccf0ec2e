/*
 * Holds one snapshot of the connection status: a service or registration event, a socket state
 * with its disconnect reason, send and retry flags, and a category naming which of the two states
 * was set last. Every accessor is synchronized on the instance, so AoeStateMachine can lock the
 * same object to make a check followed by a set atomic. The copy constructor gives observers a
 * snapshot of their own, and stateToCode turns an event into a numeric status code.
 */
package com.cmcc.aoe.state;

public class AoeState { 
	private AoiDnsEvent serviceState; 
	private SocketState socketState; 
	private DisconnectReason disconnectReason; 
	private boolean sendEnabled; 
	private boolean retryEnabled; 
	private StateCategory category;

	public AoeState(AoiDnsEvent serviceState, SocketState socketState,
			DisconnectReason disconnectReason, boolean sendEnabled,
			boolean retryEnabled, StateCategory category) {
		this.serviceState = serviceState;
		this.socketState = socketState;
		this.disconnectReason = disconnectReason;
		this.sendEnabled = sendEnabled;
		this.retryEnabled = retryEnabled;
		this.category = category;
	} 

	/**
	 * Copies field by field, so later changes to src do not show in the copy.
	 */
	public AoeState(AoeState src) {
		this.serviceState = src.serviceState;
		this.socketState = src.socketState;
		this.disconnectReason = src.disconnectReason;
		this.sendEnabled = src.sendEnabled;
		this.retryEnabled = src.retryEnabled;
		this.category = src.category;
	} 

	public synchronized StateCategory getCategory() {
		return category;
	} 

	public synchronized void setCategory(StateCategory category) {
		this.category = category;
	} 

	public synchronized AoiDnsEvent getServiceState() {
		return serviceState;
	} 

	/**
	 * Also marks the category EBusiness, just as setSocketState marks ESocket; setDisconnectReason
	 * leaves the category alone.
	 */
	public synchronized void setServiceState(AoiDnsEvent serviceState) {
		this.serviceState = serviceState;
		setCategory(StateCategory.EBusiness);
	} 

	public synchronized SocketState getSocketState() {
		return socketState;
	} 

	public synchronized void setSocketState(SocketState socketState) {
		this.socketState = socketState;
		setCategory(StateCategory.ESocket);
	} 

	public synchronized DisconnectReason getDisconnectReason() {
		return disconnectReason;
	} 

	public synchronized void setDisconnectReason(
			DisconnectReason disconnectReason) {
		this.disconnectReason = disconnectReason;
	} 

	public synchronized void setSendEnabled(boolean sendEnabled) {
		this.sendEnabled = sendEnabled;
	} 

	public synchronized void setRetryEnabled(boolean retryEnabled) {
		this.retryEnabled = retryEnabled;
	} 

	public enum StateCategory { 
		ENone, EBusiness, ESocket 
	} 

	/**
	 * Codes group by stage: 2010s for DNS registration, 2020s for the passkey and 2030s for the
	 * gateway. Within those stages a final 0 is success, 1 in progress, 2 failure and 3 timeout,
	 * so AOI_PASSKEY_GET_TIMEOUT gives 2023. Both network events give 3001, and any value not
	 * listed keeps 0.
	 */
	public static int stateToCode(AoiDnsEvent state) {
		int code = 0; 
		switch (state) { 
		case AOE_SERVICE_RUNNED: 
			code = 1000; 
			break;
		case AOE_SERVICE_NOT_RUNNED: 
			code = 1001; 
			break;
		case AOI_DNS_REGING: 
			code = 2011; 
			break;
		case AOI_DNS_REG_SUCC: 
			code = 2010; 
			break;
		case AOI_DNS_REG_FAILED: 
			code = 2012; 
			break;
		case AOI_DNS_REG_TIMEOUT: 
			code = 2013; 
			break;
		case AOI_PASSKEY_GETTING: 
			code = 2021; 
			break;
		case AOI_PASSKEY_GET_SUCC: 
			code = 2020; 
			break;
		case AOI_PASSKEY_GET_FAILED: 
			code = 2022; 
			break;
		case AOI_PASSKEY_GET_TIMEOUT: 
			code = 2023; 
			break;
		case AOI_GW_REGING: 
			code = 2031; 
			break;
		case AOI_GW_DATA_CONNECTION_OPEN: 
			code = 2030; 
			break;
		case AOI_GW_REG_TIMEOUT: 
			code = 2033; 
			break;
		case NETWORK_AVAILABLE: 
		case NETWORK_NOT_AVAILABLE: 
			code = 3001; 
			break;
		}

		return code; 
	} 
}
