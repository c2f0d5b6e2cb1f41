package com.garbenor.waiqing.ui.a.comment;

import com.garbenor.core.IDObject;
import com.garbenor.waiqing.Propertys;

import org.json.JSONObject;

/**
 * A comment on a record: who wrote it, what, when (seconds), and whom it replies to; the other
 * keys the server sends stay in mPropertys.
 */
public class Comment extends IDObject{
	private static final long serialVersionUID = 1L;

	public String		uid;
	public String		uname;
	public String		content;
	public long			time;
	public String		reply_uname;
	public Propertys	mPropertys = new Propertys();
	
	public Comment(JSONObject jo){
		super(jo.optString("id", jo.optString("comm_id")));
		uid = jo.optString("uid");
		uname = jo.optString("uname");
		content = jo.optString("content");
		time = jo.optLong("time", jo.optLong("ctime"));
		reply_uname = jo.optString("reply_uname", null);
		mPropertys = new Propertys(jo);
	}
}
