/*
 * Stand-in for the phone vendor's mobile services agent: the result of connecting, 0 on success.
 */
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
	void onConnect(int rst);
}
