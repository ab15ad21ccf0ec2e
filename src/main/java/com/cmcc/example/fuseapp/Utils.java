/*
 * Collects static helpers for a demo app: reading an app id from manifest metadata, keeping
 * strings in one private preferences file, opening ResultActivity with a type code and optional
 * text, zipping a file or folder tree, posting a notification and formatting timestamps. The TYPE_
 * codes travel through showResult under INTENT_TYPE, so ResultActivity can tell which action
 * produced the result. getString, putString and removeString share the file named by
 * DEMO_SP_FILENAME, so a value written by one is seen by the others. showNoti calls getAppid and
 * uses its value as the notification channel id.
 */
package com.cmcc.example.fuseapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.cmcc.aoe.sdk.AoiSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 测试相关工具
 */
public class Utils {

    /**
     * Every preference helper opens this same file in MODE_PRIVATE, so renaming it leaves earlier
     * stored tokens and flags behind in the old file.
     */
    private static final String DEMO_SP_FILENAME = "local";

    /** 主动取Token保存Key */
    public static final String SP_TOKEN = "token";

    /** 是否开启透传短信 */
    public static final String SP_BINARY_SMS = "binary_sms";

    /** intent 获取触发类型*/
    public static final String INTENT_TYPE = "action_type";
    
    /** intent 获取触发结果*/
    public static final String INTENT_RESULT = "intent_result";
    
    public static final String UMC_RESULT = "umc_result";

    /** 启动的类型 */
    /** 获取token时*/
    public static final int TYPE_AOE_TOKEN = 10001;
    /**
     * These codes are compared by the receiver of INTENT_TYPE, so any new code must stay distinct
     * from the 10001 to 10007 run.
     */
    public static final int TYPE_SSO_TOKEN = 10002;
    public static final int TYPE_AOE_STATE = 10003;
    public static final int TYPE_SSO_STATE = 10004;
    public static final int TYPE_HELP = 10005;
    public static final int TYPE_CUSTOM_NOTY = 10006;
    public static final int TYPE_SMS_DATA = 10007;
    
    /**
     * 检查当前环境
     */
    public static String checkEnv() {
        // The label comes from the SDK's test flag, which is read on every call.
        if (AoiSDK.isTest()) {
            return "测试环境";
        }
        return "正式环境";
    }
    
    /**
     * 获取AppID
     */
    public static String getAppid(Context ctx) {
        String appid = null;
        try {
            // GET_META_DATA is required, because without it the returned metaData bundle is null.
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            appid = info.metaData.getString("appid_with_aoe");
            // Keeps the text after the first '(' and drops the final character, so "abc(123)"
            // gives "123". With no '(' at all, indexOf returns -1 and the whole value minus its
            // last character is kept.
            appid = appid.substring(appid.indexOf("(") + 1, appid.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appid;
    }

    /**
     * 获取存储的值
     */
    public static String getString(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences(DEMO_SP_FILENAME, Context.MODE_PRIVATE);
        // An absent key reads as an empty string, never null.
        return sp.getString(key, "");
    }

    public static boolean putString(Context ctx, String key, String value) {
        SharedPreferences sp = ctx.getSharedPreferences(DEMO_SP_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns whether the write reached storage, and that
        // result is passed back to the caller.
        return editor.commit();
    }

    public static boolean removeString(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences(DEMO_SP_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        return editor.commit();
    }

    /**
     * 显示结果
     */
    public static void showResult(Context ctx, int type, String value) {
        Intent intent = new Intent(ctx, ResultActivity.class);
        intent.putExtra(INTENT_TYPE, type);
        // Null or empty text leaves INTENT_RESULT unset, so the receiver finds no extra rather
        // than an empty string.
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(INTENT_RESULT, value);
        }
        // ctx may be a service or application context, and starting an activity from one without
        // NEW_TASK throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Entry names are relative to the source's parent, so zipping /a/logs produces entries such as
     * logs/x.txt.
     */
    public static void zipFolder(String srcFilePath, String zipFilePath) throws Exception {
        File zipFile = new File(zipFilePath);
        // Any archive already at the target is deleted before the stream opens the path again.
        if (zipFile.exists()) {
            zipFile.delete();
        }
        ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipFilePath));
        try {
            File file = new File(srcFilePath);
            // A missing source returns before finish, but the finally block still closes the
            // output file that was already created.
            if (!file.exists()) {
                return;
            }
            zipFiles(file.getParent() + File.separator, file.getName(), outZip);
            outZip.finish();
        } finally {
            outZip.close();
        }
    }

    /**
     * Recurses through the tree. folderPath stays fixed as the base while filePath grows, so each
     * entry name is the path below that base.
     */
    private static void zipFiles(String folderPath, String filePath,
                                 ZipOutputStream zipOut) throws Exception {
        if (zipOut == null) {
            return;
        }
        File file = new File(folderPath + filePath);
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(filePath);
            FileInputStream inputStream = new FileInputStream(file);
            zipOut.putNextEntry(zipEntry);
            int len;
            // Copies in chunks of up to 100000 bytes until read returns -1.
            byte[] buffer = new byte[100000];
            while ((len = inputStream.read(buffer)) != -1) {
                zipOut.write(buffer, 0, len);
            }
            inputStream.close();
            zipOut.closeEntry();
        } else {
            String fileList[] = file.list();
            // An empty folder gets its own entry ending in a separator, which is how zip marks a
            // directory, so it survives extraction. A non-empty folder appears only through its
            // children.
            if (fileList.length <= 0) {
                ZipEntry zipEntry = new ZipEntry(filePath + File.separator);
                zipOut.putNextEntry(zipEntry);
                zipOut.closeEntry();
            }
            for (int i = 0; i < fileList.length; i++) {
                zipFiles(folderPath, filePath + File.separator + fileList[i], zipOut);
            }
        }
    }

    /**
     * 弹出通知
     */
    public static void showNoti(Context ctx, String title, String value) {
        // The id falls in 0..999, so repeated calls usually add separate notifications, but a
        // collision makes the later one replace the earlier.
        int reqid = (int)(Math.random() * 1000);
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The builder below must name the same id, here the app
        // id, and creating a channel that already exists on each call is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getAppid(ctx), "通知", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setShowBadge(true);
            channel.setDescription("透传消息");
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, getAppid(ctx));//创建NotificationCompat.Builder对象
        builder.setAutoCancel(true);//点击之后通知自动消失
        builder.setSmallIcon(android.R.mipmap.sym_def_app_icon);//设置小图标
        builder.setContentTitle(title);//设置通知标题
        builder.setContentText(value);//设置通知内容
        // The package name is written into the resource URI, so it resolves only within that
        // package.
        String path = "android.resource://com.cmcc.example.fuseapp/raw/sound_long_mp3";
        builder.setSound(Uri.parse(path));
        builder.setDefaults(Notification.DEFAULT_ALL);
        // Android reads this array as alternating off and on durations in milliseconds, starting
        // with an initial wait. Every entry is about three seconds, so the pattern runs for
        // minutes.
        builder.setVibrate(new long[]{3000, 3000, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3000, 3000,
                3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3000, 3090, 3090, 3090, 3090, 3090,
                3090, 3090, 3090, 3090, 3090, 3090, 3000, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090,
                3090, 3000, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090, 3000, 3090, 3090, 3090,
                3090, 3090, 3090, 3090, 3090, 3090, 3090, 3090});
        // This priority affects ranking only below API 26; from API 26 the channel's
        // IMPORTANCE_DEFAULT applies.
        builder.setPriority(Notification.PRIORITY_MAX);
        Notification notification = builder.build();
        manager.notify(reqid, notification);
    }

    /**
     * 格式化时间
     */
    public static String formatTime(long time) {
        // Twelve digits to the minute in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        // For example, time 0 in UTC gives 197001010000.
        return sdf.format(new Date(time));
    }
}
