/*
 * Receives the results the SDK delivers through the AoiCallback overrides and turns them into log
 * lines, toasts, notifications or a cached token. The toast and notification paths in onPostData,
 * onNotifyData and onState check mContext first and are skipped while it is null, so setContext
 * has to be called before those callbacks can show anything. onInit keeps the latest token in
 * shared storage through Utils, and ResultActivity reads that token back when its intent carries
 * none.
 */
package com.cmcc.example.fuseapp;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.cmcc.aoe.sdk.AoiCallback;

public class AoiClientCallback extends AoiCallback {
    private static final String TAG = "AoiClientCallback";
    /**
     * Set only through setContext and null until then.
     */
    private Context mContext;

    public AoiClientCallback() {

    }

    /**
     * 平台初始化结果回调,回调返回token
     * @param code      返回码
     * @param token     当返回码为0时，token为有效值，与本地缓存不同时写入缓存并展示。
     */
    @Override
    public void onInit(int code ,String token) {
        // A nonzero code or a null token is ignored, and the cached token stays as it was.
        if(code == 0 && token != null){
            Log.i("mlog","Callback onInit");
            String cachedToken = Utils.getString(mContext,Utils.SP_TOKEN);
            // The cache is rewritten and the result shown only when the token differs from the
            // cached one. A repeat of the same token does nothing, while a new one replaces the
            // cache and goes to Utils.showResult as TYPE_AOE_TOKEN.
            if(!token.equals(cachedToken)){
                Utils.removeString(mContext,Utils.SP_TOKEN);
                Utils.putString(mContext,Utils.SP_TOKEN,token);
                Utils.showResult(mContext,Utils.TYPE_AOE_TOKEN,token);
            }

        }
    }

    @Override
    public void onUnregister(int errorcode){
    }

    /**
     * 发送数据结果的回调
     * @param code
     * @param result 回调返回的数据
     */
    @Override
    public void onPostData(int code, byte[] result){
        // Code -1 is failure and 0 is success, and any other code is ignored. On failure the
        // returned bytes are shown only when there are some.
        if(-1 == code){
            Log.d(TAG, "fail====");
            if(result != null){
                // new String(byte[]) decodes with the platform default charset, whereas
                // onNotifyData asks for UTF-8 explicitly.
                String temp =  new String(result);
                if(mContext != null){
                    Toast.makeText(mContext, "AoiClientCallback post:" + temp, Toast.LENGTH_LONG).show();
                }
            }
        }else if(code == 0){
            Log.d(TAG, "success====");
            String temp =  new String(result);
            if(mContext != null){
                Toast.makeText(mContext, "AoiClientCallback post:" + temp, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onNotifyData(int code, byte[] data){
        // Only code 0 is handled. The payload is decoded as UTF-8 and shown as a notification
        // under a fixed title. The catch prints the stack trace of any exception, including the
        // checked one that the charset-name constructor declares.
        if(code ==0){
            try{
                String temp = new String(data,"UTF-8");
                if(mContext != null){
                    Utils.showNoti(mContext,"通知展示自定义消息",temp);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onState(int state){
        Log.i(TAG,"On State");
        if(mContext != null){
            Toast.makeText(mContext, "AoiClientCallback state:" + state, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFindToken(int code,String sToken){
    }

    @Override
    public void setContext(Context c) {
        mContext = c;
    }


}
