package com.garbenor.waiqing.ui.a.comment;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.IDProtocol;

import java.util.HashMap;

/**
 * The comment box of a list screen: opened for an item (and a comment to reply to, or none),
 * emptied after sending, and giving the values to send.
 */
public interface CommentEditActivityPlugin extends ActivityBasePlugin{
	public void startEditComment(IDProtocol listItem, Comment replyTo);
	
	public void resetEditComment();
	
	public HashMap<String, String> buildEditCommentValues();
}
