/*
 * Shows the client address book as a pull-to-refresh list and lets the user open, add, search for
 * and delete contacts. In onCreate the activity registers a list runner and a delete runner under
 * event codes from the URL provider for this function id, plus handlers that update the adapter
 * when delete, add or modify events finish. A long press stores the pressed contact on a shared
 * popup, and tapping the popup's item pushes the delete event with that contact's id.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.garbenor.waiqing.addressbooks.BaseAddressBooksActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.addressbooks.ClientAddressBooksSearchActivity;
import com.garbenor.waiqing.utils.WUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 客户通讯录
 */
public class ClientAddressBooksActivity extends BaseAddressBooksActivity<ClientAddressBooksActivity.Adb> implements AdapterView.OnItemLongClickListener {
	
	/**
	 * One contact from the list request, with its id taken from the JSON key "id"; the extra
	 * public fields are shown by AdbAdapter.
	 */
	@JsonImplementation(idJsonKey="id")
	public static class Adb extends BaseUser{
		private static final long serialVersionUID = 1L;
		
		public String cellphone;
		public String company;
		public String position;
		
		public Adb(String id) {
			super(id);
		}
	}
	
	static class AdbAdapter extends BaseAddressBooksActivity.BaseAdbAdapter<Adb>{

		@Override
		protected View getAdbView(int position, View view, ViewGroup parent) {
			// Reuses the holder kept in the view tag when a recycled row arrives, so injection
			// only runs for newly inflated rows.
			ViewHolder holder = null;
			if (view == null) {
				view = SystemUtils.inflate(parent.getContext(), R.layout.adb_adapter_client);
				
				holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, view);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			Adb adb = mListObject.get(position);
			holder.mTextViewName.setText(adb.getName());
			// With no position the info line is just the company; with position "P" and company
			// "C" it reads "P-C".
			if (TextUtils.isEmpty(adb.position)) {
				holder.mTextViewInfo.setText(adb.company);
			}else{
				holder.mTextViewInfo.setText(adb.position + "-" + adb.company);
			}
			return view;
		}
		
	}
	
	/**
	 * Fields are bound by the id names in ViewInject when initInjectedView runs.
	 */
	private static class ViewHolder {
		@ViewInject(idString="tvName")
		TextView mTextViewName;
		@ViewInject(idString="tvInfo")
		TextView mTextViewInfo;
	}
	
	/**
	 * Built lazily on the first long press and reused afterwards.
	 */
	private PopupWindow mPopupWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNoResultText(getString(R.string.clientmanage_adb_no_result));
		WUtils.hideView(this, R.id.viewSearchBar);
		mPullToRefreshPlugin.setOnItemLongClickListener(this);
		mPullToRefreshPlugin.setAdapterEmptyChecker(new SimpleAdapterEmptyChecker(mAdbAdapter));
		// The list runner is registered under the same code that getLoadEventCode returns, so
		// loading the list goes through it.
		mEventManager.registerEventRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientAddressBooks, createGetListRunner(this));
		mEventManager.registerEventRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).DeleteClientAddressBooks,
				new SimpleDeleteRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).DeleteClientAddressBooks));
		addAndManageEventListener(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).AddClientAddressBooks);
		addAndManageEventListener(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ModifyClientAddressBooks);
		
		// Either delete code removes the matching item from the adapter, and add or modify results
		// are applied to it as Adb objects.
		registerActivityEventHandlerEx(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).DeleteClientAddressBooks, new DeleteItemActivityEventHandler(mAdbAdapter));
		registerActivityEventHandlerEx(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageContactDel, new DeleteItemActivityEventHandler(mAdbAdapter));
		registerActivityEventHandlerEx(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ModifyClientAddressBooks, new AddOrModifyActivityEventHandler(mAdbAdapter, Adb.class));
		registerActivityEventHandlerEx(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).AddClientAddressBooks, new AddOrModifyActivityEventHandler(mAdbAdapter, Adb.class));
	}
	
	/**
	 * Builds the list request runner with Adb as the item type, using the function id of the given
	 * activity.
	 */
	static XHttpRunner createGetListRunner(Activity activity){
		return new SimpleGetListRunner(ClientManageUtils.getUrlProvider(WUtils.getFunId(activity)).ClientAddressBooks, Adb.class);
	}
	
	@Override
	public String getLoadEventCode() {
		return ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientAddressBooks;
	}
	
	@Override
	protected SetBaseAdapter<Adb> onCreateSetAdapter() {
		return new AdbAdapter();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The add screen is launched with an empty id.
		if (id == R.id.btnAdd) {
			SystemUtils.launchIDActivity(this, AddClientAddressBooksActivity.class, "");
		} else if (id == R.id.btnSearch) {
			SystemUtils.launchActivity(this, ClientAddressBooksSearchActivity.class);
		} else if (id == R.id.viewAdd) {
			Adb adb = (Adb) mPopupWindow.getContentView().getTag();
			pushEvent(ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).DeleteClientAddressBooks, adb.getId());
			mPopupWindow.dismiss();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Only contact rows open the detail screen; other list items do nothing here.
		if (item instanceof Adb) {
			SystemUtils.launchIDActivity(this, ClientManageContactsDetailActivity.class, ((Adb)item).getId());
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item != null) {
			if (item instanceof Adb) {
				Adb adb = (Adb) item;
				// The popup, its delete label and its click listener are set up only once.
				if (mPopupWindow == null) {
					mPopupWindow = WUtils.createPopupWindow(this, R.layout.common_popup, SystemUtils.dipToPixel(this, 100), SystemUtils.dipToPixel(this, 52));
					
					TextView tvAdd = (TextView) mPopupWindow.getContentView().findViewById(R.id.tvAdd);
					tvAdd.setText(R.string.delete);
					mPopupWindow.getContentView().findViewById(R.id.viewAdd).setOnClickListener(this);
				}
				// The tag is replaced on every long press, so a delete always targets the row
				// pressed last.
				mPopupWindow.getContentView().setTag(adb);
				//显示popupWindow
				SystemUtils.showPopupWindowByListItem(mPopupWindow, getListView(), view);
				// Returning true consumes the long press.
				return true;
			}
		}
		// Null and non-contact items leave the long press unhandled.
		return false;
	}
	
}
