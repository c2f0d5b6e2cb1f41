package com.garbenor.im;

import com.garbenor.core.module.AppBaseListener;

/**
 * A manager told of each notice the IM host sends (IMKernel).
 */
public interface IMNoticePlugin extends AppBaseListener{

	public void onHandleIMNotice(IMNotice notice);
}
