/*
 * Gathers Wi-Fi and network details: a reference-counted Wi-Fi lock kept in a static field,
 * connection checks, the SSID, and the device MAC address found through several fallbacks.
 * getMacAddress picks a strategy by API level, chaining WifiInfo, the wlan0 and eth0 sysfs files,
 * the network interface list and busybox output. getHashedMac combines the WifiInfo MAC with the
 * current time and hashes it through HashUtil. Many readers swallow exceptions and return empty
 * strings or null instead of throwing.
 */
package com.cmcc.aoe.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Timestamp;
import java.util.Enumeration;

public class WifiUtil {

    /**
     * Shared between acquireWifiLock and releaseWifiLock; created lazily and set back to null when
     * its last hold is released.
     */
    private static WifiManager.WifiLock wifiLock = null;
    /**
     * 获取一个WifiLock，用于让Wifi保持不断开
     *
     * @param context 上下文环境
     * @param obj 一个标记，可以是任意对象
     */
    public static void acquireWifiLock(Context context, Object obj) {
        // Only the first call after the field is cleared creates the lock, so the tag comes from
        // that caller's obj class name; a null obj then throws.
        if(wifiLock == null) {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(obj.getClass().getCanonicalName());
            // Reference counting means each acquire needs its own release before the lock is
            // dropped; two acquires followed by one release still hold it.
            wifiLock.setReferenceCounted(true);
        }

        try {
            Log.d("WifiUtil", "Acquiring wifi lock");
            wifiLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放之前获取的WifiLock
     */
    public static void releaseWifiLock() {
        if(wifiLock != null) {
            Log.d("WifiUtil", "release wifi lock");
            //如果WifiLock被占用，则释放
            if (wifiLock.isHeld()) {
                try {
                    wifiLock.release();
                    // The field is cleared once the last outstanding acquire is released.
                    if (!wifiLock.isHeld()) {
                        wifiLock = null;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Only checks that the Wi-Fi system service exists, not whether Wi-Fi is on or connected.
     */
    public static boolean isWifiAvailable(Context context){

        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null;
    }

    /**
     * Below API 23 no check is made. Returns "" when permission is denied, but null when there is
     * no connection info.
     */
    public static String getWifiMacFromInfo(Context context){

        // Starts as granted so that below API 23, where checkSelfPermission does not exist, the
        // WifiInfo read always proceeds.
        int permissionCode = PackageManager.PERMISSION_GRANTED;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            permissionCode = context.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (permissionCode == PackageManager.PERMISSION_GRANTED) {

            String mac = null;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
            if (info != null) {
                mac = info.getMacAddress();
            }
            return mac;

        }else{
            return "";
        }
    }

    public static String getMacWithTimestamp(Context context){
        String macWithTimestamp = null;
        // The permission-denied "" passes this null check, so the result is then just the
        // timestamp text; the MAC is read a second time for the concatenation.
        if(getWifiMacFromInfo(context) == null){
            macWithTimestamp = null;
        }else{
            macWithTimestamp = getWifiMacFromInfo(context) + getTimestamp();
        }
        return macWithTimestamp;
    }

    /**
     * Local-time text from java.sql.Timestamp, so the value changes every millisecond.
     */
    public static String getTimestamp(){
        long millis = System.currentTimeMillis();
        Timestamp timestamp = new Timestamp(millis);

        return timestamp.toString();
    }

    public static String getHashedMac(Context context){
        // Because a timestamp is appended before hashing, the hash differs from call to call; it
        // is "" only when no connection info exists, while a denied permission still hashes the
        // bare timestamp.
        String tempMacInfo = getMacWithTimestamp(context);
        String hashMac = "";
        if(tempMacInfo == null){
            hashMac = "";
        }else{
            hashMac = HashUtil.sha256(tempMacInfo);
        }

        return hashMac;
    }

    /**
     * 判断wifi是否连接成功
     *
     * @param context context
     * @return true为连接成功，false为没有连接成功
     */
    public static boolean isWifiConnected(Context context) {

        NetworkInfo activeNetInfo = getActiveNetworkInfo(context);
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            // getTypeName gives "WIFI" for Wi-Fi networks; the comparison is case-sensitive, and
            // mobile or Ethernet connections return false.
            if (activeNetInfo.getTypeName().equals("WIFI")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前激活的网络连接
     *
     * @return 返回当前激活的网络连接，出错时为null
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivity = null;
        NetworkInfo info = null;
        // Catching Throwable also covers a null ConnectivityManager, so callers get null both on
        // error and when no network is active.
        try {
            connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivity.getActiveNetworkInfo();
        } catch (Throwable t) {
            Log.e("WifiUtil", "During getNetworkInfo exception occur: " + t.getLocalizedMessage());
        }
        return info;
    }

    /**
     * 根据API级别来获取Mac地址
     *
     * @param context
     * @return mac地址
     */
    public static String getMacAddress(Context context) {
        String macAddress = null;
        // Below API 23 WifiInfo is used; API 23 alone reads only the sysfs files; from 24 on,
        // sysfs, then the interface list, then busybox are tried, the first non-empty answer
        // winning.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i("=====", "6.0以下");
            macAddress = getMacFromConnectionInfo(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i("=====", "6.0以上7.0以下");
            macAddress = getMacFromSysFile(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.i("=====", "7.0以上");
            // Each check and its return call the reader separately, so a non-empty source is read
            // twice and the second read is what is returned.
            if (! TextUtils.isEmpty(getMacFromSysFile(context))) {
                Log.i("=====", "7.0以上1");
                return getMacFromSysFile(context);
            }
            if (! TextUtils.isEmpty(getMacFromNetworkInterfaces())) {
                Log.i("=====", "7.0以上2");
                return getMacFromNetworkInterfaces();
            }
            Log.i("=====", "7.0以上3");
            // busybox is reached even if it yields only an error marker, so callers may receive
            // "网络异常" instead of a MAC.
            return getMacFromBusybox();
        } else {
            return "02:00:00:00:00:00";
        }

        return macAddress;
    }

    /**
     * 通过WifiInfo获取手机的Mac地址
     *
     * @param context 上下文环境
     * @return mac 字符串
     */
    public static String getMacFromConnectionInfo(Context context) {
        String macAddress = "";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // A null WifiManager or WifiInfo throws here and leaves the empty default.
            macAddress = wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
        }
        return macAddress;
    }

    /**
     * 从wlan0或eth0的系统文件读取Mac地址
     *
     * @param context 上下文环境
     * @return mac 字符串
     */
    public static String getMacFromSysFile(Context context) {
        String macAddress = "";

        // Below API 23 a permitted WifiInfo MAC is tried first and returned if non-empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            macAddress = getMacFromPermittedWifiInfo(context);
            if (! TextUtils.isEmpty(macAddress)) {
                return macAddress;
            }
        }

        try {
            // line starts as "" so the first pass reads; a null read makes the next pass set ""
            // and stop, otherwise the trimmed first output line is kept.
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String line = "";
            while (true) {
                if (line == null) {
                    macAddress = "";
                    break;
                }
                line = input.readLine();
                if (line != null) {
                    macAddress = line.trim();
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (Exception e) {
            Log.e("----->" + "NetInfoManager", "getMacAddress:" + e.toString());
            macAddress = "";
        }
        if (macAddress == null || "".equals(macAddress)) {
            try {
                String path = "/sys/class/net/eth0/address";
                // 17 characters is the length of six two-digit hex bytes joined by five colons, so
                // the cut drops a trailing newline; a shorter or missing file throws and leaves
                // macAddress empty.
                macAddress = readFileToString(path).toUpperCase().substring(0, 17);
            } catch (Exception io) {
                io.printStackTrace();
                Log.e("----->" + "NetInfoManager", "getMacAddress:" + io.toString());
            }
        }

        return macAddress;
    }

    private static String getMacFromPermittedWifiInfo(Context context) {

        int permissionCode = PackageManager.PERMISSION_GRANTED;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            permissionCode = context.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
        }

        // Below API 23 only isWifiStatePermitted decides.
        if ((permissionCode == PackageManager.PERMISSION_GRANTED) && isWifiStatePermitted(context)) {
            String macAddress = "";
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // From API 23 both the runtime check and isWifiStatePermitted must pass to reach this
            // read.
            try {
                macAddress = wifiManager.getConnectionInfo().getMacAddress();
            } catch (Exception e) {
                Log.e("----->" + "NetInfoManager", "getMacAddress0:" + e.toString());
            }
            return macAddress;
        }
        return "";
    }

    private static boolean isWifiStatePermitted(Context context) {
        // checkCallingOrSelfPermission also grants when the app is serving an IPC call from a
        // process holding the permission.
        int      p      = context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE");
        boolean  result = false;
        if (p == PackageManager.PERMISSION_GRANTED) {
            result = true;
            Log.e("----->" + "NetInfoManager", "isAccessWifiStateAuthorized:access wifi state is enabled");
        }
        return result;
    }

    private static String readFileToString(String filePath) throws IOException {
        FileReader fileReader = new FileReader(filePath);
        String fileContent = readAllChars(fileReader);
        fileReader.close();
        return fileContent;
    }

    /**
     * Reads in 4096-character chunks until read returns -1, appending only the chars actually read
     * each time.
     */
    private static String readAllChars(Reader reader) throws IOException {
        StringBuilder strBuilder = new StringBuilder();
        char[] buf = new char[4 * 1024]; // 4k character buffer
        int charsRead;
        while ((charsRead = reader.read(buf)) >= 0) {
            strBuilder.append(buf, 0, charsRead);
        }
        return strBuilder.toString();
    }

    public static String getMacFromNetworkInterfaces() {
        Enumeration<NetworkInterface> nis = null;
        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (nis == null) {
            return null;
        }
        // Returns the first interface, in the enumeration's order, that has a non-empty hardware
        // address; this need not be the Wi-Fi interface.
        while (nis.hasMoreElements()) {
            NetworkInterface ni = nis.nextElement();
            try {
                byte[] bmac = ni.getHardwareAddress();
                String mac = formatMacBytes(bmac);
                if (mac != null) {
                    return mac;
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static String formatMacBytes(byte[] macBytes) {
        if (macBytes == null || macBytes.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : macBytes) {
            // %02X prints a negative byte as its unsigned value, e.g. bytes 0x0A and (byte)0xFF
            // give "0A:FF:" before the trailing colon is removed.
            sb.append(String.format("%02X:", b));
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public static String getMacFromBusybox() {
        String result = execAndFindLine("busybox ifconfig", "HWaddr");
        if (result == null) {
            return "网络异常";
        } else if (result.length() > 0 && result.contains("HWaddr")) {
            // Keeps everything after "HWaddr" up to, but not including, the line's last character;
            // surrounding spaces are not trimmed.
            return result.substring(result.indexOf("HWaddr") + 6, result.length() - 1);
        } else {
            return result;
        }
    }

    private static String execAndFindLine(String cmd, String filterStr) {
        String result = "";
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            // Returns the first line containing filterStr; if none matches, the final null read
            // replaces the accumulated text, so the result is null. An exception leaves whatever
            // was accumulated, possibly "".
            while (true) {
                String line = input.readLine();
                if (line == null) {
                    result = line;
                    break;
                }
                if (line.contains(filterStr)) {
                    result = line;
                    break;
                }
                result += line;
            }
            input.close();
            p.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getWifiSsid(Context context){

        int permissionCode = PackageManager.PERMISSION_GRANTED;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionCode = context.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if(permissionCode == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            try {
                // getSSID wraps UTF-8 names in double quotes, which are stripped, e.g. "\"MyNet\""
                // becomes MyNet; a null manager or connection info returns "".
                return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }
}
