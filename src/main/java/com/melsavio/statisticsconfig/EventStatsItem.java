/*
 * Builds one stats event as JSON under the keys e_c, e_a, e_n and e_v on top of the base
 * timestamp, skipping e_n when data is empty.
 */
package com.melsavio.statisticsconfig;

import android.text.TextUtils;
import android.util.Log;

public class EventStatsItem extends AbstractStatsDataItem {
    public EventStatsItem(String category, String action, String data, float value) {
        super();
        try {
            put("e_c", category);
            put("e_a", action);
            if (!TextUtils.isEmpty(data)) {
                put("e_n", data);
            }
            put("e_v", value);

        } catch (Exception e) {
            Log.e("CZStatisticsManager", "Error filling data to stats data item:", e);
        }
    }
}
