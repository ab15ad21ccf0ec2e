/*
 * Handles an incoming SMS broadcast. SmsUtil.getSmsContent extracts the text, and saveSMS shows it
 * as a notification and prepends it, with a timestamp, to the list stored under
 * Utils.SP_BINARY_SMS. The list is a single ###-separated string of time|text records, which
 * MainActivity.querySMS splits apart again. parseResult separately looks for a twelve-digit number
 * in a text and logs it.
 */
package com.cmcc.example.fuseapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.SmsUtil;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {
    private static final String TAG = "SMSReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String smsData = handleDataSmsReceivedForGBK(context, intent);
        saveSMS(context,smsData);
    }

    /**
     * Keeps the new record plus at most five older ones, so up to six are stored. With seven
     * stored records, the new one is written first, followed by the first five old ones, and the
     * last two are dropped. Empty input stores nothing and returns an empty string.
     */
    public String saveSMS(Context context,String aoesmsdata){
        StringBuffer stringBuffer = new StringBuffer();
        if(!TextUtils.isEmpty(aoesmsdata)){
            Utils.showNoti(context,"唤醒短信",aoesmsdata);

            String smsData =  Utils.getString(context,Utils.SP_BINARY_SMS);
            // The new record goes at the front, so the list stays in newest-first order.
            stringBuffer.append(Utils.formatTime(System.currentTimeMillis())+"|"+aoesmsdata);
            if(!TextUtils.isEmpty(smsData)){
                String[] smsArr = smsData.split("###");
                if(smsArr.length>5){
                    for(int i=0;i<5;i++){
                        stringBuffer.append("###"+smsArr[i]);
                    }
                }else {
                    for(int i=0;i<smsArr.length;i++){
                        stringBuffer.append("###"+smsArr[i]);
                    }
                }
            }
            Utils.putString(context,Utils.SP_BINARY_SMS,stringBuffer.toString());

        }
        return stringBuffer.toString();
    }


    public static String handleDataSmsReceivedForGBK(Context context, Intent intent) {
        return SmsUtil.getSmsContent(context, intent);
    }

    public void parseResult(Context context, String data) {
        String appid;
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            // Matches the first run of twelve digits, even inside a longer run of digits; in
            // x1234567890123 the match is 123456789012. Without a match, appid stays empty and
            // nothing is logged.
            String regEx = "\\d{12}";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(data);
            appid = "";
            if (m.find()) {
                byte[] result = m.group().getBytes();
                appid = new String(result, "utf-8");
            }
            if (!TextUtils.isEmpty(appid)) {
                Log.showTestInfo(TAG, "parse appid:" + appid);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.showTestInfo(TAG, "SMS Wakeup Data is parse error...");
        }

    }
}
