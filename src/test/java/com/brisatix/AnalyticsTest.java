/*
 * Drives the analytics module from the JS side and checks what the Umeng SDK stores: session start
 * and end times in its shared preferences, the page path in its SQLite store, and the signed-in
 * user id. Those writes happen asynchronously, so every check polls for up to about ten seconds.
 */
package com.brisatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

/** Umeng writes from its own worker thread: each check waits for it. */
public class AnalyticsTest extends JsSide {
    /**
     * Polls every 100 ms, up to 100 times, until the key's presence matches present. It then
     * returns the value as text, so an absent key gives "null".
     */
    private String await(SharedPreferences preferences, String key, boolean present) throws Exception {
        for (int i = 0; i < 100 && preferences.contains(key) != present; i++) {
            Thread.sleep(100);
        }
        return String.valueOf(preferences.getAll().get(key));
    }

    @Test
    public void pageVisitsMakeASessionAndSignInIsKeptUntilSignOff() throws Exception {
        SharedPreferences general = app.getSharedPreferences("umeng_general_config", 0);
        SharedPreferences user = app.getSharedPreferences("mobclick_agent_user_com.brisatix", 0);
        // No session may exist before the first page is entered.
        assertEquals("null", await(general, "session_start_time", false));
        run("AnalyticsModule.enterPage [\"home\"]");
        await(general, "session_start_time", true);
        assertTrue(general.getLong("session_start_time", 0) > 0);
        run("AnalyticsModule.leavePage [\"home\"]");
        // Polls until an end time has been written. The end may equal the start.
        for (int i = 0; i < 100 && general.getLong("session_end_time", 0) == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(general.getLong("session_end_time", 0) >= general.getLong("session_start_time", 0));
        String pages = null; // the session's page path, as Umeng keeps it
        // Reopens the database on each try, so a row written after the previous attempt is seen.
        for (int i = 0; i < 100 && pages == null; i++, Thread.sleep(100)) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ua.db").getPath(), null,
                    SQLiteDatabase.OPEN_READONLY); Cursor row = db.rawQuery("select __a from __sd", null)) {
                pages = row.moveToFirst() ? row.getString(0) : null;
            }
        }
        assertNotNull(pages);
        run("AnalyticsModule.userRegisterLogin [\"nick\",\"u1\",true]");
        // Signing in stores the user id passed as the second argument.
        assertEquals("u1", await(user, "au_u", true));
        run("AnalyticsModule.userRegisterLogin [\"nick\",\"u1\",false]");
        // Passing false signs the user off, and the stored id must disappear.
        assertEquals("null", await(user, "au_u", false));
    }
}
