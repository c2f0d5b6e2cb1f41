package com.garbenor.waiqing.settings;

import com.garbenor.core.module.AppBaseListener;

/**
 * A function's switches on the new message notify screen (SettingNewMessageNotifyActivity).
 */
public interface FunctionMessageNotifyUIPlugin extends AppBaseListener{

	public void buildNotifyUIBuilder(SettingNewMessageNotifyActivity.NotifyUIBuilder builder);
}
