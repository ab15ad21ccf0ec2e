/*
 * Robolectric tests of PushNotificationHandler.showNotification. Each test encodes a JSON push
 * property, shows a notification of a given type, sends its content intent, and checks the
 * activity or dialog that opens. setUp connects Wi-Fi, calls Host.afternoon and syncs AOE versions
 * before every test. The download case goes on to click the confirm button, then checks the
 * DownloadManager request and the pending business report. The last test shows that a silent type,
 * an undecodable property and a property without text each post nothing.
 */
package com.cmcc.aoe.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcc.aoe.Host;
import com.cmcc.aoe.Wifi;
import com.cmcc.aoe.business.BusinessScheduler;
import com.cmcc.aoe.activity.MessageAlert;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.example.fuseapp.R;
import com.cmcc.example.fuseapp.Type7Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * App id passed with every push shown in these tests.
     */
    static final String APP_ID = "123456789012";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        Wifi.connect();
        Host.afternoon();
        AoeUtil.syncAllAoeVersions(app);
    }

    /** A push property as the gateway sends it: Base32 of the JSON. */
    public static String property(JSONObject json) throws Exception {
        // Every property gets an empty logo with ring and vibration off; the JSON is then encoded
        // as UTF-8 bytes.
        byte[] data = json.put("logo", "").put("isRing", false).put("isVibrate", false).toString().getBytes("UTF-8");
        StringBuilder sb = new StringBuilder();
        // buffer collects input bits and bits counts those not yet written out; each byte adds 8
        // bits and each output character takes 5.
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                // Takes the top 5 unwritten bits; & 31 masks off the older bits above them, so the
                // int's overflow after many shifts never reaches the output. For the single byte
                // 0x66, 01100 gives index 12, 'M', and three bits remain.
                sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        // After the loop, 0 to 4 bits can remain; they are shifted up and zero-filled to a full
        // group, and no '=' padding follows. For 0x66 the leftover 110 becomes 11000, index 24,
        // 'Y'.
        if (bits > 0) {
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt((buffer << (5 - bits)) & 31));
        }
        return sb.toString();
    }

    /** Shows a push of the type and taps its notification; returns what the tap opened. */
    private Intent showAndTap(int type, JSONObject json) throws Exception {
        // Always shown with message id msg-1 and task id task-1; the check below reads the first
        // notification, so each test must show only one.
        PushNotificationHandler.showNotification(app, type, property(json.put("title", "Title").put("text", "Text")),
                "msg-1", "task-1", APP_ID, 0);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        // Drains the main looper so that work posted by the tap runs before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aPlainPushOpensTheApp() throws Exception {
        Intent opened = showAndTap(2, new JSONObject());
        // Type 2 carries no target, so the tap opens the app's MainActivity.
        assertEquals("com.cmcc.example.fuseapp.MainActivity", opened.getComponent().getClassName());
    }

    @Test
    public void aUrlPushOpensItsUrl() throws Exception {
        Intent opened = showAndTap(3, new JSONObject().put("url", "https://example.com/a"));
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/a", opened.getDataString());
    }

    @Test
    public void aType7PushOpensItsActivityWithTheParams() throws Exception {
        // Type 7 names an activity class in url, the package in pkg_name and the activity's input
        // in params.
        Intent opened = showAndTap(7, new JSONObject().put("url", Type7Activity.class.getName())
                .put("params", "a=1").put("pkg_name", app.getPackageName()));
        // The opened intent starts a real Type7Activity, to see that params reaches its et_param
        // field.
        Type7Activity activity = Robolectric.buildActivity(Type7Activity.class, opened).setup().get();
        assertEquals("a=1", ((EditText) activity.findViewById(R.id.et_param)).getText().toString());
    }

    @Test
    public void aDownloadPushAsksAndItsConfirmEnqueuesTheDownload() throws Exception {
        Intent opened = showAndTap(6, new JSONObject().put("url", "https://example.com/app.apk")
                .put("dialogTitle", "Update").put("dialogMsg", "A new version").put("loadTitle", "Downloading")
                .put("leftButton", "Get").put("rightButton", "Later"));
        // Type 6 opens MessageAlert, whose title, message and button labels come from the push's
        // dialog fields.
        MessageAlert alert = Robolectric.buildActivity(MessageAlert.class, opened).setup().get();
        assertEquals("Update", alert.getTitle().toString());
        assertEquals("A new version", ((TextView) alert.findViewById(R.id.message)).getText().toString());
        // Only the ending is checked, so the confirm label may carry text before leftButton's
        // value.
        assertTrue(((Button) alert.findViewById(R.id.confirm)).getText().toString().endsWith("Get"));
        assertEquals("Later", ((Button) alert.findViewById(R.id.cancle)).getText().toString());
        alert.findViewById(R.id.confirm).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The download goes to the public Downloads folder, under the file name at the end of the
        // url.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app.apk").getPath(),
                shadowOf(downloads.getRequest(0)).getDestination().getPath());
        // The pending report is also the failure message, so a mismatch shows what was queued.
        assertTrue(BusinessScheduler.getPendingReport(), Host.hasAfternoonReport(BusinessScheduler.getPendingReport(), "09"));
    }

    @Test
    public void silentOrUnreadablePushesShowNothing() throws Exception {
        // Type 1 shows nothing even though it has a title and a text.
        PushNotificationHandler.showNotification(app, 1, property(new JSONObject().put("title", "T").put("text", "X")),
                "msg-1", "task-1", APP_ID, 0);
        // A property that is not Base32 is dropped.
        PushNotificationHandler.showNotification(app, 2, "not base32!", "msg-2", "task-2", APP_ID, 0);
        // A property whose JSON has a title but no text is dropped as well.
        PushNotificationHandler.showNotification(app, 2, property(new JSONObject().put("title", "no text")),
                "msg-3", "task-3", APP_ID, 0);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
