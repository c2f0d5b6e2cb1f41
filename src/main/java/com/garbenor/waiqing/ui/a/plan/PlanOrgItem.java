/*
 * One person or department entry of the plan organisation list, parsed from JSON and identified by
 * uid or dept_id, which feeds PlanListOrgAdapter through PlanInfoProvider.
 */
package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.waiqing.model.BaseUser;

@JsonImplementation(idJsonKey = "uid,dept_id")
public class PlanOrgItem extends BaseUser implements PlanListOrgAdapter.PlanInfoProvider{

	private static final long serialVersionUID = 1L;

	/**
	 * Filled from the "plan_num" key or the "num" key.
	 */
	@JsonAnnotation(jsonKey = "plan_num,num")
	public int plan_num;
	public int complete_num;
	public boolean isdept;
	/**
	 * Stays true unless the parsed data sets it.
	 */
	public boolean is_edit = true;//默认可编辑
	
	public PlanOrgItem(String id) {
		super(id);
	}

	@Override
	public boolean isDept() {
		return isdept;
	}

	@Override
	public int planNum() {
		return plan_num;
	}

	@Override
	public int completeNum() {
		return complete_num;
	}

	@Override
	public boolean isEdit() {
		return is_edit;
	}

}
