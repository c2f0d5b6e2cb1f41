package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.garbenor.core.module.AppBaseListener;
import com.loopj.android.http.RequestParams;

/**
 * A manager that adds the common parameters to every request and may rewrite its url (it returns
 * the url to use).
 */
public interface HttpCommonParamsIntercepter extends AppBaseListener {
	public String onInterceptAddCommonParams(Event event, String url, RequestParams params) throws Exception;
}
