/*
 * Serves a content provider that checks the caller's identity on every query, insert, delete and
 * update. Each matched URI then goes either to a flat stats file through FileAccessor or to an
 * event_list SQLite table through DBOpenHelper. Reading all stats joins the raw file text with a
 * per-package usage summary. That summary is built from yesterday's type-3 event rows, and each of
 * its entries is a JSON object followed by a comma. Deleting all stats removes the file and also
 * purges type-3 event rows older than today's midnight. The per-day helpers go back through the
 * ContentResolver to the event_list URI, so they share the query and delete paths used by outside
 * callers. onCreate must run first, because it builds both storage objects that the other methods
 * share.
 */
package com.melsavio.provider.statistics;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.melsavio.statisticsconfig.EventStatsItem;
import com.melsavio.statisticsconfig.FileAccessor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CZStatisticsProvider extends ContentProvider {

    /**
     * Codes are the constants the CRUD methods switch on; a URI that matches none yields NO_MATCH,
     * so every method falls through to its empty result.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURLMatcher.addURI("com.melsavio.provider.statistics", "add_stats", 1);
        sURLMatcher.addURI("com.melsavio.provider.statistics", "read_all", 2);
        sURLMatcher.addURI("com.melsavio.provider.statistics", "delete_all", 3);
        sURLMatcher.addURI("com.melsavio.provider.statistics", "read_time", 4);
        sURLMatcher.addURI("com.melsavio.provider.statistics", "store_time", 5);
        sURLMatcher.addURI("com.melsavio.provider.statistics", "get_version", 6);
        sURLMatcher.addURI("com.melsavio.provider.statistics", "event_list", 100);
    }

    /**
     * Owns the stats file and the last-update-time file; it is created in onCreate and used by the
     * add, read, delete and time URIs.
     */
    private FileAccessor mFileAccessor;
    /**
     * Backs the event_list table, which is served by match code 100 in query, insert, delete and
     * update.
     */
    private DBOpenHelper mOpenHelper;
    /**
     * The single column of every MatrixCursor that query returns, so callers read the value from
     * column 0.
     */
    private static final String[] COLUMNS = new String[]{"data"};

    @Override
    public boolean onCreate() {
        mFileAccessor = new FileAccessor(getContext());
        mOpenHelper = new DBOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A failed identity check falls straight through to the final null, the same result as an
        // unknown URI.
        if (checkPermission()) {
            int match = sURLMatcher.match(uri);
            if (match == 2) {
                MatrixCursor cursor = new MatrixCursor(COLUMNS);
                String result = mFileAccessor.readAll();
                // The per-day summary is appended after the raw file text, and each summary entry
                // already ends with a comma.
                result = result + getStatPerDay(getContext());
                cursor.newRow().add(result);
                return cursor;
            } else if (match == 4) {
                MatrixCursor cursor = new MatrixCursor(COLUMNS);
                cursor.newRow().add(mFileAccessor.readLastUpdateTime(getContext()));
                return cursor;
            } else if (match == 6) {
                MatrixCursor cursor = new MatrixCursor(COLUMNS);
                // Reports a fixed protocol version of 1 as an integer cell.
                cursor.newRow().add(1);
                return cursor;
            } else if (match == 100) {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("event_list");
                String orderBy;
                // Callers that pass no sort order get rows oldest first by start_time.
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "start_time ASC";
                } else {
                    orderBy = sortOrder;
                }
                try {
                    SQLiteDatabase db = mOpenHelper.getReadableDatabase();
                    return qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
                } catch (Exception e) {
                    // A database error is reported as a null cursor rather than thrown to the
                    // caller.
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (checkPermission()) {
            int match = sURLMatcher.match(uri);
            switch (match) {
                // Stats appends go to the file only; an empty or missing data value is ignored,
                // and this branch returns null even after a successful write.
                case 1:
                    if (values != null) {
                        String data = values.getAsString("data");
                        if (!TextUtils.isEmpty(data)) {
                            mFileAccessor.write(data);
                        }
                    }
                    break;
                case 100:
                    if (values != null) {
                        long rowId;
                        try {
                            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                            rowId = db.insert("event_list", null, values);
                        } catch (Exception e) {
                            return null;
                        }
                        // db.insert returns -1 on failure, so only a positive row id yields a
                        // content URI; for example, row 7 gives the event_list URI with /7
                        // appended.
                        if (rowId > 0) {
                            Uri contentUri = Uri.parse("content://com.melsavio.provider.statistics/event_list");
                            return ContentUris.withAppendedId(contentUri, rowId);
                        }
                    }
                    break;
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        if (checkPermission()) {
            int match = sURLMatcher.match(uri);
            switch (match) {
                case 3:
                    // The count reflects only the file deletion (1 or 0); rows removed by
                    // deleteStatPerDay are not added to it.
                    count = mFileAccessor.deleteAll() ? 1 : 0;
                    deleteStatPerDay(getContext());
                    break;
                case 100:
                    try {
                        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                        count = db.delete("event_list",
                                selection, selectionArgs);
                    } catch (Exception e) {
                        count = 0;
                    }
                    break;
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        if (checkPermission()) {
            int match = sURLMatcher.match(uri);
            switch (match) {
                // Stores the value under the key time; a missing or non-long value leaves the file
                // unchanged, and the returned count stays 0 in either case.
                case 5:
                    if (values != null) {
                        Long time = values.getAsLong("time");
                        if (time != null) {
                            mFileAccessor.storeLastUpdateTime(getContext(), time);
                        }
                    }
                    break;
                case 100:
                    try {
                        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                        count = db.update("event_list", values,
                                selection, selectionArgs);
                    } catch (Exception e) {
                        count = 0;
                    }
                    break;
            }
        }
        return count;
    }

    /**
     * Grants access to the system UID, to any package under the calling UID that carries the
     * system flag, or to a package whose first signing certificate has an MD5 hex digest equal to
     * a fixed value. A null package list or a failed lookup throws inside the try and yields
     * false.
     */
    private boolean checkPermission() {
        final PackageManager pm = getContext().getPackageManager();
        int callingUid = Binder.getCallingUid();
        if (callingUid == Process.SYSTEM_UID) {
            return true;
        } else {
            String[] possiblePkgs = pm.getPackagesForUid(callingUid);
            try {
                // A UID can map to several packages when they share it; the first package that
                // passes ends the check.
                for (String pkg : possiblePkgs) {
                    PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                    boolean isSystem = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    if (isSystem) {
                        return true;
                    }
                    // Only the first certificate is compared, so a package signed with several
                    // keys is matched on that one alone.
                    Signature sign = pi.signatures[0]; //first Signature
                    String strSign = getMD5(sign.toByteArray());
                    if (!TextUtils.isEmpty(strSign)
                            && strSign.equals("be0dd2bc8fa3b534241f91f8b66d1c50")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }
    }

    /**
     * Returns null when MD5 is unavailable, and the isEmpty check in checkPermission treats that
     * as no match.
     */
    private static String getMD5(byte[] input) {
        return bytesToHexString(MD5(input));
    }

    /**
     * Emits two lowercase hex characters per byte, high nibble first. For example, byte 0xA5 (-91)
     * gives (c >> 4) & 0xf = 10, which is 'a', and c & 0xf = 5, which is '5', so the output is
     * "a5". The mask after the shift strips the sign-extension bits of negative bytes.
     */
    private static String bytesToHexString(byte[] bytes) {
        if (bytes == null)
            return null;
        final String hexDigits = "0123456789abcdef";
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (byte c : bytes) {
            int b = (c >> 4) & 0xf;
            ret.append(hexDigits.charAt(b));
            b = c & 0xf;
            ret.append(hexDigits.charAt(b));
        }
        return ret.toString();
    }

    /**
     * Logs the error and returns null rather than throwing when the MD5 algorithm is missing.
     */
    private static byte[] MD5(byte[] input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("CZStatisticsProvider", "Error getting MD5", e);
        }
        if (md != null) {
            md.update(input);
            return md.digest();
        } else {
            return null;
        }
    }

    /**
     * Builds the daily usage summary for yesterday from type-3 event_list rows and returns it as
     * comma-terminated JSON entries, or an empty string when no row qualifies.
     */
    private String getStatPerDay(Context c) {
        // Stepping back 24 hours and then zeroing the clock fields gives yesterday's midnight.
        long yesterday = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS; //yesterday
        // 获得昨日的零点零分零秒
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(yesterday);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // For example, at 10:30 on one day, yesterday becomes 10:30 on the day before and start
        // becomes that day's 00:00; end is 24 hours later, the current day's midnight.
        long start = cal.getTimeInMillis();
        long end = start + DateUtils.DAY_IN_MILLIS;
        // Both bounds are strict, so a row starting exactly at midnight falls in neither day's
        // window.
        String where = "start_time" + ">" + start
                + " AND " + "start_time" + "<" + end
                + " AND " + "type" + "=" + 3;
        Map<String, Long> map = new HashMap<String, Long>();       //包名，时长
        ContentResolver contentResolver = c.getContentResolver();
        Uri uri = Uri.parse("content://com.melsavio.provider.statistics/event_list");
        // Column 0 is the package, column 1 ("date") is read as a duration in milliseconds.
        final String[] projection = new String[]{
                "package_name",
                "date"};
        Cursor cur = null;
        long time;
        String pkg;
        try {
            // Goes through the ContentResolver to the same event_list URI that query serves under
            // code 100.
            cur = contentResolver.query(uri,
                    projection,
                    where,
                    null,
                    "start_time ASC");
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        pkg = cur.getString(0);
                        long delta = cur.getLong(1);
                        // Durations that are zero, negative or longer than one day are dropped;
                        // the rest are summed per package, so 30000 ms and 45000 ms for one
                        // package total 75000 ms.
                        if (delta <= DateUtils.DAY_IN_MILLIS && delta > 0) {
                            long pkgTime = map.containsKey(pkg) ? map.get(pkg) : 0;
                            map.put(pkg, delta + pkgTime);
                        }
                    }
                    while (cur.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                try {
                    cur.close();
                } catch (Exception e) {
                }
            }
        }
        EventStatsItem item;
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
            pkg = it.next();
            time = map.get(pkg);
            // Milliseconds become fractional seconds, so 75000 ms becomes 75.0.
            float ftime = time * 1f / 1000;
            item = new EventStatsItem("AppPerDay",
                    "app_time", pkg, ftime);
            sb.append(item).append(",");
            // Two fixed package names are still emitted as entries but are left out of the
            // app_count tally.
            if (!TextUtils.equals(pkg, "PhoenixOS") && !TextUtils.equals(pkg, "AndroidOS")) {
                count++;
            }
        }
        // The app_count entry carries the count as its e_n text with a value of 0, and it is
        // omitted when no other package qualified.
        if (count > 0) {
            item = new EventStatsItem("AppPerDay",
                    "app_count", Integer.toString(count), 0);
            sb.append(item).append(",");
        }
        return sb.toString();
    }

    /**
     * Purges type-3 event rows that started before today's midnight through the event_list URI;
     * printed errors and deletes that matched nothing both return false.
     */
    private boolean deleteStatPerDay(Context c) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long start = cal.getTimeInMillis();
        // Everything before today's midnight is removed, including the window that getStatPerDay
        // reads, so a read_all after delete_all on the same day has no per-day entries.
        String where = "start_time" + "<" + start
                + " AND "
                + "type" + "=" + 3;
        ContentResolver contentResolver = c.getContentResolver();
        Uri uri = Uri.parse("content://com.melsavio.provider.statistics/event_list");
        int count = 0;
        try {
            count = contentResolver.delete(uri, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count > 0;
    }

}
