/*
 * Tests AoiPushSetting's stored values. The lid keeps its first value and survives delete, while
 * the gateway info and passkey are cleared. The connect counter reports too many only once it
 * reaches MAX_CONNECTS.
 */
package com.cmcc.aoe.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AoiPushSettingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theLidIsWrittenOnceAndOutlivesADelete() {
        AoiPushSetting.updateLid("lid-1", context);
        // The second lid is ignored; the read after delete still gives lid-1.
        AoiPushSetting.updateLid("lid-2", context);
        AoiPushSetting.updateAoiGwInfo(new AoiGwInfo("127.0.0.1", 6500, 6501, "460001234567890"), context);
        AoiPushSetting.updateAoiGwPasskey(context, "0123456789abcdef");
        // The SSL port is the third constructor argument, 6501, read back from storage.
        assertEquals(6501, AoiPushSetting.readAoiGwInfo(context).getSslPort());

        AoiPushSetting.delete(context);
        assertEquals("lid-1", AoiPushSetting.readLidFace(context, false, null));
        assertNull(AoiPushSetting.readAoiGwInfo(context));
        assertNull(AoiPushSetting.readAoiGwPasskey(context));
    }

    @Test
    public void connectingTooOftenIsRefusedPastTheLimit() {
        // MAX_CONNECTS - 1 additions keep the count under the limit and the next one reaches it;
        // for a limit of 5, four adds read false and the fifth reads true.
        for (int i = 0; i < AoiPushSetting.MAX_CONNECTS - 1; i++) {
            AoiPushSetting.PstSharedPreferences.addConnectCount(context, 1);
        }
        assertFalse(AoiPushSetting.isConnectTooMuch(context));
        AoiPushSetting.PstSharedPreferences.addConnectCount(context, 1);
        assertTrue(AoiPushSetting.isConnectTooMuch(context));
    }
}
