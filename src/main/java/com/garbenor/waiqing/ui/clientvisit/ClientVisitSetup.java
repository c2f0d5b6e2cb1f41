package com.garbenor.waiqing.ui.clientvisit;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.activity.BaseUserLookActivity;
import com.garbenor.waiqing.activity.BaseUserSetupActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Whose visits the user follows (set_user: people and departments), read with the visit org tree,
 * and the totals shown above it: the followed people's visits, the time span, the new and the
 * starred ones.
 */
public class ClientVisitSetup extends BaseUserSetupActivity.SetupInfo {

	@JsonAnnotation(listItem = ClientVisitUserActivity.ClientVisitUser.class)
	public List<ClientVisitUserActivity.ClientVisitUser> set_user = new ArrayList<ClientVisitUserActivity.ClientVisitUser>();

	public String collect_name;
	public String collect_time;
	public String collect_new;
	public String collect_star;

	@Override
	public Collection<BaseUserLookActivity.BaseUserLook> getSetupUsers() {
		return new ArrayList<BaseUserLookActivity.BaseUserLook>(set_user);
	}
}
