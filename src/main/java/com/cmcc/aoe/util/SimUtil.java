/*
 * Reads the subscriber IMSI and tests it against three fixed prefixes, also consulting a stored
 * send-failure flag.
 */
package com.cmcc.aoe.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcc.aoe.state.AoiPushSetting;

public class SimUtil  {
    //判断是否属于中国移动卡
    public static boolean isChinaMobileSim(String IMSI, Context context){
        // Strings shorter than 15 characters are rejected before the prefix test, so an empty
        // result from getSubscriberId yields false.
        if(TextUtils.isEmpty(IMSI) || IMSI.length() < 15){
            return false;
        }

        if(IMSI.startsWith("46000") || IMSI.startsWith("46002") || IMSI.startsWith("46007")){
            // A matching prefix still yields false once AoiPushSetting.readSendMessageFailed
            // returns 1.
            return AoiPushSetting.readSendMessageFailed(context) != 1;
        }

        return false;
    }

    //获取IMSI
    public static String getSubscriberId(Context context) {
        String IMSI;
        // Never returns null: a missing service, a null IMSI or any thrown exception gives an
        // empty string.
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && telephonyManager.getSubscriberId() != null) {
                IMSI = telephonyManager.getSubscriberId();
                if(IMSI == null) {
                    return "";
                } else {
                    return IMSI;
                }
            } else {
                return  "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
