/*
 * Shows a two-button download prompt whose title, message, button labels and URL all come from
 * intent extras, and whose layout and view ids are looked up by name at run time. The confirm
 * button closes the prompt and queues a Wi-Fi-only download through DownloadManager. After a
 * successful enqueue it sends a business report that carries the app id, task id and message id
 * read in onCreate. The cancel button just closes it.
 */
package com.cmcc.aoe.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.aoe.business.BusinessReport;
import com.cmcc.aoe.db.AoeApp;
import com.cmcc.aoe.db.AoeAppStore;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;
import com.cmcc.aoe.util.WifiUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * Title: 消息提醒(对话框)
 * </p>
 */
public class MessageAlert extends Activity {

    /**
     * 该封消息属于的业务Id,用于业务上报,从intent中传入. String型.
     */
    public static final String APP_ID = "appId";

    /**
     * 该封消息的消息Id,用于业务上报,从intent中传入. String型.
     */
    public static final String MSG_ID = "msgId";

    /**
     * 该封消息的推送任务Id,用于业务上报,从intent中传入. String型.
     */
    public static final String TASK_ID = "taskId";

    /**
     * Set only when a download starts, since the system service is needed only then.
     */
    private DownloadManager downloadManager;

    /**
     * appId, taskId and msgId are copied from the intent in onCreate and read later by
     * sendDownloadReport, so onCreate must run first.
     */
    private String appId;

    private String taskId;

    private String msgId;

    private final  String tag = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources are resolved by name against the host package, so the layout "alert_message"
        // and the ids "message", "confirm" and "cancle" must exist in the app that bundles this
        // class.
        setContentView(this.getResources().getIdentifier("alert_message", "layout", getPackageName()));
        final Intent intent = getIntent();
        
        appId = intent.getStringExtra(MessageAlert.APP_ID);
        taskId = intent.getStringExtra(MessageAlert.TASK_ID);
        msgId = intent.getStringExtra(MessageAlert.MSG_ID);
        
        String dialogTitle = intent.getStringExtra("dialogTitle");
        // A missing "dialogTitle" extra gives the fixed default title; a missing "dialogMsg" or
        // button label leaves the layout's own text.
        if (dialogTitle == null) {
            this.setTitle("提示");
        } else {
            this.setTitle(dialogTitle);
        }

        final TextView txt_message = (TextView) this.findViewById(this.getResources().getIdentifier("message", "id",
                getPackageName()));
        String dialogMessage = intent.getStringExtra("dialogMsg");
        if (dialogMessage != null) {
            txt_message.setText(dialogMessage);
        }

        final Button btn_confirm = (Button) this.findViewById(this.getResources().getIdentifier("confirm", "id",
                getPackageName()));
        String leftButton = intent.getStringExtra("leftButton");
        if (null != leftButton) {
            // The download below is restricted to Wi-Fi, so when Wi-Fi is not connected the label
            // gets a "WIFI" prefix: a label "X" becomes "WIFIX".
            if (WifiUtil.isWifiConnected(this)) {
                btn_confirm.setText(leftButton);
            } else {
                btn_confirm.setText("WIFI" + leftButton);
            }
        }

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(intent);
            }
        });

        final Button btn_cancle = (Button) this.findViewById(this.getResources().getIdentifier("cancle", "id",
                getPackageName()));
        String rightButton = intent.getStringExtra("rightButton");
        if (rightButton != null) {
            btn_cancle.setText(rightButton);
        }

        btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageAlert.this.finish();
            }
        });
    }

    @SuppressLint("NewApi")
    private void startDownload(Intent intent) {
        // The prompt closes before any validation, so a bad or missing URL leaves only a toast.
        MessageAlert.this.finish();
        String url = intent.getStringExtra("url");
        String loadTitle = intent.getStringExtra("loadTitle");

        if (url != null) {
            downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downUri;
            DownloadManager.Request request;
            try {
                // Parsing and Request creation share one try; any exception, for example a URI
                // scheme that DownloadManager.Request rejects, shows the address-error toast and
                // ends the download attempt.
                downUri = Uri.parse(url);
                request = new DownloadManager.Request(downUri);

            } catch (Exception e) {
                Toast.makeText(this, "下载地址错误", Toast.LENGTH_LONG).show();
                Log.showTestInfo(tag, "ERROR >>> Download parse url Exception:" + e.getMessage());
                return;
            }

            if (loadTitle != null)
                request.setTitle(loadTitle);

            // These Request calls need API 11; below it the download gets neither media scanning
            // nor the completion notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            request.setVisibleInDownloadsUi(true);
            // Only Wi-Fi is allowed and roaming is refused, so on mobile data the request waits in
            // the queue until Wi-Fi is available.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            try {
                String fileName = downUri.getLastPathSegment();
                if (TextUtils.isEmpty(fileName)) {
                    fileName = url.substring(url.lastIndexOf('/') + 1);
                }

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                long reqId = downloadManager.enqueue(request);
                android.util.Log.d("DownloadReceiver","request id = " + reqId);
                // The report is sent only after enqueue succeeds; a failure anywhere in this try
                // shows the download-failed toast and sends no report.
                sendDownloadReport();
            } catch (Exception e) {
                Toast.makeText(this, "下载失败", Toast.LENGTH_LONG).show();
                Log.showTestInfo(tag, "ERROR >>> FileName cannot be null Exception:" + e.getMessage());
            }
        } else {
            Toast.makeText(this, "下载地址错误", Toast.LENGTH_LONG).show();
        }
    }

    private void sendDownloadReport() {
        // The token comes from the stored app record for appId and is empty when there is none.
        String token = queryStoredValue(this,appId);
        // The send time is formatted as 14 digits, year through seconds, in the device's local
        // time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String sendTime = formatter.format(new Date(System.currentTimeMillis()));
        // A missing message id is reported as "0", and the field keeps that value afterwards.
        if(msgId == null) {
            msgId = "0";
        }
        String data = BusinessReport.buildReportData("09",sendTime, taskId, msgId);
        // BusinessReport.buildReportData returns "" when it cannot build the data, and then
        // nothing is reported.
        if (!"".equals(data)) {
            BusinessReport.report(appId, token, data);
        }
    }
    
    private String queryStoredValue(Context context, String key) {
        String storeddata = "";

        // The key is used as an app id for the store lookup, not as a preferences key.
        AoeApp aoeapp = AoeAppStore.getInstance(context).getByAppId(key);
        if (aoeapp != null) {
            storeddata = aoeapp.getToken();
        }
        return storeddata;
    }
    
    public String encodeGB(String string)  
    {     
        String [] sArray;
        sArray = string.split("/");
        for(int i = 1;i<sArray.length;i++) {
            try {
                sArray[i] = URLEncoder.encode(sArray[i],"GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sArray[0] = sArray[0] + "/" + sArray[i];
        }
        // URLEncoder writes spaces as '+', so each '+' becomes "%20" for use in a path; a literal
        // '+' has already been encoded as "%2B" and is left alone.
        sArray[0] = sArray[0].replaceAll("\\+", "%20");
        return sArray[0];
    }  


}
