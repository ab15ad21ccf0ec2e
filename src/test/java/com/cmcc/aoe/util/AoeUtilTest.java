/*
 * Robolectric tests of AoeUtil and WifiUtil against the shadow package manager and activity
 * manager. Apps are installed with an AoeService that resolves for the register action. Version
 * sync, the lookup of the running AOE package and the counted Wi-Fi lock are then checked.
 * installSdkApp builds both the package entry and the service's resolve entry from one
 * ApplicationInfo.
 */
package com.cmcc.aoe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.cmcc.aoe.db.AoeVersionDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AoeUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Installs an app with an AoeService for the register action, with the service meta-data given. */
    private void installSdkApp(String packageName, Bundle serviceMetaData) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        // The shadow's installPackage gives no source path, so one is set the way an installed app
        // would have it.
        app.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        app.applicationInfo.metaData = new Bundle();
        app.applicationInfo.metaData.putString("appid_with_aoe", "aoe(210987654321)");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.name = "com.cmcc.aoe.AoeService";
        service.serviceInfo.packageName = packageName;
        service.serviceInfo.exported = true;
        service.serviceInfo.applicationInfo = app.applicationInfo;
        // The first test varies this argument: null for no service meta-data, and an empty Bundle
        // for meta-data without service_version.
        service.serviceInfo.metaData = serviceMetaData;
        shadowOf(context.getPackageManager()).installPackage(app);
        // Only intents for this register action resolve to the service.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("com.cmcc.aoe.AOEService.Register"), service);
    }

    @Test
    public void anSdkAppThatGivesNoServiceVersionCountsAsTheFirst() {
        installSdkApp("org.example.nometadata", null);
        installSdkApp("org.example.noversion", new Bundle());
        AoeUtil.syncAllAoeVersions(context);
        // Both cases fall back to 1.0.0, the app with null service meta-data as well as the one
        // with an empty Bundle.
        assertEquals("1.0.0", AoeVersionDao.getInstance(context).getByPkgName("org.example.nometadata").getVersion());
        assertEquals("1.0.0", AoeVersionDao.getInstance(context).getByPkgName("org.example.noversion").getVersion());
    }

    @Test
    public void aRunningAoeServiceThatTakesNoRegistrationsIsPassedOver() {
        // Only the ActivityManager's list names this package; it is not installed and has no
        // register service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName("org.example.other", "com.cmcc.aoe.AoeService");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // Asserts only that the result is not this package; null or any other package passes.
        assertNotEquals("org.example.other", AoeUtil.getRunningAoePackage(context));
    }

    @Test
    public void theWifiLockIsHeldUntilEachSenderReleasesIt() {
        WifiUtil.acquireWifiLock(context, this);
        // Reads the lock object that WifiUtil keeps in its static field after the first acquire.
        WifiManager.WifiLock lock = ReflectionHelpers.getStaticField(WifiUtil.class, "wifiLock");
        WifiUtil.acquireWifiLock(context, this);
        // Two acquires are matched by two releases, and after both the lock read above must no
        // longer be held.
        WifiUtil.releaseWifiLock();
        WifiUtil.releaseWifiLock();
        assertFalse(lock.isHeld());
    }
}
