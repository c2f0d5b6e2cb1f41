/*
 * Shows a label, a spacer and a list of complaint reasons loaded by pull to refresh from the
 * reason list endpoint. Tapping a reason opens the complaint form. The reason id goes to the form
 * as an intent extra and as a request value, and the values this screen received to pass onward,
 * such as report type and target, are copied to it.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.SucuessFinishActivityEventHandler;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.NameObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.adapter.NameAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class ChatComplaintReasonActivity extends PullToRefreshActivity{
	
	public final static String ReasonList = "/complaint/type/list";
	
	NameAdapter mNameAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Parses the response's data array into NameObject entries.
		mEventManager.registerEventRunner(ReasonList, 
				new SimpleGetListRunner(ReasonList, NameObject.class).jsonListKey("data"));
		// mNameAdapter is assigned only in onCreateAdapter, so that must have run before this
		// point or the plugin gets null.
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mNameAdapter)
			.setLoadEventCode(ReasonList));
		// Registers a handler for the form's submit event code on this screen as well.
		registerActivityEventHandlerEx(ChatComplaintFillActivity.Complaint_Action, new SucuessFinishActivityEventHandler());
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.chatinfo_complaint_title;
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
    	// Sections in order: label, 12dp gap, reasons. Only the last section holds NameObject
    	// items, which onItemClick filters for.
    	SectionAdapter adapter = new SectionAdapter();
    	adapter.addSection(new ChatInfoActivity.TextAdapter(R.string.chatinfo_complaint_reason));
    	adapter.addSection(new BlankAdapter(WUtils.dipToPixel(12)));
    	adapter.addSection(mNameAdapter = new NameAdapter().setUiStyle(NameAdapter.UI_STYLE_GRAY));
		return adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, Object item, View itemView) {
		super.onItemClick(l, item, itemView);
		if(item instanceof NameObject){
			Intent intent = new Intent(this, ChatComplaintFillActivity.class);
			NameObject nameobj = (NameObject)item;
			intent.putExtra("type_id", nameobj.getId());
			ActivityValueTransfer.addHttpMapValue(intent, "type_id", nameobj.getId());
			ActivityValueTransfer.copyContinueTransValue(intent, getIntent());
			startActivity(intent);
		}
	}
	

}
