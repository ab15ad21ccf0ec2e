/*
 * Stand-in for the phone vendor's push SDK: how its notifications are built; the app leaves it as
 * it is.
 */
package com.meizu.cloud.pushsdk.notification;

public class PushNotificationBuilder {
}
