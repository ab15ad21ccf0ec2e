/*
 * Robolectric end-to-end tests of the example app against a local push gateway that Host owns.
 * Each launch starts MainActivity from the launcher intent, grants its permissions, and waits
 * until the gateway's token for app id 123456789012 matches the one the app stored. Buttons are
 * then clicked, and the ResultActivity they start is built from its intent to read what it shows.
 * Other tests broadcast SMS and package intents or load help pages. setUp creates a Host for each
 * test and tearDown destroys it, and host.await is given each condition the app only reaches
 * later.
 */
package com.cmcc.example.fuseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cmcc.aoe.AoiSdkTest;
import com.cmcc.aoe.Host;
import com.synolor.gegw.aoi.protocol.AoiMessage;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.POST;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.gateway.PushGatewayStandIn;

/**
 * The app as a user starts it: from its launcher activity, with the push gateway stand-in on this
 * machine. startsRegistersAndShowsTheToken is also the README's start; it prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from host; the tests read its tokens map and the messages it received.
     */
    private PushGatewayStandIn standIn;
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        standIn = host.standIn;
    }

    @After
    public void tearDown() throws Exception {
        // Each test's Host is destroyed after that test runs.
        host.destroy();
    }

    /** Launches the app, grants what it asks for as the user does, and waits for its token. */
    private MainActivity launch() throws Exception {
        // Starts from the manifest's launcher intent, as the system would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};
        // Granted in the shadow app before the result is delivered, so permission checks made
        // while the result is handled see them granted.
        shadowOf(app).grantPermissions(asked);
        // Delivers a grant for all four permissions under request code 1000.
        activity.onRequestPermissionsResult(1000, asked, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Registration counts as done once the gateway holds a token for the app id and the app
        // has stored that same token.
        host.await(() -> standIn.tokens.containsKey("123456789012")
                && standIn.tokens.get("123456789012").equals(Utils.getString(app, Utils.SP_TOKEN)));
        return activity;
    }

    /** Taps the button and gives the ResultActivity it opens, as the user sees it. */
    private ResultActivity tap(MainActivity activity, int button) throws Exception {
        // Empties the queue of activities started before the tap, so the search below sees only
        // what the tap opened.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what opened before the tap
        }
        activity.findViewById(button).performClick();
        // A one-element array lets the lambda hand the intent back.
        Intent[] started = new Intent[1];
        // Other activities may start first; only an intent for ResultActivity is kept, and the
        // wait ends once one is found.
        host.await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && ResultActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(ResultActivity.class, started[0]).setup().get();
    }

    private static String text(ResultActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsRegistersAndShowsTheToken() throws Exception {
        MainActivity activity = launch();
        ResultActivity shown = tap(activity, R.id.btn_queryToken);
        String token = standIn.tokens.get("123456789012");
        // The failure message joins title, content and the gateway's token, to show what differed.
        assertTrue(text(shown, R.id.tv_title) + "|" + text(shown, R.id.tv_content) + "|" + token, text(shown, R.id.tv_content).contains(token));
        System.out.println("FuseApp screen: " + text(shown, R.id.tv_title) + " | " + text(shown, R.id.tv_content));
    }

    @Test
    public void aPermissionDeniedForGoodIsNotAskedForAgain() {
        // Built without launch, so nothing is granted and the activity's first permission request
        // is the one recorded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(1000, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Same object as before, so denying for good made the activity ask nothing more.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void queryStateToastsTheCodeAndPostDataReachesTheGateway() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_queryState).performClick();
        // The toast must carry the callback's state code in exactly this form.
        host.await(() -> ("AoiClientCallback state:2030").equals(ShadowToast.getTextOfLatestToast()));
        // The menu item's post must reach the gateway as a POST whose content is hello world.
        shadowOf(activity).clickMenuItem(R.id.aoe_post_data);
        host.await(() -> standIn.received(AoiMethod.POST).stream()
                .anyMatch(post -> "hello world".equals(new String(((POST) post).getContent()))));
    }

    @Test
    public void querySmsListsTheWakeupSmsNewestFirst() throws Exception {
        MainActivity activity = launch();
        // Before any SMS arrives, the content view is hidden.
        assertEquals(View.GONE, tap(activity, R.id.btn_querySMS).findViewById(R.id.tv_content).getVisibility());
        for (String text : new String[] {"first", "second"}) {
            // Android exempts DATA_SMS_RECEIVED from the limit on implicit broadcasts to manifest
            // receivers; Robolectric does not, so the host hands the SMS to the app's receiver
            app.sendOrderedBroadcast(new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:16860"))
                    .setClass(app, SMSReceiver.class).putExtra("pdus", new Object[] {AoiSdkTest.dataSmsPdu(16860, text)}), null);
            // Runs the receiver before the next SMS is sent, so first is received before second.
            shadowOf(Looper.getMainLooper()).idle();
        }
        String listed = text(tap(activity, R.id.btn_querySMS), R.id.tv_content);
        // Brackets around the listed text in the failure message show empty or padded output.
        assertTrue("[" + listed + "]", listed.indexOf("second") >= 0 && listed.indexOf("second") < listed.indexOf("first"));
    }

    @Test
    public void umcLoginShowsTheSignInAnswer() throws Exception {
        MainActivity activity = launch();
        // Only checks that the shown answer contains 102000.
        assertTrue(text(tap(activity, R.id.btn_umcLogin), R.id.tv_content).contains("102000"));
    }

    @Test
    public void aSecondSdkAppIsRegisteredWhenAddedAndDroppedWhenRemoved() throws Exception {
        // Builds a second SDK app with the same meta-data layout as AoeUtilTest's installSdkApp,
        // plus service_version 1.4.5 on its service.
        PackageInfo bar = new PackageInfo();
        bar.packageName = "org.example.barapp";
        bar.applicationInfo = new ApplicationInfo();
        bar.applicationInfo.packageName = bar.packageName;
        // as every installed app has; Robolectric's installPackage leaves it out
        bar.applicationInfo.sourceDir = "/data/app/org.example.barapp/base.apk";
        bar.applicationInfo.metaData = new Bundle();
        bar.applicationInfo.metaData.putString("appid_with_aoe", "aoe(210987654321)");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.name = "com.cmcc.aoe.AoeService";
        service.serviceInfo.packageName = bar.packageName;
        service.serviceInfo.applicationInfo = bar.applicationInfo;
        service.serviceInfo.metaData = new Bundle();
        service.serviceInfo.metaData.putString("service_version", "1.4.5");
        shadowOf(app.getPackageManager()).installPackage(bar);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.cmcc.aoe.AOEService.Register"), service);
        // The package and its service are in place before the app is launched.
        launch();
        for (String action : new String[] {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED}) {
            // Each broadcast names the package in a package: URI, as the system's install and
            // removal broadcasts do.
            app.sendBroadcast(new Intent(action, Uri.parse("package:org.example.barapp")));
            // ADDED expects a REG whose ACCEPTED header is +210987654321, and REMOVED one that is
            // -210987654321.
            String accepted = (Intent.ACTION_PACKAGE_ADDED.equals(action) ? "+" : "-") + "210987654321";
            // Also requires the gateway to hold a token for the second app id after ADDED and none
            // after REMOVED.
            host.await(() -> standIn.received(AoiMethod.REG).stream()
                    .anyMatch(reg -> accepted.equals(((AoiMessage) reg).getHeaders().get("ACCEPTED")))
                    && standIn.tokens.containsKey("210987654321") == accepted.startsWith("+"));
        }
    }

    @Test
    public void helpAndTheStateCodePagesLoadTheirAssets() throws Exception {
        // The two arrays pair by index: each page type with the asset page it loads.
        int[] types = {Utils.TYPE_HELP, Utils.TYPE_SSO_STATE, Utils.TYPE_AOE_STATE};
        String[] pages = {"help.html", "umcstatecode.html", "aoestatecode.html"};
        for (int i = 0; i < types.length; i++) {
            Intent intent = new Intent(app, ResultActivity.class).putExtra(Utils.INTENT_TYPE, types[i]);
            ResultActivity shown = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
            assertEquals("file:///android_asset/html/" + pages[i], shadowOf((WebView) shown.findViewById(R.id.wv)).getLastLoadedUrl());
            // Opening the asset shows the file exists, not only that its URL was requested; a
            // missing file would throw.
            app.getAssets().open("html/" + pages[i]).close();
        }
    }
}
