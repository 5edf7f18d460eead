/*
 * Reads, appends to and deletes a size-capped stats file in the app's external files directory,
 * and keeps a last-update time as text in a separate file in the internal files directory. The
 * instance methods on the stats file are synchronized on the accessor and delegate to static
 * path-based versions, which do no locking of their own.
 */
package com.melsavio.statisticsconfig;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melsavio.utils.basic.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileAccessor {

    final String mFilePath;

    public FileAccessor(Context context) {
        this(getDefaultFilePath(context));
    }

    public FileAccessor(String filePath) {
        mFilePath = filePath;
    }

    public synchronized String readAll() {
        return readAll(mFilePath);
    }

    public synchronized void write(String data) {
        write(data, true);
    }

    public synchronized void write(String data, boolean appends) {
        write(mFilePath, data, appends);
    }

    public synchronized boolean deleteAll() {
        return deleteAll(mFilePath);
    }

    /**
     * Returns -1 both when the file is absent and when its text does not parse as a long.
     */
    public long readLastUpdateTime(Context context) {
        File file = new File(context.getFilesDir() + File.separator + "last_update_time.dat");
        if (file.exists()) {
            try {
                String strTime = FileUtils.readFileContentAsString(file);
                return Long.valueOf(strTime);
            } catch (Exception e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public void storeLastUpdateTime(Context context, long time) {
        FileUtils.writeTextFile(String.valueOf(time),
                new File(context.getFilesDir() + File.separator + "last_update_time.dat"));
    }

    public static String getDefaultFilePath(Context context) {
        return context.getExternalFilesDir(null) + File.separator + "stats.dat";
    }

    /**
     * Returns an empty string for an empty path or a missing file, so the provider can concatenate
     * the result without a null check.
     */
    public static String readAll(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                return FileUtils.readFileContentAsString(file);
            }
        }
        return "";
    }

    public static void write(String filePath, String data, boolean append) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                // Once the file reaches 16384 bytes it is deleted, and a marker event is appended
                // to the incoming data, so the rewritten file starts with this data followed by
                // the marker.
                if (file.length() >= 16384L) {
                    file.delete();
                    data += "{\"ts\":\"" + System.currentTimeMillis() / 1000l + "\"," +
                            "\"e_c\":\"" + "max_size_16_mb" + "\"," +
                            "\"e_a\":\"" + "throw" + "\"," +
                            "\"e_v\":0},";
                }
            }
            try {
                stringToFile(filePath, data, append);
            } catch (IOException e) {
                Log.e("CZStatisticsManager", "Error writing file:", e);
            }
        }
    }


    static boolean deleteAll(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * FileWriter creates the file when it does not exist, and close runs in finally so the handle
     * is released even when write throws.
     */
    private static void stringToFile(String filename, String string, boolean append)
            throws IOException {
        FileWriter out = new FileWriter(filename, append);
        try {
            out.write(string);
        } finally {
            out.close();
        }
    }
}
