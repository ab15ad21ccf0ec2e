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
            smsManager.sendDataMessage(dstnum, null, (short) 0, sms.getBytes(), null, null);
            Log.showTestInfo("SmsUtil", "sendDataMessage:" + sms);
        } catch (Exception e) {
            throw new Exception();
        }
    }

    //按GBK解析收到短信中的用户数据
    public static String getSmsContent(Context context, Intent intent) {
        intent.getData();
        SmsMessage[] msg = getSmsMessages(intent);//获取短信内容
        StringBuffer fullAddress = new StringBuffer();

        for (int i = 0; i < msg.length; ++i) {
            try {
                fullAddress.append(new String(msg[i].getUserData(), "GBK"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        Log.showTestInfo("SmsUtil", "handle sms Data for GBK,this UserData is:" + fullAddress.toString());
        return fullAddress.toString();
    }

    private static SmsMessage[] getSmsMessages(Intent intent) {
        // Expects the "pdus" extra of an SMS broadcast. Without that extra, pdus is null and
        // reading its length throws.
        Object[] pdus = (Object[])((Object[])intent.getSerializableExtra("pdus"));
        byte[][] pdu = new byte[pdus.length][];
        int count = pdu.length;

        int i;
        for(i = 0; i < count; ++i) {
            pdu[i] = (byte[])((byte[])pdus[i]);
        }

        SmsMessage[] messages = new SmsMessage[count];

        for(i = 0; i < count; ++i) {
            byte[] data = pdu[i];
            messages[i] = SmsMessage.createFromPdu(data);
        }

        return messages;
    }
}
