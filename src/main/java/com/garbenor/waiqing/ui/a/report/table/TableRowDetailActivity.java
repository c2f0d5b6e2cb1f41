/*
 * Shows one table row as a read-only detail page by reusing DetailActivity's DetailVersion2 field
 * pipeline. launch packs the columns, the optional row data and the row index into an Intent, and
 * onCreate reads them back before calling super.onCreate. It then turns each column into a
 * CustomFields whose val is the serialized cell value, loads those fields, and only afterwards
 * writes their values. Finally it drops the edit button, sets the title and wraps the R.id.llv
 * view under a banner showing the row number counted from 1. isUseCustomFields reads a flag that
 * only setUseCustomFields sets, so the CustomFieldsBuilder fallback runs only if no builder was
 * installed earlier.
 */
package com.garbenor.waiqing.ui.a.report.table;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.FileLogger;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.build.CustomFieldsBuilder;
import com.garbenor.waiqing.ui.a.fieldsitem.build.FieldsBuildHandler;
import com.garbenor.waiqing.ui.a.report.table.model.TableColumn;
import com.garbenor.waiqing.ui.a.report.table.model.TableRowData;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 业务提报表格模式：单条数据只读详情页。
 * <p>
 * 复用 {@link DetailActivity} 的 {@code ItemUIType.DetailVersion2} 详情链路，
 * 虚拟 {@link CustomFields} 由 {@code table_columns} 直接构造，{@code val} 取自行单元格数据。
 */
public class TableRowDetailActivity extends DetailActivity {

    /**
     * These keys are shared by launch and onCreate; renaming one side alone makes onCreate fall
     * back to an empty column list, null row data or index -1.
     */
    public static final String EXTRA_COLUMNS = "table_columns";
    public static final String EXTRA_ROW_DATA = "table_row_data";
    public static final String EXTRA_ROW_INDEX = "table_row_index";
    private static final FileLogger sLogger = FileLogger.getInstance("info");

    private List<TableColumn> mColumns = new ArrayList<>();
    private TableRowData mRowData;
    /**
     * -1 means no index was passed; the banner would then show row 0, since it displays mRowIndex
     * + 1.
     */
    private int mRowIndex = -1;
    /**
     * Stays false, so isUseCustomFields reports false, until setUseCustomFields runs on this
     * instance.
     */
    private boolean mIsCustomFieldsActivated = false;

    /**
     * columns is stored as a Serializable ArrayList, and rowData is put only when non-null; with
     * no row data, onCreate leaves mRowData null and every field's val stays unset.
     */
    public static void launch(Activity activity, ArrayList<TableColumn> columns, TableRowData rowData, int rowIndex) {
        Intent intent = new Intent(activity, TableRowDetailActivity.class);
        intent.putExtra(EXTRA_COLUMNS, columns);
        if (rowData != null) {
            intent.putExtra(EXTRA_ROW_DATA, rowData);
        }
        intent.putExtra(EXTRA_ROW_INDEX, rowIndex);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so the fields already hold their values when the
        // base class's setup runs.
        Intent intent = getIntent();
        Object cols = intent.getSerializableExtra(EXTRA_COLUMNS);
        // A missing or non-List extra keeps the empty default list, which yields a page with no
        // fields; elements are copied without a type check.
        if (cols instanceof List) {
            mColumns = new ArrayList<TableColumn>((List) cols);
        }
        Object data = intent.getSerializableExtra(EXTRA_ROW_DATA);
        if (data instanceof TableRowData) {
            mRowData = (TableRowData) data;
        }
        mRowIndex = intent.getIntExtra(EXTRA_ROW_INDEX, -1);

        super.onCreate(savedInstanceState);

        // 提报表格模式不需要上拉/下拉刷新。
        mPullToRefreshPlugin.setIsCreateRefresh(false);
        mPullToRefreshPlugin.disableRefresh();

        // 仅在自定义 builder 未被激活时，兜底套用 CustomFieldsBuilder。
        if (!isUseCustomFields()) {
            setUseCustomFields(new CustomFieldsBuilder(this, getInfoItemSectionAdapter()));
        }

        // One CustomFields per column, in column order.
        List<CustomFields> customFields = buildVirtualCustomFields(mColumns, mRowData);
        // 先加载字段，再将单元格数据绑到每个字段的 val。
        loadCustomFields(customFields);
        setCustomFieldsValue(customFields);
        // 只读：移除编辑按钮。
        removeEditTabButton();
        TextView tvTitle = getTextViewTitle();
        // getTextViewTitle may return null, in which case the title is left as the base class set
        // it.
        if (tvTitle != null) {
            tvTitle.setText(WUtils.getString(R.string.table_row_detail_title));
        }
        applySubtitle();
        sLogger.log("TableRowDetailActivity.onCreate rowIndex=" + mRowIndex + " columns=" + mColumns.size());
    }

    @Override
    public ItemUIType onGetItemUIType() {
        return ItemUIType.DetailVersion2;
    }

    @Override
    public boolean isUseCustomFields() {
        return mIsCustomFieldsActivated;
    }

    @Override
    public void setUseCustomFields(FieldsBuildHandler.FieldsBuilder builder) {
        // 标记已启用自定义字段，并关闭首次加载时隐藏视图。
        super.setUseCustomFields(builder);
        // The flag is set after the super call, so isUseCustomFields still reports false while the
        // base implementation runs.
        mIsCustomFieldsActivated = true;
        setIsHideViewFirstLoad(false);
    }

    /**
     * Maps each column to a field: col_name becomes name, is_must 1 becomes true and any other
     * value false, and every field is marked in use and non-system. Non-empty content goes through
     * TableRowEditActivity.adaptSelectContent with the column type.
     */
    private List<CustomFields> buildVirtualCustomFields(List<TableColumn> columns, TableRowData rowData) {
        List<CustomFields> out = new ArrayList<CustomFields>(columns.size());
        for (TableColumn column : columns) {
            CustomFields fields = new CustomFields();
            fields.name = column.col_name;
            fields.alias = column.alias;
            fields.type = column.type;
            fields.is_must = column.is_must == 1;
            fields.is_use = true;
            fields.is_system = false;
            if (!TextUtils.isEmpty(column.content)) {
                fields.content = TableRowEditActivity.adaptSelectContent(column.content, column.type);
            }
            if (rowData != null) {
                // A null cell gives a null val, because serializeCellValue returns null for null
                // input.
                fields.val = serializeCellValue(rowData.get(column.col_name), column.type);
            }
            out.add(fields);
        }
        return out;
    }

    /**
     * 把行单元格值序列化为 {@link CustomFields#val} 使用的字符串格式。
     * <ul>
     *     <li>{@code multiselect}：逗号分隔的纯文本；JSONArray 字符串会被展开为逗号分隔文本。</li>
     *     <li>{@code pic}：Iterable 值序列化为 JSONArray 字符串。</li>
     *     <li>其他：字符串原样返回，其余取 {@link String#valueOf(Object)}。</li>
     * </ul>
     *
     * @param raw  {@link TableRowData#get(String)} 返回的原始值
     * @param type 表格列类型字符串，用于决定多选字段是否需要统一为逗号分隔文本
     * @return 序列化后的字符串
     */
    private String serializeCellValue(Object raw, String type) {
        if (raw == null) {
            return null;
        }
        if ("multiselect".equals(type)) {
            // For example, the list [a, null, b] becomes "a,b"; nulls are skipped before the comma
            // check, so no empty slots appear.
            if (raw instanceof Iterable) {
                StringBuilder sb = new StringBuilder();
                for (Object o : (Iterable<?>) raw) {
                    if (o == null) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(String.valueOf(o));
                }
                return sb.toString();
            }
            if (raw instanceof String) {
                // 兼容 JSONArray 字符串
                try {
                    // For example, the string ["x","y"] becomes x,y, while text that does not
                    // parse as an array, such as a,b, falls into the catch and is returned as is.
                    JSONArray ja = new JSONArray((String) raw);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < ja.length(); i++) {
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(ja.optString(i, ""));
                    }
                    return sb.toString();
                } catch (JSONException ignored) {
                    // 不是 JSONArray 字符串，原样返回
                    return (String) raw;
                }
            }
        }
        // Reached for multiselect only when raw is neither an Iterable nor a String; for all other
        // types a String returns unchanged, so a pic value already stored as JSON text is not
        // wrapped again.
        if (raw instanceof String) {
            return (String) raw;
        }
        if ("pic".equals(type)) {
            if (raw instanceof Iterable) {
                // For example, the list [u1, null, u2] becomes ["u1","u2"].
                JSONArray ja = new JSONArray();
                for (Object o : (Iterable<?>) raw) {
                    if (o == null) {
                        continue;
                    }
                    ja.put(String.valueOf(o));
                }
                return ja.toString();
            }
        }
        // Fallback for numbers and other objects, including a pic value that is not an Iterable.
        return String.valueOf(raw);
    }

    /**
     * Moves llv out of its parent into a new vertical LinearLayout, below the banner and a
     * divider, and adds that wrapper to the same parent with llv's original layout params.
     */
    private void applySubtitle() {
        // 顶部行号横幅，插在 R.id.llv 正上方。
        TextView subtitle = new TextView(this);
        subtitle.setTextColor(0xFF333333);
        subtitle.setTextSize(15);
        subtitle.setTypeface(Typeface.DEFAULT_BOLD);
        int padH = dp(16);
        int padV = dp(14);
        subtitle.setPadding(padH, padV, padH, padV);
        // mRowIndex counts from 0, so index 2 is shown as row 3.
        subtitle.setText(getString(R.string.table_subtitle_readonly, mRowIndex + 1));
        subtitle.setGravity(android.view.Gravity.CENTER);
        subtitle.setBackgroundColor(Color.WHITE);
        // Any failure while re-parenting is logged and not rethrown, so onCreate still completes.
        try {
            View llv = findViewById(R.id.llv);
            if (llv != null) {
                android.view.ViewGroup parent = (android.view.ViewGroup) llv.getParent();
                android.view.ViewGroup.LayoutParams params = llv.getLayoutParams();
                // llv has to leave its parent before wrap can take it, since a view can have only
                // one parent.
                parent.removeView(llv);
                LinearLayout wrap = new LinearLayout(this);
                wrap.setOrientation(LinearLayout.VERTICAL);
                wrap.addView(subtitle, new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                View divider = new View(this);
                divider.setBackgroundColor(0xFFDADADA);
                // Half a dp, rounded, but at least 1 px: density 1.0 gives 1 and density 3.0 gives
                // 2.
                int dh = Math.max(1, (int) (getResources().getDisplayMetrics().density * 0.5f + 0.5f));
                wrap.addView(divider, new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, dh));
                wrap.addView(llv, new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                parent.addView(wrap, params);
            }
        } catch (Exception e) {
            sLogger.warn("TableRowDetailActivity.applySubtitle attach failed: " + e.getMessage());
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 14 dp at density 2.75 is 38.5,
     * which becomes 39.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
