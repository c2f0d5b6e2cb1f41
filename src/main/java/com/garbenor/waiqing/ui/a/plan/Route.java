/*
 * A route item whose JSON id key is "route_id"; it holds the name, client count, owner and
 * permission flags.
 */
package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.utils.JsonImplementation;
import com.garbenor.waiqing.activity.fun.BaseItem;

@JsonImplementation(idJsonKey="route_id")
public class Route extends BaseItem{

	private static final long serialVersionUID = 1L;

	public String route_name;
	public int cli_num;
	public String uid;
	public boolean is_leader;
    public boolean is_have_join;
    public boolean is_delete;
    public boolean is_edit;
	public String user_name;
	public String create_uid;
	
	public Route(String objectId) {
		super(objectId);
	}

	@Override
	public boolean canEdit() {
		return is_edit;
	}
	
	@Override
	public boolean useEditMode() {
		// Returns false whatever the flags are.
		return false;
	}
	
	public boolean canDelete(){
		// AddRouteActivity hides its delete tab when this is false.
		return is_delete;
	}
}
