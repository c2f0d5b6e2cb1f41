/*
 * Holds one table field's column definitions and flat row list together with paging and read-only
 * state, and builds them into either a fill screen or a detail screen. On the fill side
 * onBuildFillItem creates a TableFillActivityPlugin, wires it into the item builder and the
 * activity, then asks it to restore rows from modify or draft data; the plugin then edits rows
 * through addRow, updateRow and removeRow and serializes them with toExtFieldValue. On the detail
 * side onBuildDetailItems reads rows, columns and paging limits from the item's propertys under
 * keys derived from the schema name, orders the columns and hands itself to the view provider as
 * extra data. parseRows is shared by both sides to turn stored JSON rows back into TableRowData.
 */
package com.garbenor.waiqing.ui.a.report.table;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.FileLogger;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.report.table.model.TableColumn;
import com.garbenor.waiqing.ui.a.report.table.model.TableRowData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表格字段项。
 *
 * <p>承载：{@link #mColumns} 列定义 + {@link #mRows} 扁平行数据
 * + UI 状态（{@link #mCurrentPage} / {@link #mIsPagination} / {@link #mReadOnly}）。
 *
 * <p>填报页由 {@link TableFillActivityPlugin} 负责恢复行数据并在提交时把 rows 写入 propertys；
 * 详情页按 schema 从 propertys 读取列定义和行数据，只读展示。
 */
public class TableFieldsItem extends FieldsItem {

    /**
     * Both build paths below write one-line traces of the field id or schema and row and column
     * counts to this logger.
     */
    private static final FileLogger sLogger = FileLogger.getInstance("info");

    /** schema 字段名（rows 数据源 key）。 */
    private String mSchemaName;
    /** 本表格列定义（见 {@link TableColumn}）。 */
    private List<TableColumn> mColumns = new ArrayList<>();
    /** 每页行数，默认 10。 */
    private int mPageSize = 10;
    /** 行数上限，默认 100。 */
    private int mMaxRows = 100;
    /** 是否分页展示，默认 true。 */
    private boolean mIsPagination = true;
    /** 扁平行数据；rows[i] 为 Map<col_name, value>。 */
    private final List<TableRowData> mRows = new ArrayList<>();
    /** 当前页（从 0 开始）。 */
    private int mCurrentPage = 0;
    /** 是否只读（详情 true；填报 false）。 */
    private boolean mReadOnly = false;

    /** Plugin 引用，onBuildFillItem 时创建；detail 不需要。 */
    private TableFillActivityPlugin mPlugin;

    /**
     * Only the name goes to the base class; schema, columns, page size, row cap and paging flag
     * keep their defaults until the builder setters run.
     */
    public TableFieldsItem(String name) {
        super(name);
    }

    // ==================== Fluent Builder ====================

    public TableFieldsItem setSchemaName(String schemaName) {
        // The schema name is both the propertys key for the rows and the prefix of the "_columns"
        // and "_content" keys read on the detail side.
        mSchemaName = schemaName;
        return this;
    }

    public TableFieldsItem setColumns(List<TableColumn> columns) {
        // Copies the caller's list into a new ArrayList so later changes to it do not alter this
        // item's columns; null becomes an empty list rather than being stored.
        mColumns = columns == null ? new ArrayList<>() : new ArrayList<>(columns);
        return this;
    }

    public TableFieldsItem setPageSize(int pageSize) {
        // Zero or negative falls back to 10, so paging through this setter never divides by a
        // non-positive size.
        mPageSize = pageSize > 0 ? pageSize : 10;
        return this;
    }

    public TableFieldsItem setMaxRows(int maxRows) {
        // Zero or negative falls back to 100; setMaxRows(0) leaves a cap of 100 rows, not an
        // unbounded table.
        mMaxRows = maxRows > 0 ? maxRows : 100;
        return this;
    }

    public TableFieldsItem setIsPagination(boolean isPagination) {
        // When false, getCurrentPageRows returns every row regardless of mCurrentPage.
        mIsPagination = isPagination;
        return this;
    }

    public boolean isPagination() {
        return mIsPagination;
    }

    /**
     * 内部用：标记只读。{@link #onBuildDetailItems} 自动设 true。
     */
    void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    /**
     * 内部用：设置关联的 Plugin。
     */
    void setPlugin(TableFillActivityPlugin plugin) {
        mPlugin = plugin;
    }

    // ==================== Getters ====================

    public String getSchemaName() {
        return mSchemaName;
    }

    public List<TableColumn> getColumns() {
        // Returns the live list, not a copy; the plugin wraps it in a new ArrayList before passing
        // it to the row edit activity.
        return mColumns;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public int getMaxRows() {
        return mMaxRows;
    }

    /** 当前持有的全部行（分页场景请用 {@link #getCurrentPageRows()}）。 */
    public List<TableRowData> getRows() {
        // Returns the backing list itself rather than a view, so edits made through it skip the
        // row-cap and page adjustments of the row methods below.
        return mRows;
    }

    public int getRowCount() {
        return mRows.size();
    }

    public TableRowData getRow(int index) {
        // Out-of-range indexes, including the -1 the plugin uses for a new row, yield null instead
        // of throwing.
        if (index < 0 || index >= mRows.size()) {
            return null;
        }
        return mRows.get(index);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int page) {
        if (page < 0) {
            page = 0;
        }
        // Clamps to 0..totalPages-1; with 25 rows and page size 10 there are 3 pages, so
        // setCurrentPage(7) lands on page 2 and setCurrentPage(-1) on page 0.
        int total = getTotalPages();
        if (page >= total) {
            page = Math.max(0, total - 1);
        }
        mCurrentPage = page;
    }

    /** 总页数（至少 1，空表格为 1）。 */
    public int getTotalPages() {
        // An empty table still reports one page, which gives setCurrentPage a valid upper bound of
        // page 0.
        if (mPageSize <= 0) {
            return 1;
        }
        if (mRows.isEmpty()) {
            return 1;
        }
        // Ceiling division: 25 rows at 10 per page gives (25 + 9) / 10 = 3 pages, while 20 rows
        // gives 29 / 10 = 2.
        return (mRows.size() + mPageSize - 1) / mPageSize;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public TableFillActivityPlugin getPlugin() {
        return mPlugin;
    }

    // ==================== 行操作 ====================

    /**
     * 追加一行。若已达 max_rows 返回 false，不修改列表。
     */
    public boolean addRow(TableRowData row) {
        if (row == null) {
            return false;
        }
        // The cap is checked before adding, so with mMaxRows 100 the 101st call returns false and
        // the list stays at 100.
        if (mRows.size() >= mMaxRows) {
            return false;
        }
        mRows.add(row);
        return true;
    }

    /** 替换指定下标行。index 越界静默忽略。 */
    public void updateRow(int index, TableRowData row) {
        // A null row is dropped just like an out-of-range index, and the caller gets no signal
        // that nothing changed.
        if (row == null) {
            return;
        }
        if (index < 0 || index >= mRows.size()) {
            return;
        }
        mRows.set(index, row);
    }

    /** 删除第 index 行，越界静默忽略。 */
    public void removeRow(int index) {
        if (index < 0 || index >= mRows.size()) {
            return;
        }
        // Removal shifts later rows down by one, so any index the caller holds for a row after
        // this one now points at the next row.
        mRows.remove(index);
        // 当前页可能越界：删除后回到上一页
        if (mPageSize > 0 && mCurrentPage * mPageSize >= mRows.size() && mCurrentPage > 0) {
            // With page size 10, removing one of 21 rows leaves 20; page 2 starts at index 20, now
            // past the end, so the page moves back to 1.
            mCurrentPage--;
        }
    }

    /** 是否还能新增。 */
    public boolean canAdd() {
        // Same bound addRow checks, so the plugin can refuse with a message before opening the
        // edit screen.
        return mRows.size() < mMaxRows;
    }

    /** 是否应提示行数较多（≥ 50 且未达上限）。 */
    public boolean shouldWarn() {
        // The 50-row threshold is fixed; if mMaxRows is 50 or less this is false for every row
        // count.
        return mRows.size() >= 50 && mRows.size() < mMaxRows;
    }

    /**
     * 当前页可见行。
     *
     * <p>不分页或空表格 → 返回完整 {@link #getRows()} 的只读视图；否则返回当前页切片的只读副本。
     */
    public List<TableRowData> getCurrentPageRows() {
        // When paging is off or the table is empty the whole list comes back as an unmodifiable
        // view that still reflects later row changes.
        if (!mIsPagination || mPageSize <= 0 || mRows.isEmpty()) {
            return Collections.unmodifiableList(mRows);
        }
        int start = mCurrentPage * mPageSize;
        if (start >= mRows.size()) {
            // Guards against a current page left past the end, for example after a larger page
            // size is set later; subList would otherwise throw.
            return Collections.emptyList();
        }
        int end = Math.min(start + mPageSize, mRows.size());
        // The slice is copied so the returned list stays fixed even if rows change later; page 1
        // with size 10 and 25 rows yields rows 10 to 19.
        return Collections.unmodifiableList(new ArrayList<>(mRows.subList(start, end)));
    }

    // ==================== 提交值构造 ====================

    /**
     * 把当前 rows 序列化为 List<Map<col_name, value>>，供调用方写入 Propertys。
     *
     * <p>只取未被删除列（is_deleted = 0）的字段。
     */
    public List<Map<String, Object>> toExtFieldValue() {
        // Keeps only columns whose is_deleted is exactly 0; soft-deleted columns marked 1 are left
        // out of the submitted rows.
        List<String> activeCols = new ArrayList<>();
        for (TableColumn c : mColumns) {
            if (c.is_deleted == 0) {
                activeCols.add(c.col_name);
            }
        }
        List<Map<String, Object>> out = new ArrayList<>(mRows.size());
        for (TableRowData row : mRows) {
            // LinkedHashMap keeps column order, and every active column gets an entry even when
            // the row lacks that key, holding whatever row.get returns for it.
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : activeCols) {
                m.put(k, row.get(k));
            }
            out.add(m);
        }
        return out;
    }

    // ==================== Fill 侧 ====================

    @Override
    protected void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
        // 1. 创建 plugin（负责 id 分配、提交序列化和判空）
        mPlugin = new TableFillActivityPlugin(getId(), this);
        // 2. 建 InfoItem，extra=plugin，viewProvider 用 TableItemViewProvider
        InfoItemAdapter.InfoItem item =
                buildFillInfoItem(activity.getItemUIType())
                        .extra(mPlugin)
                        .viewProvider(new TableItemViewProvider());
        // Uses the item's own FillInfoBuilder when one is set, otherwise a fresh one carrying only
        // this field's can-empty flag; the plugin is registered as both the id plugin and the HTTP
        // value provider, so submission calls its onBuildFillHttpValue.
        new FillActivity.FillItemBuilder(item, getFillInfoBuilder() == null
                        ? new FillActivity.FillInfoBuilder().canEmpty(isCanEmpty()) : getFillInfoBuilder())
                .idPlugin(mPlugin)
                .httpProvider(mPlugin)
                .build(adapter, activity);
        // 3. 注册 plugin 到 activity
        activity.registerPlugin(mPlugin);
        // 修改/草稿模式下恢复已有行数据
        mPlugin.tryRestoreFromDetail();
        // 4. 挂 DataContext
        activity.setDataContext(
                getId(),
                new DataContext(mSchemaName, mSchemaName));
        sLogger.log("TableFieldsItem.onBuildFillItem id=" + getId()
                + " columns=" + mColumns.size());
    }

    // ==================== Detail 侧 ====================

    @Override
    protected void onBuildDetailItems(DetailActivity activity, List<InfoItemAdapter.InfoItem> outList) {
        // 详情为只读场景
        mReadOnly = true;

        // 1. 恢复 content（page_size / max_rows）
        if (activity.getItem() == null || activity.getItem().mPropertys == null) {
            sLogger.log("TableFieldsItem.onBuildDetailItems detail item null, schema="
                    + mSchemaName);
            // Without an item or its propertys nothing is added to outList, so the field does not
            // appear on the detail screen.
            return;
        }
        // Rows live under the schema name, column definitions under schema + "_columns" and paging
        // limits under schema + "_content"; the null checks below cover an absent key.
        JSONArray rowsJson = activity.getItem().mPropertys.getJSONArray(mSchemaName);
        JSONArray colsJson = activity.getItem().mPropertys.getJSONArray(mSchemaName + "_columns");
        JSONObject contentJson = activity.getItem().mPropertys
                .getJSONObject(mSchemaName + "_content");
        if (contentJson != null) {
            // page_size and max_rows default to 0 when missing and only positive values are
            // applied, so the defaults of 10 and 100 otherwise remain; a positive page size also
            // turns paging on.
            int pageSize = contentJson.optInt("page_size", 0);
            if (pageSize > 0) {
                setPageSize(pageSize);
                setIsPagination(true);
            }
            int maxRows = contentJson.optInt("max_rows", 0);
            if (maxRows > 0) {
                setMaxRows(maxRows);
            }
        }

        // 2. 表格值为空 → 不渲染 InfoItem
        if (rowsJson == null || rowsJson.length() == 0 || colsJson == null) {
            // Missing or empty rows, or missing columns, end the build with no InfoItem; an empty
            // but present column array passes, and parseRows then keeps every key of every row
            // because it receives no column map.
            sLogger.log("TableFieldsItem.onBuildDetailItems empty, schema=" + mSchemaName
                    + " rows=" + (rowsJson == null ? "null" : rowsJson.length())
                    + " cols=" + (colsJson == null ? "null" : colsJson.length()));
            return;
        }

        // 3. 拆分未删除列与软删除列，软删除列放末尾
        List<TableColumn> activeCols = new ArrayList<>();
        List<TableColumn> deletedCols = new ArrayList<>();
        for (int i = 0; i < colsJson.length(); i++) {
            TableColumn c = TableColumn.fromJson(colsJson.optJSONObject(i));
            if (c == null) {
                continue;
            }
            // Only is_deleted == 1 goes to the deleted group; any other value is displayed among
            // the active columns.
            if (c.is_deleted == 1) {
                deletedCols.add(c);
            } else {
                activeCols.add(c);
            }
        }
        // 各自按 sort 排序
        Comparator<TableColumn> bySort =
                (a, b) -> Integer.compare(a.sort, b.sort);
        // Each group is sorted separately by sort, so active columns come first in sort order
        // followed by deleted ones; sorts 3 (deleted), 2, 1 become 1, 2, 3.
        Collections.sort(activeCols, bySort);
        Collections.sort(deletedCols, bySort);
        // mColumns is replaced outright, discarding any columns set through setColumns, so the
        // detail view follows the stored definitions.
        mColumns = new ArrayList<>(activeCols.size() + deletedCols.size());
        mColumns.addAll(activeCols);
        mColumns.addAll(deletedCols);

        // 4. 恢复 rows
        replaceRows(parseRows(rowsJson, mColumns));

        // 5. 挂 InfoItem
        outList.add(InfoItemAdapter.InfoItem.build(getId(), getName())
                .extra(this)
                .viewProvider(new TableItemViewProvider()));
        sLogger.log("TableFieldsItem.onBuildDetailItems schema=" + mSchemaName
                + " active=" + activeCols.size() + " deleted=" + deletedCols.size()
                + " rows=" + mRows.size());
    }

    /**
     * 替换全部行并回到第一页。
     */
    void replaceRows(List<TableRowData> rows) {
        // Clearing in place keeps the same list object, so unpaged views handed out earlier follow
        // the new contents; the page resets to 0 so it cannot point past the new rows.
        mRows.clear();
        if (rows != null) {
            mRows.addAll(rows);
        }
        mCurrentPage = 0;
    }

    /**
     * 把 JSON 数组形式的扁平 rows 解析为 TableRowData 列表。有列定义时：
     *  1. 删除不在列定义中的 key
     *  2. pic/multiselect 列的值若为 JSON 数组字符串，还原为 List
     */
    static List<TableRowData> parseRows(JSONArray rowsJson,
                                        List<TableColumn> cols) {
        // A new list is returned on every path, empty for null or empty input, never null.
        List<TableRowData> out = new ArrayList<>();
        if (rowsJson == null || rowsJson.length() == 0) {
            return out;
        }
        Map<String, String> colTypeByName = null;
        // Without columns the map stays null and rows are kept exactly as fromJSONObject built
        // them, with no key filtering or list restoration.
        if (cols != null && !cols.isEmpty()) {
            colTypeByName = new HashMap<>(cols.size());
            for (TableColumn c : cols) {
                colTypeByName.put(c.col_name, c.type);
            }
        }
        for (int i = 0; i < rowsJson.length(); i++) {
            JSONObject o = rowsJson.optJSONObject(i);
            // Array entries that are not JSON objects are skipped, so the output can be shorter
            // than rowsJson.
            if (o == null) {
                continue;
            }
            TableRowData row = TableRowData.fromJSONObject(o);
            if (colTypeByName != null) {
                // 删除未匹配 col_name 的字段
                List<String> toRemove = new ArrayList<>();
                for (String k : row.keySet()) {
                    if (!colTypeByName.containsKey(k)) {
                        toRemove.add(k);
                    }
                }
                for (String k : toRemove) {
                    row.remove(k);
                }
                // pic/multiselect 若 value 是 "[...]" JSON 字符串，解析回 List
                for (String k : new ArrayList<>(row.keySet())) {
                    Object v = row.get(k);
                    String type = colTypeByName.get(k);
                    // A multiselect value holding the string ["a","b"] becomes a two-element List;
                    // a pic value not starting with [ after trimming, or any value of another
                    // column type, keeps its string.
                    if (v instanceof String
                            && ("pic".equals(type) || "multiselect".equals(type))
                            && ((String) v).trim().startsWith("[")) {
                        try {
                            JSONArray arr = new JSONArray(((String) v).trim());
                            List<Object> list = new ArrayList<>(arr.length());
                            for (int j = 0; j < arr.length(); j++) {
                                // opt keeps each element as parsed, so numbers or nested objects
                                // stay JSON values rather than becoming strings.
                                list.add(arr.opt(j));
                            }
                            row.put(k, list);
                        } catch (Exception e) {
                            // 解析失败则保持原字符串
                        }
                    }
                }
            }
            out.add(row);
        }
        return out;
    }

    /**
     * 表格不生成普通信息项。
     */
    @Override
    protected void onBuildInfoItem(BaseActivity activity, ItemUIType itemUIType,
                                   List<InfoItemAdapter.InfoItem> outList) {
    }
}
