package com.garbenor.waiqing.activity.main;

import com.garbenor.core.BaseActivity;

/**
 * The functions screen of the home: its layout holds the content frame (viewsContent, a
 * FrameLayout) and the bar under it (viewsBottom), where plugins put their views; the running
 * trip's bar is one (TrackManager registers Function2TrackPluginActivity on each such screen).
 */
public abstract class Function2Activity extends BaseActivity{

}
