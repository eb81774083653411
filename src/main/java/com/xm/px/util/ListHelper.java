/*
 * Merges a freshly loaded page of map rows into a list shown on screen, dropping duplicates by one
 * key and capping the size.
 */
package com.xm.px.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ListHelper {

    /**
     * Returns a new list: slide 2 puts the incoming (newer) rows in front of the old ones, any
     * other slide appends them (older rows). Incoming rows whose key value is already present
     * are skipped (rows without the key are always kept). Past max rows the far end is cut: the
     * tail after a prepend, the head after an append, so the appended rows start at
     * max - incoming.size() as the callers' position arithmetic counts. incoming may be null.
     */
    public static ArrayList<HashMap<String, Object>> fillData(List<HashMap<String, Object>> old,
            List<HashMap<String, Object>> incoming, String key, int max, int slide) {
        // Keys are compared as strings through chagneToString, so a Long 12 and a String "12"
        // count as the same row; old itself must not be null.
        HashSet<String> keys = new HashSet<String>();
        for (HashMap<String, Object> row : old) {
            if (row.get(key) != null) {
                keys.add(StringUtils.chagneToString(row.get(key)));
            }
        }
        ArrayList<HashMap<String, Object>> fresh = new ArrayList<HashMap<String, Object>>();
        if (incoming != null) {
            for (HashMap<String, Object> row : incoming) {
                // HashSet.add returns false for a key already seen, which also drops duplicates
                // within incoming. Example: old keys {a, b}, incoming [b, c, c] gives fresh [c].
                if (row.get(key) == null || keys.add(StringUtils.chagneToString(row.get(key)))) {
                    fresh.add(row);
                }
            }
        }
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        // Example with max 3 and old [a, b]: slide 2 with fresh [c, d] gives [c, d, a]; any other
        // slide gives [b, c, d]. A max of 0 or less always returns an empty list.
        if (slide == 2) {
            rows.addAll(fresh);
            rows.addAll(old);
            while (rows.size() > max) {
                rows.remove(rows.size() - 1);
            }
        } else {
            rows.addAll(old);
            rows.addAll(fresh);
            while (rows.size() > max) {
                rows.remove(0);
            }
        }
        return rows;
    }
}
