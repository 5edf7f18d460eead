/*
 * Serves as the base JSON object for stats entries and stamps each new item with a "ts" key
 * holding the current Unix time in whole seconds, as a string.
 */
package com.melsavio.statisticsconfig;

import android.util.Log;

import org.json.JSONObject;

public abstract class AbstractStatsDataItem extends JSONObject {
    public AbstractStatsDataItem() {
        try {
            put("ts", String.valueOf(System.currentTimeMillis()/1000l));
        } catch (Exception e) {
            Log.e("CZStatisticsManager", "Error filling data to stats data item:", e);
        }
    }
}
