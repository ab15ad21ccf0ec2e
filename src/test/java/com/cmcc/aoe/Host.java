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

import java.util.concurrent.Callable;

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

    public void destroy() {
        aoeService.destroy();
    }
}
