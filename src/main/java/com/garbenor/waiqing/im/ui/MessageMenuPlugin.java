package com.garbenor.waiqing.im.ui;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.module.AppBaseListener;

import java.util.List;

/**
 * Adds its entries to the menu of the messages screen.
 */
public interface MessageMenuPlugin extends AppBaseListener{

	public void onCreateMenu(BaseActivity activity, List<MessageMenu> outList);
}
