/*
 * Works as an invisible trampoline for push events: onCreate sizes its window, reads an integer
 * type from the launching intent and hands the work to the SDK, and onStart then closes it at
 * once. The branches start the SDK, sync messages, pass a bundle to a registered third-party push
 * callback (or start the service that initialises it), or forward a custom-notification click.
 * Android runs onCreate before onStart, so the dispatch has already finished when finish() is
 * called.
 */
package com.cmcc.aoe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.cmcc.aoe.push.PushNotificationHandler;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.tp.TPCallback;
import com.cmcc.aoe.tp.TPUtil;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;

public class AoePushActivity extends Activity {
    final String TAG = "AoePushActivity";

    final String ACTIVE_TYPE_KEY = "active_type";
    final String ACTIVE_EVENT_KEY = "active_event";

    final int TYPE_PUSH_RESULT = 1;
    final int TYPE_SYNC = 2;

    /**
     * The intent's type extra is matched against these values; TYPE_SYNC and TYPE_TP differ (2 and
     * 2003), so each value chooses exactly one branch.
     */
    final int TYPE_TP = 2003;
    final int TYPE_CUSTOM_NOTI = 2004;

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "===> activity onStart");
        // Finishing here rather than in onCreate lets the window attributes and the whole dispatch
        // run first; the lifecycle then goes on to onDestroy without the activity staying in
        // front.
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "===> activity onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        // Pins the window to the top-left corner at 900x1000 pixels, whatever the screen size.
        dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.x = 0;
        params.y = 0;
        params.height = 1000;
        params.width = 900;
        dialogWindow.setAttributes(params);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing type extra reads as -1, which matches no case and falls to default, so
            // nothing is done.
            int type = intent.getIntExtra(ACTIVE_TYPE_KEY, -1);
            Log.showTestInfo(TAG, "===> activity intent type = " + type + " ,event = " + intent.getStringExtra(ACTIVE_EVENT_KEY));
            switch (type) {
                case TYPE_PUSH_RESULT:
                    // The application context is passed so that what the SDK keeps does not hold
                    // on to this short-lived activity.
                    AoiSDK.start(getApplicationContext());
                    Log.showTestInfo(TAG, "===> PUSH_RESULT");
                    break;
                case TYPE_SYNC:
                    AoiSDK.syncMessage(this);
                    break;
                case TYPE_TP:
                    TPCallback callback = AoiSDK.getInstance().getTPCallback();
                    // Without a registered callback the "key_bundle" extra is not read; the
                    // third-party push setup is started through TPUtil instead.
                    if (callback != null) {
                        callback.tpHandle(this, intent.getBundleExtra("key_bundle"));
                    } else {
                        TPUtil.getInstance().startService2InitTpPush(this, false);
                    }
                    break;
                case TYPE_CUSTOM_NOTI:
                    Bundle b = intent.getBundleExtra("key_bundle");
                    // With no bundle, onCreate returns early; onStart still runs afterwards and
                    // finishes the activity.
                    if (b == null) {
                        return;
                    }
                    String taskId = b.getString("taskId");
                    String msgId = b.getString("msgId");
                    String property = b.getString("pushProperty");
                    // Bundle.getInt gives 0 when "pushType" is absent, so a bundle without it is
                    // handled as push type 0.
                    int pushType = b.getInt("pushType");
                    String activate = b.getString("key_activate");
                    // The app id comes from this package's manifest, not from the bundle, so the
                    // click is always attributed to the host app.
                    String appId = AoeUtil.getAppIdFromManifest(this);
                    PushNotificationHandler.handleNotificationClick(this, pushType, property, appId, msgId, taskId, activate);
                    Log.showTestInfo(TAG, "custom noti clicked taskId=" + taskId + " ,msgId=" + msgId + " ,pushType=" + pushType
                            + " ,property=" + property);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "===> activity hasFocus" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

}
