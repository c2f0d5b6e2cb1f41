package com.garbenor.waiqing.ui.clientmanage;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The contacts tab of a client's detail: the client's own contacts (its major contact first), and
 * adding one to it. The client is the "id" extra.
 */
public class ClientManageContactsActivity extends ClientAddressBooksActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The client lists' paths follow the client function of the screen (9 when it names none).
		getIntent().putExtra("fun_id", ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(this)));
		// The list asks for this client's contacts only.
		ActivityValueTransfer.addHttpMapValue(getIntent(), "cli_id", getIntent().getStringExtra("id"));
		super.onCreate(savedInstanceState);
		String code = getLoadEventCode();
		mEventManager.registerEventRunner(code, new SimpleGetListRunner(code, Adb.class));
	}
	
	@Override
	public String getLoadEventCode() {
		return ClientManageUtils.getUrlProvider(WUtils.getFunId(this)).ClientManageContactList;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnAdd){
			Bundle b = new Bundle();
			b.putString("cli_id", getIntent().getStringExtra("id"));
			b.putString("fun_id", WUtils.getFunId(this));
			SystemUtils.launchActivity(this, AddClientAddressBooksActivity.class, b);
		}else{
			super.onClick(v);
		}
	}
}
