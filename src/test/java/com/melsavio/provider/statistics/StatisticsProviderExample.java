/*
 * Shows a single system-uid caller adding one stats item, recording one type 3 event that started
 * a day ago and lasted 90500 ms, and printing the text that read_all returns.
 */
package com.melsavio.provider.statistics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * Example caller: run with mvn -B test -Dtest=StatisticsProviderExample
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsProviderExample {

    @Test
    public void run() {
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String base = "content://com.melsavio.provider.statistics/";

        ContentValues item = new ContentValues();
        // The item ends with a comma, as every add_stats item must, so read_all's list stays
        // comma-terminated.
        item.put("data", "{\"ts\":\"1700000000\",\"e_c\":\"Example\",\"e_a\":\"open\",\"e_v\":1},");
        resolver.insert(Uri.parse(base + "add_stats"), item);

        ContentValues event = new ContentValues();
        event.put("package_name", "com.example.app");
        event.put("type", 3);
        event.put("start_time", System.currentTimeMillis() - 86400000L);
        // 90500 ms is the duration, stored in "date"; read_all's app_time for this package would
        // show 90.5.
        event.put("date", 90500L);
        resolver.insert(Uri.parse(base + "event_list"), event);

        try (Cursor cursor = resolver.query(Uri.parse(base + "read_all"), null, null, null, null)) {
            cursor.moveToFirst();
            System.out.println(cursor.getString(0));
        }
    }
}
