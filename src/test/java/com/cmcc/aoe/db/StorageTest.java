/*
 * Robolectric tests of the local stores: AoeAppStore's encoding of app rows, AoeDbHelper tasks
 * looked up and deleted by type, and NotiRecordStore lookup and cleanup. Each test reads back
 * through the same singletons it writes with. The first test also queries the apps table raw, to
 * see the values as they are stored.
 */
package com.cmcc.aoe.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anAppsTokenIsHeldEncodedAndReadBackPlain() {
        AoeAppStore store = AoeAppStore.getInstance(context);
        store.insertApp(new AoeApp("123456789012", "com.example", "token-1"));
        // A raw query returns the column values as stored, without the store's decoding.
        Cursor cursor = DbHelper.getInstance(context).getReadableDatabase().rawQuery("SELECT appid, token FROM apps", null);
        cursor.moveToFirst();
        // The stored token differs from the plain one, while the appid column decodes back through
        // AppIdCodec.
        assertNotEquals("token-1", cursor.getString(1));
        assertEquals("123456789012", AppIdCodec.decode(cursor.getString(0)));
        cursor.close();

        AoeApp app = store.getByAppId("123456789012");
        app.setToken("token-2");
        store.updateApp(app);
        assertEquals("token-2", store.getByAppId("123456789012").getToken());
        // An app id that was never inserted gives null.
        assertNull(store.getByAppId("000000000000"));
    }

    @Test
    public void aPendingTaskIsFoundAndDeletedByItsType() {
        AoeDbHelper tasks = AoeDbHelper.getInstance(context);
        AoeTask reg = new AoeTask();
        reg.setType("reg");
        reg.setDeadline("12345");
        tasks.insertTask(reg);
        AoeTask heart = new AoeTask();
        heart.setType("heart");
        // The heart task has no deadline set, and it must still be found after the reg task is
        // deleted.
        tasks.insertTask(heart);

        assertEquals("12345", tasks.findTaskByType("reg").getDeadline());
        // deleteByType returns the number of rows removed, which here is the single reg row.
        assertEquals(1, tasks.deleteByType("reg"));
        assertNull(tasks.findTaskByType("reg"));
        assertNotNull(tasks.findTaskByType("heart"));
    }

    @Test
    public void aNotiSeenTwiceIsFoundTheSecondTime() {
        NotiRecordStore store = NotiRecordStore.getInstance(context);
        assertNull(store.find("msg-1"));
        store.insert(new NotiRecord("msg-1", String.valueOf(System.currentTimeMillis())));
        // A record stamped with time 0 is old enough for cleanup to drop, while the one stamped
        // now survives it.
        store.insert(new NotiRecord("msg-old", "0"));
        store.cleanup();
        assertNotNull(store.find("msg-1"));
        assertNull(store.find("msg-old"));
    }
}
