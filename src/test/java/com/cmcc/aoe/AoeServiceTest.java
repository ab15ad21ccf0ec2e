/*
 * Starts AoeService under Robolectric and follows the service states that Host.recordStates
 * collects from the shared state machine. The tests check that the service reaches the DNS step
 * when the network is up and sets the sleep alarm when it is down. They also check that its
 * receivers pass a time tick and an app-launch report on to BusinessScheduler. Each test builds
 * the service itself, and tearDown destroys it and drops the observers, so the next setUp starts
 * from an empty state machine. Every wait polls and idles the main looper, because receivers and
 * posted work run only when the looper is idled.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.format.Time;

import com.cmcc.aoe.business.BusinessScheduler;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiStateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AoeServiceTest {

    /**
     * Service states seen since setUp, appended from observer callbacks; a CopyOnWriteArrayList
     * lets the test read it while another thread appends.
     */
    private List<AoiDnsEvent> states;
    /**
     * Assigned by every test, because tearDown destroys it without a check.
     */
    private ServiceController<AoeService> service;

    @Before
    public void setUp() throws Exception {
        // a port with nothing listening: the DNS step is tried on this machine and fails
        try (ServerSocket closed = new ServerSocket(0)) {
            Host.reset(closed.getLocalPort());
        }
        // Registered after reset, because reset clears the state machine's observers.
        states = Host.recordStates();
    }

    @After
    public void tearDown() {
        service.destroy();
        AoiStateManager.stateMachine.clearObservers();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round; on
     * failure the message lists every state seen.
     */
    private void awaitState(AoiDnsEvent expected) throws InterruptedException {
        for (int i = 0; i < 500 && !states.contains(expected); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(expected + " in " + states, states.contains(expected));
    }

    @Test
    public void startsTheStateMachineAtTheDnsStepWhenTheNetworkIsUp() throws Exception {
        service = Robolectric.buildService(AoeService.class).create();
        // Each await only needs its state to appear at some point, so these three lines do not
        // check the order of the states.
        awaitState(AoiDnsEvent.AOE_SERVICE_RUNNED);
        awaitState(AoiDnsEvent.NETWORK_AVAILABLE);
        awaitState(AoiDnsEvent.AOI_DNS_REGING);
    }

    @Test
    public void sleepsWhenTheNetworkIsDown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, the service is expected to take the NETWORK_NOT_AVAILABLE path
        // as soon as it is created.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service = Robolectric.buildService(AoeService.class).create();
        awaitState(AoiDnsEvent.NETWORK_NOT_AVAILABLE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The alarm can be set on another thread after the state change, so this loop polls for
        // about five seconds without idling the looper.
        for (int i = 0; i < 500 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(10);
        }
        // getNextScheduledAlarm takes the alarm off the shadow's list, while
        // peekNextScheduledAlarm above only looks at it.
        Intent wakeup = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.synolor.aoe.nocard.sleep", wakeup.getAction());
    }

    @Test
    public void schedulesTheDailyReportAtItsMinute() throws Exception {
        service = Robolectric.buildService(AoeService.class).create();
        awaitState(AoiDnsEvent.AOE_SERVICE_RUNNED);
        BusinessScheduler.finishReport();
        // the host's clock, as the service reads it
        Time now = new Time();
        now.setToNow();
        // The morning and afternoon hours are both set to the current hour and the minute to the
        // current minute, so a tick in this minute matches whichever hour the service compares.
        AoeService.amHour = AoeService.pmHour = now.hour;
        AoeService.randomMinute = now.minute;
        // the service registers its receivers while it starts
        for (int i = 0; i < 500 && BusinessScheduler.getScheduleTime() == 0; i++) {
            // The broadcast is resent on every round, because one sent before the service's
            // receivers are registered is not delivered; idling the looper runs the receivers.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(BusinessScheduler.getScheduleTime() > 0);
    }

    @Test
    public void keepsTheReportOfAnAppLaunch() throws Exception {
        service = Robolectric.buildService(AoeService.class).create();
        awaitState(AoiDnsEvent.AOE_SERVICE_RUNNED);
        BusinessScheduler.finishReport();
        // The pending report is expected to hold the key extra and the value extra joined by a
        // bar, checked as "06|" followed by the value.
        Intent launch = new Intent("com.cmcc.aoe.business.report").putExtra("key", "06")
                .putExtra("appId", "123456789012").putExtra("value", "20261216120000");
        // the service registers its receivers while it starts
        for (int i = 0; i < 500 && !BusinessScheduler.getPendingReport().contains("06|20261216120000"); i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(launch);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(BusinessScheduler.getPendingReport(), BusinessScheduler.getPendingReport().contains("06|20261216120000"));
    }
}
