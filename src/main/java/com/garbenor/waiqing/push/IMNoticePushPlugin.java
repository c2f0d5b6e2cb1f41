package com.garbenor.waiqing.push;

import com.garbenor.core.module.AppBaseListener;
import com.garbenor.waiqing.im.IMNotice;

public interface IMNoticePushPlugin extends AppBaseListener{

	public void onHandlePushIMNotice(IMNotice notice);
	
}
