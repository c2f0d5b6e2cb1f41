/*
 * Keeps auto-punch records in XDB by record id. On first use it moves records left as a JSON list
 * under the preference key records into the database. add and getAll run that move first; delete
 * does not, and clear empties both the table and the key. Database errors are logged and
 * swallowed, and getAll returns an empty list on failure.
 */
package com.garbenor.waiqing.ui.daka.autopunch;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.waiqing.ui.daka.DakaLogger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 自动打卡工作记录持久化（XDB）。
 *
 * 老版本存在 SP 中的记录在首次访问时一次性迁入 DB（缺 id 的用 timestamp+type 补齐），然后清掉 SP。
 */
public final class AutoDakaRecordStore {

    /**
     * Set before the migration body runs, so migration is tried at most once per process, even
     * when it fails.
     */
    private static volatile boolean sMigrated;

    private AutoDakaRecordStore() {
    }

    public static void add(AutoDakaRecord record) {
        if (record == null) return;
        // Migration runs first, so older preference records are in the database before this write.
        migrateFromSpIfNeeded();
        try {
            XDB.getInstance().updateOrInsert(record, /* isSync */ true);
        } catch (Throwable t) {
            DakaLogger.warn("[自动打卡] 记录写入失败 " + t);
        }
    }

    /** 降序按时间（最新在前） */
    public static List<AutoDakaRecord> getAll() {
        migrateFromSpIfNeeded();
        try {
            List<AutoDakaRecord> all = XDB.getInstance().readAll(AutoDakaRecord.class, /* isSync */ true);
            if (all == null) return new ArrayList<>();
            Collections.sort(all, new Comparator<AutoDakaRecord>() {
                @Override
                public int compare(AutoDakaRecord a, AutoDakaRecord b) {
                    // The arguments are reversed to put the newest first, e.g. times 100, 300, 200
                    // sort to 300, 200, 100.
                    return Long.compare(b.timestamp, a.timestamp);
                }
            });
            return all;
        } catch (Throwable t) {
            // DB 读取异常 → 返回空列表
            DakaLogger.warn("[自动打卡] 记录读取失败，返回空列表 " + t);
            return new ArrayList<>();
        }
    }

    public static void clear() {
        try {
            XDB.getInstance().deleteAll(AutoDakaRecord.class, /* isSync */ true);
        } catch (Throwable t) {
            DakaLogger.warn("[自动打卡] 记录清空失败 " + t);
        }
        // Also removes preference data, so records not yet migrated are discarded and never appear
        // later.
        getSp().edit().remove("records").apply();
    }

    public static void delete(String id) {
        if (id == null || id.isEmpty()) return;
        try {
            XDB.getInstance().delete(id, AutoDakaRecord.class, /* isSync */ true);
        } catch (Throwable t) {
            DakaLogger.warn("[自动打卡] 记录删除失败 " + t);
        }
    }

    /**
     * 首次调用时把老版本 SP 内数据迁进 DB（缺 id 的用 timestamp+type 拼 id），然后清 SP。
     */
    private static synchronized void migrateFromSpIfNeeded() {
        if (sMigrated) return;
        sMigrated = true;
        String json = getSp().getString("records", null);
        // Nothing to move when the key is absent, empty or an empty JSON list, and the key is left
        // as it is.
        if (json == null || json.length() == 0 || "[]".equals(json)) {
            return;
        }
        try {
            Type type = new TypeToken<List<AutoDakaRecord>>() {}.getType();
            List<AutoDakaRecord> list = new Gson().fromJson(json, type);
            if (list != null) {
                int migrated = 0;
                for (AutoDakaRecord r : list) {
                    if (r == null) continue;
                    // Entries without an id get timestamp_type, the same form AutoDakaRecord.from
                    // builds.
                    if (r.getId() == null || r.getId().isEmpty()) {
                        r.setId(r.timestamp + "_" + r.type);
                    }
                    try {
                        XDB.getInstance().updateOrInsert(r, true);
                        // Only successful writes are counted; a failing record is skipped and the
                        // loop goes on.
                        migrated++;
                    } catch (Throwable ignored) {
                    }
                }
                DakaLogger.log("[自动打卡] SP→DB 迁移完成 " + migrated + " 条");
            }
        } catch (Throwable t) {
            DakaLogger.warn("[自动打卡] SP→DB 迁移失败 " + t);
        } finally {
            // Runs even after a parse failure, so the preference data is removed whether or not it
            // was moved.
            getSp().edit().remove("records").apply();
        }
    }

    private static SharedPreferences getSp() {
        return XApplication.getApplication().getSharedPreferences("auto_daka", Context.MODE_PRIVATE);
    }
}
