package com.garbenor.waiqing.model;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;

/**
 * The company's API server, as /special/getapi answers it: its base url (the paths of URLUtils are
 * put after it), the company id sent with every request, and the ip the server says it has. The
 * last one is kept in the local store until the next login clears it.
 */
public class ServerInfo extends IDObject{
	private static final long serialVersionUID = 1L;

	public static final String ID = "server_info";

	public String url;
	public String com_id;
	public String url_ip;

	public ServerInfo() {
		super(ID);
	}

	public static ServerInfo read(){
		return XDB.getInstance().readById(ID, ServerInfo.class, true);
	}

	public static void save(ServerInfo info){
		XDB.getInstance().updateOrInsert(info, true);
	}

	public static void delete(){
		XDB.getInstance().delete(ID, ServerInfo.class, true);
	}

	@Override
	public String toString() {
		return "url:" + url + " com_id:" + com_id + " url_ip:" + url_ip;
	}
}
