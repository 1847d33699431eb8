/*
 * Immutable per-format cache setting parsed from strategy JSON: minimum and maximum counts, an
 * on/off switch and the placement ids to load. The constructor normalizes every value, so later
 * code can rely on positive counts, a switch of exactly 1 or 2, and a non-null read-only id list.
 * parseAll turns an object keyed by format key into a map of configs, and isEnabled decides
 * whether the manager builds handlers from one.
 */
package com.velvatra.core.pool;

import com.velvatra.core.util.SdkLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartCacheConfig {

    public static final String LOG_TAG = "SmartCacheConfig";

    public final int minCount;
    public final int maxCount;
    public final int switchMode;  // 1=开启，2=关闭
    public final List<String> placementIds;


    public SmartCacheConfig(int minCount, int maxCount, int switchMode, List<String> placementIds) {
        // Worked example: min 0 and max -3 become 1 and 1, and switch 5 becomes 2 (off). The id
        // list is copied, so later changes to the caller's list do not show here.
        this.minCount = minCount > 0 ? minCount : 1;
        this.maxCount = maxCount > 0 ? maxCount : 1;
        this.switchMode = (switchMode == 1) ? 1 : 2;
        this.placementIds = placementIds != null
                ? Collections.unmodifiableList(new ArrayList<>(placementIds))
                : Collections.emptyList();
    }


    public static SmartCacheConfig parse(JSONObject jsonObj) {
        if (jsonObj == null) return null;

        // Missing keys default to off and to zero counts, which the constructor then raises to 1.
        int switchMode = jsonObj.optInt("sw", 2);
        int min = jsonObj.optInt("min", 0);
        int max = jsonObj.optInt("max", 0);

        JSONArray plIdArray = jsonObj.optJSONArray("pl_ids");
        List<String> plIds = new ArrayList<>();
        if (plIdArray != null) {
            for (int i = 0; i < plIdArray.length(); i++) {
                String id = plIdArray.optString(i);
                // Empty entries are skipped; optString turns non-string entries such as 42 into
                // "42", so they are kept.
                if (id != null && !id.isEmpty()) plIds.add(id);
            }
        }
        return new SmartCacheConfig(min, max, switchMode, plIds);
    }


    public static Map<String, SmartCacheConfig> parseAll(JSONObject root) {
        if (root == null) {
            SdkLog.log(LOG_TAG, "parseAll: json is null");
            return Collections.emptyMap();
        }

        Map<String, SmartCacheConfig> result = new HashMap<>();
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String formatKey = keys.next();
            // Keys whose value is not a JSON object get null from optJSONObject and are left out
            // of the result.
            JSONObject jsonObj = root.optJSONObject(formatKey);
            SmartCacheConfig config = parse(jsonObj);
            if (config != null) {
                result.put(formatKey, config);
                SdkLog.log(LOG_TAG, "parseAll: formatKey=" + formatKey
                        + ", " + config.toString()
                        + ", enabled=" + config.isEnabled()
                        + ", plIds=" + config.getPlacementIds());
            }
        }
        SdkLog.log(LOG_TAG, "parseAll: total " + result.size() + " format configs parsed");
        return result;
    }


    public int getMinCount() {
        return minCount;
    }


    public int getMaxCount() {
        return maxCount;
    }


    public List<String> getPlacementIds() {
        return placementIds;
    }


    public int getSwitchMode() {
        return switchMode;
    }


    /**
     * Because the constructor forces both counts to at least 1, this in practice depends on sw
     * being 1 and on at least one placement id.
     */
    public boolean isEnabled() {
        return switchMode == 1
                && minCount > 0
                && maxCount > 0
                && placementIds != null
                && !placementIds.isEmpty();
    }


    @Override
    public String toString() {
        return "SmartCacheConfig{min=" + minCount
                + ", max=" + maxCount
                + ", sw=" + switchMode
                + ", plIds=" + placementIds.size() + "}";
    }
}
