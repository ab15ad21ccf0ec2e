/*
 * Sends data SMS, and rebuilds a received SMS payload as GBK text by joining the user data of each
 * PDU in an incoming intent.
 */
package com.cmcc.aoe.util;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

public class SmsUtil {

    //发送数据短信
    public static void sendDataSms(String dstnum, String sms) throws Exception {
        SmsManager smsManager = SmsManager.getDefault();

        try {
            // Sends to port 0 without sent or delivery intents; any failure is rethrown as a bare
            // Exception, dropping the cause.
            smsManager.sendDataMessage(dstnum, null, (short) 0, sms.getBytes(), null, null);
            Log.showTestInfo("SmsUtil", "sendDataMessage:" + sms);
        } catch (Exception e) {
            throw new Exception();
        }
    }

    //按GBK解析收到短信中的用户数据
    public static String getSmsContent(Context context, Intent intent) {
        SmsMessage[] msg = getSmsMessages(intent);//获取短信内容
        StringBuffer userData = new StringBuffer();

        // A PDU whose bytes fail to decode is skipped, so the rest are still joined in order.
        for (int i = 0; i < msg.length; ++i) {
            try {
                userData.append(new String(msg[i].getUserData(), "GBK"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        Log.showTestInfo("SmsUtil", "handle sms Data for GBK,this UserData is:" + userData.toString());
        return userData.toString();
    }

    private static SmsMessage[] getSmsMessages(Intent intent) {
        // The intent must carry a "pdus" extra; without it pdus is null and the length access
        // throws.
        Object[] pdus = (Object[])intent.getSerializableExtra("pdus");
        SmsMessage[] messages = new SmsMessage[pdus.length];

        for(int i = 0; i < pdus.length; ++i) {
            messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
        }

        return messages;
    }
}
