package com.cmcc.aoe;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;



import com.cmcc.aoe.activity.AoePushActivity;
import com.cmcc.aoe.connection.StatusMachineChecker;
import com.cmcc.aoe.db.DbHelper;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.service.AlarmHelper;
import com.cmcc.aoe.state.AoeState;
import com.cmcc.aoe.state.AoeStateMachine;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiStateManager;
import com.cmcc.aoe.state.SocketState;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import standin.gateway.PushGatewayStandIn;

/**
 * Android's part that Robolectric leaves to a test, with the push gateway stand-in on this
 * machine: binding AoeService, and running each service and the SDK's AoePushActivity that the
 * app starts, until a condition holds.
 */
public final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AoeService> aoeService;
    /** The push gateway stand-in the SDK's DNS is pointed at. */
    public final PushGatewayStandIn standIn;

    public Host() throws Exception {
        standIn = new PushGatewayStandIn(0);
        reset(standIn.getDnsPort());
        aoeService = Robolectric.buildService(AoeService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), AoeService.class.getName()),
                aoeService.get().onBind(new Intent()));
    }

    public void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            runStartedServices();
            Intent activity = shadowOf(app).peekNextStartedActivity();
            if (activity != null && activity.getComponent() != null
                    && AoePushActivity.class.getName().equals(activity.getComponent().getClassName())) {
                Robolectric.buildActivity(AoePushActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.call()) {
            throw new AssertionError("condition not met");
        }
    }

    /** Runs the services the app started, in the order it started them. */
    public void runStartedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            start(started);
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (AoeService.class.getName().equals(name)) {
            aoeService.withIntent(intent).startCommand(0, 1);
        } else if (BindAoeService.class.getName().equals(name)) {
            ServiceController<? extends Service> service = Robolectric.buildService(BindAoeService.class, intent);
            service.create().startCommand(0, 1);
        }
    }

    /**
     * Lets the elapsed-time clock run on by the given time and sends the alarms that are then due.
     */
    public void passTime(Duration time) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if ((alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP)
                    && alarm.triggerAtTime <= SystemClock.elapsedRealtime()) {
                alarmManager.cancel(alarm.operation);
                alarm.operation.send();
            }
        }
    }

    /**
     * What a new install would start with: the SDK's singletons, queues, state machine and
     * database anew, a phone of no vendor with Wi-Fi up, and the SDK's DNS pointed at this machine's port.
     */
    public static void reset(int dnsPort) {
        Wifi.connect();
        afternoon();
        // no phone vendor's ROM until a test makes it one
        ShadowSystemProperties.override("ro.build.hw_emui_api_level", "");
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "");
        System.setProperty("aoe.dns.host", "127.0.0.1");
        System.setProperty("aoe.dns.port", String.valueOf(dnsPort));
        ReflectionHelpers.setStaticField(AoiSDK.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AoiSDK.class, "sCallback", null);
        ReflectionHelpers.setStaticField(AlarmHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(StatusMachineChecker.class, "failCount", 0);
        ReflectionHelpers.setStaticField(StatusMachineChecker.class, "lastFailTime", 0L);
        AoeService.messengersByAppId.clear();
        AoiStateManager.sendQueue.getMessages().clear();
        AoiStateManager.pendingQueue.getMessages().clear();
        AoiStateManager.stateMachine.clearObservers();
        AoiStateManager.stateMachine.reset();
        AoiStateManager.stateMachine.setSocketState(SocketState.AOE_SOCK_DISCONNECTED);
        SQLiteDatabase db = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String table : new String[] {"versions", "aoi_msg", "phone_info", "thirdparty_push", "apps", "tasks", "noti_records"}) {
            db.delete(table, null, null);
        }
    }

    /**
     * Sets a time zone in which it is now 14 o'clock, so that what the SDK reports in the next
     * hours carries an afternoon hour.
     */
    public static void afternoon() {
        int hour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((14 - hour + 36) % 24 - 12)));
    }

    /**
     * Whether the reports hold one of the type made in the afternoon, as "|type|yyyyMMddHHmmss".
     */
    public static boolean hasAfternoonReport(String reports, String type) {
        return Pattern.compile("\\|" + type + "\\|\\d{8}1[3-9]\\d{4}").matcher(reports).find();
    }

    /**
     * The service states the state machine goes through from now on.
     */
    public static List<AoiDnsEvent> recordStates() {
        final List<AoiDnsEvent> states = new CopyOnWriteArrayList<>();
        AoiStateManager.stateMachine.addObserver(new AoeStateMachine.StateObserver() {
            @Override
            public void onStateChanged(AoeState state) {
                states.add(state.getServiceState());
            }
        });
        return states;
    }

    /**
     * Destroys the service and ends the state machine's observer threads it leaves, as a phone
     * ends the process: one still waiting to retry would otherwise act in the next test.
     */
    public void destroy() throws Exception {
        aoeService.destroy();
        standIn.close();
        AoiStateManager.stateMachine.clearObservers();
        for (int i = 0; i < 3000; i++) {
            boolean left = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getName().equals(AoeStateMachine.class.getName() + "$NotifyTask")) {
                    thread.interrupt();
                    left = true;
                }
            }
            if (!left) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the state machine's observers still run");
    }
}
