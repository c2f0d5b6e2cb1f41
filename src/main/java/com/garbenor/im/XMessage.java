package com.garbenor.im;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;

import java.util.UUID;

/**
 * One chat message of a conversation (userId: the other side, or the id of a system conversation).
 * The type tells which message plugin shows it (TYPE_TEXT for plain text, -1 for a system message
 * made from a notice); extObj holds what the plugin parsed from it.
 */
public class XMessage extends IDObject{

	private static final long serialVersionUID = 1L;

	public static final int TYPE_TEXT = 1;

	private int mType;
	private String mUserId;
	private String mUserName;
	private String mDisplayName;
	private String mContent;
	private String mUrl;
	private long mSendTime;
	private boolean mFromSelf;
	private boolean mReaded;
	private Object mExtObj;

	public XMessage(String id, int type) {
		super(id);
		mType = type;
	}

	public static String buildMessageId(){
		return UUID.randomUUID().toString().replace("-", "");
	}

	public int getType() {
		return mType;
	}

	public boolean isFromSelf() {
		return mFromSelf;
	}

	public void setFromSelf(boolean fromSelf) {
		mFromSelf = fromSelf;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public String getDisplayName() {
		return mDisplayName == null ? mUserName : mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/** In milliseconds. */
	public long getSendTime() {
		return mSendTime;
	}

	public void setSendTime(long sendTime) {
		mSendTime = sendTime;
	}

	public boolean isReaded() {
		return mReaded;
	}

	public void setReaded(boolean readed) {
		mReaded = readed;
	}

	public Object getExtObj() {
		return mExtObj;
	}

	public void setExtObj(Object extObj) {
		mExtObj = extObj;
	}

	/**
	 * Stores the message (after a change of its state) in the user's database.
	 */
	public void updateDB(){
		XDB.getInstance().updateOrInsert(this, true);
	}
}
