/*
 * Stand-in for the phone vendor's push SDK: the status of a request; the app only logs it.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
}
