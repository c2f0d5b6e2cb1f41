/*
 * Loads the org tree by registering a GetRunner under the branch path, which is also the execute
 * event code the parent pushes. On OK it pushes the set-user path with the built HTTP values and
 * finishes with a set-success message when the push succeeds. Tree nodes are built as
 * ClientVisitUser items, people or departments by their dept flag.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.os.Bundle;
import android.view.View;

import com.garbenor.waiqing.activity.BaseUserLookActivity;
import com.garbenor.waiqing.activity.BaseUserSetupActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

/**
 * Chooses whose visits the user follows: the visit org tree (ClientVisitBranch, with the people
 * and departments followed now chosen), saved with ClientVisitSetUser.
 */
public class ClientVisitSetupActivity extends BaseUserSetupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientVisitURL url = ClientVisitUtils.getUrlProvider(WUtils.getFunId(this));
		// Registered under getExcuteEventCode(), which onGetExcuteEventCode answers with the same
		// branch path.
		mEventManager.registerEventRunner(getExcuteEventCode(), new ClientVisitUserActivity.GetRunner(url.ClientVisitBranch));
		mEventManager.registerEventRunner(url.ClientVisitSetUser, new SetRunner(url.ClientVisitSetUser));
	}

	@Override
	public String getTitleFunName() {
		return WUtils.getString(R.string.visit);
	}

	@Override
	protected String onGetExcuteEventCode() {
		return ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitBranch;
	}

	@Override
	protected void onOKBtnClick(View v) {
		pushEventSuccessFinish(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitSetUser,
				R.string.set_success, new Object[]{buildHttp()});
	}

	@Override
	public void onBuildHttpValues(HashMap<String, String> map) {
		super.onBuildHttpValues(map);
		// is_set=1 is added on top of the parent's values for each save.
		map.put("is_set", "1");
	}

	@Override
	public Class<?> getItemClass() {
		return ClientVisitUserActivity.ClientVisitUser.class;
	}

	@Override
	public BaseUserLookActivity.BaseUserLook buildUser(String id, String name, boolean bDept) {
		// The item type here must agree with getItemClass.
		ClientVisitUserActivity.ClientVisitUser user = new ClientVisitUserActivity.ClientVisitUser(id);
		user.setName(name);
		user.isdept = bDept;
		return user;
	}
}
