package com.garbenor.waiqing.ui.a.comment;

/**
 * Sends the comment typed for an item (replying to a comment, or not).
 */
public interface CommentEditSendHandler {
	public void onSendComment(String id, String replyId, CommentEditActivityPlugin plugin);
}
