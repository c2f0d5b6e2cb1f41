/*
 * Registers a detail-fetch runner under the function's detail path, lists the shown fields in
 * order, and reloads through that same path with the launch id on pull-down. The function id picks
 * the URL set, so one screen serves each function that shares the visit paths. The function's
 * modify path is bound as this screen's update event code.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.TimeValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.multiline.MultiLineEditFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

/**
 * One classic visit (its "id" extra), as the visit form shows it: the client, the time, the place,
 * the photos, the summary and the function's custom fields, loaded from the function's detail
 * path.
 */
public class ClientVisitDetailActivity extends DetailActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set ahead of super.onCreate, so the flag is already on while the parent's onCreate runs.
		setUseCustomFields();
		super.onCreate(savedInstanceState);
		String url = ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitDetail;
		// The runner's code is the path itself, the same code onPullDownToRefresh pushes, so the
		// refresh reaches this runner and the reply is read as ClientVisit.
		mEventManager.registerEventRunner(url, new SimpleGetDetailRunner(url, ClientVisit.class));
		bindUpdateEventCode(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitModify);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleText = FunUtils.getFunName(this);
	}

	@Override
	protected void onAddFieldsItem() {
		// The parent's items come first; the visit rows below are appended in display order.
		super.onAddFieldsItem();
		new SimpleFieldsItem("name", R.string.visit_client).setSimpleValuesDataContextCreator().addToBuild(this);
		new SimpleFieldsItem("uname", R.string.clientvisit_visitor).setSimpleValuesDataContextCreator().addToBuild(this);
		// The time goes through TimeValuesDataContextCreator rather than being shown raw.
		new SimpleFieldsItem("time", R.string.clientvisit_time)
			.setValuesDataContextCreator(new TimeValuesDataContextCreator("time")).addToBuild(this);
		// The row keyed "location" reads its value from the "visit_location" property.
		new SimpleFieldsItem("location", R.string.clientvisit_location)
			.setValuesDataContextCreator(new SimpleValuesDataContextCreator("visit_location")).addToBuild(this);
		new PhotoFieldsItem("photo").setSimplePhotoValuesDataContextCreator().addToBuild(this);
		new MultiLineEditFieldsItem("summary", R.string.clientvisit_summary).setSimpleValuesDataContextCreator().addToBuild(this);
	}

	@Override
	public void onPullDownToRefresh() {
		// The launch intent's "id" extra picks which visit is fetched.
		pushEventRefresh(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitDetail,
				getIntent().getStringExtra("id"));
	}
}
