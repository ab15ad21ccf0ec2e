/*
 * Drives the security-code activity under Robolectric: each test launches it with app id, key,
 * phone number, a carried JSON result and a set-or-verify flag, taps digits on its virtual
 * keyboard, then waits for the toast and checks the fields, whether the activity is finishing and
 * the JSON handed to the static token callback. The verify test first sets a code in the same
 * test, so that a stored code exists to check against.
 */
package com.cmcc.sso.sdk.securitycode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.sso.sdk.R;
import com.cmcc.sso.sdk.auth.TokenListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SsoSecurityCodeActivityTest {

    /**
     * Every JSON object delivered to the callback; JUnit builds a fresh test instance per test
     * method, so the list starts empty in each test.
     */
    private final List<JSONObject> results = new ArrayList<>();

    /**
     * The static callback is replaced before the activity is built, so any result from this launch
     * lands in results; setup() takes the activity through create, start and resume.
     */
    private SsoSecurityCodeActivity start(boolean setMode) {
        // The assertions show that MODE_SET true gives the set-code screen and false the verify
        // screen, and that a successful set hands back the CARRYINFO JSON.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SsoSecurityCodeActivity.class)
                .putExtra("appid", "300011").putExtra("appkey", "key").putExtra("username", "13812345678")
                .putExtra("CARRYINFO", "{\"resultCode\":102000,\"token\":\"carried\"}").putExtra("MODE_SET", setMode);
        SsoSecurityCodeActivity.tokenCallback = new TokenListener() {
            @Override
            public void onGetTokenComplete(JSONObject jsonObject) {
                results.add(jsonObject);
            }
        };
        return Robolectric.buildActivity(SsoSecurityCodeActivity.class, intent).setup().get();
    }

    private static void tap(SsoSecurityCodeActivity activity, String keys) {
        VirtualKeyboard keyboard = activity.findViewById(R.id.sso_nums_keyboard);
        for (char key : keys.toCharArray()) {
            // Maps digits '1' to '9' to positions 0 to 8, '0' to 10 and '<' to 11; for example,
            // "12<" clicks 0, 1 and 11. No character maps to position 9.
            int position = key == '<' ? 11 : key == '0' ? 10 : key - '1';
            // A null view is passed, and the id equals the position.
            keyboard.performItemClick(null, position, position);
        }
    }

    /**
     * Polls up to 500 times with 10 ms sleeps (about five seconds), running queued main-looper
     * work each time so that results posted from other threads get shown. If no toast appears,
     * toast is null and the next line throws, failing the test.
     */
    private static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text from the toast's custom view rather than from a plain toast message.
        return ((TextView) toast.getView().findViewById(R.id.tv_sso_toast)).getText().toString();
    }

    @Test
    public void settingACodeEndsWithTheCarriedResult() throws Exception {
        SsoSecurityCodeActivity activity = start(true);
        assertEquals(activity.getString(R.string.sso_string_set_seccode_title),
                ((TextView) activity.findViewById(R.id.sso_tv_secur_code_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sso_tv_set_securitycode_tips).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sso_tv_forget_pwd).getVisibility());
        // The number 13812345678 keeps its first three and last four digits, with the middle four
        // shown as asterisks.
        assertEquals("138****5678", ((TextView) activity.findViewById(R.id.sso_tv_safecode_login_user)).getText().toString());
        VirtualKeyboard keyboard = activity.findViewById(R.id.sso_nums_keyboard);
        ((BaseAdapter) keyboard.getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, keyboard.getChildCount());

        tap(activity, "1234");
        // The fourth digit fills the last slot with a mask character and triggers the set request.
        assertEquals("*", ((TextView) activity.findViewById(R.id.sso_tv_pay4)).getText().toString());
        assertEquals(activity.getString(R.string.sso_string_seccode_set_success), awaitToast());
        assertTrue(activity.isFinishing());
        // Exactly one result is expected, and its token is the one from CARRYINFO.
        assertEquals(1, results.size());
        assertEquals("carried", results.get(0).getString("token"));
    }

    @Test
    public void verifyingAWrongCodeShowsTheErrorAndClearsTheSlots() throws Exception {
        // Sets "1234" first. Resetting the toast shadow and clearing results makes the later
        // awaitToast and results.get(0) see only the verify step.
        tap(start(true), "1234");
        awaitToast();
        ShadowToast.reset();
        results.clear();

        SsoSecurityCodeActivity activity = start(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sso_tv_forget_pwd).getVisibility());
        // '<' removes the last digit, leaving input "1" and the second slot blank.
        tap(activity, "12<");
        assertEquals("1", activity.codeInput.getText());
        assertEquals("", ((TextView) activity.findViewById(R.id.sso_tv_pay2)).getText().toString());
        // "999" completes the wrong code 1999. The fourth digit triggers verification, which shows
        // the error toast, empties the input and every slot, and delivers result code 103153.
        tap(activity, "999");
        assertEquals(activity.getString(R.string.sso_string_seccode_error), awaitToast());
        assertEquals("", activity.codeInput.getText());
        assertEquals("", ((TextView) activity.findViewById(R.id.sso_tv_pay1)).getText().toString());
        assertEquals(103153, results.get(0).getInt("resultCode"));

        activity.findViewById(R.id.sso_iv_seccode_close_icon).performClick();
        assertTrue(activity.isFinishing());
    }
}
