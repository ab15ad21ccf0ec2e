/*
 * Builds the Messages sent to the push service and starts the keep-alive executables. Every
 * message builder puts the app id and package name into a Bundle, sets replyTo so the service can
 * answer through the caller's Messenger, and picks the message type with Message.obtain.
 * startKeepAliveProcesses copies two executables for the device's CPU from assets into the app's
 * files directory, makes them executable and runs them with the package name and, from API 17 on,
 * the user serial number.
 */
package com.cmcc.aoe.service;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.cmcc.aoe.sdk.AOEMessageType;
import com.cmcc.aoe.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * helper of service
 */
public class AoeHelper {
    /**
     * Both checks accept every package name.
     */
    public static boolean isAllowedSender(String packageName) {
        return true;
    }

    public static boolean isAllowedCaller(String packageName) {
        return true;
    }

    public static Message newRegisterMessage(Messenger replyMessenger, String appId, String packageName) {
        /* Create the message (empty) */
        Message message = Message.obtain(null, AOEMessageType.AOE_MESSAGE_REG, 0, 0);

        /* Create a bundle with the data */
        Bundle bundle = new Bundle();

        bundle.putString("appid", appId);
        bundle.putString("packageName", packageName);
        message.replyTo = replyMessenger;
        message.setData(bundle);
        return message;
    }

    public static Message newStatusMessage(Messenger replyMessenger, String appId, String packageName) {
        Bundle bundle = new Bundle();

        bundle.putString("appid", appId);
        bundle.putString("packageName", packageName);

        Message message = Message.obtain(null, AOEMessageType.AOE_MESSAGE_APP_REREG, 0, 0);
        message.replyTo = replyMessenger;
        message.setData(bundle);
        return message;
    }

    /**
     * The caller's msgtype is passed as arg1 of an event message.
     */
    public static Message newActionMessage(Messenger replyMessenger, String appId, int msgtype, String packageName) {
        /* Create a bundle with the data */
        Bundle bundle = new Bundle();

        bundle.putString("appid", appId);
        bundle.putString("packageName", packageName);

        Message message = Message.obtain(null, AOEMessageType.AOE_MESSAGE_EVENT, msgtype, 0);
        message.replyTo = replyMessenger;
        message.setData(bundle);
        return message;
    }

    public static Message newTpAuthMessage(Messenger replyMessenger, String osName, String appId, String tpAppId,
                                           String tpToken, int action, String packageName) {
        Bundle bundle = new Bundle();

        bundle.putString("appid", appId);
        bundle.putString("packageName", packageName);

        bundle.putString("tpappid", tpAppId);
        bundle.putString("tptoken", tpToken);
        bundle.putString("osname", osName);
        bundle.putInt("flag", action);

        // arg1 is fixed to the third-party push event, and the caller's action goes into the
        // bundle as "flag".
        Message message = Message.obtain(null, AOEMessageType.AOE_MESSAGE_EVENT, AOEMessageType.AOE_MESSAGE_EVENT_TP_PUSH, 0);
        message.replyTo = replyMessenger;
        message.setData(bundle);
        return message;
    }

    private static File extractAssetExecutable(Context context, String assetName, String subDir) {
        String destPath = context.getFilesDir() + "/" + assetName;

        File extractDown = new File(destPath);
        // An already-extracted file is reused as it is, so a changed asset replaces it only after
        // the old file is deleted.
        if (extractDown.exists()) {
            return extractDown;
        }
        try {
            InputStream in = context.getAssets().open(subDir + assetName);

            FileOutputStream out = new FileOutputStream(destPath);
            // Copies in 16 KB chunks until read returns no more bytes; the finally block closes
            // both streams even when a write fails.
            byte[] buff = new byte[16 * 1024];
            int read = 0;
            try {
                while ((read = in.read(buff, 0, buff.length)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }

            extractDown = new File(destPath);
            if (extractDown.exists()) {
                return extractDown;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.showTestInfo("AoeHelper", "Exception:" + e.getMessage());
            // a partial copy is not kept, so the next start extracts it again
            new File(destPath).delete();
        }
        // Returns null when the copy throws or the file is missing afterwards.
        return null;
    }

    public static void startKeepAliveProcesses(Context context) {
        String packageName = context.getPackageName();
        // Arguments start with a space so they can be appended straight to the executable path,
        // for example " pkg 0".
        String params = " " + packageName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params += " " + getUserSerialNumber(context);
        }

        // use the appropriate executable for architecture
        String subDir = "";
        // Build.CPU_ABI chooses the asset folder: "x86/" for x86 devices, the asset root
        // otherwise.
        if (Build.CPU_ABI.startsWith("x86")) {
            subDir = "x86/";
        }

        File extractDown = extractAssetExecutable(context, "com.cmcc.aoe.keepalive", subDir);
        try {
            // chmod runs and is waited for before launch, because the copied file does not start
            // out executable. A null from extraction makes getAbsolutePath throw; the catch logs
            // it and that executable is skipped.
            String command = "/system/bin/chmod 755 " + extractDown.getAbsolutePath();
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command).waitFor();
            runtime.exec(extractDown.getAbsolutePath() + params);
        } catch (Exception e) {
            Log.showTestInfo("AoeHelper", e.getMessage());
        }
        // Blocks the calling thread for one second between the two launches.
        SystemClock.sleep(1000);
        File extractPie = extractAssetExecutable(context, "com.cmcc.aoe.keepalive.pie", subDir);
        try {
            String command = "/system/bin/chmod 755 " + extractPie.getAbsolutePath();
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command).waitFor();
            runtime.exec(extractPie.getAbsolutePath() + params);
        } catch (Exception e) {
            Log.showTestInfo("AoeHelper", e.getMessage());
        }
    }

    /**
     * Returns the serial number for the current user as text, for example "0", or null when there
     * is no user manager or the call fails.
     */
    private static String getUserSerialNumber(Context context) {
        // Get serial number of this user for system.
        String serial = null;
        Object userMgr = context.getSystemService(Context.USER_SERVICE);

        if (userMgr == null) {
            Log.d("AoeHelper", "no user manager");
            return null;
        }

        try {
            // Process.myUserHandle and UserManager.getSerialNumberForUser are reached by
            // reflection; startKeepAliveProcesses calls this only on API 17 and above.
            Object userHandle = android.os.Process.class.getMethod("myUserHandle", (Class[]) null)
                    .invoke(android.os.Process.class, (Object[]) null);

            long serialNumber = (Long) userMgr.getClass()
                    .getMethod("getSerialNumberForUser", userHandle.getClass()).invoke(userMgr, userHandle);

            serial = String.valueOf(serialNumber);
        } catch (NoSuchMethodException e) {
            Log.e("AoeHelper", "getU errr:", e);
        } catch (IllegalArgumentException e) {
            Log.e("AoeHelper", "getU errr:", e);
        } catch (IllegalAccessException e) {
            Log.e("AoeHelper", "getU errr:", e);
        } catch (InvocationTargetException e) {
            Log.e("AoeHelper", "getU errr:", e);
        } catch (Exception e) {
            Log.e("AoeHelper", "getU errr:", e);
        }
        return serial;
    }
}
