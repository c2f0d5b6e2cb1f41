package com.garbenor.waiqing.ui.a.plan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.HashMap;

/**
 * The plan's remark for each chosen client (by client id), started from the remarks the plan
 * already has; a remark is written in a dialog, and an empty one removes it.
 */
public class PlanRemarkActivityPlugin extends ActivityPlugin<BaseActivity> {

	private final HashMap<String, String> mRemarks = new HashMap<String, String>();

	public PlanRemarkActivityPlugin(HashMap<String, String> remarks) {
		if (remarks != null) {
			mRemarks.putAll(remarks);
		}
	}

	public HashMap<String, String> getRemarks() {
		return mRemarks;
	}

	public void launchFillRemark(final String cliId) {
		final EditText et = new EditText(mActivity);
		et.setHint(R.string.visit_plan_remark);
		String old = mRemarks.get(cliId);
		if (old != null) {
			et.setText(old);
			et.setSelection(old.length());
		}
		new AlertDialog.Builder(mActivity)
			.setTitle(R.string.visit_plan_remark)
			.setView(et)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String text = et.getText().toString().trim();
					if (TextUtils.isEmpty(text)) {
						mRemarks.remove(cliId);
					} else {
						mRemarks.put(cliId, text);
					}
				}
			})
			.show();
	}
}
