package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

/**
 * Fills a client from a phone contact: the tab button (or requestImport) opens the phone's
 * contacts, and the chosen one's company, name, phones and email reach mListener as the values of
 * the client form's fields (the client's name and its contact's rows).
 */
public class PhoneAdbImportActivityPlugin extends ActivityPlugin<BaseActivity> implements TabButtonClickActivityPlugin{
	
	private static final String BUTTON_ID = "adb_import";
	
	private TabButtonAdapter mTabButtonAdapter;
	
	private OnImportListener mListener;
	
	private int mNameId;
	
	public PhoneAdbImportActivityPlugin(TabButtonAdapter adapter){
		mTabButtonAdapter = adapter;
	}
	
	public PhoneAdbImportActivityPlugin setNameId(int nameId){
		mNameId = nameId;
		return this;
	}
	
	public PhoneAdbImportActivityPlugin setOnImportListener(OnImportListener listener){
		mListener = listener;
		return this;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		if(mNameId == 0){
			mNameId = R.string.clientmanage_adb_import;
		}
		if(mTabButtonAdapter != null){
			mTabButtonAdapter.addItem(BUTTON_ID, mNameId, R.drawable.tab2_btn_address_b);
		}
	}
	
	@Override
	public boolean onTabButtonClicked(TabButtonAdapter tabButtonAdapter, TabButtonAdapter.TabButtonInfo tabButtonInfo) {
		if(tabButtonInfo.getId().equals(BUTTON_ID)){
			requestImport();
			return true;
		}
		return false;
	}
	
	public void requestImport(){
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		mActivity.startActivityForResult(intent, ClientManageFillActivity.REQUEST_CODE_PICK_CONTACT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == ClientManageFillActivity.REQUEST_CODE_PICK_CONTACT && resultCode == Activity.RESULT_OK
				&& data != null && data.getData() != null && mListener != null){
			HashMap<String, String> info = ClientManageUtils.getContactInfo(mActivity, data.getData());
			HashMap<String, Propertys> values = new HashMap<String, Propertys>();
			putValue(values, ClientManageFunctionConfiguration.ID_Name, "company", info.get("company"));
			putValue(values, "contact_json-name", "name", info.get("name"));
			putValue(values, "contact_json-cellphone", "cellphone", info.get("phone1"));
			putValue(values, "contact_json-telephone", "telephone", info.get("phone2"));
			putValue(values, "contact_json-email", "email", info.get("email"));
			if(!values.isEmpty()){
				mListener.onPhoneContactImported(values);
			}
		}
	}
	
	/**
	 * The value of the field id, read by its row under key; nothing for an empty one.
	 */
	private static void putValue(HashMap<String, Propertys> values,String id,String key,String value){
		if(!TextUtils.isEmpty(value)){
			Propertys p = new Propertys();
			p.put(key, value);
			values.put(id, p);
		}
	}
	
	public static interface OnImportListener{
		public void onPhoneContactImported(HashMap<String, Propertys> hashMap);
	}
	
	/**
	 * Opens the fill screen for mFunId with the contact's values under "default_values".
	 */
	public static class LaunchFillImportListener implements OnImportListener{
		
		private String mFunId;
		private Activity mActivity;
		
		public LaunchFillImportListener(String funId,Activity activity){
			mActivity = activity;
			mFunId = funId;
		}

		@Override
		public void onPhoneContactImported(HashMap<String, Propertys> hashMap) {
			Bundle bundle = new Bundle();
			if(onInitBundle(bundle)){
				bundle.putSerializable("default_values", hashMap);
				FunUtils.launchFillActivity(mActivity, mFunId, bundle);
			}
		}
		
		/**
		 * Returning false skips the launch. Subclasses can add extras here first.
		 */
		protected boolean onInitBundle(Bundle bundle){
			return true;
		}
	}
}
