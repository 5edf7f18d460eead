/*
 * Drives the statistics content provider through the application's ContentResolver under
 * Robolectric, setting the calling uid to system before each test. Tests cover appending JSON
 * items with add_stats and reading them back with read_all, the per-package summary of yesterday's
 * type 3 events, delete_all, store_time with read_time, get_version, plain event_list access, the
 * caller check, and the 16384-byte file rollover. Private helpers wrap inserts and single-value
 * queries. items() and summary() turn read_all's comma-terminated text into a JSON array and
 * separate app_time entries from the count entry.
 */
package com.melsavio.provider.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CZStatisticsProviderTest {

    /**
     * Every provider path is appended to this root, and event_list inserts return it plus
     * "event_list/" and the new id.
     */
    private static final String BASE = "content://com.melsavio.provider.statistics/";
    private static final Uri EVENTS = Uri.parse(BASE + "event_list");
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Provider calls below run as the system uid unless a test changes it;
        // callerCheckLetsInOnlySystemCallers shows that a plain app uid is refused.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void addStatsAppendsItemsThatReadAllReturnsFirst() throws Exception {
        // Each item carries its own trailing comma, which items() relies on, and read_all returns
        // the items in the order they were added.
        addStats("{\"n\":1},");
        addStats("{\"n\":2},");
        JSONArray items = items(readAll());
        assertEquals(1, items.getJSONObject(0).getInt("n"));
        assertEquals(2, items.getJSONObject(1).getInt("n"));
    }

    @Test
    public void readAllSummarisesYesterdaysType3EventsPerPackage() throws Exception {
        // The summary window runs from yesterday's local midnight up to today's.
        long yesterday = midnight(System.currentTimeMillis() - 86400000L);
        long today = midnight(System.currentTimeMillis());
        // Worked numbers: "a" has 60000 + 30500 = 90500 ms, reported as 90.5, and PhoenixOS's 5000
        // ms is reported as 5.0. "today" starts after the window, "older" starts before it,
        // "type2" has the wrong type, "zero" has no duration and "long" exceeds a day, and none of
        // these is among the three app_time packages.
        event("a", 3, yesterday + 1, 60000);
        event("a", 3, yesterday + 3600000, 30500);
        event("today", 3, today + 1, 1000);
        event("older", 3, yesterday - 1, 1000);
        event("type2", 2, yesterday + 1, 1000);
        event("zero", 3, yesterday + 1, 0);
        event("long", 3, yesterday + 1, 86400001L);
        event("PhoenixOS", 3, yesterday + 1, 5000);
        event("AndroidOS", 3, yesterday + 1, 2000);

        Map<String, Double> times = new HashMap<>();
        String count = summary(times);
        assertEquals(3, times.size());
        assertEquals(90.5, times.get("a"), 0.001);
        assertEquals(5.0, times.get("PhoenixOS"), 0.001);
        assertEquals("1", count);

        // Once a's rows are gone, read_all has no count item, so summary returns null.
        resolver.delete(EVENTS, "package_name=?", new String[]{"a"});
        assertNull(summary(new HashMap<>()));
    }

    @Test
    public void deleteAllRemovesTheFileAndType3EventsBeforeToday() {
        addStats(""); // dropped, so no file is made
        assertEquals(0, resolver.delete(Uri.parse(BASE + "delete_all"), null, null));
        addStats("{\"n\":1},");
        long today = midnight(System.currentTimeMillis());
        event("old", 3, today - 1, 1000);
        event("today", 3, today + 1, 1000);
        event("other", 2, today - 1, 1000);

        // After the added item, this returns 1, and read_all no longer holds the added item. Of
        // the event rows, only the type 3 row that started before today is removed.
        assertEquals(1, resolver.delete(Uri.parse(BASE + "delete_all"), null, null));
        assertFalse(readAll().contains("\"n\""));
        // Sorting by package_name puts "other" before "today".
        try (Cursor c = resolver.query(EVENTS, new String[]{"package_name"}, null, null, "package_name")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("other", c.getString(0));
            c.moveToNext();
            assertEquals("today", c.getString(0));
        }
    }

    @Test
    public void storeTimeIsReadBackByReadTime() {
        Uri store = Uri.parse(BASE + "store_time");
        // Before any store_time, read_time returns -1.
        assertEquals(-1L, readLong("read_time"));
        ContentValues values = new ContentValues();
        values.put("time", 1700000000123L);
        resolver.update(store, values, null, null);
        assertEquals(1700000000123L, readLong("read_time"));
        // An update without "time" leaves the stored value as it was.
        resolver.update(store, new ContentValues(), null, null);
        assertEquals(1700000000123L, readLong("read_time"));
    }

    @Test
    public void getVersionIsOne() {
        assertEquals(1L, readLong("get_version"));
    }

    @Test
    public void eventListInsertsQueriesUpdatesAndDeletes() {
        Uri first = event("p", 3, 200, 10);
        assertEquals(BASE + "event_list/" + first.getLastPathSegment(), first.toString());
        event("p", 3, 100, 20);
        event("q", 3, 50, 30);

        try (Cursor c = resolver.query(EVENTS, new String[]{"date"}, "package_name=?", new String[]{"p"}, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(20, c.getLong(0));
        }
        ContentValues values = new ContentValues();
        values.put("type", 4);
        // update and delete return the number of affected rows: both "p" rows become type 4, and
        // the delete by type removes exactly those two.
        assertEquals(2, resolver.update(EVENTS, values, "package_name=?", new String[]{"p"}));
        assertEquals(2, resolver.delete(EVENTS, "type=?", new String[]{"4"}));
    }

    @Test
    public void callerCheckLetsInOnlySystemCallers() {
        event("p", 3, 100, 10);
        // Process.myUid() is not the system uid, so queries and inserts return null, update and
        // delete change nothing, and add_stats stores nothing, as the empty read_all later shows.
        ShadowBinder.setCallingUid(Process.myUid());
        assertNull(resolver.query(Uri.parse(BASE + "get_version"), null, null, null, null));
        assertNull(event("q", 3, 100, 10));
        addStats("{\"n\":1},");
        ContentValues values = new ContentValues();
        values.put("type", 4);
        assertEquals(0, resolver.update(EVENTS, values, null, null));
        assertEquals(0, resolver.delete(EVENTS, null, null));

        // A package marked FLAG_SYSTEM and mapped to uid 10001 is let in. It sees the single row
        // inserted before the refusals.
        install(10001, "com.example.system", ApplicationInfo.FLAG_SYSTEM);
        ShadowBinder.setCallingUid(10001);
        assertEquals("", readAll());
        try (Cursor c = resolver.query(EVENTS, new String[]{"type"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals(3, c.getInt(0));
        }

        // The same setup without FLAG_SYSTEM is refused.
        install(10002, "com.example.other", 0);
        ShadowBinder.setCallingUid(10002);
        assertNull(resolver.query(Uri.parse(BASE + "get_version"), null, null, null, null));
    }

    @Test
    public void addStatsStartsANewFileWithAMarkerOnceItHolds16384Bytes() throws Exception {
        // 16383 bytes plus the following "," fill the file to exactly 16384. The next item then
        // goes to a new file that starts with a marker item whose e_c is max_size_16_mb. read_all
        // returns only the new file's two items, with the added item first.
        StringBuilder big = new StringBuilder();
        while (big.length() < 16383) {
            big.append('x');
        }
        addStats(big.toString());
        addStats(",");
        addStats("{\"n\":1},");
        JSONArray items = items(readAll());
        assertEquals(2, items.length());
        assertEquals(1, items.getJSONObject(0).getInt("n"));
        assertEquals("max_size_16_mb", items.getJSONObject(1).getString("e_c"));
    }

    /**
     * Registers the package and maps the uid to it, so the provider's caller check can look the
     * caller up.
     */
    private void install(int uid, String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = flags;
        info.signatures = new Signature[]{new Signature("0123abcd")};
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        pm.setPackagesForUid(uid, pkg);
    }

    /**
     * Uses the default Calendar, so midnight is in the local time zone, matching the test's day
     * windows.
     */
    private static long midnight(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private void addStats(String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        resolver.insert(Uri.parse(BASE + "add_stats"), values);
    }

    /**
     * The duration goes into the "date" column; the result is null when the caller is refused.
     */
    private Uri event(String pkg, int type, long start, long duration) {
        ContentValues values = new ContentValues();
        values.put("package_name", pkg);
        values.put("type", type);
        values.put("start_time", start);
        values.put("date", duration);
        return resolver.insert(EVENTS, values);
    }

    /**
     * read_all answers with one row whose first column is the whole comma-terminated text.
     */
    private String readAll() {
        try (Cursor c = resolver.query(Uri.parse(BASE + "read_all"), null, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private long readLong(String path) {
        try (Cursor c = resolver.query(Uri.parse(BASE + path), null, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The comma-terminated list that read_all returns, as a JSON array. */
    private static JSONArray items(String list) throws Exception {
        // Drops the final comma and adds brackets, so "{\"n\":1}," becomes "[{\"n\":1}]". max(0,
        // ...) turns "" into "[]".
        return new JSONArray("[" + list.substring(0, Math.max(0, list.length() - 1)) + "]");
    }

    /** Puts read_all's app_time values by package into times; returns app_count's value or null. */
    private String summary(Map<String, Double> times) throws Exception {
        // Entries with e_a "app_time" map e_n to e_v. Any other entry is taken as the count, and
        // the last such entry wins.
        JSONArray items = items(readAll());
        String count = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("e_a").equals("app_time")) {
                times.put(item.getString("e_n"), item.getDouble("e_v"));
            } else {
                count = item.getString("e_n");
            }
        }
        return count;
    }
}
