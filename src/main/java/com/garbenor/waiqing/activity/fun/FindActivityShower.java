package com.garbenor.waiqing.activity.fun;

import android.os.Bundle;

/**
 * Shows the find screen of a list, with the given extras.
 */
public interface FindActivityShower {
	public void showFindActivity(Bundle bundle);
}
