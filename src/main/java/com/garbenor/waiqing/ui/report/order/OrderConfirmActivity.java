/*
 * Drives the confirmation step of an order report: a fill form for the client, the payable,
 * discount and paid amounts, a goods summary, warehouse, delivery details, remark and approval,
 * which it submits as a new order or as an edit. Rows are declared in onAddFieldsItem and wired
 * through id plugins. The discount and paid-amount plugins recompute each other from the payable
 * amount, with id tags guarding against re-entry. TotalPriceViewProvider adds a rebate button
 * whose dialog derives the paid amount from a percentage. Back returns the filled values to the
 * previous step, while submission goes through the event runners registered in onCreate.
 */
package com.garbenor.waiqing.ui.report.order;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.ToastManager;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.ModifyIdProviderHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.common_modules.MaxNumTextWatcher;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.BlankFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SaveOtherInfoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ListValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.TwoParamValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.view.MoneyInfoItemDisplayer;
import com.garbenor.waiqing.ui.a.fieldsitem.view.ViewProviderWrapper;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsFillActivityPlugin;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsItem;
import com.garbenor.waiqing.ui.clientmanage.ClientFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportInfoItemGroupCreator;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;
import com.garbenor.waiqing.utils.OffsetImageSpan;
import com.garbenor.waiqing.utils.WUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;

public class OrderConfirmActivity extends FillActivity {
    
    /**
     * Read from the patrol_setting_id extra in onCreate and added to the request parameters only
     * when non-empty.
     */
    private String patrolSettingId ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The back button is labelled as the previous step because onXBackPressed hands the filled
    	// values back to the screen that opened this one.
    	getFillActivityStyle().setBackText(getString(R.string.prev_step));
        
        patrolSettingId = getIntent().getStringExtra("patrol_setting_id");
        // Assigned before super.onCreate, so the base class offers no draft. This screen does not
        // read a draft.
        mReadDraft = false;
        super.onCreate(savedInstanceState);
        
        // Add and edit use different endpoints, and each runner is keyed by the same path that
        // pushAddEvent or pushModifyEvent later pushes.
        mEventManager.registerEventRunner("/reportups/orderadd",new ReportAddRunner("/reportups/orderadd"));
        mEventManager.registerEventRunner("/reportedit/ordercfyedit",new ReportModifyRunner("/reportedit/ordercfyedit"));
        
        // Supplies the warehouse list, parsed into SelectStorehouseActivity.Warehouse items, for
        // the warehouse row's selection screen.
        mEventManager.registerEventRunner("/report/warehouse", new SimpleGetListRunner("/report/warehouse", SelectStorehouseActivity.Warehouse.class));
        
        registerPlugin(new OrderPrintPlugin());
        if(isModify()){//修改时添加额外信息
        	registerPlugin(new ModifyIdProviderHttpParamActivityPlugin());
        }
        registerPlugin(new OrderExceptionPlugin());
        // Only a successful submit reaches this callback, and only the add case does any follow-up
        // work.
        registerPlugin(new SubmitListenerPlugin() {
            
            @Override
            public void onSubmitSuccess(Event event) {
                if(isModify() == false){//添加成功
                    //更新客户列表
                    final String cli_id = getDataContextId("cli_id");
                    // With a client id set, the client is recorded in the local
                    // reported_order_client table on a background thread, so the database write
                    // stays off the UI thread.
                    if(TextUtils.isEmpty(cli_id) == false){
                        WQApplication.runOnBackground(new Runnable() {
                            
                            @Override
                            public void run() {
                                XDB.getInstance().updateOrInsert("reported_order_client", new IDObject(cli_id));
                            }
                        });
                    }
                    //删除草稿
                    getDraftHandler().deleteDraft(getDraftClass(), ((BaseItem)getIntent().getSerializableExtra("data")).getId());
                }
            }
        });
        
        requestLoacation();
    }
    
    /**
     * Called once at the end of onCreate: it checks or requests the location permission, then asks
     * XLocationManager for a location.
     */
    private void requestLoacation(){
    	PermissionManager.getInstance().checkAndRequestLocation(this);
        XLocationManager.requestGetLocation(this, -1,false);
    }
    
    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
    	super.onInitAttribute(attribute);
        // The function's short name is inserted into the report_confirm_title string.
        attribute.mTitleText = this.getString(R.string.report_confirm_title,getFunctionConfiguration().getShortName());
    }
    
    @Override
    protected void onAddFieldsItem() {
    	super.onAddFieldsItem();
    	setUseCustomFields();
    	// The creator supplies the client name key used here, the amount key for each goods group
    	// and the sub-data key that onXBackPressed strips.
    	final ReportInfoItemGroupCreator creator = getFunctionConfiguration().getInterfaceHelper().getInterface(ReportInfoItemGroupCreator.class);
    	// The client row shows the chosen client but cannot be edited on this screen.
    	new ClientFieldsItem("name")
    	.setValuesDataContextCreatorNameKey(creator.getClientNameKey())
    	.setCanFill(false)
    	.addToBuild(this);
    	
    	new BlankFieldsItem().addToBuild(this);
    	
    	// One watcher is shared by the discount and paid inputs, and its cap is set from the
    	// payable amount, so neither value can be typed above it.
    	final MaxNumTextWatcher maxNumTextWatcher = new MaxNumTextWatcher(null);
    	//应付金额
        new SimpleFieldsItem("amount_payable", R.string.report_order_copewith_money)
                .setValuesDataContextCreator(new SimpleValuesDataContextCreator("amount_payable") {
                    
                    @Override
                    public DataContext createDataContext(Propertys propertys) {
                        DataContext dataContext = super.createDataContext(propertys);
                        // Each time the payable value is created its amount becomes the cap; for
                        // example, a payable of 200 stops the discount or paid entry at 200.
                        maxNumTextWatcher.setMaxNum(createBigDecimal(dataContext.getId()));
                        return dataContext;
                    }
                }).setInfoItemBuilder(FieldsItem.buildEditPriceBuilder()).setCanFill(false)
                .addToBuild(this);
        
    	//优惠金额
        new SimpleFieldsItem("discount_price", R.string.report_order_discount_money)
        .setSimpleValuesDataContextCreator()
        .addValuesDataContextSetter(new FieldsItem.DataContextSetter() {
            
            @Override
            public void onSetDataContext(DataContext dataContext, Propertys propertys) {
                // The starting discount comes from the incoming properties: payable minus
                // total_price, or, when discount_ratio is positive, payable minus payable × ratio
                // / 100. For example, payable 200 and total_price 150 with ratio 0 give 50, while
                // ratio 80 makes the paid amount 160 and the discount 40.
                BigDecimal amountPayable = createBigDecimal(propertys.getStringValue("amount_payable"));
                // The payable row is refreshed from the same properties, so both rows are derived
                // from one base value.
                setDataContextUpdateUI("amount_payable", new DataContext(amountPayable.toString(), amountPayable.toString()));
                BigDecimal copewithMoney = createBigDecimal(propertys.getStringValue("total_price"));
                int discountRate = propertys.getIntValue("discount_ratio");
                if(discountRate > 0){
                    // Dividing an integer by 100 always terminates, so this BigDecimal division is
                    // exact and cannot throw.
                    copewithMoney = amountPayable.multiply(BigDecimal.valueOf(discountRate).divide(new BigDecimal(100)));
                }
                BigDecimal bd = amountPayable.subtract(copewithMoney);
                // A zero or negative difference, for example a paid amount above the payable, is
                // shown as 0.
                if(bd.compareTo(new BigDecimal(0)) > 0){
                    dataContext.showString = dataContext.id = bd.toEngineeringString();
                }else{
                    dataContext.showString = "0";
                    dataContext.id = "0";
                }
                
            }
        }).setInfoItemBuilder(
                new FieldsItem.InfoItemBuilder().infoItemDisplayer(new MoneyInfoItemDisplayer()).editInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL).addEditTextWatcher(maxNumTextWatcher))
        .setDataContext(new DataContext("0", "0"))
        .setCanFill(getIntent().getBooleanExtra("price_can_edit", false))
        .setCanEmpty(true)
        .addToBuild(this);
        
        // Runs when the discount changes, and is skipped while change_total is set, that is, while
        // the paid-amount plugin is itself writing the discount; this stops the two plugins from
        // calling each other endlessly.
        registerIdPlugin("discount_price", new SetDataContextIdPlugin() {
            
            @Override
            public void onHandleFindResult(String id, DataContext findResult) {
                if(getIdTag("change_total") == null){
                    // The paid amount is payable minus discount; for example, payable 200 and
                    // discount 25 give 175.
                    BigDecimal realPay = createBigDecimal(getDataContextId("amount_payable")).subtract(
                            createBigDecimal(findResult.id));
                    // BigDecimal.equals also compares scale, so 175 and 175.00 count as different
                    // and the paid row is rewritten.
                    if(realPay.equals(createBigDecimal(getDataContextId("total_price"))) == false){
                        setIdTag("change_discount", true);
                        // change_discount tells the paid-amount plugin not to write the discount
                        // back, and finally clears the flag even if the update throws.
                        try {
                            setDataContextUpdateUI("total_price", new DataContext(realPay.toString(), realPay.toString()));
                        } finally{
                            setIdTag("change_discount", null);
                        }
                    }
                }
            }
        });
        
        
        //实付金额
        boolean priceCanEdit = getIntent().getBooleanExtra("price_can_edit", false);
        // The paid amount row can be edited only when the price_can_edit extra is true.
        FieldsItem item = new SimpleFieldsItem("total_price", R.string.report_order_paid_money)
                .setValuesDataContextCreator(new OrderPriceValuesDataContextCreator("total_price"))
                .setInfoItemBuilder(
                        new FieldsItem.InfoItemBuilder().infoItemDisplayer(new MoneyInfoItemDisplayer()).editInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL).addEditTextWatcher(maxNumTextWatcher))
                .setCanFill(priceCanEdit);
        // Only an editable price gets the rebate button, and its HTTP provider copies the
        // deposite_rate kept in the DataContext into the discount_ratio parameter.
        if(priceCanEdit == true){
            item.setInfoItemViewProvider(new TotalPriceViewProvider(getItemUIType().getDefaultItemViewProvider(), 
                    "amount_payable", "total_price"))//可修改的金额，额外提供修改折扣
                .setHttpProvider(new SimpleFillDataContextHttpValueProvider("total_price"){
                    @Override
                    public void onBuildFillHttpValue(String id, DataContext dc,
                            Propertys propertys) {
                        super.onBuildFillHttpValue(id, dc, propertys);
                        propertys.put("discount_ratio", (Object) dc.getValue("deposite_rate"));
                    }
                    
                });
        }
        item.addToBuild(this);
        registerIdPlugin("total_price", new SetDataContextIdPlugin(){
            
            @Override
            public void onHandleFindResult(String id, DataContext findResult) {
                // The base class is notified only when from_rate is unset, no discount_ratio was
                // present and a deposite_rate was present. removeValue strips these keys as it
                // tests them, but deposite_rate stays when discount_ratio was found, because ||
                // stops at the first true test.
                boolean notifySuperChanged = true;
                // from_rate is set only while the rebate dialog writes the paid amount.
                if(getIdTag("from_rate") != null){
                    notifySuperChanged = false;
                }else{
                    if(findResult.removeValue("discount_ratio") != null || 
                            findResult.removeValue("deposite_rate") == null){
                        notifySuperChanged = false;
                    }
                }
                if(notifySuperChanged == true){//非计算折扣，通知父类
                    notifyInfoItemChanged(id, findResult);
                }
                // Skipped while change_discount is set, that is, when the discount plugin caused
                // this update. Otherwise the discount is payable minus paid; for example, payable
                // 200 and a paid amount of 170 give a discount of 30.
                if(getIdTag("change_discount") == null){
                    BigDecimal bd = createBigDecimal(getDataContextId("amount_payable")).subtract(
                            createBigDecimal(findResult.id));
                    if(bd.equals(createBigDecimal(getDataContextId("discount_price"))) == false){
                        String discountPrice = bd.toString();
                        // Written under change_total so that the discount plugin does not write
                        // the paid amount back again.
                        setIdTag("change_total", true);
                        try {
                            setDataContextUpdateUI("discount_price", new DataContext(discountPrice, discountPrice));
                        } finally{
                            setIdTag("change_total", null);
                        }
                    }
                }
            }
        });
        
        //商品简要
        final InfoItemGroupFieldsItem fi = new InfoItemGroupFieldsItem("add_mer");
        // Goods come only from the incoming data, so no add button is offered.
        fi.setAddBtn(false);
        fi.setInfoItemGroupBuildListener(new InfoItemGroupFieldsItem.InfoItemGroupBuildListener() {
			
			@Override
			public InfoItemGroupAdapter.InfoItemGroup onInitModifyInfoItemGroup(final InfoItemGroupFieldsItem.SubDataProtocol sdp) {
				Report report = (Report) sdp;
				InfoItemGroupAdapter.InfoItemGroup infoItemGroup = new InfoItemGroupAdapter.InfoItemGroup(report.mer_id);
				infoItemGroup.mTag = report;
				new SaveOtherInfoFieldsItem(infoItemGroup.buildSubId(creator.getAmountHttpKeyName()))
				.setDataContext(report.mPropertys, true).addToBuild(infoItemGroup);
				return infoItemGroup;
			}
			
			@Override
			public void onAddInfoItemGroup(InfoItemGroupFieldsItem.InfoItemGroupBuilder igb) {
			}
		});
    	// The group rows are read from the data extra as a list of Order records.
    	fi.setValuesDataContextCreator(new ListValuesDataContextCreator("data", Order.class)).setEmptyView(true);
        fi.addToBuild(this);
        // After initial values are set, each group's custom sub-fields are filled from its Report
        // properties. The work is queued with post rather than run inline, and only fields marked
        // custom-use that exist under the group's sub id are updated.
        registerPlugin(new InitValuePlugin() {
			
			@Override
			public void onInitValue() {
				post(new Runnable() {
					
					@Override
					public void run() {
						for(InfoItemGroupAdapter.InfoItemGroup group : fi.getInfoItemGroups()){
							Report report = (Report) group.mTag;
							for(CustomFields cf : getSubCustomFields()){
								if(cf.isCustomUse()){
									FieldsItem fieldsItem = getFieldsItem(group.buildSubId(cf.name));
									if(fieldsItem != null){
										fieldsItem.updateFieldsItemValue(OrderConfirmActivity.this, report.mPropertys);
									}
								}
							}
						}
					}
				});
			}
		});
        //绑定商品
        new BindGoodsFieldsItem("bind_name", R.string.report_order_bind_name).setEmptyView(true).addToBuild(this);
        
        topWaitFieldsItem();
      //发货仓库
        new SimpleFieldsItem("war_id", R.string.report_order_storehouse)
        .setFillInfoBuilder(new FillInfoBuilder().idPlugin(new WarActivityPlugin("war_id"))
                .httpProvider(new TwoParamFillDataContextHttpValueProvider("war_id", "war_name"))
                .launchProvider(new LaunchActivityInfoItemLaunchProvider(SelectStorehouseActivity.class))
                .canEmpty(true))
        .setValuesDataContextCreator(new TwoParamValuesDataContextCreator("war_id", "war_name"))
        .addToBuild(this);
      //收货信息
        if(isOfflineMode() == false){
	        // The consignee and express number rows are built only outside offline mode, so
	        // neither value is sent offline.
	        new SimpleFieldsItem("consignee_info", R.string.report_order_receipt_info)
	        .setFillInfoBuilder(new FillInfoBuilder()
	                .httpProvider(new ConsigneeFillActivity.ConsigneeFillFindResultToHttpValueProvider())
	        .canEmpty(true)
	        .launchClass(ConsigneeFillActivity.class))
	        .setValuesDataContextCreator(new ConsigneeDataContextCreator())
	        .addToBuild(this);
	        
	        //物流单号
	        new SimpleFieldsItem("express_num", R.string.report_order_receipt_express_num)
	        .setSimpleValuesDataContextCreator()
	        .setUseEdit()
	        .addToBuild(this);
        }
        
        //备注
        new SimpleFieldsItem("remark", R.string.report_order_remark)
        .setSimpleValuesDataContextCreator()
        .setUseEdit()
        .addToBuild(this);
        
        // buildTransferValues reads the approval process list from this row's plugin.
        new ApprovalFieldsItem("approve_id").addToBuild(this);
        OrderExceptionPlugin.buildErrorInfoFieldsItem(this);
    }
    
    /**
     * Every amount in this class is parsed through this one OrderUtils helper.
     */
    private BigDecimal createBigDecimal(String value){
        return OrderUtils.createBigDecimal(value);
    }
    
    @Override
    public void onXBackPressed() {
    	// Back does not discard the form: it returns the values to the previous step in the result
    	// extra with RESULT_OK.
    	Intent intent = new Intent();
    	ReportInfoItemGroupCreator reportInfoItemGroupCreator = getFunctionConfiguration().getInterfaceHelper().getInterface(ReportInfoItemGroupCreator.class);
    	// The mode is set before the map is built, so the values come out in that mode (the company
    	// fields' values with their fields too, in ext_field).
    	setSubmitSaveMode(true);
    	HashMap<String, String> map = buildTransferValues();
    	// The goods sub-data and the three amounts are left out, so they are not carried back to
    	// the previous step.
    	map.remove(reportInfoItemGroupCreator.getSubDataskey());
    	map.remove("total_price");
    	map.remove("discount_price");
    	map.remove("amount_payable");
    	intent.putExtra("result", map);
    	setResult(RESULT_OK, intent);
    	super.onXBackPressed();
    }
    
    public HashMap<String, String> buildTransferValues(){
    	// Starts from the offline-format values and, when an approval plugin is registered for
    	// approve_id, adds the process list from the first one; its keys overwrite any keys with
    	// the same name.
    	HashMap<String, String> hashMap = buildOfflineHttpValues();
    	Collection<ApprovalFieldsFillActivityPlugin> plugins = getIdPlugins("approve_id", ApprovalFieldsFillActivityPlugin.class);
        if (plugins != null && plugins.size() > 0) {
            Propertys pptys = plugins.iterator().next().buildProcessListPropertys();
            if (pptys != null) {
                hashMap.putAll(pptys.toMap());
            }
        }
        return hashMap;
    }
    
    @Override
    public boolean isModify() {
        // Edit mode comes only from the is_modify extra and defaults to false.
        return getIntent().getBooleanExtra("is_modify", false);
    }
    
    @Override
    protected void onBuildHttpValues(HashMap<String, String> params) {
        super.onBuildHttpValues(params);
        // For a new order data_type defaults to "1", but only when earlier steps have not already
        // put a value in.
        if(isModify() == false
                && params.containsKey("data_type") == false){
            params.put("data_type", "1");
        }
        if(TextUtils.isEmpty(patrolSettingId) == false){
        	params.put("patrol_setting_id", patrolSettingId);
        }
    }

    @Override
    public ItemUIType onGetItemUIType() {
        return ItemUIType.FillVersion2;
    }

    @Override
    protected void pushAddEvent() {
        // a stored order closes this screen (the order form behind shows 提交成功 and closes too)
        pushEventSuccessFinish("/reportups/orderadd", 0, buildHttpValuesByFillProvider());
    }

    @Override
    protected void pushModifyEvent() {
        // An edit sends the fill values together with the record being edited, or its draft, and
        // the patrol extra.
        pushEventSuccessFinish("/reportedit/ordercfyedit", 0, buildHttpValuesByFillProvider(),
                getModifyDataOrDraft(),getIntent().getSerializableExtra("patrol"));
    }
    
    @Override
    protected boolean onCheckShowSureCancelFillDialog() {
        // Always false for this screen; back instead returns the values through onXBackPressed.
        return false;
    }
    
    /**
     * Wraps the default row view in a horizontal LinearLayout: child 0 is the wrapped row,
     * stretched with weight 1, and child 1 is an orange rebate button. The button shows the
     * current rebate percentage and opens a dialog that sets the paid amount from it. mDialog
     * holds the open dialog, so a second tap replaces it.
     */
    private static class TotalPriceViewProvider extends ViewProviderWrapper implements View.OnClickListener{

        private String mTotalPriceId;
        private String mCopyWithPriceId;
        
        /**
         * Set after the dialog is shown, and cleared by its cancel listener.
         */
        private Dialog mDialog;
        
        public TotalPriceViewProvider(InfoItemAdapter.FillItemViewProvider superViewProvider,
                String copyWithPriceId,String totalPriceId) {
            super(superViewProvider);
            mCopyWithPriceId = copyWithPriceId;
            mTotalPriceId = totalPriceId;
        }
        
        @Override
        public View getView(int position, InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent, InfoItemAdapter infoItemAdapter) {
            // A new row is built holding only the button; the wrapped view is inserted at index 0
            // below, so the button always ends up as child 1.
            if(convertView == null){
                LinearLayout ll = new LinearLayout(parent.getContext());
                convertView = ll;
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setBackgroundColor(0xFFFFFFFF);
                TextView tv = new TextView(parent.getContext());
                tv.setTextColor(WUtils.getColor(R.color.white));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tv.setGravity(Gravity.CENTER);
                tv.setOnClickListener(this);
                tv.setPadding(WUtils.dipToPixel(10), 0, WUtils.dipToPixel(10), 0);
                GradientDrawable gb = new GradientDrawable();
                gb.setCornerRadius(WUtils.dipToPixel(4));
                gb.setColor(0xFFF1AB5A);
                gb.setShape(GradientDrawable.RECTANGLE);
                gb.setSize(WUtils.dipToPixel(70), WUtils.dipToPixel(30));
                WUtils.setViewBackground(tv, gb);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = WUtils.dipToPixel(15);
                lp.gravity = Gravity.CENTER_VERTICAL;
                ll.addView(tv,lp);
            }
            LinearLayout ll = (LinearLayout) convertView;
            // Fewer than two children means a fresh row, so the wrapped provider builds its view
            // from null; otherwise its old view is passed back for reuse.
            if(ll.getChildCount() < 2){
                
                ll.addView(super.getView(position, item, null, ll, infoItemAdapter), 0, 
                        new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
            }else{
                super.getView(position, item, ll.getChildAt(0), ll, infoItemAdapter);
            }
            TextView tv = (TextView) ll.getChildAt(1);
            // Cleared on every bind, so a recycled row never keeps another item's rate.
            tv.setTag(null);
            
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            if(item.mDataContext != null){
                try {
                    // If deposite_rate is not an Integer the cast throws, and the empty catch
                    // leaves the tag null with no number shown.
                    Integer rateObj = (Integer) item.mDataContext.getValue("deposite_rate");
                    int rate = rateObj == null ? 0 : rateObj;
                    // Only a positive rate is shown and stored in the tag; for example, 85 puts
                    // the text 85 before the icon.
                    if(rate > 0){
                        ssb.append(String.valueOf(rate));
                        tv.setTag(rate);
                    }
                } catch (Exception e) {
                }
            }
            ssb.append(" ");
            // The # is a placeholder character, covered on screen by the discount icon span, which
            // is shifted down 2dp.
            ssb.append("#");
            ssb.setSpan(new OffsetImageSpan(parent.getContext(), R.drawable.gen2_icon_discount,ImageSpan.ALIGN_BASELINE).setYOffset(WUtils.dipToPixel(2)),
                    ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(" ");
            ssb.append(WUtils.getString(R.string.report_order_rebate));
            tv.setText(ssb);
            
            return convertView;
        }
        
        @Override
        public void onClick(View v) {
            // Any earlier dialog from this provider is cancelled first, and its cancel listener
            // clears mDialog.
            if(mDialog != null){
                mDialog.cancel();
            }
            
            // The row view's context is cast to FillActivity, so this provider works only inside
            // one.
            final FillActivity activity = (FillActivity) v.getContext();
            Dialog dialog = new Dialog(activity.getDialogContext(), R.style.dialog);
            FrameLayout fl = new FrameLayout(activity);
            LinearLayout ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setBackgroundResource(R.drawable.gen_dialog_bg);
            ll.setPadding(WUtils.dipToPixel(20), WUtils.dipToPixel(24), WUtils.dipToPixel(20), WUtils.dipToPixel(20));
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            fl.addView(ll);
            TextView tv = new TextView(activity);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tv.setTextColor(WUtils.getColor(R.color.normal_black));
            tv.setText(R.string.report_order_fill_rebate);
            ll.addView(tv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            
            LinearLayout llEdit = new LinearLayout(activity);
            llEdit.setOrientation(LinearLayout.HORIZONTAL);
            llEdit.setBackgroundResource(R.drawable.gen2_search_bg);
            final EditText et = new EditText(activity);
            et.setId(R.id.et);
            et.setTextColor(WUtils.getColor(R.color.normal_black));
            et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The rate field accepts digits only and is capped at 100.
            et.addTextChangedListener(new MaxNumTextWatcher(BigDecimal.valueOf(100)));
            et.setBackgroundResource(0);
            et.setPadding(WUtils.dipToPixel(15), 0, 0, 0);
            llEdit.addView(et,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
            
            llEdit.addView(WUtils.inflate(activity, R.layout.gen_vertical_line, null),new LinearLayout.LayoutParams(1,LinearLayout.LayoutParams.MATCH_PARENT));
            
            TextView tvPercent = new TextView(activity);
            tvPercent.setText("%");
            tvPercent.setGravity(Gravity.CENTER);
            tvPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tvPercent.setTextColor(WUtils.getColor(R.color.normal_black));
            llEdit.addView(tvPercent,new LinearLayout.LayoutParams(WUtils.dipToPixel(45),LinearLayout.LayoutParams.MATCH_PARENT));
            
            LinearLayout.LayoutParams lpEdit = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lpEdit.rightMargin = lpEdit.leftMargin = WUtils.dipToPixel(48);
            lpEdit.topMargin = WUtils.dipToPixel(25);
            ll.addView(llEdit,lpEdit);
            
            TextView tvCalc = new TextView(activity);
            tvCalc.setTextColor(WUtils.getColorStateList(R.color.selector_white_blue));
            tvCalc.setBackgroundResource(R.drawable.selector_btn2_h60_blue);
            tvCalc.setText(R.string.calculate);
            tvCalc.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lpCalc = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 
                    WUtils.dipToPixel(45));
            lpCalc.topMargin = WUtils.dipToPixel(24);
            lpCalc.leftMargin = lpCalc.rightMargin = WUtils.dipToPixel(15);
            ll.addView(tvCalc, lpCalc);
            
            dialog.setContentView(fl);
            
            Object obj = v.getTag();
            // The rate shown on the button, if any, is used to prefill the field.
            if(obj != null && obj instanceof Integer){
                et.setText(""+(Integer)obj);
            }
            tvCalc.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // A rate outside 0 to 100 shows a toast and keeps the dialog open, and an
                    // empty field counts as 100, which makes the paid amount equal to the payable.
                    String rateString = SystemUtils.getTrimText(et);
                    try {
                        int rate = Integer.valueOf(rateString);
                        if(rate < 0 || rate > 100){
                            ToastManager.getInstance().show(R.string.report_order_fill_rebate_limit);
                            return;
                        }
                    } catch (Exception e) {
                    }
                    if(TextUtils.isEmpty(rateString)){
                        rateString = "100";
                    }
                    
                    activity.getDataContext("");
                    DataContext dataContextTotalPrice = activity.getDataContext(mTotalPriceId);
                    if(dataContextTotalPrice != null){
                        // The paid amount is payable × rate / 100; for example, 200 × 85 / 100 =
                        // 170. It is limited to two decimal places before it replaces both the id
                        // and the shown text.
                        BigDecimal bigDecimal = OrderUtils.createBigDecimal(activity.getDataContextId(mCopyWithPriceId));
                        bigDecimal = bigDecimal.multiply(new BigDecimal(rateString).divide(new BigDecimal(100)));
                        SpannableStringBuilder ssb = new SpannableStringBuilder(bigDecimal.toEngineeringString());
                        WUtils.checkNumberDecimalDigit(ssb, 2);
                        dataContextTotalPrice.showString = dataContextTotalPrice.id = ssb.toString();
                        // The rate is kept as deposite_rate, so the button can show it and the
                        // HTTP provider can send it as discount_ratio.
                        dataContextTotalPrice.setValue("deposite_rate", WUtils.safeParseInteger(rateString));
                        try {
                            // from_rate marks this change as coming from the dialog for the
                            // total_price plugin, and finally clears it even on failure.
                            activity.setIdTag("from_rate", true);
                            activity.setDataContextUpdateUI(mTotalPriceId, dataContextTotalPrice);
                        } finally{
                            activity.setIdTag("from_rate", null);
                        }
                    }
                    // cancel is used rather than dismiss so that the cancel listener runs and
                    // clears mDialog.
                    mDialog.cancel();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    mDialog = null;
                }
            });
            dialog.show();
            // Stored after show, for the next tap on the button and for the calculate button.
            mDialog = dialog;
        }
        
    }

}
