/*
 * Registers a silent per-app notification channel and returns a builder bound to it, for API 26
 * and later; the builder is created only after its channel exists.
 */
package com.cmcc.aoe.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

public class NotificationUtil {
    public static String TAG = "ServiceUtil";

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Notification.Builder createServiceNotificationBuilder(Context context) {
        String channelId = createServiceChannel(context);
        Notification.Builder builder = new Notification.Builder(context, channelId);

        return builder;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String createServiceChannel(Context context) {
        // The id is "SERVICE" plus the manifest app id, e.g. app id 123 gives "SERVICE123", so
        // apps sharing this code get separate channels; an empty app id leaves plain "SERVICE".
        String appId = AoeUtil.getAppIdFromManifest(context);
        String channelId = "SERVICE";
        if(!TextUtils.isEmpty(appId)){
            channelId = channelId + appId;
        }
        String channelName = "有推消息服务";
        // IMPORTANCE_NONE keeps notifications posted to this channel out of sight.
        int importance = NotificationManager.IMPORTANCE_NONE;

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setLightColor(Color.BLUE); // 设置呼吸灯颜色为蓝色
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // 锁屏时不显示

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }
}
