package com.garbenor.waiqing.im;

import java.io.Serializable;

/**
 * What a system conversation's handler keeps on its recent chat (RecentChat.getExtraObj()):
 * needNotify, whether its last message asks for a status bar notification.
 */
public class RemarkInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	public boolean needNotify;
}
