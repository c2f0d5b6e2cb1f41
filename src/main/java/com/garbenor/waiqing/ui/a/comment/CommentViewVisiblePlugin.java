package com.garbenor.waiqing.ui.a.comment;

import com.garbenor.core.ActivityBasePlugin;

/**
 * Told when the comment box shows or hides (e.g. to hide a bottom bar meanwhile).
 */
public interface CommentViewVisiblePlugin extends ActivityBasePlugin{
	public void onCommentViewVisibleChange(boolean visible);
}
