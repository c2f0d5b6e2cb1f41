/*
 * Provides the customer field (id "cli_id") of a fill form. It turns stored properties into a
 * DataContext holding the id, a display name and, when the coordinates pass
 * WUtils.isLocationEffective, a SerializableLatLng. onBuildFillItem can register two helpers. One
 * lists the chosen customer's orders for multi-selection and sends the selected ids as
 * "order_ids". In the version-2 UI the other suggests the nearest customer in a popup: after the
 * first location fix it queries the nearby list, then shows the first entry below the name view
 * once a view provider offers an anchor. The popup appears when both the result and an anchor
 * exist, whichever comes last.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.map.XLocation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemSticky;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.activity.fun.SimpleOfflineHttpValueProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.view.Version2InfoItemViewProvider;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.order.OrderCfy;
import com.garbenor.waiqing.ui.report.order.OrderDetailActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Registers itself as both the ValuesDataContextCreator and the InfoItemUpdater in
 * setClientFillInfoBuilder, so createDataContext and onUpdateInfoItem below are the conversion
 * hooks for this field.
 */
public class ClientFieldsItem extends SimpleFieldsItem implements ValuesDataContextCreator,InfoItemAdapter.InfoItemUpdater{
	
	/**
	 * Supplies the view the nearby popup is placed under. It is asked again on each reposition, so
	 * an implementation may return a different view each time, as ClientBlueViewProvider does with
	 * its sticky copy.
	 */
	public interface PopupAnchorProvider{
		public View getAnchorView();
	}
	
	/**
	 * Read only in onBuildFillItem, so useBindOrder must be called before the item is built.
	 */
	private boolean showBindOrder = false;
	/**
	 * Recomputed on every onBuildFillItem from the function id and read by onUpdateInfoItem to
	 * decide whether the clear button is shown.
	 */
	private boolean showClear = false;

	private String mNameKey;
	/**
	 * Secondary name key: createDataContext uses it as a fallback, and the offline value provider
	 * also writes the name under it.
	 */
	private String mValuesDataContextCreatorNameKey;
	/**
	 * The three location keys can be replaced through setLocationKey. An empty lat key turns off
	 * location handling in both createDataContext and onUpdateInfoItem.
	 */
	private String mLatKey = "cli_lat"; 
	private String mLngKey = "cli_lng"; 
	private String mLocationKey = "cli_location";
	
	/**
	 * The id is fixed to "cli_id". ClientBindOrderPlugin and the popup's click handler also use
	 * this literal, so changing it here alone would break them.
	 */
	public ClientFieldsItem(String nameKey) {
		super("cli_id", R.string.customer);
		setClientFillInfoBuilder(nameKey,false);
	}
	
	public ClientFieldsItem(String nameKey,boolean taskIsModify) {
		super("cli_id", R.string.customer);
		setClientFillInfoBuilder(nameKey,taskIsModify);
	}
	
	public ClientFieldsItem() {
		this("cli_name");
	}
	
	/**
	 * Wires this item as its own creator and updater, and adds a fill builder that launches
	 * CompanyChooseTabActivity, an offline value provider and a CompanyFillHandler carrying the
	 * modify flag. The anonymous provider reads mValuesDataContextCreatorNameKey when it runs, so
	 * a later setter call still takes effect.
	 */
	public void setClientFillInfoBuilder(String name,boolean isModify){
		setValuesDataContextCreator(this)
			.setInfoItemUpdater(this)
			.setFillInfoBuilder(new FillActivity.FillInfoBuilder()
				.launchClass(CompanyChooseTabActivity.class)
				.offlineHttpValueProvider(new SimpleOfflineHttpValueProvider(getId(),name){
					@Override
					public void onBuildOfflineHttpValue(String key, DataContext dc, Propertys propertys) {
						// After the base class stores the value, the display name is also copied
						// under the secondary name key when one is set, so both keys hold the
						// name.
						super.onBuildOfflineHttpValue(key, dc, propertys);
						if(!TextUtils.isEmpty(mValuesDataContextCreatorNameKey)){
							propertys.put(mValuesDataContextCreatorNameKey, dc.showString);
						}
					}
				})
				.idPlugin(new CompanyFillHandler().setTaskIsModify(isModify))
				);
		mNameKey = name;
	}
	
	public ClientFieldsItem useBindOrder(boolean use) {
		showBindOrder = use;
		return this;
	}
	
	public ClientFieldsItem setValuesDataContextCreatorNameKey(
			String mValuesDataContextCreatorNameKey) {
		this.mValuesDataContextCreatorNameKey = mValuesDataContextCreatorNameKey;
		return this;
	}
	
	/**
	 * Passing an empty latKey disables the location part of the conversion hooks.
	 */
	public ClientFieldsItem setLocationKey(String latKey,String lngKey,String locationKey){
		mLatKey = latKey;
		mLngKey = lngKey;
		mLocationKey = locationKey;
		return this;
	}
	
	/**
	 * Reaches this item's view provider through the adapter. Only providers that implement
	 * NearbyClientShowViewProvider receive the shower. A missing adapter, item or matching
	 * provider makes the call a silent no-op, so it only works once the item has been built.
	 */
	public void setNearbyClientShower(NearbyClientShower shower){
		InfoItemAdapter adapter = getInfoItemAdapter();
		if(adapter != null){
			InfoItemAdapter.InfoItem infoItem = adapter.findInfoItem(getId());
			if(infoItem != null){
				InfoItemAdapter.FillItemViewProvider provider = adapter.getInfoItemViewProvider(infoItem);
				if(provider instanceof NearbyClientShowViewProvider){
					((NearbyClientShowViewProvider) provider).setNearbyClientShower(shower);
				}
			}
		}
	}
	
	/**
	 * The order matters. The wrap creator is installed only around the super call, so only this
	 * item's provider is wrapped. The bind-order plugin then receives the data context that exists
	 * after building. Last, the clear-button handler is attached to the item that was just
	 * created.
	 */
	@Override
	public void onBuildFillItem(final FillActivity activity,
			InfoItemAdapter infoItemAdapter) {
		String fid = WUtils.getFunId(activity);
		// Clearing is enabled for just two function ids. A "patrol" extra in the intent turns it
		// off even for those ids.
		showClear = "114".equals(fid) || "18".equals(fid);
		if(activity.getIntent().hasExtra("patrol")) {
			showClear = false;
		}
		if(activity.getItemUIType() == ItemUIType.FillVersion2) {
			infoItemAdapter.setViewProviderWrapCreator(new InfoItemAdapter.ViewProviderWrapCreator() {
				
				@Override
				public InfoItemAdapter.FillItemViewProvider onWrapViewProvider(InfoItemAdapter.FillItemViewProvider provider) {
					// Providers that already implement NearbyClientShowViewProvider, such as
					// ClientBlueViewProvider, handle the popup anchor themselves. Any other
					// provider is wrapped so that it gains the pre-draw anchor logic.
					if(!(provider instanceof NearbyClientShowViewProvider)) {
						return new NearbyClientShowViewProviderWrapper(provider);
					}else {
						return provider;
					}
				}
			});
			activity.registerPlugin(new NearbyClientLoadPlugin(this));
		}
		super.onBuildFillItem(activity, infoItemAdapter);
		// Reset to null so that items built after this one keep their own unwrapped providers.
		infoItemAdapter.setViewProviderWrapCreator(null);
		if(showBindOrder){
			activity.registerPlugin(new ClientBindOrderPlugin(getDataContext()));
		}
		InfoItemAdapter.InfoItem infoItem = infoItemAdapter.findInfoItem(getId());
		if(infoItem != null){
			infoItem.childViewClickHandler(new FieldsBaseActivity.InfoItemChildViewClickHandler() {
				@Override
				public void onHandleChildViewClicked(InfoItemAdapter.InfoItem infoItem, int id, View view) {
					// Clearing pushes a DataContext with an empty id and name for this item. That
					// empty name is also what makes onUpdateInfoItem hide the clear button.
					if(id == R.id.ivClear){//清除
						DataContext dc = new DataContext("", "");
						activity.setDataContextUpdateUI(ClientFieldsItem.this.getId(), dc);
					}
				}
			});
		}
	}
	
	@Override
	public DataContext createDataContext(Propertys propertys) {
		DataContext dc = new DataContext(propertys.getStringValue(getId()));
		
		String view = propertys.getStringValue(mNameKey);
		if(TextUtils.isEmpty(view) && !TextUtils.isEmpty(mValuesDataContextCreatorNameKey)){
			view = propertys.getStringValue(mValuesDataContextCreatorNameKey);
		}
		dc.showString = view;

		if(!TextUtils.isEmpty(mLatKey)) {
			double lat = propertys.getDoubleValue(mLatKey);
			double lng = propertys.getDoubleValue(mLngKey);
			String location = propertys.getStringValue(mLocationKey);
			if(WUtils.isLocationEffective(lat, lng)) {
				dc.setItem(new SerializableLatLng(lat,lng,location));
			}
		}
		return dc;
	}
	
	@Override
	public boolean onUpdateInfoItem(InfoItemAdapter.InfoItem infoItem, DataContext dc) {
		infoItem.info(dc.showString);
		if(!TextUtils.isEmpty(mLatKey)) {
			Company company = dc.getItem(Company.class);
			if(company!=null) {
				dc.setItem(new SerializableLatLng(company.lat, company.lng, company.location));
			}
		}
		if(showClear){
			// The clear button is visible only when a name is present.
			infoItem.showClear(!TextUtils.isEmpty(dc.showString));
		}
		return true;
	}
	
	/**
	 * Adds three rows below the form: a header, up to three of the customer's orders (or all of
	 * them once expanded) and a "more"/"collapse" button. Orders come from
	 * "/reportlist/ordercfylist" for the current customer, and the selected ones are submitted as
	 * order_ids.
	 */
	private static class ClientBindOrderPlugin extends ActivityPlugin<FillActivity> implements FillActivity.SetDataContextPlugin,
		 BaseActivity.OnActivityEventEndPlugin,HttpParamActivityPlugin,View.OnClickListener{
		
		private DataContext dc;
		private OrderTipAdapter orderTipAdapter = new OrderTipAdapter();
		private SelectOrderAdapter selectOrderAdapter = new SelectOrderAdapter();
		private LookMoreButtonAdapter lookMoreButtonAdapter = new LookMoreButtonAdapter(this);
		/**
		 * The full list from the last successful load. Expand and collapse are done locally from
		 * this list.
		 */
		private List<OrderCfy> orderCaches;
		private String dataType;
		
		public ClientBindOrderPlugin(DataContext dc){
			this.dc = dc;
		}
		
		@Override
		protected void onAttachActivity(FillActivity activity) {
			super.onAttachActivity(activity);
			
			// Must be read before the runner is registered, because the runner's addOffset reads
			// this field on every request.
			dataType = activity.getIntent().getStringExtra("data_Type");
			
			// The adapter needs the activity to open order details from a row click.
			selectOrderAdapter.activity = activity;
			
			orderTipAdapter.setIsShow(false);
			lookMoreButtonAdapter.setIsShow(false);
			selectOrderAdapter.setMultiSelectMode();
			activity.addAdapterToSection(orderTipAdapter);
			activity.addAdapterToSection(selectOrderAdapter);
			activity.addAdapterToSection(lookMoreButtonAdapter);
			String eventCode = "/reportlist/ordercfylist";
			// Requests a page size of 999 so one page should return every order; the three-row
			// limit is applied on the client side. The runner is registered with the shared
			// AndroidEventManager under this event code.
			AndroidEventManager.getInstance().registerEventRunner(eventCode, new SimpleGetListRunner(eventCode,OrderCfy.class) {
				@Override
				protected void addOffset(RequestParams requestParams, Event event) {
					super.addOffset(requestParams, event);
					requestParams.put("pageSize", "999");
					if(!TextUtils.isEmpty(dataType)){
						requestParams.put("data_type", dataType);
					}
				}
			});
			// The first load happens only when a customer is already set at build time. The uid is
			// always sent as "-1".
			if(dc!=null && !TextUtils.isEmpty(dc.id)){
				HashMap<String, Object> map = new HashMap<>();
				map.put("cli_id", dc.id);
				map.put("uid", "-1");
				mActivity.pushEvent(eventCode, map);
			}
		}

		@Override
		public void onSetDataContext(String id, DataContext dc) {
			// Only changes to "cli_id" matter. Choosing a new customer drops the old selection
			// before reloading, so ids from another customer's orders are not submitted. An empty
			// customer hides all three rows.
			if("cli_id".equals(id)){
				if(dc!=null && !TextUtils.isEmpty(dc.id)){
					HashMap<String, Object> map = new HashMap<>();
					map.put("cli_id", dc.id);
					map.put("uid", "-1");
					selectOrderAdapter.clearSelectItem();
					mActivity.pushEvent("/reportlist/ordercfylist", map);
				}else{
					orderTipAdapter.setIsShow(false);
					selectOrderAdapter.clear();
					selectOrderAdapter.clearSelectItem();
					lookMoreButtonAdapter.setIsShow(false);
				}
			}
		}

		@Override
		public void onActivityEventEnd(Event event) {
			// A failed load leaves the rows as they were.
			if(event.isEventCode("/reportlist/ordercfylist")
					&& event.isSuccess()){
				orderCaches = event.findReturnParam(List.class);
				if (orderCaches.size() >0){
					orderTipAdapter.setIsShow(true);
					// For example, with 5 orders the first 3 are shown and the button appears;
					// with exactly 3 the button stays hidden.
					selectOrderAdapter.replaceAll(orderCaches.subList(0, Math.min(3, orderCaches.size())));
					lookMoreButtonAdapter.setIsShow(orderCaches.size() > 3);
				}else{
					orderTipAdapter.setIsShow(false);
					selectOrderAdapter.clear();
					lookMoreButtonAdapter.setIsShow(false);
				}
			}
		}

		@Override
		public void onAddHttpParam(HashMap<String, String> params) {
			// Ids pass through a Set, so duplicates collapse and the joined order follows the set.
			// With nothing selected the value is an empty string.
			params.put("order_ids", String.join(",", selectOrderAdapter.getAllSelectItem().stream().map(orderCfy -> orderCfy.getId()).collect(Collectors.toSet())));
		}

		@Override
		public void onClick(View v) {
			// Tells expand from collapse by comparing the button's current text with the two
			// string resources, so the button must show exactly one of them.
			if(v instanceof TextView) {
				TextView textView = (TextView) v;
				if(textView.getText().equals(WUtils.getString(R.string.report_returns_look_more))) {
					selectOrderAdapter.replaceAll(orderCaches);
					lookMoreButtonAdapter.setStrId(R.string.collapse);
			    } else if(textView.getText().equals(WUtils.getString(R.string.collapse))) {
					selectOrderAdapter.replaceAll(orderCaches.subList(0, Math.min(3, orderCaches.size())));
					lookMoreButtonAdapter.setStrId(R.string.report_returns_look_more);
				}
			}
		}
		
	}
	
	/**
	 * Runs the setup on a posted Runnable after value initialisation, and only if the field is
	 * still empty. It then creates the popup plugin with a dark background and a custom label,
	 * links it to this item's view provider, and registers it as an id plugin for this item.
	 */
	private static class NearbyClientLoadPlugin extends ActivityPlugin<FillActivity> implements FillActivity.InitValuePlugin{
		
		private ClientFieldsItem mFieldsItem;
		
		public NearbyClientLoadPlugin(ClientFieldsItem fieldsItem) {
			mFieldsItem = fieldsItem;
		}

		@Override
		public void onInitValue() {
			mActivity.post(new Runnable() {
				@Override
				public void run() {
					if(mActivity.checkEmpty(mFieldsItem.getId())) {
						LoadNearbyClientFillPlugin plugin = new LoadNearbyClientFillPlugin();
						plugin.setBackgroundResId(R.drawable.tip2_popout_dark);
						plugin.setTextProvider(new LoadNearbyClientFillPlugin.TextProvider() {
							@Override
							public SpannableStringBuilder onBuildText(Company nearbyCompany) {
								SpannableStringBuilder ssb = new SpannableStringBuilder();
								ssb.append("[");
								ssb.append(WUtils.getString(R.string.clientmanage_nearby_client));
								ssb.append("]");
								// The bracketed label gets one fixed color and the customer name
								// gets white, each through its own span range.
								ssb.setSpan(new ForegroundColorSpan(0xffd5d8e1), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								ssb.append(" ");
								int start = ssb.length();
								ssb.append(nearbyCompany.company);
								ssb.setSpan(WUtils.buildForegroundColorSpan(R.color.white), start,
										ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								return ssb;
							}
						});
						mFieldsItem.setNearbyClientShower(plugin);
						mActivity.registerIdPlugin(mFieldsItem.getId(), plugin);
					}
				}
			});
		}
	}
	
	/**
	 * A single fixed header row. Its text and styling are set only when the view is first created,
	 * since the row never changes.
	 */
	private static class OrderTipAdapter extends HideableAdapter{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				TextView textView = new TextView(parent.getContext());
				convertView = textView;
				textView.setText(R.string.report_order_bind);
				textView.setMinimumHeight(WUtils.dipToPixel(39));
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setBackgroundColor(WUtils.getColor(R.color.bg_gray));
				SystemUtils.setTextColorResId(textView, R.color.fields_divider_name);
				textView.setPadding(WUtils.dipToPixel(12), 0, 0, 0);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			}
			return convertView;
		}
	}

	private static class SelectOrderAdapter extends SetBaseAdapter<OrderCfy> implements View.OnClickListener{
		/**
		 * Set by ClientBindOrderPlugin when it attaches, before any row can be clicked.
		 */
		FillActivity activity;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.client_order_select_adapter);
			}
			OrderCfy orderCfy = (OrderCfy) getItem(position);
			// The order is stored as a tag on every bind, because recycled rows show different
			// orders.
			convertView.findViewById(R.id.ivDetail).setTag(orderCfy);
			convertView.findViewById(R.id.ivDetail).setOnClickListener(this);
			ImageView ivCheck = (ImageView) convertView.findViewById(R.id.ivCheck);
			TextView tvMoney = (TextView) convertView.findViewById(R.id.tvMoney);
			TextView tvUser = (TextView) convertView.findViewById(R.id.tvUser);
			TextView tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
			TextView tvOrderNum = (TextView) convertView.findViewById(R.id.tvOrderNum);
			tvOrderNum.setText(orderCfy.order_code);
			tvMoney.setText(WUtils.getString(R.string.report_order_money) + String.format(" %s", orderCfy.total_price));
			StringBuilder tvUserValue = new StringBuilder();
			tvUserValue.append(orderCfy.uname).append(",").append(DateFormatUtils.formatBarsYMdHm(orderCfy.time));
			tvUser.setText(tvUserValue);
			StringBuilder tvInfoValue = new StringBuilder();
			// The unpaid amount is shown only when payment_status is "2". Otherwise the empty
			// builder still clears any text left from a recycled row.
			if("2".equals(orderCfy.payment_status)){
				tvInfoValue.append(WUtils.getString(R.string.report_order_no_money));
				tvInfoValue.append(orderCfy.no_pay_money);
			}
			tvInfo.setText(tvInfoValue);
			ivCheck.setOnClickListener(this);
			// The check state is read again from the selection on every bind, so recycled rows
			// never show a stale check.
			ivCheck.setSelected(isSelected(orderCfy));
			ivCheck.setTag(orderCfy);
			return convertView;
		}

		@Override
		public void onClick(View view) {
			OrderCfy item = (OrderCfy) view.getTag();
			if(R.id.ivCheck == view.getId()){
				if(view.isSelected()){
					removeSelectItem(item);
				}else{
					addSelectItem(item);
				}
			}else if(R.id.ivDetail == view.getId()){
				Intent intent = new Intent(activity, OrderDetailActivity.class);
				intent.putExtra("id", item.getId());
				// Order details always open with the fixed function id "12".
				intent.putExtra("fun_id", "12");
				activity.startActivity(intent);
			}
		}
	}
	
	/**
	 * A one-row button whose text switches between "more" and "collapse". setText sits outside the
	 * creation block, so notifyDataSetChanged in setStrId updates the text on a reused view.
	 */
	public static class LookMoreButtonAdapter extends HideableAdapter{
		private View.OnClickListener listener;
		private int strId = R.string.report_returns_look_more;
		
		public LookMoreButtonAdapter(View.OnClickListener listener){
			this.listener = listener;
		}

		public void setStrId(int strId) {
			this.strId = strId;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				TextView textView = new TextView(parent.getContext());
				convertView = textView;
				textView.setMinimumHeight(WUtils.dipToPixel(39));
				textView.setGravity(Gravity.CENTER);
				textView.setBackgroundColor(WUtils.getColor(R.color.bg_gray));
				SystemUtils.setTextColorResId(textView, R.color.blue_3787D7);
				textView.setPadding(WUtils.dipToPixel(12), 0, 0, 0);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
				convertView.setOnClickListener(listener);
			}
			((TextView)convertView).setText(strId);
			return convertView;
		}
	}
	
	/**
	 * Delegates row creation to the wrapped provider and adds a pre-draw listener. On each frame
	 * the listener asks the shower to show or move the popup under the row's tvName view.
	 */
	private static class NearbyClientShowViewProviderWrapper extends Version2InfoItemViewProvider
		implements ViewTreeObserver.OnPreDrawListener, NearbyClientShowViewProvider{
		
		private InfoItemAdapter.FillItemViewProvider mProvider;
		private View mViewName;
		/**
		 * Ensures the listener is added only once, on the first view returned; it is never
		 * removed.
		 */
		private boolean mAddedListener;
		private NearbyClientShower mNearbyClientShower;
		
		public NearbyClientShowViewProviderWrapper(InfoItemAdapter.FillItemViewProvider provider) {
			mProvider = provider;
		}
		
		@Override
		public View getView(int position, InfoItemAdapter.InfoItem infoItem, View convertView, ViewGroup parent, InfoItemAdapter adapter) {
			// Captured before delegating, because the delegate replaces convertView with the view
			// it creates.
			boolean isCreator = convertView==null;
			
			convertView = mProvider.getView(position, infoItem, convertView, parent, adapter);
			if(!mAddedListener) {
				mAddedListener = true;
				convertView.getViewTreeObserver().addOnPreDrawListener(this);
			}
			if(isCreator) {
				// Only newly created views update the anchor; a reused view keeps the anchor found
				// earlier.
				mViewName = convertView.findViewById(R.id.tvName);
			}
			return convertView;
		}
		
		@Override
		public boolean onPreDraw() {
			// Runs on every frame. The first call lets the shower show or queue the popup, and
			// later calls only move an existing popup.
			if(mViewName != null && mNearbyClientShower != null) {
				mNearbyClientShower.showNearbyClient(new PopupAnchorProvider() {
					
					@Override
					public View getAnchorView() {
						return mViewName;
					}
				});
			}
			return true;
		}

		@Override
		public void setNearbyClientShower(NearbyClientShower clientShowViewProvider) {
			mNearbyClientShower = clientShowViewProvider;
		}
	}
	
	/**
	 * A sticky, blue-styled customer row. In a PullToRefreshActivity it paints a blue band behind
	 * the refresh view whose height follows the row's position. It also acts as the popup anchor,
	 * preferring its sticky copy when that copy is shown.
	 */
	public static class ClientBlueViewProvider implements InfoItemAdapter.FillItemViewProvider,View.OnClickListener
		,InfoItemSticky, NearbyClientShowViewProvider, PopupAnchorProvider{
		
		private Activity mActivity;
		private View mConvertView;
		/**
		 * Current height of the blue band, starting at 60dp. It is read by the custom background's
		 * draw and updated by the pre-draw listener.
		 */
		private int mOldHeight = WUtils.dipToPixel(60);
		/**
		 * Stays -1 until the normal row is inflated, which records the row's real bottom padding
		 * here.
		 */
		private int mOldPaddingBottom = -1;
		
		public ClientBlueViewProvider(Activity activity){
			mActivity = activity;
			setBlueBg();
		}
		
		@Override
		public boolean isSticky() {
			return true;
		}
		
		/**
		 * Does nothing outside a PullToRefreshActivity. Otherwise it adds a pre-draw listener that
		 * tracks the row, and replaces the refresh view's background with one that draws the old
		 * background plus a blue rectangle from the top down to mOldHeight.
		 */
		public void setBlueBg() {
			if(mActivity instanceof PullToRefreshActivity) {
				final PullToRefreshActivity ppa = (PullToRefreshActivity) mActivity;
				View v = ppa.getRefreshView();
				v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					
					@Override
					public boolean onPreDraw() {
						int height = WUtils.dipToPixel(60);
						if(mConvertView != null) {
							// The first frame after the normal row exists starts the nearby popup.
							// mSetShowered makes sure this happens only once from here.
							if(mNearbyClientShower!=null && !mSetShowered) {
								mSetShowered = true;
								mNearbyClientShower.showNearbyClient(ClientBlueViewProvider.this);
							}
							
							int convertTopToRefresh = WUtils.getViewTop(mConvertView, v);
							View childTopView = mConvertView;
							ViewParent parent = mConvertView.getParent();
							ListView listView = ppa.getListView();
							// Climbs to the ancestor directly under the list view or refresh view,
							// so getTop gives the row's scroll offset within the list.
							while(parent!=null && parent!=ppa.getRefreshView() && parent != listView) {
								childTopView = (View) parent;
								parent = parent.getParent();
							}
							int top = childTopView.getTop();
							// When the row is scrolled partly above the list, top is negative and
							// the bottom padding shrinks by the same amount. For example, padding
							// 20 with top -8 becomes 12. The original padding comes back once top
							// is zero or more.
							if(top < 0) {
								mConvertView.setPadding(mConvertView.getPaddingLeft(),
										mConvertView.getPaddingTop(),
										mConvertView.getPaddingRight(),
										mOldPaddingBottom + top);
							}else if(mConvertView.getPaddingBottom() != mOldPaddingBottom) {
								mConvertView.setPadding(mConvertView.getPaddingLeft(),
										mConvertView.getPaddingTop(),
										mConvertView.getPaddingRight(),
										mOldPaddingBottom);
							}
							
							// The band reaches down to the row but is never shorter than 60dp.
							height = Math.max(convertTopToRefresh,height);
						}
						
						// The background is redrawn only when the band height actually changes.
						if(height != mOldHeight) {
							mOldHeight = height;
							v.invalidate();
						}
						return true;
					}
				});
				final Drawable bg = v.getBackground();
				final Paint paint = new Paint();
				paint.setColor(WUtils.getColor(R.color.plan_blue));
				final Rect rect = new Rect();
				WUtils.setViewBackground(v, new Drawable() {
					
					@Override
					public void setColorFilter(ColorFilter colorFilter) {
					}
					
					@Override
					public void setAlpha(int alpha) {
					}
					
					@Override
					public int getOpacity() {
						return PixelFormat.UNKNOWN;
					}
					
					@Override
					public void draw(Canvas canvas) {
						if(bg!=null) {
							bg.draw(canvas);
						}
						// The rect keeps a zero left and top, so it always covers the full width
						// from the top of the view.
						rect.bottom = mOldHeight;
						rect.right = getBounds().width();
						canvas.drawRect(rect, paint);
					}
				});
			}
		}

		@Override
		public View getView(int position, InfoItemAdapter.InfoItem infoItem, View convertView, final ViewGroup parent,final InfoItemAdapter adapter) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.client_fields_blue_view);
				SimpleViewHolder holder = SimpleViewHolder.get(convertView);
				holder.findView(R.id.ivIcon).setOnClickListener(this);
				holder.findView(R.id.ivLocation).setOnClickListener(this);
				holder.findView(R.id.viewClient).setOnClickListener(this);
				if(adapter.isGettingStickyView()) {
					holder.hide(R.id.viewLocation);
					mStickyConvertView = convertView;
				}else {
					mOldPaddingBottom = convertView.getPaddingBottom();
					mConvertView = convertView;
				}
			}
			
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			holder.findView(R.id.viewClient).setTag(infoItem.getId());
			// With no value, fill mode shows the "choose client" prompt with an arrow, and view
			// mode shows a blank row.
			if(infoItem.mDataContext==null){
				if(adapter.isFill()){
					holder.setVisible(R.id.ivIcon,View.GONE);
					holder.setVisible(R.id.ivLocation,View.GONE);
					holder.setVisible(R.id.ivArrow, View.VISIBLE);
					holder.setText(R.id.tvName,R.string.clientmanage_choose_client);
				}else{
					holder.setVisible(R.id.ivIcon,View.GONE);
					holder.setVisible(R.id.ivLocation,View.GONE);
					holder.setVisible(R.id.ivArrow, View.GONE);
					holder.setText(R.id.tvName,(CharSequence) null);
				}
			}else{
				DataContext dc = infoItem.mDataContext;
				View v = holder.findView(R.id.ivIcon);
				if(adapter.isFill()) {
					// In fill mode the arrow takes the place of the detail icon when the item asks
					// for an arrow.
					if(infoItem.mShowArrow) {
						v.setVisibility(View.GONE);
						holder.setVisible(R.id.ivArrow, View.VISIBLE);
					}
					else {
						v.setVisibility(View.VISIBLE);
						holder.setVisible(R.id.ivArrow, View.GONE);
					}
				}
				else {
					v.setVisibility(View.VISIBLE);
					holder.setVisible(R.id.ivArrow, View.GONE);
				}
				v.setTag(dc);
				holder.setText(R.id.tvName,dc.showString);
				// The sticky copy skips the location part, since its location block is hidden.
				if(!adapter.isGettingStickyView()) {
					SerializableLatLng sll = dc.getItem(SerializableLatLng.class);
					TextView tvLocation = (TextView) holder.findView(R.id.tvLocation);
					String location = sll == null?null:sll.getLocation();
					if(TextUtils.isEmpty(location)){
						tvLocation.setText(null);
						tvLocation.setHint(R.string.clientmanage_blue_view_no_location);
					}else{
						// The "#" placeholder character is covered by the address icon span,
						// followed by a space and the address text.
						SpannableStringBuilder ssb = new SpannableStringBuilder();
						ssb.append("#");
						ImageSpan imgspan = new ImageSpan(parent.getContext(),R.drawable.tour_icon_address,ImageSpan.ALIGN_BASELINE);
						ssb.setSpan(imgspan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						ssb.append(" ").append(location);
						tvLocation.setText(ssb);
						tvLocation.setHint(null);
					}
					v = holder.findView(R.id.ivLocation);
					// The location button appears only when the coordinates are effective; its tag
					// is the DataContext that onClick reads.
					if(sll != null && WUtils.isLocationEffective(sll.lat, sll.lng)) {
						v.setVisibility(View.VISIBLE);
						v.setTag(dc);
					}else {
						v.setVisibility(View.GONE);
					}
				}
			}
			return convertView;
		}
		
		private View mStickyConvertView;
		
		@Override
		public View getAnchorView() {
			// While the sticky copy is visible, the popup anchors to it, because the normal row
			// may then be scrolled out of view.
			if(mStickyConvertView!=null && mStickyConvertView.isShown()) {
				return mStickyConvertView.findViewById(R.id.tvName);
			}
			return mConvertView.findViewById(R.id.tvName);
		}
		
		@Override
		public void onClick(View v) {
			// The icon opens the client detail with the associated client function id. The
			// location button opens the map, passing longitude before latitude. The row itself
			// asks a FillActivity to launch the chooser for this item again.
			if(v.getId() == R.id.ivIcon){
				DataContext dc = (DataContext) v.getTag();
				ClientManageUtils.launchDetailActivity(mActivity, 
						ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(mActivity)), 
						dc.getId(), 
						dc.showString);
			}else if(v.getId() == R.id.ivLocation){
				DataContext dc = (DataContext) v.getTag();
				SerializableLatLng sll =dc.getItem(SerializableLatLng.class); 
				SimpleClientLocationActivity.launch(mActivity, 
						sll.lng,
						sll.lat,
						WUtils.getString(R.string.client_location),
						sll.getLocation());
			}else if(v.getId() == R.id.viewClient){
				if(mActivity instanceof FillActivity) {
					final FillActivity fa = (FillActivity) mActivity;
					fa.requestLaunchInfoItem((String) v.getTag(), null);
				}
			}
		}
		
		private NearbyClientShower mNearbyClientShower;
		/**
		 * Makes sure the pre-draw listener starts the nearby popup only once.
		 */
		private boolean mSetShowered;
		
		@Override
		public void setNearbyClientShower(NearbyClientShower clientShowViewProvider) {
			mNearbyClientShower = clientShowViewProvider;
		}
		
	}
	
	/**
	 * Popup logic built on three flags. mIsLoaded means the query was sent on the first good
	 * location fix. mIsGetted means a result was handled, or a user choice made it obsolete.
	 * mIsShowed means showNearbyClient has already run once. Only the first result is used, and
	 * its first company becomes the suggestion.
	 */
	public static class LoadNearbyClientFillPlugin extends ActivityPlugin<FillActivity> implements NearbyClientShower
		,FillActivity.GetLocationPlugin, FillActivity.SetDataContextIdPlugin{
		
		public interface TextProvider{
			public SpannableStringBuilder onBuildText(Company nearbyCompany);
		}
		
		private String mNearbyCode;
		private Company mNearbyCompany;
		private PopupAnchorProvider mAnchorProvider;
		
		private PopupWindow mPopWindow;
		private boolean mIsLoaded;
		private boolean mIsGetted;
		private boolean mIsShowed;
		private int mBackgroundResId = R.drawable.tip2_popout_bg;
		private TextProvider mTextProvider;
		
		public LoadNearbyClientFillPlugin setBackgroundResId(int backgroundResId) {
			mBackgroundResId = backgroundResId;
			return this;
		}

		public LoadNearbyClientFillPlugin setTextProvider(TextProvider textProvider) {
			mTextProvider = textProvider;
			return this;
		}

		@Override
		protected void onAttachActivity(FillActivity activity) {
			super.onAttachActivity(activity);
			
			// Location is requested as soon as the plugin attaches; the answer arrives in
			// onGetLocationFinished.
			activity.requestLocate();
			
			String fid = WUtils.getFunId(activity);
			// The query code comes from the associated client function id, and a list runner for
			// Company is registered under it.
			mNearbyCode = ClientManageUtils.getUrlProvider(ClientManageUtils.getAssociatedClientFunId(fid)).ClientNearby;
			AndroidEventManager.getInstance().registerEventRunner(mNearbyCode, new SimpleGetListRunner(mNearbyCode, Company.class));
			activity.registerActivityEventHandlerEx(mNearbyCode, new BaseActivity.ActivityEventHandler() {
				@Override
				public void onHandleEventEnd(Event event, BaseActivity activity) {
					// Only the first finished event is handled. If an anchor is already waiting,
					// the popup is shown at once; otherwise it waits for showNearbyClient.
					if(!mIsGetted) {
						mIsGetted = true;
						if(event.isSuccess()) {
							List<Company> list = event.findReturnParam(List.class);
							if(list.size()>0) {
								Company company = list.get(0);
								mNearbyCompany = company;
								if(mAnchorProvider!=null) {
									showPopup(mAnchorProvider);
								}
							}
						}
					}
				}
			});
		}
		
		@Override
		public void showNearbyClient(final PopupAnchorProvider anchorProvider) {
			// After the first call, further calls only move a popup that exists.
			if(mIsShowed) {
				if(mPopWindow!=null) {
					updatePopupLocation(anchorProvider.getAnchorView());
				}
				return;
			}
			mIsShowed = true;
			// If the nearby query has not finished yet, the anchor is kept so the event handler
			// can show the popup when the result arrives. A result that has already arrived is
			// shown from here.
			if(mNearbyCompany!=null) {
				showPopup(anchorProvider);
			}else if(!mIsGetted) {
				mAnchorProvider = anchorProvider;
			}
		}
		
		private void showPopup(final PopupAnchorProvider anchorProvider) {
			final Company company = mNearbyCompany;
			// A new view and PopupWindow are built on each show. The text comes from the
			// TextProvider when one is set, otherwise from the default label with the name in
			// blue.
			View view = SystemUtils.inflate(mActivity, R.layout.client_fields_blue_view_nearby);
			LinearLayout llXunDianTips = (LinearLayout) view.findViewById(R.id.ll_xundian_tips);
			TextView tvNameTips = (TextView) view.findViewById(R.id.tvNameTips);
			llXunDianTips.setBackgroundResource(mBackgroundResId);
			if(mTextProvider == null) {
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				ssb.append("[");
				ssb.append(WUtils.getString(R.string.clientmanage_nearby_client));
				ssb.append("]");
				ssb.append(" ");
				int start = ssb.length();
				ssb.append(company.company);
				ssb.setSpan(new ForegroundColorSpan(
						tvNameTips.getResources().getColor(R.color.blue)), 
						start, 
						ssb.length(), 
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvNameTips.setText(ssb);
			}else {
				tvNameTips.setText(mTextProvider.onBuildText(company));
			}
			
			// A 240x72dp window; the false argument makes it non-focusable, so the form keeps its
			// input focus.
			PopupWindow popWindow =mPopWindow = new PopupWindow(view,
					WUtils.dipToPixel(240),
					WUtils.dipToPixel(72),
					false);
			popWindow.setAnimationStyle(R.style.popup_animtion);
			llXunDianTips.setOnClickListener(new View.OnClickListener() {
	 	        @Override
	 	        public void onClick(View v) {
	 	        	// Tapping the suggestion closes the popup and sets it as the "cli_id" value
	 	        	// with the Company attached, so onUpdateInfoItem can derive its location.
	 	        	popWindow.dismiss();
	 	        	
	 	        	DataContext dc = new DataContext(company.getId(), company.company);
	 	        	dc.setItem(company);
	 	        	mActivity.setDataContextFromChoose("cli_id", dc);
	 	        }
	 	   });
			popWindow.setTouchable(true);
			popWindow.setOutsideTouchable(false);
			updatePopupLocation(anchorProvider.getAnchorView());
		}
		
		private void updatePopupLocation(View view) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			// When the anchor's top is at or above the title bar height, the popup is dismissed
			// rather than moved. mPopWindow is kept, so a later call can show it again with
			// showAtLocation.
			if(location[1] <= view.getResources().getDimensionPixelSize(R.dimen.title_height)) {
				mPopWindow.dismiss();
			}else {
				// Places the popup 4dp left of the anchor and 25dp below the anchor's top edge.
				int x = location[0] - WUtils.dipToPixel(4);
				int y = location[1] + WUtils.dipToPixel(25);
				if( mPopWindow.isShowing()){
					// Passing -1 for width and height keeps the window's current size while moving
					// it.
					mPopWindow.update(x, y, -1, -1);
				}else{
					mPopWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
				}
			}
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			if(mPopWindow!=null && mPopWindow.isShowing()){
				mPopWindow.dismiss();
			}
		}

		@Override
		public void onRequestLocate() {
		}

		@Override
		public void onGetLocationFinished(XLocation loc, boolean location) {
			if(location && !mIsLoaded) {
				mIsLoaded = true;
				if(!mIsGetted) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("lng", String.valueOf(loc.getLongitude()));
					params.put("lat", String.valueOf(loc.getLatitude()));
					new CompanyHttpParamActivityPlugin(mActivity).onAddHttpParam(params);
					mActivity.pushEventNoProgress(mNearbyCode, params);
				}
			}
		}

		@Override
		public void onHandleFindResult(String id, DataContext dc) {
			if(mPopWindow!=null) {
				mPopWindow.dismiss();
				mPopWindow = null;
			}else {
				mIsGetted = true;
				mNearbyCompany = null;
			}
		}
		
	};
	
	/**
	 * Implemented by view providers that can host the nearby popup; setNearbyClientShower hands
	 * the shower to them.
	 */
	public static interface NearbyClientShowViewProvider{
		public void setNearbyClientShower(NearbyClientShower clientShowViewProvider);
	}
	
	/**
	 * Implemented by LoadNearbyClientFillPlugin. Providers call it with an anchor, possibly on
	 * every frame.
	 */
	public static interface NearbyClientShower{
		public void showNearbyClient(PopupAnchorProvider anchorProvider);
	}
	
}
