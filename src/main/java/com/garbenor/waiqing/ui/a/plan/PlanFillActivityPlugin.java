/*
 * Ties a fill activity to the plan draft of one plan client. On attach, it builds a draft handler
 * for the function's draft table and the plan_cli_id extra. It reads any existing draft of the
 * function's configured draft class and puts it in the intent as "draft", presumably so the form
 * can start from it. The same handler is given to the draft machinery, and the client ids and name
 * are added to the HTTP parameters.
 */
package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.draft.DraftHandler;
import com.garbenor.waiqing.ui.a.draft.DraftHandlerCreateActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class PlanFillActivityPlugin extends ActivityPlugin<FillActivity> implements DraftHandlerCreateActivityPlugin,
		HttpParamActivityPlugin{

	private PlanDraftHandler mDraftHandler;
	
	@Override
	protected void onAttachActivity(FillActivity activity) {
		super.onAttachActivity(activity);
		
		String plan_cli_id = mActivity.getIntent().getStringExtra("plan_cli_id");
		mDraftHandler = new PlanDraftHandler(PlanDraftHandler.getSimpleTableName(WUtils.getFunId(activity)),plan_cli_id);
		BaseItem draft = (BaseItem) mDraftHandler.readDraft(FunctionManager.getFunctionConfiguration(WUtils.getFunId(activity)).getDraftClass());
		// The "draft" extra is set only when a draft was found, so a new form starts empty.
		if(draft != null){
			activity.getIntent().putExtra("draft", draft);
		}
		
	}
	
	@Override
	public DraftHandler onCreateDraftHandler() {
		return mDraftHandler;
	}

	@Override
	public void onAddHttpParam(HashMap<String, String> values) {
		values.put("plan_cli_id", mActivity.getIntent().getStringExtra("plan_cli_id"));
		values.put("cli_id", mActivity.getIntent().getStringExtra("cli_id"));
		// The client name travels under the HTTP key name, taken from the cli_name extra.
		values.put("name", mActivity.getIntent().getStringExtra("cli_name"));
	}
}
