package com.garbenor.waiqing.activity.fun;

import android.os.Bundle;

/**
 * A host (an activity group with a sliding menu) that shows the find screen beside its pages,
 * keeps the find screen's cache and is told when the find ends.
 */
public interface FindActivityParent extends FindActivityShower{
	public void addCache(Bundle bundle);
	
	public void findFinish();
}
