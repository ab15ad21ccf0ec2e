/*
 * Drives the SDK end to end against a local push gateway from Host. The flow covers init through
 * AoeClient, binding AoeService and getting the token, then posts, pushed messages, notifications,
 * heartbeats, alarms, reports, loss of the network and a data SMS. Once the app's callback is
 * installed, Recorder replaces AoiSDK's static sCallback and appends each event to the static
 * calls list; it forwards only onInit to the app's callback. Each test gets a fresh Host, whose
 * constructor resets the SDK's statics, queues, state machine and tables. Host's await loop runs
 * started services, opens AoePushActivity and idles the main looper until a condition holds.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.cmcc.aoe.sdk.AoeClient;
import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.business.BusinessScheduler;
import com.cmcc.aoe.db.PhoneInfoDao;
import com.cmcc.aoe.db.AoeApp;
import com.cmcc.aoe.db.AoeAppStore;
import com.cmcc.aoe.push.PushNotificationTest;
import com.cmcc.aoe.sdk.AoeHelperInternal;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.util.ProcessorUtil;
import com.cmcc.example.fuseapp.Utils;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.POST;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.gateway.PushGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class AoiSdkTest {

    /**
     * start() waits for the gateway to hold a token under this id, so it has to equal the id the
     * SDK registers with.
     */
    static final String APP_ID = "123456789012";

    /** What the app's callback was told, as "method:code:value". */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    private final Context context = RuntimeEnvironment.getApplication();
    private PushGatewayStandIn standIn;
    private Host host;

    /** Records what the callback hears, beside the app's own callback. */
    public static class Recorder extends AoiCallback {
        /**
         * Only onInit is forwarded, so the app's own callback still caches the token; every other
         * event is only recorded.
         */
        final AoiCallback app;

        Recorder(AoiCallback app) {
            this.app = app;
        }

        @Override public void onInit(int code, String token) { calls.add("init:" + code + ":" + token); app.onInit(code, token); }
        @Override public void onUnregister(int errorCode) { calls.add("unregister:" + errorCode); }
        /**
         * The result bytes are read with the default charset, the same charset the tests' getBytes
         * calls use.
         */
        @Override public void onPostData(int code, byte[] result) { calls.add("post:" + code + ":" + new String(result)); }
        @Override public void onNotifyData(int code, byte[] data) { calls.add("noti:" + code + ":" + new String(data)); }
        @Override public void onState(int state) { calls.add("state:" + state); }
        @Override public void onFindToken(int code, String token) { calls.add("token:" + code + ":" + token); }
        @Override public void setContext(Context context) { }
    }

    @Before
    public void setUp() throws Exception {
        // calls is static and ThirdpartyPushTest uses it too, so it is emptied before every test.
        calls.clear();
        host = new Host();
        standIn = host.standIn;
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
    }

    /** Starts the SDK as the app does and waits for its token; the recorder joins the app's callback. */
    private String start() throws Exception {
        new AoeClient.Builder(context).setDebug(false).build().init();
        // The swap below wraps whatever callback the SDK holds, so it waits until init has
        // installed one.
        host.await(() -> AoiSDK.getAoiCallback() != null);
        // Events delivered before this reflective swap reach only the app's callback and are not
        // recorded.
        ReflectionHelpers.setStaticField(AoiSDK.class, "sCallback", new Recorder(AoiSDK.getAoiCallback()));
        // Waits until the gateway has issued a token for APP_ID and the callback has reported init
        // code 0 with that same token.
        host.await(() -> standIn.tokens.containsKey(APP_ID) && calls.contains("init:0:" + standIn.tokens.get(APP_ID)));
        return standIn.tokens.get(APP_ID);
    }

    @Test
    public void initEndsInTheGatewaysTokenThroughTheManifestsCallback() throws Exception {
        String token = start();
        // the app's own callback (AoiClientCallback) caches it
        host.await(() -> token.equals(Utils.getString(context, Utils.SP_TOKEN)));
    }

    @Test
    public void destroyingBeforeTheServiceConnectsUnbindsIt() throws Exception {
        // as BindAoeService binds it; the connection comes once the main looper runs
        AoiSDK.getInstance().init(context, APP_ID, null, true, 10001);
        AoiSDK.getInstance().destroy();
        // destroy runs before the main looper delivers the connection, yet exactly one connection
        // must be unbound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void queryStateGivesTheOpenLinksCode() throws Exception {
        start();
        AoiSDK.QueryState(context);
        // QueryState answers through the callback's onState, not through a return value.
        host.await(() -> calls.contains("state:2030"));
    }

    @Test
    public void syncMessageSendsAnAnsweredHeartbeat() throws Exception {
        start();
        // Read before the sync, so that the wait below also needs the stored heartbeat time to
        // advance; an ACT that was only sent is not enough.
        long before = AoiPushSetting.PstSharedPreferences.getLastHeartbeatTime(context);
        AoiSDK.syncMessage(context);
        host.await(() -> standIn.received(AoiMethod.ACT).size() == 1
                && AoiPushSetting.PstSharedPreferences.getLastHeartbeatTime(context) > before);
    }

    @Test
    public void postedDataReachesTheGatewayAndIsConfirmed() throws Exception {
        start();
        AoiSDK.getInstance().postData("hello world".getBytes());
        // The callback's result must read back as the posted text, and the gateway must hold
        // exactly one POST with the same bytes.
        host.await(() -> calls.contains("post:0:hello world"));
        List<IAoiMessage> posts = standIn.received(AoiMethod.POST);
        assertEquals(1, posts.size());
        assertArrayEquals("hello world".getBytes(), ((POST) posts.get(0)).getContent());
    }

    @Test
    public void aPushedMessageIsDeliveredOnce() throws Exception {
        start();
        // The same id is sent twice below; both copies are answered with an RSP, but the data may
        // be delivered only once.
        String msgId = "msg-" + System.nanoTime();
        assertTrue(standIn.sendNoti(APP_ID, 1, null, msgId, "pushed".getBytes()));
        host.await(() -> calls.contains("noti:0:pushed"));
        standIn.sendNoti(APP_ID, 1, null, msgId, "pushed".getBytes());
        // Waiting for the second RSP makes sure the duplicate has been handled before the noti
        // entries are counted.
        host.await(() -> standIn.received(AoiMethod.RSP).size() == 2);
        assertEquals(1, calls.stream().filter(c -> c.startsWith("noti:")).count());
    }

    @Test
    public void aPushedNotificationIsShown() throws Exception {
        start();
        // Type 2 with a title and text property is the case expected to end in a notification,
        // unlike the type-1 message in the previous test.
        standIn.sendNoti(APP_ID, 2, PushNotificationTest.property(new JSONObject().put("title", "Title").put("text", "Text")),
                "msg-" + System.nanoTime(), "data".getBytes());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        host.await(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Title".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        BusinessScheduler.finishReport();
        // Sending the content intent stands for a tap; a "05" report stamped with an hour from 13
        // to 19 must follow, and Host.afternoon has made it 14 o'clock.
        shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "Title".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get().contentIntent.send();
        host.await(() -> Host.hasAfternoonReport(BusinessScheduler.getPendingReport(), "05"));
    }

    @Test
    public void theHeartbeatAlarmRemindsOfMessagesKeptForAnUnreachableApp() throws Exception {
        // This test does not call start(); it stores the app and saves a message for it directly,
        // and only the alarm broadcast is expected to bring it up.
        AoeAppStore.getInstance(context).insertApp(new AoeApp(APP_ID, context.getPackageName(), "token"));
        ProcessorUtil.saveAndWakeup(context, APP_ID, "notiResp", "kept".getBytes(), null, "1", "msg-1", null);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent alarm = new Intent("com.synolor.aoe.prod.wakeupsys").setPackage(context.getPackageName())
                .putExtra("com.synolor.aoe.prod.wakeupsys", APP_ID);
        // The alarm is resent on every poll in case the receiver is not registered yet; any
        // notification with a custom contentView ends the wait.
        host.await(() -> {
            context.sendBroadcast(alarm);
            return shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> n.contentView != null);
        });
    }

    @Test
    public void theFindTokenEventGivesTheToken() throws Exception {
        String token = start();
        AoiSDK.getInstance().sendEvent(66);
        // The token that start() returned must come back through onFindToken with code 0.
        host.await(() -> calls.contains("token:0:" + token));
    }

    @Test
    public void anOpenIdGoesWithTheNextRegistration() throws Exception {
        String token = start();
        // The open id is first stored as a phone-info row; forcing AOI_GW_REG_TIMEOUT then leads
        // to a new REG, which must carry an OPENID header of "open-1|" plus the token plus ";".
        AoeHelperInternal.getInstance().onOpenIdCallback(context, "open-1");
        host.await(() -> !PhoneInfoDao.getInstance(context).getAllPhoneInfos().isEmpty());
        AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_GW_REG_TIMEOUT);
        host.await(() -> standIn.received(AoiMethod.REG).stream()
                .anyMatch(reg -> ("open-1|" + token + ";").equals(((AoiMessage) reg).getHeaders().get("OPENID"))));
    }

    @Test
    public void anAppLaunchReportReachesTheGatewayAsALog() throws Exception {
        start();
        BusinessScheduler.finishReport();
        AoiSDK.getInstance().dataReport(AoiSDK.APPTYPE_LAUNCH, null);
        AoiSDK.getInstance().reportData(context);
        // A nonzero schedule time shows that reportData scheduled the upload of the launch report
        // queued by dataReport.
        host.await(() -> BusinessScheduler.getScheduleTime() > 0);
        AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_GW_REG_TIMEOUT);
        // After the forced timeout, the gateway must receive a LOG whose content holds APP_ID
        // followed by a bar and a "06" report stamped with an afternoon hour.
        host.await(() -> standIn.received(AoiMethod.LOG).stream()
                .anyMatch(log -> new String(((LOG) log).getContent()).contains(APP_ID + "|")
                        && Host.hasAfternoonReport(new String(((LOG) log).getContent()), "06")));
    }

    @Test
    public void theNetworkGoingDownAndBackRegistersAgain() throws Exception {
        start();
        // Counted now, so that a new registration shows as growth rather than as an absolute
        // number.
        int regs = standIn.received(AoiMethod.REG).size();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.await(() -> {
            // Each poll moves the main looper's clock on by 10 seconds, so delayed posts from the
            // connectivity handling run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return AoiStateManager.stateMachine.getState().getServiceState() == AoiDnsEvent.NETWORK_NOT_AVAILABLE;
        });
        // The same call Host.reset uses to bring Wi-Fi up; the broadcast that follows must lead to
        // a new REG and an open data connection.
        Wifi.connect();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return standIn.received(AoiMethod.REG).size() > regs
                    && AoiStateManager.stateMachine.getState().getServiceState() == AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN;
        });
    }

    @Test
    public void theHeartbeatAlarmSendsAHeartbeatOnlyOnceItIsDue() throws Exception {
        start();
        Intent alarm = new Intent("com.synolor.aoe.prod.wakeupsys").setPackage(context.getPackageName());
        // A last heartbeat time of now means the alarm finds nothing due, so after the services
        // run and half a second passes, no ACT may have arrived.
        AoiPushSetting.PstSharedPreferences.setLastHeartbeatTime(context, System.currentTimeMillis());
        context.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        host.runStartedServices();
        Thread.sleep(500);
        assertEquals(0, standIn.received(AoiMethod.ACT).size());
        // Moving the last heartbeat 600000 ms, ten minutes, into the past makes the same alarm
        // send exactly one ACT.
        AoiPushSetting.PstSharedPreferences.setLastHeartbeatTime(context, System.currentTimeMillis() - 600000L);
        context.sendBroadcast(alarm);
        host.await(() -> standIn.received(AoiMethod.ACT).size() == 1);
    }

    @Test
    public void anUnansweredHeartbeatEndsInANewRegistration() throws Exception {
        start();
        // With heartbeats left unanswered, a timeout alarm is expected; the test fires it at once
        // instead of waiting, and a new REG must follow.
        standIn.answerHeartbeats = false;
        int regs = standIn.received(AoiMethod.REG).size();
        AoiSDK.syncMessage(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        host.await(() -> standIn.received(AoiMethod.ACT).size() == 1 && timeoutAlarm(alarms) != null);
        timeoutAlarm(alarms).operation.send();
        host.await(() -> standIn.received(AoiMethod.REG).size() > regs);
    }

    /**
     * Returns the scheduled alarm whose PendingIntent holds the timeout action, or null while none
     * is set, so it can serve as a polling condition.
     */
    private static ShadowAlarmManager.ScheduledAlarm timeoutAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.synolor.aoe.prod.wakeupsys.timeout".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void aWakeupSmsKeepsItsReport() throws Exception {
        start();
        BusinessScheduler.finishReport();
        // an AoeService runs in an app that takes no registrations
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        other.service = new ComponentName("org.example.other", AoeService.class.getName());
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(other));
        // Port 16860 appears both in the URI and inside the PDU, and the text names APP_ID.
        Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:16860"))
                .putExtra("pdus", new Object[] {dataSmsPdu(16860, "wake " + APP_ID)});
        context.sendBroadcast(sms);
        // The pending report must hold APP_ID, the gateway's token and type "04" in that order
        // with an afternoon stamp; a WAKEUP_APP_REBIND broadcast must also have been sent.
        host.await(() -> BusinessScheduler.getPendingReport().contains(APP_ID + "|" + standIn.tokens.get(APP_ID) + "|04|")
                && Host.hasAfternoonReport(BusinessScheduler.getPendingReport(), "04"));
        host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.aoe.action.WAKEUP_APP_REBIND".equals(i.getAction())));
    }

    /** A GSM SMS-DELIVER of 8-bit data to a port, as a phone receives it. */
    public static byte[] dataSmsPdu(int port, String text) {
        byte[] data = text.getBytes();
        // One header byte is 7 plus the text length and two more hold the port's high and low
        // bytes; for "wake 123456789012" (17 bytes) and port 16860 these are 24, 65 and 220,
        // stored as -36.
        byte[] head = {0x00, 0x44, 0x0B, (byte) 0x91, 0x31, 0x08, 0x00, 0x00, 0x00, (byte) 0xF0, 0x00, 0x04,
                0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00, (byte) (7 + data.length),
                0x06, 0x05, 0x04, (byte) (port >> 8), (byte) port, 0x00, 0x00};
        // The header comes first, then the raw text bytes with no terminator.
        byte[] pdu = new byte[head.length + data.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(data, 0, pdu, head.length, data.length);
        return pdu;
    }
}
