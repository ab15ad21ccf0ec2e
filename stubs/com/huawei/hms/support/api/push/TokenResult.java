/*
 * Stand-in for the phone vendor's push API: the answer to a token request; the app only logs it.
 */
package com.huawei.hms.support.api.push;

public class TokenResult {
}
