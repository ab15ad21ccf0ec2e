package com.cmcc.aoe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cmcc.aoe.sdk.AoeClient;
import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.db.PhoneInfoDao;
import com.cmcc.aoe.sdk.AoeHelperInternal;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiPushSetting;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.example.fuseapp.Utils;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.POST;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.gateway.PushGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class AoiSdkTest {

    static final String APP_ID = "123456789012";

    /** What the app's callback was told, as "method:code:value". */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    private final Context context = RuntimeEnvironment.getApplication();
    private PushGatewayStandIn standIn;
    private Host host;

    /** Records what the callback hears, beside the app's own callback. */
    public static class Recorder extends AoiCallback {
        final AoiCallback app;

        Recorder(AoiCallback app) {
            this.app = app;
        }

        @Override public void onInit(int code, String token) { calls.add("init:" + code + ":" + token); app.onInit(code, token); }
        @Override public void onUnregister(int errorCode) { calls.add("unregister:" + errorCode); }
        @Override public void onPostData(int code, byte[] result) { calls.add("post:" + code + ":" + new String(result)); }
        @Override public void onNotifyData(int code, byte[] data) { calls.add("noti:" + code + ":" + new String(data)); }
        @Override public void onState(int state) { calls.add("state:" + state); }
        @Override public void onFindToken(int code, String token) { calls.add("token:" + code + ":" + token); }
        @Override public void setContext(Context context) { }
    }

    @Before
    public void setUp() throws Exception {
        Wifi.connect();
        calls.clear();
        ReflectionHelpers.setStaticField(AoiSDK.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AoiSDK.class, "sCallback", null);
        AoeService.messengersByAppId.clear();
        AoiStateManager.sendQueue.getMessages().clear();
        AoiStateManager.pendingQueue.getMessages().clear();
        AoiStateManager.stateMachine.clearObservers();
        AoiStateManager.stateMachine.reset();
        standIn = new PushGatewayStandIn(0);
        System.setProperty("aoe.dns.host", "127.0.0.1");
        System.setProperty("aoe.dns.port", String.valueOf(standIn.getDnsPort()));
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
        standIn.close();
    }

    /** Starts the SDK as the app does and waits for its token; the recorder joins the app's callback. */
    private String start() throws Exception {
        new AoeClient.Builder(context).setDebug(false).build().init();
        host.await(() -> AoiSDK.getAoiCallback() != null);
        ReflectionHelpers.setStaticField(AoiSDK.class, "sCallback", new Recorder(AoiSDK.getAoiCallback()));
        host.await(() -> standIn.tokens.containsKey(APP_ID) && calls.contains("init:0:" + standIn.tokens.get(APP_ID)));
        return standIn.tokens.get(APP_ID);
    }

    @Test
    public void initEndsInTheGatewaysTokenThroughTheManifestsCallback() throws Exception {
        String token = start();
        // the app's own callback (AoiClientCallback) caches it
        host.await(() -> token.equals(Utils.getString(context, "token")));
    }

    @Test
    public void queryStateGivesTheOpenLinksCode() throws Exception {
        start();
        AoiSDK.QueryState(context);
        host.await(() -> calls.contains("state:2030"));
    }

    @Test
    public void syncMessageSendsAnAnsweredHeartbeat() throws Exception {
        start();
        long before = AoiPushSetting.PstSharedPreferences.getLastHeartbeatTime(context);
        AoiSDK.syncMessage(context);
        host.await(() -> standIn.received(AoiMethod.ACT).size() == 1
                && AoiPushSetting.PstSharedPreferences.getLastHeartbeatTime(context) > before);
    }

    @Test
    public void postedDataReachesTheGatewayAndIsConfirmed() throws Exception {
        start();
        AoiSDK.getInstance().postData("hello world".getBytes());
        host.await(() -> calls.contains("post:0:hello world"));
        List<IAoiMessage> posts = standIn.received(AoiMethod.POST);
        assertEquals(1, posts.size());
        assertArrayEquals("hello world".getBytes(), ((POST) posts.get(0)).getContent());
    }

    @Test
    public void aPushedMessageIsDeliveredOnce() throws Exception {
        start();
        assertTrue(standIn.sendNoti(APP_ID, 1, null, "msg-1", "pushed".getBytes()));
        host.await(() -> calls.contains("noti:0:pushed"));
        standIn.sendNoti(APP_ID, 1, null, "msg-1", "pushed".getBytes());
        host.await(() -> standIn.received(AoiMethod.RSP).size() == 2);
        assertEquals(1, calls.stream().filter(c -> c.startsWith("noti:")).count());
    }

    @Test
    public void theFindTokenEventGivesTheToken() throws Exception {
        String token = start();
        AoiSDK.getInstance().sendEvent(66);
        host.await(() -> calls.contains("token:0:" + token));
    }

    @Test
    public void anOpenIdGoesWithTheNextRegistration() throws Exception {
        String token = start();
        AoeHelperInternal.getInstance().onOpenIdCallback(context, "open-1");
        host.await(() -> !PhoneInfoDao.getInstance(context).getAllPhoneInfos().isEmpty());
        AoiStateManager.stateMachine.setServiceState(AoiDnsEvent.AOI_GW_REG_TIMEOUT);
        host.await(() -> standIn.received(AoiMethod.REG).stream()
                .anyMatch(reg -> ("open-1|" + token + ";").equals(((AoiMessage) reg).getHeaders().get("OPENID"))));
    }
}
