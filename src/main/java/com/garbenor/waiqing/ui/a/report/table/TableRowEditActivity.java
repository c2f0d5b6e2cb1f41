/*
 * Edits one row of a table field. A caller starts it through launchForResult with the column
 * definitions, an optional row and its index. Each column becomes a virtual CustomFields entry;
 * the entries are loaded into the inherited fill form, and the row's values are then pushed into
 * the loaded field UIs. A bottom bar replaces the inherited submit button. Save calls the
 * inherited requestSubmit, and the overridden submit packs the rebuilt row into RESULT_* extras;
 * delete returns a delete flag instead. While the screen is open, a main-thread runnable re-checks
 * the required columns every 300 ms to enable or disable save.
 */
package com.garbenor.waiqing.ui.a.report.table;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.FileLogger;
import com.garbenor.waiqing.activity.WatermarkPhoto;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillSubmitButtonInterface;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.UploadFileSubmitIntercepter;
import com.garbenor.waiqing.ui.a.fieldsitem.build.CustomFieldsBuilder;
import com.garbenor.waiqing.ui.a.fieldsitem.build.FieldsBuildHandler;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFillItemHandler;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.WatermarkCameraFillActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.WatermarkGet;
import com.garbenor.waiqing.ui.a.report.table.model.TableColumn;
import com.garbenor.waiqing.ui.a.report.table.model.TableRowData;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reuses FillActivity's form building, value collection and plugin lookup; it reports custom-field
 * mode only after setUseCustomFields has run on this instance.
 */
public class TableRowEditActivity extends FillActivity{

    private static final FileLogger sLogger = FileLogger.getInstance("info");

    /**
     * Launch extras read in onCreate. launchForResult always writes them, except EXTRA_ROW_DATA,
     * which it writes only when a row is given.
     */
    public static final String EXTRA_COLUMNS = "table_columns";
    public static final String EXTRA_ROW_DATA = "table_row_data";
    public static final String EXTRA_ROW_INDEX = "table_row_index";
    public static final String EXTRA_IS_NEW_ROW = "table_is_new_row";
    public static final String EXTRA_FIELD_ID = "table_field_id";

    /**
     * Result extras. RESULT_IS_DELETE is set only by the delete confirmation. RESULT_ROW_DATA is
     * set only by submit, and RESULT_TABLE_WATERMARK_PHOTOS only when submit collected at least
     * one watermark photo.
     */
    public static final String RESULT_ROW_DATA = "result_row_data";
    public static final String RESULT_ROW_INDEX = "result_row_index";
    public static final String RESULT_IS_DELETE = "result_is_delete";
    public static final String RESULT_FIELD_ID = "result_field_id";
    public static final String RESULT_TABLE_WATERMARK_PHOTOS = "result_table_watermark_photos";

    private List<TableColumn> mColumns = new ArrayList<>();
    /**
     * Row as passed in, or null when none was given; with null, no values are injected and
     * hasUnsavedChanges reports no changes.
     */
    private TableRowData mInitialRowData;
    /**
     * Defaults to -1 when the extra is absent. The subtitle shows it one-based, so index 0 appears
     * as row 1.
     */
    private int mRowIndex = -1;
    private boolean mIsNewRow = true;

    /**
     * Set only by setUseCustomFields and returned by isUseCustomFields, so onCreate installs its
     * own builder only when none was installed before.
     */
    private boolean mIsCustomFieldsActivated = false;

    /**
     * Handler and runnable form a polling loop on the main thread. Each run recomputes the
     * required-field check and changes the button only when its enabled state differs, then
     * reposts itself 300 ms later.
     */
    private final Handler mValidateHandler = new Handler(Looper.getMainLooper());
    private final Runnable mValidateRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning here skips the repost, so the loop ends once the activity is finishing; it
            // also stays idle if the bar was never attached.
            if (isFinishing() || mBtnSaveRef == null) return;
            boolean ok = isAllRequiredFilled();
            if (mBtnSaveRef.isEnabled() != ok) {
                mBtnSaveRef.setEnabled(ok);
                // Half alpha gives the disabled look; enabling restores full opacity.
                mBtnSaveRef.setAlpha(ok ? 1f : 0.5f);
            }
            mValidateHandler.postDelayed(this, 300);
        }
    };
    /**
     * Assigned in attachBottomActionBar just before the validator starts; it stays null if
     * building the bar failed.
     */
    private View mBtnSaveRef;

    public static void launchForResult(Activity activity, int requestCode,
                                       ArrayList<TableColumn> columns,
                                       TableRowData rowData, int rowIndex,
                                       boolean isNewRow, String fieldId) {
        // Same launch without outer watermark photos.
        launchForResult(activity, requestCode, columns, rowData, rowIndex,
                isNewRow, fieldId, null);
    }

    /**
     * Builds the launch intent and starts this activity for a result under the given request code.
     * Besides the row extras, it forwards the caller's watermark photos, watermark settings and a
     * snapshot of outer field values when they are available.
     */
    public static void launchForResult(Activity activity, int requestCode,
                                       ArrayList<TableColumn> columns,
                                       TableRowData rowData, int rowIndex,
                                       boolean isNewRow, String fieldId,
                                       ArrayList<WatermarkPhoto> outerWatermarkPhotos) {
        Intent intent = new Intent(activity, TableRowEditActivity.class);
        intent.putExtra(EXTRA_COLUMNS, columns);
        if (rowData != null) {
            intent.putExtra(EXTRA_ROW_DATA, rowData);
        }
        intent.putExtra(EXTRA_ROW_INDEX, rowIndex);
        intent.putExtra(EXTRA_IS_NEW_ROW, isNewRow);
        intent.putExtra(EXTRA_FIELD_ID, fieldId);
        if (outerWatermarkPhotos != null && !outerWatermarkPhotos.isEmpty()) {
            intent.putExtra("watermark_photos", outerWatermarkPhotos);
        }
        // Forwards the caller's own watermark settings; loadFieldsDataEnd later stores them as a
        // tag on this activity.
        Serializable wmKey = activity.getIntent().getSerializableExtra("watermark_get");
        if (wmKey != null) {
            intent.putExtra("watermark_get", wmKey);
        }
        // Runs only when the caller is a fill form and the settings are a list. For each entry
        // with a field name, it takes the caller's shown string, falling back to the caller's http
        // value when that string is empty, and keeps only non-empty results. For example, a field
        // with an empty shown string but http value v is stored as v.
        if (activity instanceof FillActivity
                && wmKey instanceof java.util.List) {
            FillActivity outer = (FillActivity) activity;
            java.util.HashMap<String, String> httpValues = null;
            // A failure here only removes the http fallback; shown strings are still collected.
            try {
                httpValues = outer.buildHttpValuesByFillProvider();
            } catch (Exception ignore) {
            }
            java.util.HashMap<String, String> dataContextSnapshot
                    = new java.util.HashMap<>();
            for (Object o : (java.util.List<?>) wmKey) {
                if (!(o instanceof WatermarkGet.ListDTO)) continue;
                WatermarkGet.ListDTO dto = (WatermarkGet.ListDTO) o;
                String fn = dto.field_name;
                if (TextUtils.isEmpty(fn)) continue;
                String val = outer.getDataContextShowString(fn);
                if (TextUtils.isEmpty(val) && httpValues != null) {
                    val = httpValues.get(fn);
                }
                if (!TextUtils.isEmpty(val)) {
                    dataContextSnapshot.put(fn, val);
                }
            }
            // The snapshot is attached only if non-empty; getDataContextShowString reads it back
            // ahead of this activity's own values.
            if (!dataContextSnapshot.isEmpty()) {
                intent.putExtra("outer_field_values", dataContextSnapshot);
            }
        }

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public ItemUIType onGetItemUIType() {
        // Selects the FillVersion2 item style for the generated fields.
        return ItemUIType.FillVersion2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras and the custom-fields function id are set before super.onCreate, so they are
        // already in place while the inherited setup runs.
        Intent intent = getIntent();
        Object cols = intent.getSerializableExtra(EXTRA_COLUMNS);
        if (cols instanceof List) {
            // Copies the references into a new list. An absent or non-list extra keeps the empty
            // list, which yields a form with no fields.
            mColumns = new ArrayList<>((List<TableColumn>) cols);
        }
        Object row = intent.getSerializableExtra(EXTRA_ROW_DATA);
        if (row instanceof TableRowData) {
            mInitialRowData = (TableRowData) row;
        }
        mRowIndex = intent.getIntExtra(EXTRA_ROW_INDEX, -1);
        mIsNewRow = intent.getBooleanExtra(EXTRA_IS_NEW_ROW, true);

        setCustomFieldsFunId("table_row_edit");

        super.onCreate(savedInstanceState);

        // Installs a builder bound to the inherited section adapter unless one was set already;
        // setUseCustomFields also flips the flag read here.
        if (!isUseCustomFields()) {
            setUseCustomFields(new CustomFieldsBuilder(this, mSectionAdapter));
        }
        // Fields are loaded first so that injectInitialRowDataIfNeeded can find their UIs by name.
        List<CustomFields> customFieldsList = buildVirtualCustomFields(mColumns, mInitialRowData);
        loadCustomFields(customFieldsList);

        injectInitialRowDataIfNeeded(customFieldsList);

        disableUploadFileSubmitIntercepter();

        // Title, subtitle and bottom bar come after super.onCreate because they look up views in
        // the inherited layout by id.
        TextView tvTitle = getTextViewTitle();
        if (tvTitle != null) {
            tvTitle.setText(WUtils.getString(R.string.table_row_edit_title));
        }
        applySubtitle();

        attachBottomActionBar();

        sLogger.log("TableRowEditActivity.onCreate isNewRow=" + mIsNewRow
                + " rowIndex=" + mRowIndex + " columns=" + mColumns.size());
    }

    @Override
    public boolean isUseCustomFields() {
        return mIsCustomFieldsActivated;
    }

    @Override
    public void setUseCustomFields(FieldsBuildHandler.FieldsBuilder fieldsBuilder) {
        super.setUseCustomFields(fieldsBuilder);
        mIsCustomFieldsActivated = true;
    }

    /**
     * Turns each column into one field, keeping the column order. col_name becomes the field name,
     * and is_must equal to 1 makes it required. Every field is marked in use and non-system, and
     * select option lists are normalized. When a row is given, its cell is serialized into val.
     */
    private List<CustomFields> buildVirtualCustomFields(List<TableColumn> columns,
                                                        TableRowData rowData) {
        List<CustomFields> result = new ArrayList<>(columns.size());
        for (TableColumn column : columns) {
            CustomFields fields = new CustomFields();

            fields.name = column.col_name;

            fields.alias = column.alias;

            fields.type = column.type;

            fields.is_must = (column.is_must == 1);
            fields.is_use = true;
            fields.is_system = false;

            if (!TextUtils.isEmpty(column.content)) {
                fields.content = adaptSelectContent(column.content, column.type);
            }

            if (rowData != null) {
                fields.val = serializeCellValue(rowData.get(column.col_name), column.type);
            }

            result.add(fields);
        }
        return result;
    }

    /**
     * Rewrites select and multiselect option JSON into objects with id, name and pid. Other types,
     * empty input and unparsable input come back unchanged. Example: [{value:a,label:A}] becomes
     * [{id:a,name:A}], because id falls back to value and name falls back to label.
     */
    static String adaptSelectContent(String raw, String type) {
        if (!"select".equals(type)
                && !"multiselect".equals(type)) {
            return raw;
        }
        if (TextUtils.isEmpty(raw)) return raw;
        try {
            JSONArray src = new JSONArray(raw);
            JSONArray dst = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                JSONObject o = src.optJSONObject(i);
                // Non-object entries are dropped silently; objects without any id or value are
                // dropped with a warning.
                if (o == null) continue;
                String id = o.optString("id", null);
                if (TextUtils.isEmpty(id)) {
                    id = o.optString("value", null);
                }
                String name = o.optString("name", null);
                if (TextUtils.isEmpty(name)) {
                    name = o.optString("label", null);
                }
                if (TextUtils.isEmpty(id)) {
                    sLogger.warn("TableRowEditActivity.adaptSelectContent skip item missing id/value: " + o);
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put("id", id);
                if (!TextUtils.isEmpty(name)) {
                    item.put("name", name);
                }
                // pid is copied only when the source object has it.
                String pid = o.optString("pid", null);
                if (pid != null) {
                    item.put("pid", pid);
                }
                dst.put(item);
            }
            return dst.toString();
        } catch (Exception e) {
            sLogger.warn("TableRowEditActivity.adaptSelectContent parse failed, fallback to raw: " + e.getMessage());
            return raw;
        }
    }

    /**
     * Gives a cell the string form the field UI takes. Null stays null, strings pass through, an
     * iterable pic cell becomes a JSON array of its non-null items as strings, and anything else
     * uses String.valueOf. For example, the pic list [a, null, b] becomes ["a","b"].
     * hasUnsavedChanges uses the same conversion so its comparisons match what was loaded.
     */
    private String serializeCellValue(Object cell, String type) {
        if (cell == null) {
            return null;
        }
        if (cell instanceof String) {
            return (String) cell;
        }
        if ("pic".equals(type) && cell instanceof Iterable) {
            JSONArray arr = new JSONArray();
            for (Object v : (Iterable<?>) cell) {
                if (v == null) continue;
                arr.put(String.valueOf(v));
            }
            return arr.toString();
        }
        return String.valueOf(cell);
    }

    /**
     * Puts a bold, centered subtitle and a thin divider above the inherited root view (id llv)
     * inside a new vertical wrapper. New rows get the new-row text; existing rows get the edit
     * text with the one-based row number. A failure is logged and leaves the layout as it was,
     * unless the root had already been removed.
     */
    private void applySubtitle() {
        TextView tv = new TextView(this);
        tv.setTextColor(0xFF333333);
        tv.setTextSize(15);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        int pad = dp(16);
        tv.setPadding(pad, dp(14), pad, dp(14));
        tv.setText(mIsNewRow
                ? getString(R.string.table_subtitle_new)
                : getString(R.string.table_subtitle_edit, mRowIndex + 1));
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(Color.WHITE);

        try {
            View oldRoot = findViewById(R.id.llv);
            if (oldRoot != null) {
                ViewGroup parent = (ViewGroup) oldRoot.getParent();
                ViewGroup.LayoutParams lp = oldRoot.getLayoutParams();
                // The root must leave its parent before the wrapper can take it, because a view
                // has only one parent.
                parent.removeView(oldRoot);

                LinearLayout wrapper = new LinearLayout(this);
                wrapper.setOrientation(LinearLayout.VERTICAL);
                wrapper.addView(tv, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                View line = new View(this);
                line.setBackgroundColor(0xFFDADADA);
                // Half a dp, rounded, and at least one pixel. For example, density 2 gives 1.5,
                // which truncates to 1; density 3 gives 2.
                int lineH = Math.max(1, (int) (getResources().getDisplayMetrics().density * 0.5f + 0.5f));
                wrapper.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        lineH));

                wrapper.addView(oldRoot, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // The wrapper is appended to the old parent with the removed root's layout params,
                // so it is sized as the root was.
                parent.addView(wrapper, lp);
            }
        } catch (Exception e) {
            sLogger.warn("TableRowEditActivity.applySubtitle attach failed: " + e.getMessage());
        }
    }

    /**
     * Overlays the inflated save/delete bar at the bottom of the content frame. It pads the scroll
     * view by 72 dp so the last fields can scroll above the bar, and hides the inherited submit
     * button. On an exception the rest is skipped, and the validator never starts.
     */
    private void attachBottomActionBar() {
        try {
            View content = findViewById(android.R.id.content);
            if (!(content instanceof ViewGroup)) return;
            View bottom = getLayoutInflater().inflate(
                    R.layout.table_field_row_edit_bottom, (ViewGroup) content, false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // BOTTOM gravity pins the bar to the lower edge, drawn over the form.
            lp.gravity = Gravity.BOTTOM;
            ((ViewGroup) content).addView(bottom, lp);

            View sv = findViewById(R.id.sv);
            if (sv != null) {
                sv.setPadding(sv.getPaddingLeft(), sv.getPaddingTop(),
                        sv.getPaddingRight(), WUtils.dipToPixel(72));
            }

            FillSubmitButtonInterface submitInterface = getFillSubmitButtonInterface();
            if (submitInterface != null) {
                submitInterface.setIsShow(false);
            }

            View btnSave = bottom.findViewById(R.id.btn_row_save);
            View btnDelete = bottom.findViewById(R.id.btn_row_delete);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestSubmit();
                }
            });
            // New rows have nothing to delete, so the delete button and its gap are hidden; only
            // existing rows get the confirmation handler.
            if (mIsNewRow) {
                btnDelete.setVisibility(View.GONE);
                View gap = bottom.findViewById(R.id.v_row_btn_gap);
                if (gap != null) gap.setVisibility(View.GONE);
            } else {
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteConfirmDialog();
                    }
                });
            }

            // Stored before the validator starts, because the runnable does nothing while this is
            // null.
            mBtnSaveRef = btnSave;
            startSaveButtonValidator();
        } catch (Exception e) {
            sLogger.warn("TableRowEditActivity.attachBottomActionBar failed: " + e.getMessage());
        }
    }

    private void startSaveButtonValidator() {
        mValidateHandler.post(mValidateRunnable);
    }

    /**
     * Returns false at the first required column (is_must equal to 1) whose field checkEmpty
     * reports as empty. An exception makes it return true, which leaves save enabled.
     */
    private boolean isAllRequiredFilled() {
        try {
            for (TableColumn col : mColumns) {
                if (col.is_must != 1) continue;
                if (checkEmpty(col.col_name)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 16 dp at density 1.5 is 24 + 0.5, truncated to 24.
     */
    private int dp(int dips) {
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public boolean isModify() {
        // Reports no modification to the inherited logic; this screen checks for unsaved edits
        // through hasUnsavedChanges in onBackPressed instead.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable ends the 300 ms loop, which otherwise keeps reposting
        // itself.
        mValidateHandler.removeCallbacks(mValidateRunnable);
        super.onDestroy();
    }

    /**
     * Confirming returns RESULT_OK with the delete flag, this row's index and the launch field id,
     * but no row data. Cancel only closes the dialog.
     */
    private void showDeleteConfirmDialog() {
        new AlertDialog.Builder(this)
            .setMessage(R.string.table_delete_confirm)
            .setPositiveButton(R.string.table_delete_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        data.putExtra(RESULT_IS_DELETE, true);
                        data.putExtra(RESULT_ROW_INDEX, mRowIndex);
                        data.putExtra(RESULT_FIELD_ID, getIntent().getStringExtra(EXTRA_FIELD_ID));
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                })
            .setNegativeButton(R.string.table_cancel_btn, null)
            .show();
    }

    /**
     * Gathers the non-empty photo paths from every PhotoFillItemHandler that getIdPlugins returns
     * for the column name. On an exception it returns what it had gathered so far, possibly
     * nothing.
     */
    private java.util.ArrayList<String> collectLocalPathsForPicCol(String colName) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        try {
            for (Iterator<?> it = getIdPlugins(colName, PhotoFillItemHandler.class).iterator(); it.hasNext();) {
                PhotoFillItemHandler g = (PhotoFillItemHandler) it.next();
                Collection<String> paths = g.getPhotos();
                if (paths == null) continue;
                for (String p : paths) {
                    if (!TextUtils.isEmpty(p)) out.add(p);
                }
            }
        } catch (Exception e) {
            sLogger.warn("TableRowEditActivity.collectLocalPathsForPicCol col="
                    + colName + " failed: " + e.getMessage());
        }
        return out;
    }

    @Override
    protected void submit() {
        // The current form values are the source for every column; vals may be null, in which case
        // each non-pic cell is null.
        HashMap<String, String> vals = buildHttpValuesByFillProvider();

        TableRowData rowData = new TableRowData();
        for (TableColumn col : mColumns) {
            String colName = col.col_name;
            String v = vals != null ? vals.get(colName) : null;
            // Pic columns prefer local paths from the photo handlers. Only when there are none is
            // the form value parsed: as a JSON array, a comma list or a single path. For example,
            // a.jpg,b.jpg gives two paths. Either way the cell is a list, empty when nothing
            // parses.
            if ("pic".equals(col.type)) {

                java.util.ArrayList<String> localPaths = collectLocalPathsForPicCol(colName);

                if (localPaths.isEmpty() && v != null && !v.isEmpty()) {
                    String trimmed = v.trim();

                    if (trimmed.startsWith("[")) {
                        try {
                            JSONArray arr = new JSONArray(trimmed);
                            for (int i = 0; i < arr.length(); i++) {
                                String item = arr.optString(i, "");
                                if (!TextUtils.isEmpty(item)) {
                                    localPaths.add(item);
                                }
                            }
                        } catch (Exception e) {
                            sLogger.warn("submit pic json parse fail: " + e.getMessage() + " raw=" + v);
                        }
                    } else if (trimmed.contains(",")) {
                        for (String s : trimmed.split(",")) {
                            if (!s.isEmpty()) localPaths.add(s);
                        }
                    } else {
                        localPaths.add(trimmed);
                    }
                }

                rowData.put(colName, localPaths);
            } else if (!TextUtils.isEmpty(col.content)
                    && col.is_deleted == 0
                    && ("select".equals(col.type)
                        || "multiselect".equals(col.type))) {
                rowData.put(colName, v);
            } else {
                // Other columns store the raw form value, which is null when the form has no entry
                // for the column.
                rowData.put(colName, v);
            }
        }

        Intent data = new Intent();
        data.putExtra(RESULT_ROW_DATA, rowData);
        data.putExtra(RESULT_ROW_INDEX, mRowIndex);
        data.putExtra(RESULT_FIELD_ID, getIntent().getStringExtra(EXTRA_FIELD_ID));
        // Watermark photos from every watermark camera plugin go into one list; the extra is added
        // only when that list is non-empty.
        ArrayList<WatermarkPhoto> collectedWatermarkPhotos = new ArrayList<>();
        try {
            for (PhotoFillItemHandler h : getPlugins(PhotoFillItemHandler.class)) {
                if (h instanceof WatermarkCameraFillActivityPlugin) {
                    collectedWatermarkPhotos
                            .addAll(((WatermarkCameraFillActivityPlugin) h).getWatermarkPhotos());
                }
            }
        } catch (Exception e) {
            sLogger.warn("TableRowEditActivity.submit collect watermark photos failed: " + e.getMessage());
        }
        if (!collectedWatermarkPhotos.isEmpty()) {
            data.putExtra(RESULT_TABLE_WATERMARK_PHOTOS, collectedWatermarkPhotos);
        }
        // The result is set before finish so that the caller receives it; the log line still runs,
        // since finish only schedules closing.
        setResult(Activity.RESULT_OK, data);
        finish();

        sLogger.log("TableRowEditActivity.submit isNewRow=" + mIsNewRow
                + " idx=" + mRowIndex
                + " cols=" + rowData.size()
                + " wmPhotos=" + collectedWatermarkPhotos.size());
    }

    @Override
    public void onBackPressed() {
        // New rows close without a prompt. Existing rows prompt only when hasUnsavedChanges finds
        // a difference, and choosing discard returns RESULT_CANCELED.
        if (mIsNewRow) {
            super.onBackPressed();
            return;
        }
        if (!hasUnsavedChanges()) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
            .setMessage(R.string.table_save_unsaved_title)
            .setPositiveButton(R.string.table_discard_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(android.app.Activity.RESULT_CANCELED);
                        finish();
                    }
                })
            .setNegativeButton(R.string.table_cancel_btn, null)
            .show();
    }

    /**
     * Compares each column's current form value with the initial cell, serialized the same way it
     * was loaded. With no initial row or no values it reports no changes; the first differing
     * column returns true.
     */
    private boolean hasUnsavedChanges() {

        if (mInitialRowData == null) return false;
        HashMap<String, String> vals = buildHttpValuesByFillProvider();
        if (vals == null) return false;
        for (TableColumn col : mColumns) {
            String now = vals.get(col.col_name);
            Object initObj = mInitialRowData.get(col.col_name);
            String initStr = serializeCellValue(initObj, col.type);
            if (!equalsNullable(now, initStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats null and empty as equal: (null, empty) is true, (null, a) is false and (a, a) is
     * true.
     */
    private static boolean equalsNullable(String a, String b) {
        if (a == null) return b == null || b.isEmpty();
        if (b == null) return a.isEmpty();
        return a.equals(b);
    }

    /**
     * 移除上传文件提交拦截器
     */
    private void disableUploadFileSubmitIntercepter() {
        // Looks up the interceptor stored as a tag under its class name; only a plugin instance is
        // removed, and anything else is ignored.
        try {
            Object iid = getTag(UploadFileSubmitIntercepter.class.getName());
            if (iid instanceof ActivityBasePlugin) {
                removePlugin((ActivityBasePlugin) iid);
                sLogger.log("TableRowEditActivity disable UploadFileSubmitIntercepter ok");
            }
        } catch (Exception e) {
            sLogger.warn("TableRowEditActivity disableUploadFileSubmitIntercepter failed: "
                    + e.getMessage());
        }
    }

    @Override
    public void loadFieldsDataEnd(FieldsItem ui) {
        super.loadFieldsDataEnd(ui);

        // The tag is set before the watermark plugins get setPluginData, so their data step runs
        // after it is in place.
        Object wmKeyObj = getIntent().getSerializableExtra("watermark_get");
        if (wmKeyObj != null) {
            setTag("watermark_get", wmKeyObj);
        }

        for (FillActivity.GetPhotoInfoPlugin g
                : getPlugins(FillActivity.GetPhotoInfoPlugin.class)) {
            if (g instanceof WatermarkCameraFillActivityPlugin) {
                ((WatermarkCameraFillActivityPlugin) g).setPluginData();
            }
        }
    }

    @Override
    public String getDataContextShowString(String fieldName) {
        // Prefers the outer form's value from the launch snapshot; a missing or empty snapshot
        // value falls back to the inherited lookup.
        Object snapshotObj = getIntent().getSerializableExtra("outer_field_values");
        if (snapshotObj instanceof java.util.HashMap) {
            String snapshotVal = ((java.util.HashMap<String, String>) snapshotObj).get(fieldName);
            if (!TextUtils.isEmpty(snapshotVal)) {
                return snapshotVal;
            }
        }
        return super.getDataContextShowString(fieldName);
    }

    @SuppressWarnings("rawtypes")
    private void injectInitialRowDataIfNeeded(List<CustomFields> allCusFields) {
        // Pushes each virtual field's val into the loaded UI of the same name. With no initial row
        // nothing is pushed, and a field that fails is logged without stopping the rest.
        if (mInitialRowData == null) return;
        if (allCusFields == null) return;
        for (CustomFields cf : allCusFields) {
            try {
                FieldsItem ui = getFieldsItem(cf.name);
                if (ui != null) {
                    ui.updateFieldsItemValue(this, cf);
                }
            } catch (Exception e) {
                sLogger.warn("TableRowEditActivity.injectInitialRowDataIfNeeded inject "
                        + cf.name + " failed: " + e.getMessage());
            }
        }
    }
}
