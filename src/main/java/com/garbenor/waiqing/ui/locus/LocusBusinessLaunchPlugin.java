package com.garbenor.waiqing.ui.locus;

import android.app.Activity;

import com.garbenor.waiqing.function.FunIdBasePlugin;

/**
 * Opens a function's business record from a track; true when it did.
 */
public interface LocusBusinessLaunchPlugin extends FunIdBasePlugin {

	public boolean onLaunchBusinessDetail(Activity activity, String type, String id, String name, long time,
			BusinessDataGroup group);
}
