package com.garbenor.waiqing.ui.clientvisit;

import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.utils.DateFormatUtils;

/**
 * One client visit (拜访) record of the classic visit function: the client visited, who visited
 * and when, the summary, photos and place, the comment count. It is also the draft kept for an
 * unfinished visit form (DraftUpgradeManager moves old drafts to this class).
 */
public class ClientVisit extends BaseItem {

	private static final long serialVersionUID = 1L;

	public String cli_id;
	/** The client's name. */
	public String name;
	public String uid;
	/** The visiting user's name. */
	public String uname;
	public String summary;
	public String photo;
	public String visit_location;
	/** How often this client has been visited. */
	public String visit_num;
	public boolean is_star;
	/** Visit time, in seconds. */
	public long time;
	public int comm_num;

	public ClientVisit(String id) {
		super(id);
	}

	public String getTimeShow() {
		return DateFormatUtils.formatBarsYMdHm(time);
	}

	public int getTotalCommCount() {
		return comm_num;
	}

	public void addTotalCommCount(int add) {
		comm_num += add;
	}
}
