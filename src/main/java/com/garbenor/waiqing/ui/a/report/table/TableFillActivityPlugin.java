/*
 * Backs one editable table on a fill screen: it restores rows and a photo map from modify or draft
 * data, opens the row edit activity for adding or editing, applies its results to the shared
 * TableFieldsItem, and writes the rows into propertys on submit. The item owns the rows, while
 * this plugin owns a map from photo id to WatermarkPhoto that tracks the pic columns of those
 * rows. onAttachActivity must have run before tryRestoreFromDetail, onAddRowClick and onRowClick
 * do anything, since each returns early while no FillActivity is attached. Row edit results arrive
 * in onActivityResult under REQ_TABLE_ROW_EDIT together with a field id, so several tables on one
 * screen can share the request code.
 */
package com.garbenor.waiqing.ui.a.report.table;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.FileLogger;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.WatermarkPhoto;
import com.garbenor.waiqing.activity.fun.ActivityIdBasePlugin;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.DataContextEmptyChecker;
import com.garbenor.waiqing.ui.a.report.table.model.TableColumn;
import com.garbenor.waiqing.ui.a.report.table.model.TableRowData;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表格填报 Plugin。
 *
 * <p>一个插件同时实现多个接口：
 * <ul>
 *   <li>{@link ActivityPlugin} — onAttachActivity 绑定 activity。</li>
 *   <li>{@link ActivityIdBasePlugin} — 作为字段的 id 插件。</li>
 *   <li>{@link FillActivity.FillDataContextHttpValueProvider} — 提交时把 rows 序列化到 propertys。</li>
 *   <li>{@link DataContextEmptyChecker} — 按行数判空。</li>
 * </ul>
 *
 * <p>{@link #onBuildFillHttpValue} 显式把 rows 转成 JSON 字符串写入 propertys。
 */
public class TableFillActivityPlugin extends ActivityPlugin<FieldsBaseActivity>
        implements ActivityIdBasePlugin,
                   FillActivity.FillDataContextHttpValueProvider,
                   DataContextEmptyChecker {

    private static final FileLogger sLogger = FileLogger.getInstance("info");
    /**
     * Compared against the result_field_id extra so that results meant for another table on the
     * same screen are ignored.
     */
    private final String mFieldId;
    private final TableFieldsItem mItem;
    /**
     * Set only when attached to a FillActivity; the click handlers and the restore step return
     * early while it is null.
     */
    private FillActivity mFillActivity;
    /**
     * 行新增/更新/删除后的重画回调。
     */
    private Runnable mUiRefreshCallback;
    /**
     * 当前表格内图片 id → WatermarkPhoto 映射。行被删除或更新时，由
     * {@link #cleanupRowFromMap(TableRowData, List, HashMap)} 同步清理。
     */
    private final HashMap<String, WatermarkPhoto> mWatermarkMap = new HashMap<>();

    public TableFillActivityPlugin(String fieldId, TableFieldsItem item) {
        mFieldId = fieldId;
        mItem = item;
    }

    /** 字段 ID（多表格实例时用于行编辑 Activity 回传路由）。 */
    public String getFieldId() {
        return mFieldId;
    }

    /** 数据项本体（列定义 + rows）。 */
    public TableFieldsItem getItem() {
        return mItem;
    }

    // ==================== watermark 映射 ====================

    /**
     * 返回当前表格内图片的 watermark 映射表。
     */
    public HashMap<String, WatermarkPhoto> getWatermarkMap() {
        // Returns the live map, so callers share it with this plugin rather than getting a copy.
        return mWatermarkMap;
    }

    /** 整体替换 watermark 映射表。 */
    public void replaceWatermarkMap(HashMap<String, WatermarkPhoto> src) {
        // Clears and refills in place, so the map object handed out earlier stays current; a null
        // source just empties it.
        mWatermarkMap.clear();
        if (src != null) {
            mWatermarkMap.putAll(src);
        }
    }

    /**
     * 把该行未删除 pic 列引用过的所有 watermark 从 {@code wmMap} 清理掉。
     *
     * <p>pic 列值非 Iterable 或 Map 中无对应项时跳过。
     *
     * @return 实际从 {@code wmMap} 移除的条目数
     */
    static int cleanupRowFromMap(TableRowData row,
            List<TableColumn> cols,
            HashMap<String, WatermarkPhoto> wmMap) {
        // Returns 0 early on any null argument or an empty map, which also covers the null row
        // getRow gives for an out-of-range index.
        if (row == null || cols == null || wmMap == null || wmMap.isEmpty()) {
            return 0;
        }
        int removed = 0;
        for (TableColumn c : cols) {
            // Only pic columns with is_deleted 0 are scanned, so photo ids in a soft-deleted pic
            // column stay in the map.
            if (c == null || !"pic".equals(c.type) || c.is_deleted != 0) {
                continue;
            }
            Object v = row.get(c.col_name);
            if (!(v instanceof Iterable)) {
                continue;
            }
            // Each string element is treated as a photo id; a pic list of three ids of which two
            // are in the map removes those two and returns 2.
            for (Object o : (Iterable<?>) v) {
                if (!(o instanceof String)) {
                    continue;
                }
                if (wmMap.remove((String) o) != null) {
                    removed++;
                }
            }
        }
        return removed;
    }

    /**
     * 收集该行未删除 pic 列引用的 WatermarkPhoto，供行编辑页回显。
     */
    static ArrayList<WatermarkPhoto> collectRowWatermarkPhotos(
            TableRowData row,
            List<TableColumn> cols,
            HashMap<String, WatermarkPhoto> wmMap) {
        // Photos come back in column order, then list order; ids without a map entry are skipped,
        // and bad input yields an empty list rather than null.
        ArrayList<WatermarkPhoto> result = new ArrayList<>();
        if (row == null || cols == null || wmMap == null || wmMap.isEmpty()) {
            return result;
        }
        for (TableColumn c : cols) {
            if (c == null || !"pic".equals(c.type) || c.is_deleted != 0) {
                continue;
            }
            Object v = row.get(c.col_name);
            if (!(v instanceof Iterable)) {
                continue;
            }
            for (Object o : (Iterable<?>) v) {
                if (!(o instanceof String)) {
                    continue;
                }
                WatermarkPhoto p = wmMap.get((String) o);
                if (p != null) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    /**
     * 表格行数为 0 时视为空。
     *
     * @param context 当前查询的 DataContext（本实现不依赖其内容）
     * @return {@code true} 表格当前行数为 0
     */
    @Override
    public boolean onCheckEmpty(com.garbenor.waiqing.DataContext context) {
        // A missing item is treated as an empty table as well.
        return mItem == null || mItem.getRowCount() == 0;
    }

    /**
     * 设置行变动后的重画回调。
     */
    public void setUiRefreshCallback(Runnable r) {
        mUiRefreshCallback = r;
    }

    @Override
    protected void onAttachActivity(FieldsBaseActivity activity) {
        // The base attachment runs first; the FillActivity reference is kept only for fill
        // screens.
        super.onAttachActivity(activity);
        // On any other FieldsBaseActivity mFillActivity stays null, which turns off restoring, the
        // click handlers and the final empty check in onActivityResult.
        if (activity instanceof FillActivity) {
            mFillActivity = (FillActivity) activity;
            // 行编辑页自身不注册提交拦截器
            if (!(mFillActivity instanceof TableRowEditActivity)) {
                TableUploadSubmitIntercepter.ensureRegistered(mFillActivity);
            }
        }
        sLogger.log("TableFillActivityPlugin.onAttachActivity field=" + mFieldId
                + " isFill=" + (mFillActivity != null));
    }

    /**
     * 修改/草稿模式下，从 modify 数据的 propertys 按 schema 恢复 rows 及 watermark 映射。
     */
    void tryRestoreFromDetail() {
        if (mFillActivity == null) {
            return;
        }
        // 1. 无 modify/草稿数据（未进入修改/草稿模式）→ 不恢复
        Serializable modify = mFillActivity.getModifyDataOrDraft();
        // Anything that is not a BaseItem, including null, ends the restore here.
        if (!(modify instanceof BaseItem)) {
            return;
        }
        BaseItem bi = (BaseItem) modify;
        if (bi.mPropertys == null) {
            return;
        }
        // 2. schema key 无值 → 跳过
        String key = mItem.getSchemaName();
        JSONArray rowsJson = bi.mPropertys.getJSONArray(key);
        if (rowsJson == null || rowsJson.length() == 0) {
            return;
        }
        // Parsing uses the fill-time column list, so stored keys not among those columns are
        // dropped and pic or multiselect strings become lists; replaceRows then also resets the
        // page to 0.
        List<TableRowData> parsed = TableFieldsItem.parseRows(rowsJson, mItem.getColumns());
        mItem.replaceRows(parsed);
        sLogger.log("TableFillActivityPlugin.tryRestoreFromDetail schema=" + key
                + " restored=" + parsed.size());

        // —— watermark 映射恢复 ——
        try {
            // All tables share this one propertys value, a JSON object keyed by schema name whose
            // inner objects map photo id to a serialized WatermarkPhoto; only this table's entry
            // is read.
            String wmRaw = bi.mPropertys.getStringValue("table_watermark_maps");
            if (!TextUtils.isEmpty(wmRaw)) {
                JsonObject root =
                        JsonParser.parseString(wmRaw).getAsJsonObject();
                if (root.has(key) && root.get(key).isJsonObject()) {
                    JsonObject tableMap = root.getAsJsonObject(key);
                    Gson gson = new Gson();
                    int restored = 0;
                    for (Map.Entry<String, JsonElement> e : tableMap.entrySet()) {
                        // Each entry is parsed on its own, so one bad photo only logs a warning
                        // and the rest are still restored.
                        try {
                            WatermarkPhoto p =
                                    gson.fromJson(e.getValue(), WatermarkPhoto.class);
                            if (p != null) {
                                mWatermarkMap.put(e.getKey(), p);
                                restored++;
                            }
                        } catch (Exception inner) {
                            sLogger.warn("TableFillActivityPlugin.tryRestoreFromDetail parse WatermarkPhoto entry failed key="
                                    + e.getKey() + " err=" + inner.getMessage());
                        }
                    }
                    sLogger.log("TableFillActivityPlugin.tryRestoreFromDetail wmMap schema="
                            + key + " restored=" + restored);
                }
            }
        } catch (Exception e) {
            // A failure in the outer parse, such as a value that is not a JSON object, is logged
            // and leaves the rows already restored in place.
            sLogger.warn("TableFillActivityPlugin.tryRestoreFromDetail watermark restore failed: " + e.getMessage());
        }
    }

    /** "添加行"按钮点击回调。 */
    public void onAddRowClick() {
        if (mFillActivity == null) {
            return;
        }
        // At the cap a toast is shown and the edit screen is not opened.
        if (!mItem.canAdd()) {
            Toast.makeText(mFillActivity, R.string.table_row_max_reached,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The warning appears only from 50 rows up to below the cap, and the edit screen still
        // opens afterwards.
        if (mItem.shouldWarn()) {
            Toast.makeText(mFillActivity,
                    mFillActivity.getString(R.string.table_row_warn_count, mItem.getRowCount()),
                    Toast.LENGTH_SHORT).show();
        }
        // A null row and index -1 mark a new row, and no photos are passed; onActivityResult later
        // treats a negative returned index as an add.
        TableRowEditActivity.launchForResult(mFillActivity, REQ_TABLE_ROW_EDIT,
                new ArrayList<TableColumn>(mItem.getColumns()), null, -1, true, mFieldId);
    }

    /** 行点击回调：打开行编辑页。 */
    public void onRowClick(int rowIdx) {
        if (mFillActivity == null) {
            return;
        }
        // A stale index from the view yields null and the click is ignored.
        TableRowData row = mItem.getRow(rowIdx);
        if (row == null) {
            return;
        }
        // 把这一行引用过的 watermark 收集出来传给行编辑页
        ArrayList<WatermarkPhoto> rowPhotos = collectRowWatermarkPhotos(row, mItem.getColumns(), mWatermarkMap);
        // An empty photo list is sent as null rather than as an empty list.
        TableRowEditActivity.launchForResult(mFillActivity, REQ_TABLE_ROW_EDIT,
                new ArrayList<TableColumn>(mItem.getColumns()), row, rowIdx, false, mFieldId,
                rowPhotos.isEmpty() ? null : rowPhotos);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes pass through untouched after the base class has handled them.
        if (requestCode != REQ_TABLE_ROW_EDIT) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // 多表格时按 field_id 分发：非本表格的回传静默忽略
        String fieldId = data.getStringExtra("result_field_id");
        // A result without a field id is not filtered out here.
        if (fieldId != null && !fieldId.equals(mFieldId)) {
            return;
        }
        boolean isDelete = data.getBooleanExtra("result_is_delete", false);
        // A delete with index -1 finds no row, cleans nothing and removes nothing.
        int rowIdx = data.getIntExtra("result_row_index", -1);
        if (isDelete) {
            // 被删行引用的 watermark 从映射中摘除
            int cleaned = cleanupRowFromMap(mItem.getRow(rowIdx), mItem.getColumns(), mWatermarkMap);
            mItem.removeRow(rowIdx);
            sLogger.log("TableFillActivityPlugin.onActivityResult delete idx=" + rowIdx
                    + " remain=" + mItem.getRowCount() + " wmCleaned=" + cleaned);
        } else {
            Serializable s = data.getSerializableExtra("result_row_data");
            // A non-delete result without a TableRowData ends here, with no refresh or empty
            // check.
            if (!(s instanceof TableRowData)) {
                return;
            }
            TableRowData updated = (TableRowData) s;
            if (rowIdx < 0) {
                // addRow can still refuse the row at the cap, which only shows as ok=false in the
                // log.
                boolean ok = mItem.addRow(updated);
                sLogger.log("TableFillActivityPlugin.onActivityResult add ok=" + ok
                        + " total=" + mItem.getRowCount());
            } else {
                // 更新：被替换行的旧 watermark 先摘除，新的由行编辑页回传后合并
                int cleaned = cleanupRowFromMap(mItem.getRow(rowIdx), mItem.getColumns(), mWatermarkMap);
                // This order matters: after updateRow, getRow returns the new row, and its fresh
                // photo ids would be removed instead of the old ones.
                mItem.updateRow(rowIdx, updated);
                sLogger.log("TableFillActivityPlugin.onActivityResult update idx=" + rowIdx
                        + " wmCleaned=" + cleaned);
            }
            // —— 合并行编辑页回传的 watermark
            Serializable wmList = data.getSerializableExtra("result_table_watermark_photos");
            if (wmList instanceof ArrayList) {
                int merged = 0;
                for (Object o : (ArrayList<?>) wmList) {
                    if (o instanceof WatermarkPhoto) {
                        WatermarkPhoto wp = (WatermarkPhoto) o;
                        // Entries without an id are skipped; an id already in the map is replaced
                        // by the returned photo.
                        if (wp.getId() != null) {
                            mWatermarkMap.put(wp.getId(), wp);
                            merged++;
                        }
                    }
                }
                if (merged > 0) {
                    sLogger.log("TableFillActivityPlugin.onActivityResult merge wmMap field="
                            + mFieldId + " merged=" + merged + " mapSize=" + mWatermarkMap.size());
                }
            }
        }
        // Runs after any applied add, update or delete so the view redraws from the item's current
        // rows.
        if (mUiRefreshCallback != null) {
            mUiRefreshCallback.run();
        }
        // 行变动后刷新判空状态
        if (mFillActivity != null) {
            mFillActivity.checkInfoItemEmpty();
        }
    }

    /** 行编辑 Activity 的请求码（FragmentActivity 只收 16 位以内的请求码）。 */
    public static final int REQ_TABLE_ROW_EDIT = 46284;

    /**
     * Ignores the key and data context and writes under the item's schema name; the value is the
     * rows as a JSON array string, one object per row.
     */
    @Override
    public void onBuildFillHttpValue(String key, DataContext dataContext, Propertys propertys) {
        String schemaName = mItem.getSchemaName();
        // Rows arrive already reduced to active columns by toExtFieldValue.
        List<Map<String, Object>> rows = mItem.toExtFieldValue();
        // 每个 key 独立容错，单个值写入失败不影响其它字段
        JSONArray arr = new JSONArray();
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                JSONObject o = new JSONObject();
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    try {
                        Object v = e.getValue();
                        // Null is stored as JSONObject.NULL so the key stays in the row object
                        // instead of being dropped by put.
                        if (v == null) {
                            o.put(e.getKey(), JSONObject.NULL);
                        } else if (v instanceof Iterable) {
                            JSONArray subArr = new JSONArray();
                            for (Object item : (Iterable<?>) v) {
                                subArr.put(item != null ? item : JSONObject.NULL);
                            }
                            o.put(e.getKey(), subArr);
                        } else {
                            o.put(e.getKey(), v);
                        }
                    } catch (Exception ex) {
                        sLogger.warn("TableFillActivityPlugin.onBuildFillHttpValue put fail key="
                                + e.getKey() + " err=" + ex.getMessage());
                    }
                }
                arr.put(o);
            }
        }
        // An empty table still writes "[]" under the schema name rather than leaving the key out.
        propertys.put(schemaName, arr.toString());
        sLogger.log("TableFillActivityPlugin.onBuildFillHttpValue schema="
                + schemaName + " rows=" + arr.length());
    }
}
