/*
 * Connects three hooks of one screen. Attaching registers the template request runner and adds the
 * tab button; a click on that button pushes the request; the end of the event builds a chooser
 * from the reply. The chosen template is kept in mTemplate and put into the params whenever
 * onAddHttpParam is called. The refresh started after each choice therefore carries the new
 * choice.
 */
package com.garbenor.waiqing.ui.clientmanage.analysis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.List;

/**
 * Finds a client list by client template: a "client template" button on the screen's tab bar
 * offers the company's enabled client templates (/api/template/findTemplates); the one chosen goes
 * with the list's requests as "clienteleTemplateIds" and the list is loaded again ("all" drops
 * it).
 */
public class TemplateFindActivityPlugin extends ActivityPlugin<PullToRefreshActivity> implements
		HttpParamActivityPlugin, TabButtonClickActivityPlugin, BaseActivity.OnActivityEventEndPlugin{

	private static final String Url_Templates = "/api/template/findTemplates";
	
	private TabButtonAdapter	mAdapter;
	private IdAndName			mTemplate;
	
	@Override
	protected void onAttachActivity(PullToRefreshActivity activity) {
		super.onAttachActivity(activity);
		// The runner reads the reply's "data" list as IdAndName items.
		AndroidEventManager.getInstance().registerEventRunner(Url_Templates, new SimpleGetListRunner<IdAndName>(Url_Templates, IdAndName.class)
				.setUseJsonStreamer().jsonListKey("data"));
		// initBottomTabUI may give null; the tab button and its later label updates are then
		// skipped.
		mAdapter = WUtils.initBottomTabUI(activity);
		if(mAdapter != null){
			mAdapter.addItem(R.string.clientmanage_templet, R.drawable.nav2_btn_filter);
		}
	}

	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter, TabButtonAdapter.TabButtonInfo tbi) {
		// A button is matched by its label text, so this string must equal the one given to
		// addItem.
		if(tbi.getId().equals(mActivity.getString(R.string.clientmanage_templet))){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("type", "CUSTOMER_MANAGEMENT");
			params.put("status", "ENABLED");
			mActivity.pushEvent(Url_Templates, params);
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityEventEnd(Event event) {
		if(event.isEventCode(Url_Templates) && event.isSuccess()){
			final List<IdAndName> templates = event.findReturnParam(List.class);
			if(templates == null){
				return;
			}
			// Slot 0 is "all", so entry i maps to templates.get(i - 1); e.g. with 2 templates the
			// chooser has 3 entries, and entry 2 picks the second template.
			String[] names = new String[templates.size() + 1];
			names[0] = mActivity.getString(R.string.all);
			for(int i = 0; i < templates.size(); ++i){
				names[i + 1] = templates.get(i).getName();
			}
			new AlertDialog.Builder(mActivity).setTitle(R.string.clientmanage_templet)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTemplate = which == 0 ? null : templates.get(which - 1);
						if(mAdapter != null){
							mAdapter.setTabButtonText(mActivity.getString(R.string.clientmanage_templet),
									mTemplate == null ? mActivity.getString(R.string.clientmanage_templet) : mTemplate.getName());
						}
						// Reloads the list so that its requests pick up the new template id, or
						// drop it.
						mActivity.startRefresh();
					}
				}).show();
		}
	}

	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		// With no template chosen the key is left out and the list is not filtered by template.
		if(mTemplate != null){
			params.put("clienteleTemplateIds", mTemplate.getId());
		}
	}
}
