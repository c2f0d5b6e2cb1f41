/*
 * Shows one client contact and acts on it. The contact loads through the MessageContactDetail
 * runner, keyed by the "id" extra. Every tab button starts hidden. onUpdateBaseItem then shows
 * edit and delete, plus either "set major" or "cancel major" depending on is_major. Tab clicks
 * push id-based events that carry the contact, or open the edit form. A successful delete is
 * handled by SucuessFinishActivityEventHandler. Set major, cancel major and a saved edit each
 * reload the contact.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.common.SucuessFinishActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.core.http.impl.SimpleIdRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.build.FieldsBuildHandler.FieldsBuilder;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

/**
 * A client contact: its fields, and making it the client's major contact (or not), editing and
 * deleting it. Started with the contact's id.
 */
public class ClientManageContactsDetailActivity extends DetailActivity {
	
	/**
	 * A contact of a client (also the "contact_json" of a client: its major contact).
	 */
	public static class ContactsDetail extends BaseItem {
		
		private static final long serialVersionUID = 1L;
		
		public String cli_id;
		public String company;
		public String name;
		public String position;
		public String cellphone;
		public String telephone;
		public String email;
		/**
		 * 1 marks the client's major contact; onUpdateBaseItem treats every other value as not
		 * major.
		 */
		public int is_major;
		
		public ContactsDetail(String id) {
			super(id);
		}
	}
	
	/**
	 * The contact's fields. Inside a client (inClient) the client's name is left out: it is the
	 * client shown around them.
	 */
	public static void buildDetailItems(FieldsBuilder builder,boolean inClient){
		// This screen passes false, so the client's name row is shown.
		if(!inClient){
			builder.addWaitBuildFieldsItem(new SimpleFieldsItem("company", R.string.clientmanage_client_name)
					.setSimpleValuesDataContextCreator());
		}
		builder.addWaitBuildFieldsItem(new SimpleFieldsItem("name", R.string.clientmanage_contact_name)
				.setSimpleValuesDataContextCreator());
		builder.addWaitBuildFieldsItem(new SimpleFieldsItem("position", R.string.clientmanage_contact_position)
				.setSimpleValuesDataContextCreator());
		builder.addWaitBuildFieldsItem(new SimpleFieldsItem("cellphone", R.string.clientmanage_contact_cellphone)
				.setSimpleValuesDataContextCreator());
		builder.addWaitBuildFieldsItem(new SimpleFieldsItem("telephone", R.string.clientmanage_contact_telephone)
				.setSimpleValuesDataContextCreator());
		builder.addWaitBuildFieldsItem(new SimpleFieldsItem("email", R.string.clientmanage_contact_email)
				.setSimpleValuesDataContextCreator());
	}
	
	private ClientManageUrlProvider mUrlProvider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the provider is not null if onPullDownToRefresh runs
		// during the base setup.
		mUrlProvider = ClientManageUtils.getUrlProvider(ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(this)));
		super.onCreate(savedInstanceState);
		// Buttons are identified by their label text: onTabButtonClicked compares tabInfo.getId()
		// with WUtils.getString of these same string ids.
		mTabButtonAdapter.addItem(R.string.clientmanage_set_major, R.drawable.tab_btn_contacts);
		mTabButtonAdapter.addItem(R.string.clientmanage_cancel_major, R.drawable.tab_btn_contacts);
		mTabButtonAdapter.addItem(R.string.edit, R.drawable.tab_btn_edit);
		mTabButtonAdapter.addItem(R.string.delete, R.drawable.tab_btn_delete);
		// Nothing is offered before the contact has loaded.
		mTabButtonAdapter.hideItem(R.string.clientmanage_set_major);
		mTabButtonAdapter.hideItem(R.string.clientmanage_cancel_major);
		mTabButtonAdapter.hideItem(R.string.edit);
		mTabButtonAdapter.hideItem(R.string.delete);
		
		// The detail runner parses the answer into a ContactsDetail, which later reaches
		// onUpdateBaseItem and getItem.
		mEventManager.registerEventRunner(mUrlProvider.MessageContactDetail, 
				new SimpleGetDetailRunner(mUrlProvider.MessageContactDetail, ContactsDetail.class));
		mEventManager.registerEventRunner(mUrlProvider.ClientManageSetMajor, new SimpleIdRunner(mUrlProvider.ClientManageSetMajor));
		mEventManager.registerEventRunner(mUrlProvider.ClientManageCancelMajor, new SimpleIdRunner(mUrlProvider.ClientManageCancelMajor));
		mEventManager.registerEventRunner(mUrlProvider.ClientManageContactDel, new SimpleIdRunner(mUrlProvider.ClientManageContactDel));
		
		// Only the delete has a result handler here, through SucuessFinishActivityEventHandler.
		registerActivityEventHandlerEx(mUrlProvider.ClientManageContactDel, new SucuessFinishActivityEventHandler());
		// Setting or cancelling the major contact, or an edit, shows the contact again.
		bindUpdateEventCode(mUrlProvider.ClientManageSetMajor);
		bindUpdateEventCode(mUrlProvider.ClientManageCancelMajor);
		// ModifyClientAddressBooks is the edit code AddClientAddressBooksActivity passes to
		// setFillEventCode, so saving the edit form reloads this contact.
		bindUpdateEventCode(mUrlProvider.ModifyClientAddressBooks);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleTextStringId = R.string.clientmanage_contact_detail;
	}
	
	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		buildDetailItems(getFieldsBuilder(), false);
	}
	
	@Override
	public void onPullDownToRefresh() {
		HashMap<String, String> values = new HashMap<String, String>();
		// The contact's id comes from the "id" extra the screen was started with.
		values.put("id", getIntent().getStringExtra("id"));
		pushEventRefresh(mUrlProvider.MessageContactDetail, values);
	}
	
	@Override
	protected void onUpdateBaseItem(BaseItem item) {
		super.onUpdateBaseItem(item);
		ContactsDetail cd = (ContactsDetail) item;
		// For example, is_major 1 shows "cancel major" and hides "set major"; 0 does the reverse.
		boolean major = cd.is_major == 1;
		mTabButtonAdapter.showItem(R.string.clientmanage_set_major, !major);
		mTabButtonAdapter.showItem(R.string.clientmanage_cancel_major, major);
		mTabButtonAdapter.showItem(R.string.edit);
		mTabButtonAdapter.showItem(R.string.delete);
	}
	
	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo tabInfo) {
		super.onTabButtonClicked(tabInfo);
		ContactsDetail cd = (ContactsDetail) getItem();
		// The item is null until the first load. The buttons are hidden until then anyway.
		if(cd == null){
			return;
		}
		// The contact goes with the event: the client lists patch or reload its client from it.
		if(TextUtils.equals(tabInfo.getId(), WUtils.getString(R.string.clientmanage_set_major))){
			pushEvent(mUrlProvider.ClientManageSetMajor, cd.getId(), cd);
		}else if(TextUtils.equals(tabInfo.getId(), WUtils.getString(R.string.clientmanage_cancel_major))){
			pushEvent(mUrlProvider.ClientManageCancelMajor, cd.getId(), cd);
		}else if(TextUtils.equals(tabInfo.getId(), WUtils.getString(R.string.edit))){
			Bundle b = new Bundle();
			// The contact goes under "data", and the form reads its client from cli_id, so no
			// "cli_id" extra is needed for an edit.
			b.putSerializable("data", cd);
			b.putString("fun_id", ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(this)));
			SystemUtils.launchActivity(this, AddClientAddressBooksActivity.class, b);
		}else if(TextUtils.equals(tabInfo.getId(), WUtils.getString(R.string.delete))){
			pushEvent(mUrlProvider.ClientManageContactDel, cd.getId(), cd);
		}
	}
}
