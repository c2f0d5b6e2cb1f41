/*
 * Shows one client and drives its actions. The client loads through the detail runner, keyed by
 * the "id" extra. On the first update the client's custom fields are loaded. Each update then sets
 * the title and shows edit and delete by the client's rights, claim by is_can_claim_client, and
 * pass/refuse when verify_status is 1. Tab clicks open the work, location, photo and edit screens,
 * or push claim, verify or delete events. Codes bound with bindUpdateEventCode reload the client,
 * and successful delete or claim events go to SucuessFinishActivityEventHandler.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.common.SucuessFinishActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.http.impl.SimpleIdRunner;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A client: the fields its function's configuration builds (with the client's custom fields), and
 * from there its work (visit, inspection...), its location, its photos, editing and deleting it.
 * Started with the client's "id" (and "fun_id"); an open-sea client ("isOpenSea") may be claimed
 * from here when the server allows it (is_can_claim_client); a new client waiting for verification
 * (verify_status 1, opened from its card in the chat) is passed or refused here.
 */
public class ClientManageDetailActivity extends DetailActivity {
	
	private ClientManageUrlProvider mUrlProvider;
	
	/**
	 * onUpdateBaseItem runs on every load and reload, so this flag keeps loadCustomFields to one
	 * call per screen.
	 */
	private boolean mCustomFieldsLoaded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so it is ready if a base-class callback such as
		// onPullDownToRefresh reads it during setup.
		mUrlProvider = ClientManageUtils.getUrlProvider(ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(this)));
		super.onCreate(savedInstanceState);
		mTabButtonAdapter.addItem(R.string.clientmanage_do_work, R.drawable.tab_btn_visit);
		mTabButtonAdapter.addItem(R.string.location, R.drawable.tab_btn_map);
		mTabButtonAdapter.addItem(R.string.photo, R.drawable.tab_btn_history);
		mTabButtonAdapter.addItem(R.string.edit, R.drawable.tab_btn_edit);
		mTabButtonAdapter.addItem(R.string.delete, R.drawable.tab_btn_delete);
		// Edit and delete wait for the client's rights.
		mTabButtonAdapter.hideItem(R.string.edit);
		mTabButtonAdapter.hideItem(R.string.delete);
		mTabButtonAdapter.addItem(R.string.approval_pass, R.drawable.tab_btn_edit);
		mTabButtonAdapter.addItem(R.string.approval_nopass, R.drawable.tab_btn_delete);
		mTabButtonAdapter.hideItem(R.string.approval_pass);
		mTabButtonAdapter.hideItem(R.string.approval_nopass);
		mEventManager.registerEventRunner(mUrlProvider.ClientManageVerify, new SimpleRunner(mUrlProvider.ClientManageVerify));
		// The claim button and the ClientHighSea runner exist only for open-sea clients.
		// onUpdateBaseItem reveals the button later, if the server allows the claim.
		if(getIntent().getBooleanExtra("isOpenSea", false)){
			mTabButtonAdapter.addItem(R.string.clientmanage_claim, R.drawable.tab_btn_edit);
			mTabButtonAdapter.hideItem(R.string.clientmanage_claim);
			mEventManager.registerEventRunner(mUrlProvider.ClientHighSea, new SimpleRunner(mUrlProvider.ClientHighSea));
			registerActivityEventHandlerEx(mUrlProvider.ClientHighSea, new SucuessFinishActivityEventHandler());
		}
		
		// The detail answer is parsed into ClientManage, the type onUpdateBaseItem and
		// onTabButtonClicked cast to.
		mEventManager.registerEventRunner(mUrlProvider.getDetail(), 
				new SimpleGetDetailRunner(mUrlProvider.getDetail(), ClientManage.class));
		mEventManager.registerEventRunner(mUrlProvider.getDelete(), new SimpleIdRunner(mUrlProvider.getDelete()));
		registerActivityEventHandlerEx(mUrlProvider.getDelete(), new SucuessFinishActivityEventHandler());
		// Changes made on the screens started from here show the client again.
		bindUpdateEventCode(mUrlProvider.getEdit());
		bindUpdateEventCode(mUrlProvider.ClientManageEditLocation);
		bindUpdateEventCode(mUrlProvider.ClientManageSetPhoto);
		bindUpdateEventCode(mUrlProvider.ClientManageSetMajor);
		bindUpdateEventCode(mUrlProvider.ClientManageCancelMajor);
		bindUpdateEventCode(mUrlProvider.ClientManageContactDel);
		bindUpdateEventCode(mUrlProvider.ClientManageVerify);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.clientmanage_client_detail;
	}
	
	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.DetailVersion2;
	}
	
	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		FunctionManager.getFunctionConfiguration(ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(this))).onCreateDetailFieldsItem(this);
	}
	
	@Override
	public void onPullDownToRefresh() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("id", getIntent().getStringExtra("id"));
		pushEventRefresh(mUrlProvider.getDetail(), values);
	}
	
	@Override
	protected void onUpdateBaseItem(BaseItem item) {
		// The configuration builds the client's custom fields once they are known.
		if(isUseCustomFields() && !mCustomFieldsLoaded){
			mCustomFieldsLoaded = true;
			// This runs before super.onUpdateBaseItem, so on the first update the custom fields
			// are added ahead of the base class's handling of the item; ext_field comes from this
			// first item.
			loadCustomFields(item.ext_field);
		}
		super.onUpdateBaseItem(item);
		ClientManage cm = (ClientManage) item;
		if(!TextUtils.isEmpty(cm.company)){
			setTitle(cm.company);
		}
		// Either flag grants the right. For example, edit false with auth.edit true shows both
		// buttons; with auth null only cm.edit counts. Delete follows the same flag as edit.
		boolean edit = cm.edit || cm.auth != null && cm.auth.edit;
		mTabButtonAdapter.showItem(R.string.edit, edit);
		mTabButtonAdapter.showItem(R.string.delete, edit);
		mTabButtonAdapter.showItem(R.string.clientmanage_claim, cm.is_can_claim_client);
		// Only verify_status 1 shows the pass and refuse buttons; any other value hides both.
		mTabButtonAdapter.showItem(R.string.approval_pass, cm.verify_status == 1);
		mTabButtonAdapter.showItem(R.string.approval_nopass, cm.verify_status == 1);
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo tabInfo) {
		super.onTabButtonClicked(tabInfo);
		// This is final so the delete dialog's listener can use it. It stays null until the first
		// load, so clicks before then do nothing.
		final ClientManage cm = (ClientManage) getItem();
		if(cm == null){
			return;
		}
		String id = tabInfo.getId();
		if(TextUtils.equals(id, WUtils.getString(R.string.clientmanage_do_work))){
			ClientManageDetailDoWorkActivity.launch(this, cm);
		}else if(TextUtils.equals(id, WUtils.getString(R.string.location))){
			ClientManageLookLocationActivity.launch(this, cm);
		}else if(TextUtils.equals(id, WUtils.getString(R.string.photo))){
			// The first photo is the one shown first (null when there are none), and the photo
			// screen gets its own copy of the list.
			String pic = cm.pics.isEmpty() ? null : cm.pics.get(0).getPic();
			SystemUtils.launchActivity(this, ClientManageLookPhotosActivity.class, 
					ClientManageLookPhotosActivity.buildLaunchBundle(cm.getId(), cm.auth, pic, 
							new ArrayList<ClientManage.PicInfo>(cm.pics)));
		}else if(TextUtils.equals(id, WUtils.getString(R.string.edit))){
			ClientManageFillActivity.launch(this, cm);
		}else if(TextUtils.equals(id, WUtils.getString(R.string.clientmanage_claim))){
			HashMap<String, String> values = new HashMap<String, String>();
			// The claim sends the client id as "cli_id", not "id".
			values.put("cli_id", cm.getId());
			pushEvent(mUrlProvider.ClientHighSea, values);
		}else if(TextUtils.equals(id, WUtils.getString(R.string.approval_pass))
				|| TextUtils.equals(id, WUtils.getString(R.string.approval_nopass))){
			// type 1 passes the client, another refuses it (the lists mark their row so)
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("cli_id", cm.getId());
			values.put("type", TextUtils.equals(id, WUtils.getString(R.string.approval_pass)) ? "1" : "2");
			pushEvent(mUrlProvider.ClientManageVerify, values);
		}else if(TextUtils.equals(id, WUtils.getString(R.string.delete))){
			// The delete goes out only on the dialog's positive button; any other choice does
			// nothing.
			showYesNoDialog(R.string.dialog_delete_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						pushEvent(mUrlProvider.getDelete(), cm.getId());
					}
				}
			});
		}
	}
}
