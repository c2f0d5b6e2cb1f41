/*
 * Holds one department's expanded user ids together with a separate head count, and parses both
 * from a JSON object with the keys "uids" and "count". The uids field is never null because the
 * constructor replaces null with an empty LinkedHashSet. The count is not checked against the size
 * of the set.
 */
package com.garbenor.waiqing.ui.a.multilevel;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 部门递归展开结果。
 *
 * <p>{@link #uids} 是该部门下用户的 id；{@link #count} 是统计人数。</p>
 */
public class DeptRecursiveUids {

    public final Set<String> uids;
    public final int count;

    public DeptRecursiveUids(Set<String> uids, int count) {
        this.uids = uids != null ? uids : new LinkedHashSet<>();
        this.count = count;
    }

    /**
     * 从一份 {@link JSONObject} 解出 {@link DeptRecursiveUids}。{@code count} 缺省时用 {@code uids.size()} 兜底。
     */
    public static DeptRecursiveUids parse(JSONObject obj) {
        // LinkedHashSet keeps the ids in array order and collapses duplicates to their first
        // position.
        Set<String> uids = new LinkedHashSet<>();
        int count = 0;
        if (obj != null) {
            JSONArray arr = obj.optJSONArray("uids");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String s = arr.optString(i, null);
                    // Null and empty ids are not added.
                    if (s != null && s.length() > 0) {
                        uids.add(s);
                    }
                }
            }
            // Example: {"uids": ["a", "b", "a"]} without "count" gives the uids {a, b} and a count
            // of 2, while "count": 5 gives 5. A null object gives an empty set and a count of 0.
            count = obj.optInt("count", uids.size());
        }
        return new DeptRecursiveUids(uids, count);
    }
}
