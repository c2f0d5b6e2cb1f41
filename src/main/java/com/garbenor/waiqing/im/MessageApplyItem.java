package com.garbenor.waiqing.im;

import com.garbenor.core.IDObject;

/**
 * The apply (or approval) card of a chat message, kept as the message's extObj: the apply's id, its
 * status, and the card's texts (the type, the apply info such as its dates, the content). An item
 * made from a fresh detail is stamped with mUpdateTime and then replaces the one stored in the
 * message (needUpdate).
 */
public class MessageApplyItem extends IDObject{

	private static final long serialVersionUID = 1L;

	public String mStatus;
	public String mUserName;
	public String mApplyInfo;
	public String mTypeContent;
	public String mContent;
	public boolean mMeApproved;
	public long mUpdateTime;

	public MessageApplyItem(String id, String status, String userName, String applyInfo,
			String typeContent, String content) {
		super(id);
		mStatus = status;
		mUserName = userName;
		mApplyInfo = applyInfo;
		mTypeContent = typeContent;
		mContent = content;
	}

	/**
	 * True only when another is non-null and stamped strictly later.
	 */
	public boolean needUpdate(MessageApplyItem another){
		if(another != null){
			return mUpdateTime < another.mUpdateTime;
		}
		return false;
	}
}
