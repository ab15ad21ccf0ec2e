/*
 * Runs the SDK with third-party push on phones made to read as different vendors, through the
 * manufacturer, a system property or the build display string. The tests check that a vendor token
 * is stored and its OS info posted to the gateway, and that messages sent to the vendor receivers
 * reach the callback and queue their reports. AoiSdkTest's static calls list and Recorder are
 * reused, and Host provides the gateway, the resets, the polling loop and alarm firing. Host.reset
 * blanks the vendor property and the display string before each test, so only what a test sets
 * marks the phone as a vendor's.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cmcc.aoe.business.BusinessScheduler;
import com.cmcc.aoe.db.OsInfo;
import com.cmcc.aoe.db.ThirdpartyOsDao;
import com.cmcc.aoe.sdk.AoeClient;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.tp.flyme.FlymePushReceiver;
import com.cmcc.aoe.tp.huawei.HuaweiPushReceiver;
import com.cmcc.aoe.tp.xiaomi.XiaomiPushReceiver;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.POST;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;

import standin.gateway.PushGatewayStandIn;

/**
 * Third-party push on a phone whose ROM reads as a vendor's, with the vendor's push stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdpartyPushTest {

    /**
     * awaitPostedToken looks up the vendor token by this id and needs it in the POST body, so it
     * must be the id the SDK registers with.
     */
    static final String APP_ID = "123456789012";

    private final Context context = RuntimeEnvironment.getApplication();
    private PushGatewayStandIn standIn;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // calls belongs to AoiSdkTest and is static, so it is cleared here as well.
        AoiSdkTest.calls.clear();
        host = new Host();
        standIn = host.standIn;
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
    }

    /** Starts the SDK with third-party push on, as the demo app does. */
    private void start(boolean tpPush) throws Exception {
        // The last test calls this with false to show that no vendor registration happens.
        new AoeClient.Builder(context).setInitTPPush(tpPush).build().init();
        host.await(() -> AoiSDK.getAoiCallback() != null);
        // Unlike AoiSdkTest.start, this does not wait for the gateway's token; the tests wait for
        // what they need.
        ReflectionHelpers.setStaticField(AoiSDK.class, "sCallback", new AoiSdkTest.Recorder(AoiSDK.getAoiCallback()));
    }

    /**
     * Waits for the vendor token in ThirdpartyOsDao and its OS-info post at the gateway, which
     * goes out when the token comes or, if that was before the gateway link, on the alarm a
     * registration sets.
     */
    private String awaitPostedToken(String osName) throws Exception {
        host.await(() -> {
            // Each poll moves the main looper on by a second and fires the elapsed-time alarms
            // then due, which is how a post that waits on the registration alarm goes out.
            host.passTime(Duration.ofSeconds(1));
            OsInfo os = ThirdpartyOsDao.getInstance(context).getOsByAppid(APP_ID);
            // Needs a stored vendor token and a POST whose body contains "osname=" plus the name
            // plus ";appid=" plus APP_ID.
            return os != null && os.getTpToken() != null && standIn.received(AoiMethod.POST).stream().anyMatch(post ->
                    new String(((POST) post).getContent()).contains("osname=" + osName + ";appid=" + APP_ID));
        });
        return ThirdpartyOsDao.getInstance(context).getOsByAppid(APP_ID).getTpToken();
    }

    /** Waits for the report of a vendor message event, kept with the time it came. */
    private void awaitReport(String type) throws Exception {
        host.await(() -> Host.hasAfternoonReport(BusinessScheduler.getPendingReport(), type));
    }

    @Test
    public void onAXiaomiPhoneTheVendorTokenIsStoredAndPosted() throws Exception {
        // The manufacturer alone selects this vendor, and its token must start with TP00.
        ShadowBuild.setManufacturer("Xiaomi");
        start(true);
        String token = awaitPostedToken("MIUI");
        assertTrue(token, token.startsWith("TP00"));

        HashMap<String, String> extra = new HashMap<>();
        extra.put("taskId", "task-1");
        // Sent to the receiver class explicitly; a passThrough message must reach onNotifyData
        // with code 0 and queue a "16" report.
        context.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setClass(context, XiaomiPushReceiver.class)
                .putExtra("type", "message").putExtra("event", "passThrough").putExtra("content", "from the vendor")
                .putExtra("extra", extra));
        host.await(() -> AoiSdkTest.calls.contains("noti:0:from the vendor"));
        awaitReport("16");
    }

    @Test
    public void onAHuaweiPhoneTheVendorTokenIsStoredAndPostedAndItsMessagesDelivered() throws Exception {
        // This vendor is selected by the system property that Host.reset blanks, not by the
        // manufacturer.
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "21");
        start(true);
        String token = awaitPostedToken("EMUI");
        assertTrue(token, token.startsWith("TP01"));

        context.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").setClass(context, HuaweiPushReceiver.class)
                .putExtra("push_msg", "from the vendor".getBytes()));
        host.await(() -> AoiSdkTest.calls.contains("noti:0:from the vendor"));
        context.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").setClass(context, HuaweiPushReceiver.class)
                .putExtra("push_msg", "[{\"taskId\":\"task-1\",\"msgId\":\"msg-1\",\"mseq\":\"1\",\"msg\":\"in a list\"}]".getBytes()));
        awaitReport("13");
    }

    @Test
    public void onAMeizuPhoneTheVendorTokenIsStoredAndPosted() throws Exception {
        ShadowBuild.setManufacturer("Meizu");
        // This vendor needs the display string as well as the manufacturer.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "Flyme 8.0");
        start(true);
        String token = awaitPostedToken("FLYME");
        assertTrue(token, token.startsWith("TP02"));
        // A notificationArrived event whose jsonInfo is itself a JSON string must lead to a "17"
        // report.
        context.sendBroadcast(new Intent().setClass(context, FlymePushReceiver.class).putExtra("type", "notificationArrived")
                .putExtra("content", new JSONObject().put("clickType", "1").put("jsonInfo", new JSONObject().put("taskId", "task-1")
                        .put("msgId", "msg-1").put("mseq", "1").toString()).toString()));
        awaitReport("17");
    }

    @Test
    public void onOppoAndVivoPhonesTheVendorTokenIsKept() throws Exception {
        // Two vendors run in one test, sharing one Host; between them the stored vendor token and
        // the SDK singleton are cleared, so the second init starts anew.
        for (String[] vendor : new String[][] {{"OPPO", "TP03"}, {"vivo", "TP04"}}) {
            ShadowBuild.setManufacturer(vendor[0]);
            AoiPushSetting.PstSharedPreferences.setTPToken(context, "");
            ReflectionHelpers.setStaticField(AoiSDK.class, "sInstance", null);
            start(true);
            // For these two vendors only the token prefix is checked; no POST is awaited.
            host.await(() -> AoiPushSetting.PstSharedPreferences.getTPToken(context).startsWith(vendor[1]));
        }
    }

    @Test
    public void withThirdpartyPushOffNothingIsRegisteredWithAVendor() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        start(false);
        // With the vendor manufacturer set but third-party push off, the SDK still gets its
        // gateway token and reports init code 0.
        host.await(() -> standIn.tokens.containsKey(APP_ID));
        host.await(() -> AoiSdkTest.calls.stream().anyMatch(c -> c.startsWith("init:0:")));
        // The vendor preferences file read here must still have no regId.
        assertEquals(null, context.getSharedPreferences("mipush_stand_in", Context.MODE_PRIVATE).getString("regId", null));
    }
}
