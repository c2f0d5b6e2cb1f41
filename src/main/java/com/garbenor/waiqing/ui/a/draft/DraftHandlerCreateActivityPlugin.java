package com.garbenor.waiqing.ui.a.draft;

import com.garbenor.core.ActivityBasePlugin;

/**
 * Gives a form its own DraftHandler instead of the simple one.
 */
public interface DraftHandlerCreateActivityPlugin extends ActivityBasePlugin{
	public DraftHandler onCreateDraftHandler();
}
