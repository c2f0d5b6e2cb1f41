package com.garbenor.waiqing.ui.clientvisit;

import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkListItemHeadUpdater;
import com.garbenor.waiqing.utils.DateFormatUtils;

/**
 * One client visit (拜访) record of the classic visit function: the client visited, who visited
 * and when, the summary, photos and place, the comment count. It is also the draft kept for an
 * unfinished visit form (DraftUpgradeManager moves old drafts to this class).
 */
public class ClientVisit extends BaseItem implements ClientWorkListItemHeadUpdater.ClientBusinessItemProtocol {

	private static final long serialVersionUID = 1L;

	public String cli_id;
	/** The client's name. */
	public String name;
	public String uid;
	/** The visiting user's name. */
	public String uname;
	public String avatar;
	public String summary;
	public String photo;
	public String visit_location;
	/** The client's visit count when this visit was made (its number among them). */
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

	@Override
	public String getUserAvatar() {
		return avatar;
	}

	@Override
	public String getUserId() {
		return uid;
	}

	@Override
	public CharSequence getUserName() {
		return uname;
	}

	/** This visit's number among the client's visits. */
	@Override
	public String getBusinessNum() {
		return visit_num;
	}

	@Override
	public long getBusinessTime() {
		return time;
	}

	public int getTotalCommCount() {
		return comm_num;
	}

	public void addTotalCommCount(int add) {
		comm_num += add;
	}
}
