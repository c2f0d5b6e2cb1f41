/*
 * Shows a client contact list with pull-to-refresh, loading it through the "/message/contactlist"
 * event and deleting entries through "/message/contactdel". onCreate registers the HTTP runners
 * and the handlers that update the shared adapter when add, edit or delete events finish, so the
 * list changes without a reload. A long press on a contact opens a reused popup whose delete
 * button reads the contact stored as the popup's tag. A short press opens the contact's detail
 * screen.
 */
package com.garbenor.waiqing.addressbooks;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.DeleteItemActivityEventHandler;
import com.garbenor.common.pulltorefresh.AddOrModifyActivityEventHandler;
import com.garbenor.common.pulltorefresh.SimpleAdapterEmptyChecker;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.clientmanage.AddClientAddressBooksActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageContactsDetailActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ClientAddressBooksActivity extends BaseAddressBooksActivity<ClientAddressBooksActivity.Adb> 
	implements OnItemLongClickListener{

	/**
	 * Created on the first long press and reused after that; its content view's tag holds the
	 * contact the delete button acts on.
	 */
	private PopupWindow mPopupWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoResultText(getString(R.string.client_adb_no_result));
		WUtils.hideView(this, R.id.viewSearchBar);
		mPullToRefreshPlugin.setOnItemLongClickListener(this);
		// The plugin judges emptiness from mAdbAdapter, so the no-result text above follows that
		// adapter's contents.
		mPullToRefreshPlugin.setAdapterEmptyChecker(new SimpleAdapterEmptyChecker(mAdbAdapter));
		
		mEventManager.registerEventRunner("/message/contactlist", createGetListRunner());
		mEventManager.registerEventRunner("/message/contactdel", new SimpleDeleteRunner("/message/contactdel"));
		addAndManageEventListener("/message/contactadd");
		addAndManageEventListener("/message/contactedit");
		// Deletes under both the message and clientele codes remove the item from the same
		// adapter, so either path updates this list.
		registerActivityEventHandlerEx("/message/contactdel", new DeleteItemActivityEventHandler(mAdbAdapter));
		registerActivityEventHandlerEx("/clientele/contactdel", new DeleteItemActivityEventHandler(mAdbAdapter));
		// Add and edit share one handler type, given Adb.class as the item type for the adapter
		// entries.
		registerActivityEventHandlerEx("/message/contactedit", new AddOrModifyActivityEventHandler(mAdbAdapter, Adb.class));
		registerActivityEventHandlerEx("/message/contactadd", new AddOrModifyActivityEventHandler(mAdbAdapter, Adb.class));
	}
	
	/**
	 * Maps the list response to Adb items for the load code returned by getLoadEventCode.
	 */
	static XHttpRunner createGetListRunner(){
		return new SimpleGetListRunner("/message/contactlist", Adb.class);
	}

	@Override
	public String getLoadEventCode() { 
		return "/message/contactlist";
	}

	@Override
	protected SetBaseAdapter<Adb> onCreateSetAdapter() {
		return new AdbAdapter();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btnAdd){
			SystemUtils.launchIDActivity(this, AddClientAddressBooksActivity.class, "");
		}else if(id == R.id.btnSearch){
			SystemUtils.launchActivity(this, ClientAddressBooksSearchActivity.class);	
		}else if(id == R.id.viewAdd){
			// The contact comes from the tag set in onItemLongClick, which also wires this click
			// after building the popup.
			Adb adb = (Adb) mPopupWindow.getContentView().getTag();
			pushEvent("/message/contactdel", adb.getId());
			mPopupWindow.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof Adb){
			SystemUtils.launchIDActivity(this, ClientManageContactsDetailActivity.class,
					((Adb)item).getId());
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Items that are not Adb return false so the long press is not consumed.
		Object item = parent.getItemAtPosition(position);
		if(item != null && item instanceof Adb){
			Adb adb = (Adb) item;
			if(mPopupWindow == null){
				// The popup is 100 by 52 dp, converted to pixels for the device.
				mPopupWindow = WUtils.createPopupWindow(this, 
						R.layout.common_popup, 
						SystemUtils.dipToPixel(this, 100), 
						SystemUtils.dipToPixel(this, 52));
				TextView tv = (TextView) mPopupWindow.getContentView().findViewById(R.id.tvAdd);
				// The common popup's add label is relabelled as delete, and its viewAdd container
				// triggers deletion in onClick.
				tv.setText(R.string.delete);
				mPopupWindow.getContentView().findViewById(R.id.viewAdd).setOnClickListener(this);
			}
			// The tag is reset on every press, so delete always targets the most recently pressed
			// contact.
			mPopupWindow.getContentView().setTag(adb);
			SystemUtils.showPopupWindowByListItem(mPopupWindow, getListView(), view); 
			return true;
		}
		return false;
	}

	/**
	 * The JSON key "id" supplies the item id.
	 */
	@JsonImplementation(idJsonKey="id")
	public static class Adb extends BaseAdb{

		private static final long serialVersionUID = 1L;

		public Adb(String id) {
			super(id);
		}

		public String cellphone;
		public String company;
		public String position;
	}
	
	static class AdbAdapter extends BaseAdbAdapter<Adb>{

		@Override
		protected View getAdbView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// New rows are inflated and their holder fields injected by id name; recycled rows
			// take the holder from their tag.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adb_adapter_client);
				vh = new ViewHolder();
				FinalActivity.initInjectedView(vh, convertView);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			
			Adb adb = mListObject.get(position);
			vh.mTextViewName.setText(adb.getName());
			// For example, position "Sales" and company "North" show "Sales-North"; an empty
			// position shows only the company.
			if(TextUtils.isEmpty(adb.position)){
				vh.mTextViewInfo.setText(adb.company);
			}else{
				vh.mTextViewInfo.setText(new StringBuilder(adb.position).append("-").append(adb.company)
						.toString());
			}
			return convertView;
		}
		
	}
	
	private static class ViewHolder{
		@ViewInject(idString="tvName")
		TextView mTextViewName;
		
		@ViewInject(idString="tvInfo")
		TextView mTextViewInfo;
	}
	
}
