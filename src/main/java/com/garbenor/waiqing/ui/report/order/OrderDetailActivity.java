/*
 * Shows the detail screen of one order report. onAddFieldsItem fixes the layout: an order id
 * header, a totals line, client and location rows, optional payment rows, a goods group, the
 * amount payable, warehouse, receipt, remark, user and time, and approval status. onUpdateUI then
 * fills it from the OrderCfy that the parent loads through detail_url. updateTabButtonAdapter
 * adds, shows or hides the repayment, delivery and arrival tab buttons for each order state, and
 * onTabButtonClicked launches the matching screen. Delivery, payment, approval, arrival and
 * distribution-apply events all go to one RefreshActivityEventHandler bound to the pull-to-refresh
 * plugin.
 */
package com.garbenor.waiqing.ui.report.order;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.ToastManager;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.LaunchFillActivityBundlePlugin;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.CopyHelper;
import com.garbenor.waiqing.ui.a.common_modules.CommonModulesPlugin;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.BlankFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.ListValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.LocationFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.LocationValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.view.MoneyInfoItemDisplayer;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsDetailActivityPlugin;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalItemBase;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;
import com.garbenor.waiqing.ui.approval.ApprovalStatusAdapter;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.SimpleClientLocationActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.GoodsInfoItemCallback;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;
import com.garbenor.waiqing.ui.report.ReportDetailGoodsFieldsItemUIType;
import com.garbenor.waiqing.ui.report.ReportGroupUIProvider;
import com.garbenor.waiqing.ui.report.ReportInfoItemGroupCreator;
import com.garbenor.waiqing.ui.report.ReportSetting;
import com.garbenor.waiqing.ui.report.ReportSettingGetActivityPlugin;
import com.garbenor.waiqing.ui.report.arrival.ArrivalOkActivity;
import com.garbenor.waiqing.ui.report.goods.GoodsCountHelper;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailActivity extends ReportDetailActivity implements ApprovalFieldsDetailActivityPlugin.ApprovalInterface,InfoItemGroupFieldsItem.InfoItemGroupBuildListener{
	
	/**
	 * Public DataContext key under which a goods group entry carries the custom alias of its
	 * "amount" field, set in onInitModifyInfoItemGroup.
	 */
	public static final String mInfoItemAmount = "amount_name";
	/**
	 * Public DataContext key for the custom alias of a goods entry's "sin_price" field, filled the
	 * same way as the amount alias.
	 */
	public static final String mInfoItemSinPrice = "sin_price_name";
	
	/**
	 * Keys of the receipt info and express number rows; onOneRefreshEventEnd removes both rows
	 * from the section adapter by these keys.
	 */
	private String mInfoItemReceiptInfoId = "consignee_info";
	private String mInfoItemReceiptExpressNum = "express_num";
	private TextView mTextViewOrderId;
	private TextView mTextViewGoodsInfo;
	/**
	 * Keys of the blank spacer, paid and unpaid rows. They exist only when the function id is
	 * "12", and report setting "1" toggles their visibility in onUpdateUI.
	 */
	private String mInfoItemPayBlank = "pay_money_blank";
	private String mInfoItemPay = "pay_money";
	private String mInfoItemUnpay = "unpay_money";
	/**
	 * This key names the row and is also the property read from the order data, so the two must
	 * match.
	 */
	private final String mInfoItemAmountPayable = "amount_payable";
	private final String mInfoItemClientLocationId = "cli_location";
	
	/**
	 * Read from the "fill" intent extra in onCreate; when true the repayment tab button is kept
	 * hidden even if the order allows payment.
	 */
	private boolean mFromFill = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!isUseCustomFields()) {
			setIsHideViewFirstLoad(true);
		}
		
		// The runner uses the same path that getApproveEventCode returns, so the approve event and
		// its refresh handler share one code.
		mEventManager.registerEventRunner(getApproveEventCode(),
				new ApprovalFieldsDetailActivityPlugin.AgreeRunner("/report/approveorder"));
		// One handler instance serves every event that should reload this detail: delivery,
		// payment record, approval, arrival confirmation and distribution apply.
		RefreshActivityEventHandler handler = new RefreshActivityEventHandler(mPullToRefreshPlugin);
		registerActivityEventHandlerEx("/distribution/deliveryup/deliverygoods", handler);
		registerActivityEventHandlerEx("/payment/record/add", handler);
		registerActivityEventHandler(getApproveEventCode(), handler);
		registerActivityEventHandlerEx("/distribution/deliveryup/arrivalsureadd", handler);
		registerActivityEventHandlerEx("/order/distribution/addApply", handler);
		
		// Places the status label at the right end of the title bar, vertically centred, 10dp in
		// from the edge.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, WUtils.dipToPixel(10), 0);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		final TextView tv = new TextView(this);
		mRelativeLayoutTitle.addView(tv, params);
		tv.setCompoundDrawablePadding(WUtils.dipToPixel(2));
		
		// On each UI update the order status text is written into the title-bar label, so the
		// label always follows the latest loaded order.
		registerPlugin(new DetailActivity.UpdateUIActivityPlugin<OrderCfy>(){

			@Override
			public void onUpdateUI(OrderCfy item) {
				OrderUtils.setOrderStatus(new OrderActivity.MessageOrderStatusUIProvider(){
					@Override
					public void onSetApproveStatus(TextView tvStatus,String status,boolean isSpForApproval){
						// 设置状态文字
						ApprovalSetAdapter.setStatusForDetail(tv, status);
					}
				}, tv, item);
			}
			
		});
		
		// Tapping the status label scrolls to the approval section. The target sums the item
		// counts of every section before the first ApprovalStatusAdapter and then adds that
		// adapter's own count. For example, sections of 1, 1 and 5 items followed by an approval
		// adapter of 3 give position 10. With no approval adapter, all sections are summed.
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int scrollY = 0;
				for (BaseAdapter adapter : mSectionAdapter.getAllSectionAdapter()) {
					if (adapter instanceof ApprovalStatusAdapter) {
						scrollY += ((ApprovalStatusAdapter) adapter).getCount();
						break;
					} else {
						scrollY += adapter.getCount();
					}
				}
				getPullToRefreshPlugin().smoothSetSelection(scrollY);
			}
		});
		
		// Read after the plugins above are registered, but only used later when tab buttons are
		// rebuilt.
		mFromFill = getIntent().getBooleanExtra("fill", false);
		
		registerPlugin(new OrderDetailModifyDeliverPlugin());

	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attr) {
		super.onInitAttribute(attr);
		
		// The caller may pass a title; without one the title is the order tag string followed by
		// the detail string.
		attr.mTitleText = getIntent().getStringExtra("title");
		if(TextUtils.isEmpty(attr.mTitleText)){
			attr.mTitleText = getString(R.string.report_tag_order) + getString(R.string.detail);
		}
	}
	
	@Override
	protected void onInitPullToRefreshPlugin() {
		// Report settings and printing are hooked in only after the parent has set up
		// pull-to-refresh.
		super.onInitPullToRefreshPlugin();
		
		registerPlugin(new ReportSettingGetActivityPlugin());
		registerPlugin(new OrderPrintPlugin());
	}

	
	@Override
	public ApprovalItemBase getApprovalItem() {
		// mReport stays null until the detail has loaded, because onInitParams clears it; callers
		// such as onTabButtonClicked check for null.
		return (OrderCfy)mReport;
	}

	@Override
	protected void onInitParams() {
		// Server paths for delete, edit and detail. detail_url is also matched in
		// onOneRefreshEventEnd to tell a detail reply from other refresh events.
		code_delete = "/reportdel/orderdel";
		code_modify = "/reportedit/ordercfyedit";
		detail_url = "/reportdetail/ordercfydet";
		
		// The loaded detail is parsed as OrderCfy, and editing opens OrderFillActivity.
		detailDataClazz = OrderCfy.class;
		toFillClazz = OrderFillActivity.class;
		mReport = null;
	}
	
    @Override
    public ItemUIType onGetItemUIType() {
    	return ItemUIType.DetailVersion2;
    }
    
    @Override
    public void onAddFieldsItem() {
    	// The order of addToBuild and addSection calls below sets the order in which rows appear
    	// on screen.
    	setUseCustomFields();
    	mTextViewOrderId = new TextView(this);
    	Resources res = getResources();
    	int horizontalPadding = res.getDimensionPixelSize(R.dimen.info_item_fields_version2_padding_horizontal);
    	mTextViewOrderId.setPadding(horizontalPadding, WUtils.dipToPixel(18), horizontalPadding, 0);
    	// Same fixed text colour as the totals line below.
    	mTextViewOrderId.setTextColor(-8684677);
    	mTextViewOrderId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    	CopyHelper.setCopyable(mTextViewOrderId);
    	// The header section is added only when the function option "show_order_id" is on (default
    	// true), but the TextView is always created, so onUpdateUI can set it either way.
    	if(FunctionManager.getFunctionConfiguration(WUtils.getFunId(this)).getValues().getBooleanValue("show_order_id",true)){
    		mSectionAdapter.addSection(new HideableAdapter(){

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					return mTextViewOrderId;
				}
    		});
    	}
    	mTextViewGoodsInfo = new TextView(this);
    	mTextViewGoodsInfo.setPadding(horizontalPadding, WUtils.dipToPixel(13)
    			, horizontalPadding, WUtils.dipToPixel(4));
    	mTextViewGoodsInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    	mTextViewGoodsInfo.setTextColor(-8684677);
    	// The totals line is always added; its text is built in onUpdateUI.
    	mSectionAdapter.addSection(new HideableAdapter(){

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				return mTextViewGoodsInfo;
			}
    		
    	});
    	
    	createClientAndLocationFieldsItem();
    	
        String funId = WUtils.getFunId(this);
        // Payment rows exist only for function id "12". For other ids getFieldsItem returns null
        // for them, which onUpdateUI checks.
        if(funId.equals("12")){
        	new BlankFieldsItem(mInfoItemPayBlank).addToBuild(this);
        	
            new SimpleFieldsItem(mInfoItemPay,R.string.report_repayment_status_2)
            	.setSimpleValuesDataContextCreator()
            	.setInfoItemDisplayer(new MoneyInfoItemDisplayer())
            	.addToBuild(this);
            
            // The unpaid amount is total_price minus pay_money, each parsed with safeParseDouble.
            // For example, 100 and 30.5 give "69.5", and 100 and 30 give "70.0" because a Java
            // double is concatenated.
            new SimpleFieldsItem(mInfoItemUnpay,R.string.report_repayment_status_1)
	    		.setValuesDataContextCreator(new ValuesDataContextCreator() {
				@Override
				public DataContext createDataContext(Propertys propertys) {
					String payMoney = propertys.getStringValue("pay_money");
					double total = WUtils.safeParseDouble(propertys.getStringValue("total_price"));
					double unPay = total-WUtils.safeParseDouble(payMoney);
					return new DataContext(mInfoItemUnpay,""+unPay);
				}
			}).setInfoItemDisplayer(new MoneyInfoItemDisplayer())
	    	.addToBuild(this);
        }
        
        // Goods lines come from the "data" array parsed as Order objects. This activity is the
        // build listener, so onInitModifyInfoItemGroup builds the rows of each entry.
        new InfoItemGroupFieldsItem("add_mer")
        		.setGroupName(getString(R.string.report_goods_detail))
        		.setInfoItemGroupBuildListener(this)
        		.setGroupUIProvider(new ReportGroupUIProvider())
        		.setSubFieldsItemUIType(new ReportDetailGoodsFieldsItemUIType(false))
        		.setValuesDataContextCreator(new ListValuesDataContextCreator("data", Order.class))
        		.addToBuild(this);
        
        // The amount-payable row needs three raw values plus display names taken from the order's
        // ext_field custom fields, so its context is assembled here instead of from a single key.
        new SimpleFieldsItem(mInfoItemAmountPayable, R.string.report_payment)
        	.setValuesDataContextCreator(new ValuesDataContextCreator() {
				@Override
				public DataContext createDataContext(Propertys propertys) {
					DataContext dc = new DataContext("");
					String amountPayable = propertys.getStringValue(mInfoItemAmountPayable);
					String totalPrice = propertys.getStringValue("total_price");
					String discount_ratio = propertys.getStringValue("discount_ratio");
					dc.setValue(mInfoItemAmountPayable, amountPayable);
					dc.setValue("total_price", totalPrice);
					dc.setValue("discount_ratio", discount_ratio);
					
					JSONArray ext_field = propertys.getJSONArray("ext_field");
					List<CustomFields> mFieldsList = new ArrayList<CustomFields>();
					JsonParseUtils.parseArrays(ext_field, mFieldsList, CustomFields.class);
					
					// Each of amount_payable, discount_price and total_price gets a "<name>_name"
					// label from its custom alias, or a built-in string when the alias is empty.
					// Fields with other names are ignored.
					for(CustomFields cf : mFieldsList){
						if (cf.name.equals(mInfoItemAmountPayable)) {
							String alias = cf.getAlias();
							if (TextUtils.isEmpty(alias)) {
								alias = WUtils.getString(R.string.goods_need_pay);
							}
							dc.setValue(mInfoItemAmountPayable+"_name", alias);
						} else if (cf.name.equals("discount_price")) {
							String alias = cf.getAlias();
							if (TextUtils.isEmpty(alias)) {
								alias = WUtils.getString(R.string.goods_favourable_pay);
							}
							dc.setValue("discount_price_name", alias);
						} else if (cf.name.equals("total_price")) {
							String alias = cf.getAlias();
							if (TextUtils.isEmpty(alias)) {
								alias = WUtils.getString(R.string.goods_real_pay);
							}
							dc.setValue("total_price_name", alias);
						}
					}
					return dc;
				}
			})
			.setInfoItemViewProvider(new ReportDetailGoodsFieldsItemUIType.AmountPabableViewProvider())
        	.setNameChangeByCustomFields(false)
        	.addToBuild(this);
        
        topWaitFieldsItem();
 
        // The row is keyed by war_id but shows the war_name value.
        new SimpleFieldsItem("war_id", R.string.report_order_storehouse)
    		.setValuesDataContextCreator(new SimpleValuesDataContextCreator("war_name"))
    		.addToBuild(this);
        
        new SimpleFieldsItem(mInfoItemReceiptInfoId, R.string.report_order_receipt_info)
        		.setValuesDataContextCreator(new ConsigneeDataContextCreator())
        		.addToBuild(this);
        
        
        new SimpleFieldsItem(mInfoItemReceiptExpressNum, R.string.report_order_receipt_express_num)
    		.setSimpleValuesDataContextCreator()
    		.addToBuild(this);
        
        new BindGoodsFieldsItem("bind_name",R.string.report_order_bind_name).addToBuild(this);
        
        new SimpleFieldsItem("remark", R.string.report_order_remark)
        		.setSimpleValuesDataContextCreator()
        		.addToBuild(this);
        
        addUnameAndTimeFields();
        
        // Approval status goes at the bottom. Verify statuses 0, 1 and 2 and delivery status 1 use
        // OrderStatusUIProvider; delivery status 3 uses OrderDeliverStatusUIProvider.
        new ApprovalFieldsItem("status")
	        	.setTitle(WUtils.getString(R.string.report_order_status))
	            .setDetailApprovalInterface(this)
	            .setApproverSettingProvider(new ApprovalFieldsDetailActivityPlugin.ApprovalSettingProvider(){
	            	
	            	@Override
	            	public boolean isApproverCanModify(){
	            		// The approver is always allowed to modify the order here.
	            		return true;
	            	}
	            }).addStatusUIProvider(OrderCfy.fixVerifyStatus("0"),
						new OrderStatusUIProvider(this))	            			
					.addStatusUIProvider(OrderCfy.fixVerifyStatus("1"),
							new OrderStatusUIProvider(this))	            			
					.addStatusUIProvider(OrderCfy.fixVerifyStatus("2"),
							new OrderStatusUIProvider(this))	            			
					.addStatusUIProvider(OrderCfy.fixDeliveryStatus("1"),
							new OrderStatusUIProvider(this))	
					.addStatusUIProvider(OrderCfy.fixDeliveryStatus("3"),
								new OrderDeliverStatusUIProvider(this))	
	            	.addToBuildBottom(this);
            	
            	// The exception plugin is registered before its error info row is built into this
            	// screen.
            	registerPlugin(new OrderExceptionPlugin());
            	OrderExceptionPlugin.buildErrorInfoFieldsItem(this);
    }
    
    /**
     * Adds the client row and, unless the function turns them off, the report location and client
     * location rows.
     */
    private void createClientAndLocationFieldsItem() {
    	ReportInfoItemGroupCreator creator = FunctionManager.getFunctionConfiguration(
				WUtils.getFunId(this)).getInterfaceHelper()
				.getInterface(ReportInfoItemGroupCreator.class);
		String clientNameKey;
    	// The client name key comes from the function's ReportInfoItemGroupCreator. When there is
    	// no creator or it gives an empty key, "name" is used.
    	if(creator == null){
    		clientNameKey = "";
    	}else{
    		clientNameKey = creator.getClientNameKey();
		}
    	if(TextUtils.isEmpty(clientNameKey)){
    		clientNameKey = "name";
    	}
		ClientManageUtils.createClientDetailFieldsItem(getItemUIType(),clientNameKey)
			.addToBuild(this);
		
    	// Location rows are built only when the function option "has_location_fields" is on; it
    	// defaults to true.
    	if (FunctionManager.getFunctionConfiguration(WUtils.getFunId(this)).getValues()
    			.getBooleanValue("has_location_fields", true)){
			// mInfoItemLocationId is inherited; this row shows where the report was made, and the
			// next one shows the client's location.
			new LocationFieldsItem(mInfoItemLocationId)
				.setValuesDataContextCreator(new LocationValuesDataContextCreator())
				.addToBuild(this);
			
			new LocationFieldsItem(mInfoItemClientLocationId)
				.setValuesDataContextCreator(new ClientLocationValuesDataContextCreator())
				.setInfoItemBuilder(new FieldsItem.InfoItemBuilder().arrowResId(R.drawable.tab2_btn_map_b)
						.infoItemChildViewClickHandler(new ClientLocationChildViewClickHandler()))
				.setInfoItemUpdater(new InfoItemAdapter.InfoItemUpdater() {
					// With no location text the map arrow is hidden; otherwise the text is shown
					// in gray. Returning true is passed back to InfoItemAdapter from every update.
					@Override
					public boolean onUpdateInfoItem(InfoItemAdapter.InfoItem infoItem,
							DataContext dataContext) {
						String s = dataContext.getId();
						if(TextUtils.isEmpty(s)){
							infoItem.mShowArrow = false;
						}else{
							infoItem.info(s).infoColorResId(R.color.gray);
						}
						return true;
					}
				})
				.addToBuild(this);
    	}
    }
    
    /**
     * Opens a map of the client location when the row's child view is tapped. Nothing happens when
     * the row has no data context.
     */
    private static class ClientLocationChildViewClickHandler implements FieldsBaseActivity.InfoItemChildViewClickHandler{
    	@Override
    	public void onHandleChildViewClicked(InfoItemAdapter.InfoItem infoItem,int index,View view){
    		if(infoItem.mDataContext != null){
    			SerializableLatLng latLng = infoItem.mDataContext.getItem(SerializableLatLng.class);
    			// Coordinates are attached only when they passed the check in
    			// ClientLocationValuesDataContextCreator; without them a toast says the location
    			// can't be used.
    			if(latLng != null){
    				// The map screen takes longitude before latitude.
    				SimpleClientLocationActivity.launch((Activity) view.getContext(),latLng.lng,latLng.lat,
    						WUtils.getString(R.string.client_location),latLng.getLocation());
    			}else{
    				ToastManager.getInstance().show(R.string.report_order_location_cannot_use);
    			}
    		}
    	}
    }
    
    /**
     * Builds the client location row's context from three order properties, by default
     * cli_location, cli_lat and cli_lng.
     */
    private static class ClientLocationValuesDataContextCreator implements ValuesDataContextCreator{
    	
    	private final String mLocationKey,mLatKey,mLngKey;
    	
    	public ClientLocationValuesDataContextCreator(){
			this("cli_location","cli_lat","cli_lng");
    	}
    	
    	public ClientLocationValuesDataContextCreator(String locationKey,String latKey,String lngKey){
    		mLocationKey = locationKey;
    		mLatKey = latKey;
    		mLngKey = lngKey;
    	}
    	
    	@Override
    	public DataContext createDataContext(Propertys p) {
    		String location = p.getStringValue(mLocationKey);
    		double lat = p.getDoubleValue(mLatKey);
    		double lng = p.getDoubleValue(mLngKey);
    		// The location text is both the id and the value, so the row updater sees an empty id
    		// when there is no text.
    		DataContext dc = new DataContext(location,location);
    		// Validity is checked on the coordinates truncated to int. For example, 31.9 and 121.4
    		// are checked as 31 and 121. Only valid coordinates attach a SerializableLatLng, which
    		// the click handler needs.
    		if(WUtils.isLocationEffective((int)lat, (int)lng)){
    			dc.setItem(new SerializableLatLng(lat,lng,location));
    		}
    		return dc;
    	}
    }
	
	@Override
	public InfoItemGroupAdapter.InfoItemGroup onInitModifyInfoItemGroup(InfoItemGroupFieldsItem.SubDataProtocol subDataProtocol) {
		// Every item from the "data" list is an Order, as set by the ListValuesDataContextCreator
		// on the goods group, so the cast holds. The group id is the goods id.
		Order order = (Order) subDataProtocol;
		InfoItemGroupAdapter.InfoItemGroup group = new InfoItemGroupAdapter.InfoItemGroup(order.mer_id);
		ReportInfoItemGroupCreator creator = FunctionManager.getFunctionConfiguration(
										WUtils.getFunId(this)).getInterfaceHelper()
										.getInterface(ReportInfoItemGroupCreator.class);
		// The goods row context holds the formatted amount as id and value, with sin_price and
		// price nested as their own formatted contexts.
		String amount = GoodsCountHelper.floatToString(order.amount);
		DataContext dc = new DataContext(amount,amount);
		
		String formatPrice = WUtils.formatPrice(order.sin_price);
		DataContext sinPrice = new DataContext(formatPrice, formatPrice);
		dc.setValue("sin_price", sinPrice);
		
		formatPrice = WUtils.formatPrice(order.price);
		DataContext price = new DataContext(formatPrice, formatPrice);
		dc.setValue("price", price);

		// Custom field aliases for sin_price and amount are copied under the public alias keys so
		// the goods view can relabel those values.
		if (!WUtils.isCollectionEmpty(order.ext_field)) {
			for (CustomFields cf : order.ext_field) {
				if (cf.name.equals("sin_price")) {
					dc.setValue(mInfoItemSinPrice, cf.getAlias());
				} else if (cf.name.equals("amount")) {
					dc.setValue(mInfoItemAmount, cf.getAlias());
				}
			}
		}
		// The sub id is built from the configured amount key, so it changes with the function
		// configuration. Without a creator, "amount" is used.
		String amountKey = creator != null ? creator.getAmountHttpKeyName() : "amount";
		// The goods row is titled with the declared goods name; its callback gets the whole Order.
		new SimpleFieldsItem(group.buildSubId(amountKey), order.getDeclaredGoods())
				.setInfoItemViewProvider(new GoodsDetailViewProvider())
				.setInfoItemCallback(new GoodsInfoItemCallback(order))
				.setNameChangeByCustomFields(false)
				.setDataContext(dc)
				.addToBuild(group);
		// A remark row follows each goods row inside the same group.
		new SimpleFieldsItem(group.buildSubId("remark"), R.string.report_goods_remark)
        		.setDataContext(new DataContext(order.remark,order.remark))
        		.addToBuild(group);
		return group;
	}
	
	@Override
	public void onAddInfoItemGroup(InfoItemGroupFieldsItem.InfoItemGroupBuilder groupBuilder) {
	}
	
	@Override
	protected String getTitleTag() {
		String name = getString(R.string.report_tag_order);
		return name;
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
	}
	
	@Override
	public void onOneRefreshEventEnd(Event event) {
		super.onOneRefreshEventEnd(event);
		if(event.isSuccess() && event.isEventCode(detail_url)){
			// The receipt info and express number rows are removed unless the detail's reply says
			// is_receive (the report settings, refreshed first, don't). Failed refreshes leave the
			// rows untouched.
			boolean is_receive = WUtils.safeGetBoolean(event.findReturnParam(JSONObject.class),"is_receive");
			if(!is_receive){
				InfoItemAdapter.removeInfoItem(mSectionAdapter, mInfoItemReceiptInfoId);
				InfoItemAdapter.removeInfoItem(mSectionAdapter, mInfoItemReceiptExpressNum);
			}
		}
	}
	
	@Override
	public void onUpdateUI(Report item) {
		super.onUpdateUI(item);
		if (item instanceof OrderCfy) {
			OrderCfy order = (OrderCfy) item;
			
			// The header reads "<label>: <code>", or is cleared when the order has no code. The
			// tag keeps the bare code.
			if(!TextUtils.isEmpty(order.order_code)){
				mTextViewOrderId.setText(getString(R.string.report_arrival_order_id) + ": " + order.order_code);
			}else{
				mTextViewOrderId.setText("");
			}
			mTextViewOrderId.setTag(order.order_code);
			
			// Builds one line such as "<real pay>: ¥<total>      <goods>: <kind text>", with
			// total_num passed as the kind string's argument.
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.goods_real_pay_money)).append(": ")
				.append("¥").append(WUtils.formatPrice(order.total_price));
			sb.append("      ").append(getString(R.string.goods));
			sb.append(": ").append(getString(R.string.report_kind,order.total_num));
			mTextViewGoodsInfo.setText(sb);
			
			// Opened with the "restock" extra, the screen hides the modify and delete buttons.
			if(getIntent().getBooleanExtra("restock", false)){
				mTabButtonAdapter.hideItem(R.string.modify);
				mTabButtonAdapter.hideItem(R.string.delete);
			}
			
			// Report setting "1" decides whether the three payment rows show; they are null when
			// the function id is not "12".
			boolean isReportSettingPayOn = ReportSetting.isSettingOn(this, "1");
			FieldsItem payBlankItem = getFieldsItem(mInfoItemPayBlank);
			if(payBlankItem != null){
				payBlankItem.setIsShow(isReportSettingPayOn);
			}
			FieldsItem payItem = getFieldsItem(mInfoItemPay);
			if(payItem != null){
				payItem.setIsShow(isReportSettingPayOn);
			}
			FieldsItem unpayItem = getFieldsItem(mInfoItemUnpay);
			if(unpayItem != null){
				unpayItem.setIsShow(isReportSettingPayOn);
			}
			
			// Tab buttons are recomputed on every UI update, so they follow the order's current
			// state.
			updateTabButtonAdapter(order);
		}
	}
	
	/**
	 * Whether repayment is offered comes straight from the order's is_show_payment flag.
	 */
	public boolean needShowPayMoney(){
		OrderCfy order = (OrderCfy) getApprovalItem();
		return order.is_show_payment;
	}
	
	/**
	 * Delivery is offered only when report setting "3" is on, delivery_status is "2" and the
	 * order's is_deliver_goods flag is set.
	 */
	public boolean needShowDelivery(){
		OrderCfy order = (OrderCfy) getApprovalItem();
		boolean isGoodsOn = ReportSetting.isSettingOn(this, "3");
		return isGoodsOn 
				&& "2".equals(order.delivery_status)
				&& order.is_deliver_goods;
	}
	
	/**
	 * Each button is added once, then only shown or hidden, so repeated updates never duplicate
	 * it. Repayment is inserted first; deliver and arrival are appended.
	 */
	public void updateTabButtonAdapter(OrderCfy order){
		boolean waitApproval = order.apd != null && order.apd.isSelfCurrentApproval();
		
		if(needShowPayMoney()){
			if(mTabButtonAdapter.findTabButtonInfo(R.string.report_repatment) == null){
				mTabButtonAdapter.addItem(0, new TabButtonAdapter.TabButtonInfo(
						getString(R.string.report_repatment),R.drawable.tab2_btn_payback));
			}
			
			if(mFromFill){
				mTabButtonAdapter.hideItem(R.string.report_repatment);
			}else{
				mTabButtonAdapter.showItem(R.string.report_repatment);
			}
        }else{
        	mTabButtonAdapter.hideItem(R.string.report_repatment);
        }
		
		// While the current user is the pending approver, both deliver and arrival are hidden
		// whatever the delivery state.
		if(waitApproval){
			mTabButtonAdapter.hideItem(R.string.report_order_deliver);
			mTabButtonAdapter.hideItem(R.string.report_arrival);
		}else{
			if(needShowDelivery()){
				if(mTabButtonAdapter.findTabButtonInfo(R.string.report_order_deliver) == null){
		        	mTabButtonAdapter.addItem(new TabButtonAdapter.TabButtonInfo(
		        			getString(R.string.report_order_deliver), R.drawable.tab2_btn_deliver));
				}
	        	mTabButtonAdapter.showItem(R.string.report_order_deliver);
			}else{
				mTabButtonAdapter.hideItem(R.string.report_order_deliver);
			}
			
			// For self-delivery orders the arrival button is created, but it stays hidden once
			// "is_apply_delivery" is set.
			if(order.isSelfDelivery()){
				if(mTabButtonAdapter.findTabButtonInfo(R.string.report_arrival) == null){
		        	mTabButtonAdapter.addItem(new TabButtonAdapter.TabButtonInfo(
		        			getString(R.string.report_arrival), R.drawable.tab2_btn_receipt));
				}
	        	
	        	if (order.mPropertys.getBooleanValue("is_apply_delivery")) {
	        		mTabButtonAdapter.hideItem(R.string.report_arrival);
	        	}else{
	        		mTabButtonAdapter.showItem(R.string.report_arrival);
	        	}
	        }else{
	        	mTabButtonAdapter.hideItem(R.string.report_arrival);	
	        }
		}
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo tabButtonInfo) {
		super.onTabButtonClicked(tabButtonInfo);
		
		// Buttons are matched by id, which equals their label string. The deliver screen gets the
		// order id and the report's uid, or null before the report is loaded.
		if (getString(R.string.report_order_deliver).equals(tabButtonInfo.getId())) {
			OrderUtils.launchOrderDeliverActivity(this, mId, (mReport != null ? mReport.uid : null));
		} else if (getString(R.string.report_repatment).equals(tabButtonInfo.getId())) {
			OrderCfy order = (OrderCfy) getApprovalItem();
			if(order != null){
				// Opens the payment report fill screen pre-filled with the order's client id,
				// client name and this order's id.
				FunUtils.launchFillActivity(this, CommonModulesPlugin.FunId_ReportPayment,
						new BundleBuilder()
							.putString("cli_id", order.cli_id)
							.putString("cli_name", order.cli_name)
							.putString("order_id", mId)
							.build());
			}
		} else if(getString(R.string.report_arrival).equals(tabButtonInfo.getId())){
			ArrivalOkActivity.launch(this, mId);
		}
	}
	
	@Override
	public void launchFillActivity() {
		// Only runs once the detail item is loaded. The bundle always carries function id "12",
		// and each LaunchFillActivityBundlePlugin may change it before the fill screen starts.
		// Nothing is launched when no fill class is found.
		if (mItem != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", mItem);
			bundle.putString("fun_id", "12");
			Class<?> cls = getFillActivityClass(bundle);
			if (cls != null) {
				for (LaunchFillActivityBundlePlugin plugin : getPlugins(LaunchFillActivityBundlePlugin.class)) {
					plugin.onHandleLaunchFillActivityBundle(bundle);
				}
				SystemUtils.launchActivityForResult(this, cls, bundle, getLaunchFillActivityRequestCode());
			}
		}
	}

	/** approve **/
	@Override
	public String getApproveEventCode() {
		// Also used in onCreate to register both the approve runner and its refresh handler.
		return "/report/approveorder";
	}
	
	/** delete **/
	@Override
	public String getDeleteEventCode() {
		// Same path as code_delete set in onInitParams.
		return "/reportdel/orderdel";
	}
}
