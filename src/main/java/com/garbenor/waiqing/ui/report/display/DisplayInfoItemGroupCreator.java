/*
 * Builds the fill-form field group for a display report: a goods name field, an entered-amount
 * field, a deadline field with one or more count-and-date groups, and a remark. Stored values come
 * from the report's properties, preferring "deadline_groups" over "deadline". They are parsed into
 * GoodsTimeLimit groups and placed in one DataContext whose values are the sum of the group
 * counts, with the groups kept under "time_limit". That same DataContext instance is given to the
 * name, amount and deadline fields. When the deadline view reports a new total, the amount field's
 * context is overwritten and its UI refreshed; on submit the groups are sent as JSON under
 * "deadline".
 */
package com.garbenor.waiqing.ui.report.display;

import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.DataContextEmptyChecker;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItemIdInterceptActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.report.GoodsInfoItemCallback;
import com.garbenor.waiqing.ui.report.GoodsInfoViewProvider;
import com.garbenor.waiqing.ui.report.GoodsNumberInfoViewProvider;
import com.garbenor.waiqing.ui.report.GoodsSettingFieldsDataLoader;
import com.garbenor.waiqing.ui.report.GoodsTimeLimitInfoViewProvider;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.ui.report.ReportInfoItemGroupCreator;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.ui.report.goods.GoodsTimeLimit;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DisplayInfoItemGroupCreator extends ReportInfoItemGroupCreator{

    public DisplayInfoItemGroupCreator(String sourceGroup) {
        super(sourceGroup);
    }

    @Override
    public Report createDefaultItem() {
        return new Display("default");
    }

    @Override
    public String getSubDataskey() {
        return "mer_list";
    }

    @Override
    public boolean onBuildGoodsPropertys(Propertys propertys, Goods good) {
        // Delegates unchanged to the base class, as does onGoodsAmountChanged below.
        return super.onBuildGoodsPropertys(propertys, good);
    }
    
    @Override
    public void onGoodsAmountChanged(String count, Propertys item) {
        super.onGoodsAmountChanged(count, item);
    }
    
    /**
     * 解析期间数据
     * 支持JSON数组：[{"count":数量,"date":秒级时间戳}, ...]
     * 解析失败时按逗号分隔的秒级时间戳解析
     */
    static List<GoodsTimeLimit> parseDeadline(String deadline) {
        List<GoodsTimeLimit> list = new ArrayList<>();
        // Null or empty input yields an empty, mutable list, which callers then fill with a
        // default group.
        if (deadline == null || deadline.isEmpty()) return list;
        
        try {
            // Each JSON object becomes a group named by its 1-based position. A missing count
            // reads as 1 and a missing date as 0, and seconds are stored as milliseconds. Example:
            // [{"count":2,"date":5},{}] gives group "1" with count 2 and time 5000, and group "2"
            // with count 1 and time 0.
            JSONArray jsonArray = new JSONArray(deadline);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                // Non-object elements are skipped, but names still follow the array position, so
                // they can have gaps.
                if (obj == null) continue;
                int count = obj.optInt("count", 1);
                long date = obj.optLong("date", 0);
                String name = String.valueOf(i + 1);
                GoodsTimeLimit item = new GoodsTimeLimit(name, count, date * 1000);
                list.add(item);
            }
        } catch (Exception e) {
            // Text that is not a JSON array falls back to comma-separated seconds. Example: "10,
            // x,20" gives group "1" at 10000 ms and group "3" at 20000 ms; "x" is dropped but
            // still uses up index 2.
            String[] arr = deadline.split(",");
            int index = 0;
            for (String str : arr) {
                index++;
                // These groups keep whatever count the single-argument constructor sets.
                GoodsTimeLimit item = new GoodsTimeLimit(String.valueOf(index));
                try {
                    long time = Long.parseLong(str.trim());
                    item.time = time * 1000;
                    list.add(item);
                } catch (Exception ex) { }
            }
        }
        return list;
    }
    
    /**
     * 序列化期间数据为JSON字符串
     */
    static String serializeDeadline(List<GoodsTimeLimit> list) {
        // Null and empty both serialize to "[]".
        if (list == null || list.isEmpty()) return "[]";
        JSONArray array = new JSONArray();
        for (GoodsTimeLimit g : list) {
            try {
                JSONObject o = new JSONObject();
                o.put("count", g.count);
                // Milliseconds go back to whole seconds, so 5999 ms is written as 5. Group names
                // are not written; parseDeadline rebuilds them from position.
                o.put("date", g.time / 1000);
                array.put(o);
            } catch (Exception e) {
            }
        }
        return array.toString();
    }
    
    /**
     * 计算期间列表的总数量（录入数量）
     */
    static int calcTotalCount(List<GoodsTimeLimit> list) {
        // A null list counts as 0; otherwise the counts are summed, e.g. groups of 2 and 3 give 5.
        if (list == null) return 0;
        int total = 0;
        for (GoodsTimeLimit g : list) {
            total += g.count;
        }
        return total;
    }

    @Override
    protected void createGroupItemAdapter(FillActivity activity, InfoItemGroupAdapter.InfoItemGroup infoItemGroup, Report r, boolean goToEdit) {
        final Display display = (Display)r;
        /******************录入数量(mer_number)********************/
        String sNum = display.mPropertys.getStringValue("mer_num");
        // The amount is read from "mer_num", then "mer_number". Here it only sizes a default
        // group.
        if(TextUtils.isEmpty(sNum)){
            sNum = display.mPropertys.getStringValue("mer_number");
        }
        /******************期间(deadline_groups)********************/
        String deadlineGroups = display.mPropertys.getStringValue("deadline_groups");
        String deadline = display.mPropertys.getStringValue("deadline");
        
        // 如果sNum为空，默认0，方便后面计算默认期间的数量
        if (TextUtils.isEmpty(sNum)) {
            sNum = "0";
        }

        //优先使用deadline_groups，否则用deadline
        String parseSource = TextUtils.isEmpty(deadlineGroups) ? deadline : deadlineGroups;
        // "deadline_groups" wins whenever it is non-empty; otherwise "deadline" is parsed in
        // either of its two formats.
        List<GoodsTimeLimit> groups = parseDeadline(parseSource);
        
        // 如果期间列表为空，默认创建1个期间
        if (groups.isEmpty()) {
            // With no parsed groups, one undated group is created, sized from the stored amount
            // but never below 1. A missing or "0" amount gives a count of 1; "7" gives 7.
            int defaultCount = Math.max(1, (int) WUtils.safeParseDouble(sNum));
            groups.add(new GoodsTimeLimit("1", defaultCount, 0));
        }
        
        // 录入数量 = 所有期间数量之和
        String totalCount = String.valueOf(calcTotalCount(groups));
        // The shown amount is derived from the groups, not from the stored amount. Groups of 2 and
        // 3 give "5" whatever the stored amount says.
        DataContext dataContext = new DataContext(totalCount, totalCount);
        dataContext.setValue("time_limit", (Serializable) groups);
        
        {// 物品(name)
            new SimpleFieldsItem(infoItemGroup.buildSubId("name"),display.getDeclaredGoods())
                .setInfoItemViewProvider(new GoodsInfoViewProvider())
                .setFieldsDataLoader(new GoodsSettingFieldsDataLoader(activity))
                .setCanEmpty(true)
                .setInfoItemCallback(new GoodsInfoItemCallback(r))
                .setDataContext(dataContext)
                .setHttpProvider(new FillActivity.FillDataContextHttpValueProvider() {
                    
                    @Override
                    public void onBuildFillHttpValue(String fieldId, DataContext dataContext, Propertys propertys) {
                        // On submit, the name field sends the display's goods fields rather than
                        // its own context value.
                        propertys.put("merchandise", display.merchandise);
                        propertys.put("mer_standard", display.mer_standard);
                        propertys.put("mer_pic", display.mer_pic);
                    }
                })
                .addToBuild(infoItemGroup);
        }
        
        /******************录入数量(mer_number)********************/
        final String merNumberId = infoItemGroup.buildSubId(getAmountHttpKeyName());
        {
            // The amount field shares the group DataContext and is later overwritten from the
            // deadline field's total.
            new SimpleFieldsItem(merNumberId,display.getDeclaredGoods())
                .setValuesDataContextCreator(new SimpleValuesDataContextCreator("mer_number"))
                .setInfoItemViewProvider(new GoodsNumberInfoViewProvider(createCountChangeListener(activity),false))
                .setCanEmpty(false)
                .setDataContext(dataContext)
                .setHttpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider(getAmountHttpKeyName()))
                .addToBuild(infoItemGroup);
        }
        
        /******************期间(deadline)********************/
        String deadlineId = infoItemGroup.buildSubId("deadline");
        GoodsTimeLimitInfoViewProvider timeLimitProvider = new GoodsTimeLimitInfoViewProvider();
        timeLimitProvider.setTimeLimitPickerListener(createGoodsTimeLimitPickerListener(activity));
        timeLimitProvider.setCountChangedListener(new GoodsTimeLimitInfoViewProvider.OnCountChangedListener() {
            @Override
            public void onTotalCountChanged(int totalCount, InfoItemAdapter.InfoItem item) {
                String status = String.valueOf(totalCount);
                // The amount field's current context is reused when present, with both its values
                // set to the new total; otherwise a new one is made. Example: groups of 2 and 4
                // write "6" into both.
                DataContext dc = activity.getDataContext(merNumberId);
                if (dc == null) {
                    dc = new DataContext(status, status);
                } else {
                    dc.showString = status;
                    dc.id = status;
                }
                // 用期间总数更新录入数量的显示
                activity.setDataContextUpdateUI(merNumberId, dc);
            }
        });
        
        new SimpleFieldsItem(deadlineId,display.getDeclaredGoods())
            .setValuesDataContextCreator(new SimpleValuesDataContextCreator("mer_number"){

                @Override
                public DataContext createDataContext(Propertys item) {
                    // Builds the deadline field's context from a stored record by the same rules
                    // as above, except that "mer_number" is read before "mer_num".
                    String dLine = item.getStringValue("deadline_groups");
                    String dLine2 = item.getStringValue("deadline");
                    if(TextUtils.isEmpty(dLine)){
                        dLine = dLine2;
                    }
                    String nums = item.getStringValue("mer_number");
                    if(TextUtils.isEmpty(nums)){
                        nums = item.getStringValue("mer_num");
                    }
                    
                    List<GoodsTimeLimit> timeLimitList = parseDeadline(dLine);
                    if (timeLimitList.isEmpty()) {
                        int defaultCount = Math.max(1, (int) WUtils.safeParseDouble(nums));
                        timeLimitList.add(new GoodsTimeLimit("1", defaultCount, 0));
                    }
                    // 用期间总数作为录入数量
                    String total = String.valueOf(calcTotalCount(timeLimitList));
                    DataContext dc = new DataContext(total, total);
                    dc.setValue("time_limit", (Serializable) timeLimitList);
                    return dc;
                }
                
            })
            .setInfoItemViewProvider(timeLimitProvider)
            .setHttpProvider(new FillActivity.FillDataContextHttpValueProvider() {
                    @Override
                    public void onBuildFillHttpValue(String fieldId, DataContext dataContext, Propertys propertys) {
                        // The groups are always written under "deadline", even when they came from
                        // "deadline_groups". If the context has no list, nothing is written.
                        List<GoodsTimeLimit> timeLimitList = (List<GoodsTimeLimit>) dataContext.getValue("time_limit");
                        if(timeLimitList!=null){
                            propertys.put("deadline", serializeDeadline(timeLimitList));
                        }
                    }
                }
            )
            .setCanEmpty(false)
            .setDataContext(dataContext)
            .addToBuild(infoItemGroup);

        // 物品项名称使用申报物品名
        activity.registerIdPlugin(infoItemGroup.buildSubId("name"), new FieldsItemIdInterceptActivityPlugin(){
            @Override
            public boolean onInterceptBuildFieldsItem(String fieldId, FieldsItem fieldsItem) {
                // The name field's caption is set to the declared goods name each time it is
                // built.
                fieldsItem.setName(display.getDeclaredGoods());
                return false;
            }
        });
        // 数量大于0时，存在未选日期的期间视为未填
        activity.registerIdPlugin(deadlineId, new DataContextEmptyChecker() {
            @Override
            public boolean onCheckEmpty(DataContext data) {
                // The field is empty only when the total is above 0 and some group still has no
                // date. Example: total 3 with groups at 5000 ms and 0 counts as empty; a total of
                // 0 never does, even with undated groups.
                int number = (int) WUtils.safeParseDouble(String.valueOf(data.id));
                if (number <=0) {
                    return false;
                }
                // A missing list is treated as filled.
                List<GoodsTimeLimit> limitList = (List<GoodsTimeLimit>) data.getValue("time_limit");
                if(limitList!=null){
                    for (GoodsTimeLimit limit : limitList) {
                        if (limit.time <= 0) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        /*******************备注**********************/
        addRemarkItem(infoItemGroup,display);
    }
}
