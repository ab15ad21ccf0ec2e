/*
 * Talks to AoeService through its Messenger binder, as a client app would, and checks registration
 * against a local push gateway. The tests cover the token in the reply, its storage and the PASS
 * the gateway receives, the retry of a failing DNS query, and the sleep alarm when the gateway is
 * gone. setUp starts the gateway on a free port, points the SDK at it through Host.reset and
 * records service states. tearDown destroys the service, drops the observers and closes the
 * gateway.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cmcc.aoe.db.AoeAppStore;
import com.cmcc.aoe.service.AoeHelper;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiStateManager;
import com.synolor.gegw.aoi.protocol.AoiMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.gateway.PushGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    static final String APP_ID = "123456789012";

    private List<AoiDnsEvent> states;
    /**
     * Replies reach the client Handler on the main looper; each is copied with Message.obtain
     * because the looper recycles the original once handleMessage returns.
     */
    private final List<Message> replies = new CopyOnWriteArrayList<>();
    private PushGatewayStandIn standIn;
    private ServiceController<AoeService> service;

    @Before
    public void setUp() throws Exception {
        standIn = new PushGatewayStandIn(0);
        Host.reset(standIn.getDnsPort());
        states = Host.recordStates();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        AoiStateManager.stateMachine.clearObservers();
        standIn.close();
    }

    /**
     * Polls up to 4500 times at 10 ms, about 45 seconds, idling the main looper so the service and
     * the client Handler run.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 4500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void aRegisteredAppGetsTheGatewaysToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AoeService.class).create();
        Messenger aoe = new Messenger(service.get().onBind(new Intent()));
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain(msg);
                replies.add(copy);
            }
        });
        // Both messages carry the client Messenger for the reply; the register message is sent
        // before the status message.
        aoe.send(AoeHelper.newRegisterMessage(client, APP_ID, context.getPackageName()));
        aoe.send(AoeHelper.newStatusMessage(client, APP_ID, context.getPackageName()));

        await(() -> states.contains(AoiDnsEvent.AOI_GW_DATA_CONNECTION_OPEN));
        // Only the newest reply is examined, and it must have what == 2; earlier replies of other
        // kinds do not matter.
        await(() -> !replies.isEmpty() && replies.get(replies.size() - 1).what == 2);
        Bundle reply = replies.get(replies.size() - 1).getData();
        assertEquals(200, reply.getInt("errorCode"));
        String token = standIn.tokens.get(APP_ID);
        assertNotNull(token);
        assertEquals(token, reply.getString("token"));
        assertEquals(token, AoeAppStore.getInstance(context).getByAppId(APP_ID).getToken());
        // The gateway must have received exactly one PASS.
        assertEquals(1, standIn.received(AoiMethod.PASS).size());
    }

    @Test
    public void aFailedDnsQueryIsRetried() throws Exception {
        // With DNS failing, the service must reach AOI_DNS_REG_FAILED and then try again, which
        // shows as at least two REG requests at the gateway.
        standIn.dnsFails = true;
        service = Robolectric.buildService(AoeService.class).create();
        await(() -> states.contains(AoiDnsEvent.AOI_DNS_REG_FAILED));
        await(() -> standIn.received(AoiMethod.REG).size() >= 2);
    }

    @Test
    public void anUnreachableGatewayEndsInTheSleepAlarm() throws Exception {
        // Closing the gateway before the service starts leaves nothing listening on its port, so
        // the service should pass through AOI_DNS_REG_TIMEOUT and end on the sleep alarm.
        standIn.close();
        service = Robolectric.buildService(AoeService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        await(() -> alarms.peekNextScheduledAlarm() != null);
        // peekNextScheduledAlarm leaves the alarm scheduled.
        assertEquals("com.synolor.aoe.nocard.sleep", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertTrue(states.toString(), states.contains(AoiDnsEvent.AOI_DNS_REG_TIMEOUT));
    }
}
