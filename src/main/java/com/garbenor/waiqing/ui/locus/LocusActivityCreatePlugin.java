package com.garbenor.waiqing.ui.locus;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.module.AppBaseListener;

/**
 * A function that adds its own parts to the track screen when it is created.
 */
public interface LocusActivityCreatePlugin extends AppBaseListener {

	public void onLocusActivityCreated(BaseActivity activity);
}
