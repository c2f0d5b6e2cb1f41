/*
 * Lets the user pick delivery staff from a server list on a multi-level user chooser that is
 * forced into choose mode. On create it registers list and search HTTP runners for the deliveryman
 * endpoints. It also adds a plugin that caps the number of selections when a maximum count is
 * passed. After each successful load, the entry whose id equals the "delivery_id" extra is
 * preselected, and the row matching "up_uid" gets a suffix label. On OK, every
 * ChooseOkActivityPlugin sees the chosen items before the result is returned as a choose result or
 * handled by the parent.
 */
package com.garbenor.waiqing.ui.report.order;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.ChooseActivityPlugin;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.MultiChooseUserAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class OrderDeliverChooseActivity extends BaseUserMultiLevelActivity{

	String up_uid;
	String delivery_id;
	DeliverUserAdapter mDeliverUserAdapter;
	public static final String Extra_NeedAll = "is_need_all";
	public static final String Extra_MaxCount = "max_count";
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Put into the intent before super.onCreate, so the extra is already present while the
		// base class initialises.
		getIntent().putExtra("choose", true);
		super.onCreate(savedInstanceState);
		up_uid = getIntent().getStringExtra("up_uid");
		delivery_id = getIntent().getStringExtra("delivery_id");
		
		setNoResultTextId(R.string.report_deliver_no_person);
		((EditText)findViewById(R.id.etSearch)).setHint(R.string.org_search_hint);
		
		mEventManager.registerEventRunner(getExcuteEventCode(), 
				new SimpleGetListRunner(onGetExcuteEventCode(), getItemClass()));

		mEventManager.registerEventRunner(getSearchEventCode(), 
				new SimpleSearchHttpRunner(getSearchEventCode(), getItemClass()).setSearchHttpKey("word"));
		handleInputData();
		
		if(getIntent().hasExtra(Extra_MaxCount)){
			// The extra is known to exist here; the MAX_VALUE default is returned only if it was
			// stored as a non-int value.
			int maxCount = getIntent().getIntExtra(Extra_MaxCount, Integer.MAX_VALUE);
			ChooseActivityPlugin<BaseUser> choosePlugin = WUtils.getSinglePlugin(OrderDeliverChooseActivity.this, ChooseActivityPlugin.class);
			registerPlugin(new ChooseMaxCountActivityPlugin(choosePlugin,maxCount));
		}
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute aAttribute) {
		super.onInitAttribute(aAttribute);
		// Title source order is "title", then "name", then "id"; with only name="North" the title
		// is "North". If the picked value is null or empty, the string resource title is used
		// instead.
		if(this.getIntent().hasExtra("title")){
			aAttribute.mTitleText=getIntent().getStringExtra("title");
		}else if(this.getIntent().hasExtra("name")){
			aAttribute.mTitleText=getIntent().getStringExtra("name");
		}else{
			aAttribute.mTitleText = this.getIntent().getStringExtra("id");
		}
		if(TextUtils.isEmpty(aAttribute.mTitleText)){
			aAttribute.mTitleTextStringId = R.string.report_deliver_choose_title;
		}
	}
	
	@Override
	public void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		values.put("uid", getIntent().getStringExtra("uid"));
		// need_all is sent only when the caller supplied the extra.
		if(getIntent().hasExtra(Extra_NeedAll)){
			values.put(Extra_NeedAll, WUtils.booleanToHttpValue(getIntent().getBooleanExtra(Extra_NeedAll, false)));
		}
	}

	@Override
	protected String onGetExcuteEventCode() {
		return "/distribution/deliveryman/deliverymanlist";
	}

	@Override
	protected BaseUserAdapter onCreateUserAdapter() {
		return mDeliverUserAdapter = new DeliverUserAdapter(this);
	}
	
	private class DeliverUserAdapter extends MultiChooseUserAdapter{

		public DeliverUserAdapter(BaseUserMultiLevelActivity aActivity) {
			super(aActivity);
		}
		
		@Override
		protected void onUpdateView(View view, ViewHolder holder, BaseUser item) {
			super.onUpdateView(view, holder, item);
			// up_uid may be null, in which case equals is false and every name is shown plain.
			if(item.getId().equals(up_uid)){
				holder.mTextViewName.setText(item.getName()+"("+getString(R.string.report_order_up_user)+")");
			}else{
				holder.mTextViewName.setText(item.getName());
			}
		}
	}

	@Override
	public Class<?> getItemClass() {
		return DeliverItem.class;
	}

	@Override
	protected void onExecuteEventRunEnd(Event event) {
		// The first event parameter is handed to handleDeptChilds, and the presence of an
		// HttpPageParam tells it whether this result is a page of a paged list.
		String param = (String) event.getParamAtIndex(0);
		if(event.isSuccess()){
			List list = event.findReturnParam(List.class);
			handleDeptChilds(event.findParam(HttpPageParam.class)!=null, param, list);
			
			// Runs on every successful load, including later pages, and selects only the first
			// item whose id matches delivery_id.
			if(!TextUtils.isEmpty(delivery_id)){
				if(!WUtils.isCollectionEmpty(list)){
					for(Object object : list){
						if(TextUtils.equals(((BaseUser)object).getId(), delivery_id)){
							addChooseItem((BaseUser) object);
							break;
						}
					}
				}
			}
		}
	}
	
	public interface ChooseOkActivityPlugin extends ActivityBasePlugin{
		void onOKBtnClick(BaseActivity aActivity, View aView, Collection<BaseUser> items);
	}

	@Override
	protected void onOKBtnClick(View v) {
		// Plugins receive the current selection before any result handling, whichever branch
		// follows.
		for(ChooseOkActivityPlugin p : getPlugins(ChooseOkActivityPlugin.class)){
			p.onOKBtnClick(OrderDeliverChooseActivity.this, v, getChooseItems());
		}
		//如果触发了外部的choose的逻辑，处理条件筛选过的项，不再执行OkBtnClick了
		if(WUtils.isChoose(this)){
			handleChooseResultWithHandleNoItem();
		}else{
			super.onOKBtnClick(v);
		}
	}

	@Override
	public boolean isMultiChoose() {
		return true;
	}

	@Override
	public String getSearchEventCode() {
		return "/distribution/deliveryman/deliverymanlistsearch";
	}
	
	@JsonImplementation(idJsonKey="id,uid")
     static class DeliverItem extends BaseUser{

    	private static final long serialVersionUID = 1L;
    	public DeliverItem(String id) {
			super(id); 
		}
    	
		public String area;//所属区域

		@Override
		public String getInfo() {
			// Shows the item's area through a formatted string resource as its info line.
			return WUtils.getString(R.string.report_deliver_area,area);
		}
    }
     
     private static class ChooseMaxCountActivityPlugin implements ChooseActivityPlugin.ChooseIntercepterPlugin<BaseUser>{
    	 
    	 int mMaxCount;
    	 ChooseActivityPlugin<BaseUser> mChoosePlugin;
    	 public ChooseMaxCountActivityPlugin(ChooseActivityPlugin<BaseUser> choosePlugin, int maxCount) {
    		 mMaxCount = maxCount;
    		 mChoosePlugin = choosePlugin;
    	}

		@Override
		public boolean onInterceptAddItem(BaseUser aItem) {
			int count = mChoosePlugin.getChooseCount();
			if(count >= mMaxCount){
				if(mMaxCount <= 1){
					mChoosePlugin.removeAllChoose();
					return false;
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onInterceptRemoveItem(BaseUser aItem) {
			return false;
		}

		@Override
		public boolean onInterceptIsChooseItem(BaseUser aItem) {
			return false;
		}
     }
    
}
