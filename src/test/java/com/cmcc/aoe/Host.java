package com.cmcc.aoe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;



import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.service.AlarmHelper;
import com.cmcc.aoe.state.AoeState;
import com.cmcc.aoe.state.AoeStateMachine;
import com.cmcc.aoe.state.AoiDnsEvent;
import com.cmcc.aoe.state.AoiStateManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Android's part that Robolectric leaves to a test: binding AoeService, and running each service
 * that the app starts, until a condition holds.
 */
public final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AoeService> aoeService;

    public Host() {
        aoeService = Robolectric.buildService(AoeService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), AoeService.class.getName()),
                aoeService.get().onBind(new Intent()));
    }

    public void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                start(started);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.call()) {
            throw new AssertionError("condition not met");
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
     * What a new process would start with: the SDK's singletons, queues and state machine anew,
     * Wi-Fi up, and the SDK's DNS pointed at this machine's port.
     */
    public static void reset(int dnsPort) {
        Wifi.connect();
        System.setProperty("aoe.dns.host", "127.0.0.1");
        System.setProperty("aoe.dns.port", String.valueOf(dnsPort));
        ReflectionHelpers.setStaticField(AoiSDK.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AoiSDK.class, "sCallback", null);
        ReflectionHelpers.setStaticField(AlarmHelper.class, "instance", null);
        AoeService.messengersByAppId.clear();
        AoiStateManager.sendQueue.getMessages().clear();
        AoiStateManager.pendingQueue.getMessages().clear();
        AoiStateManager.stateMachine.clearObservers();
        AoiStateManager.stateMachine.reset();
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

    public void destroy() {
        aoeService.destroy();
    }
}
