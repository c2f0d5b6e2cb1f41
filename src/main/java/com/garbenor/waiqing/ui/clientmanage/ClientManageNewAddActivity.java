/*
 * List of newly added clients, loaded through the "/clientele/newadd" get-list runner. The edit
 * and delete events update the shared adapter in place. The title and a "type" request parameter
 * depend on the view type. Tapping a client opens its detail tabs only if the user may view that
 * client.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.DeleteItemActivityEventHandler;
import com.garbenor.common.pulltorefresh.AddOrModifyActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.activity.fun.ViewTypeUtils;
import com.garbenor.waiqing.ui.SimpleHttpParamActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class ClientManageNewAddActivity extends ListItemActivity<ClientManage>{

	protected String mNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the value is set before onInitAttribute formats the title
		// with it.
		mNumber = getIntent().getStringExtra("number");
		super.onCreate(savedInstanceState);
		
		setNoResultTextId(R.string.clientmanage_new_add_no_result);
		
		mEventManager.registerEventRunner("/clientele/newadd", new SimpleGetListRunner("/clientele/newadd", ClientManage.class));
		// Edit and delete results change rows in mSetAdapter directly.
		registerActivityEventHandlerEx("/clientele/edit", new AddOrModifyActivityEventHandler(mSetAdapter, ClientManage.class));
		registerActivityEventHandlerEx("/clientele/del", new DeleteItemActivityEventHandler(mSetAdapter));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh_tab_btn;
		int view_type = WUtils.getViewType(this);
		// The title depends on the view type. View type 1 gives the all-clients title, a
		// subordinate type gives the subordinates title, and 4 gives the user's own title. Each is
		// formatted with mNumber.
		int resId = 0;
		if(view_type == 1){
			resId = R.string.clientmanage_all_new_add_title;
		}else if(ViewTypeUtils.isSub(view_type)){
			resId = R.string.clientmanage_xiashu_new_add_title;
		}else if(view_type == 4){
			resId = R.string.clientmanage_new_add_title;
		}
		// Sends type "1" when ViewTypeUtils.isAll holds for the view type, otherwise "3".
		registerPlugin(new SimpleHttpParamActivityPlugin("type", ViewTypeUtils.isAll(view_type)?"1":"3"));
		ba.mTitleText = getString(resId,mNumber);
	}

	@Override
	public String onGetLoadEventCode() {
		return "/clientele/newadd";
	}

	@Override
	protected void launchDetailActivity(final ClientManage item) {
		// Only is_enter "1" opens the detail tabs. Any other value shows a dialog naming the
		// follower (follow_name), whose button does nothing.
		if("1".equals(item.is_enter)){
			SystemUtils.launchIDAndNameActivity(ClientManageNewAddActivity.this, ClientManageDetailTabActivity.class
					,item.getId(),item.company);
		}else{
			showYesNoDialog(getString(R.string.ok), null, getString(R.string.clientmanage_client_no_range_see,item.follow_name), 0, null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
	}

	@Override
	protected String getAddAdapterText() {
		// Null here means the list gets no add entry text.
		return null;
	}

	@Override
	protected SetBaseAdapter<ClientManage> onCreateSetAdapter() {
		// Rows are drawn by the same adapter as the main client list.
		return new ClientManageActivity.ClientManageAdapter(this);
	}
	
	/**
	 * Passes "number", which onCreate reads into mNumber for the title.
	 */
	public static void lunch(Activity activity, String number){
		Intent intent = new Intent(activity,ClientManageNewAddActivity.class);
		intent.putExtra("number", number);
		activity.startActivity(intent);
	}
}
