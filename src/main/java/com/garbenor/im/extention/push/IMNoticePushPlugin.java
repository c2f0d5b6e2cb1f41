/*
 * Listener contract through which a push plugin receives an IMNotice to handle.
 */
package com.garbenor.im.extention.push;

import com.garbenor.core.module.AppBaseListener;
import com.garbenor.im.IMNotice;

public interface IMNoticePushPlugin extends AppBaseListener{

	public void onHandlePushIMNotice(IMNotice notice);
	
}
