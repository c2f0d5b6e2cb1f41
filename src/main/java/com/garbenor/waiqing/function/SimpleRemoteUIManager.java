package com.garbenor.waiqing.function;

import com.garbenor.waiqing.locate.RemoteUIBuilder;
import com.garbenor.waiqing.locate.RemoteUIPlugin;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

/**
 * The function's shortcut on the location notification (its name, else the function's own name
 * when the name id is 0, and its icon), opening the function from the home screen; only for a
 * bought function.
 */
public class SimpleRemoteUIManager implements RemoteUIPlugin {

	private final String mFunId;

	private final int mNameId;

	private final int mIconId;

	public SimpleRemoteUIManager(String funId, int nameId, int iconId) {
		mFunId = funId;
		mNameId = nameId;
		mIconId = iconId;
	}

	@Override
	public void onAddRemoteUIBuilder(List<RemoteUIBuilder> builders) {
		if (!FunctionManager.getInstance().isBuy(mFunId)) {
			return;
		}
		String name = mNameId == 0 ? FunctionManager.getInstance().getFunName(mFunId, "") : WUtils.getString(mNameId);
		builders.add(new RemoteUIBuilder(mFunId, name).setIcon(mIconId).setSimpleIntent());
	}
}
