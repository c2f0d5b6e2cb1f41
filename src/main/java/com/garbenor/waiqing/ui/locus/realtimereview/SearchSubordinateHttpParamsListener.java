/*
 * Lets an implementer add its own fields to outgoing HTTP request parameters.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import com.loopj.android.http.RequestParams;

public interface SearchSubordinateHttpParamsListener {
	public void addHttpParams(RequestParams params);
}
