/*
 * Builds one WorkReportStatisticActivity2 tab per template in the list given to addTabWithList,
 * passing fun_id and templateId in each tab's intent. The pager opens on the tab whose id matches
 * mTemplateId. An empty list shows the no-result view and hides the tab content. When a tab is
 * selected, its template id is written back into this activity's intent and into
 * ActivityValueTransfer.
 */
package com.garbenor.waiqing.ui.workreport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class WorkReportStatisticTabActivity2 extends WorkReportListTabActivity {

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleText = WorkReportUtils.getStatisticTitle(getFunctionId());
		attribute.mHasTitle = true;
	}

	@Override
	protected void addTabWithList(List<IdAndName> listTemp) {
		super.addTabWithList(listTemp);
		
		int index = 0;
		
		if(listTemp.size() == 0){
			getBaseScreen().showNoResultView();
			getTabLayout().getContentView().setVisibility(View.GONE);
		}else {
			getBaseScreen().hideNoResultView();

			String funId = getFunctionId();
			if(listTemp.size() != 0) {
				int templateIndex = 0;
				// If several ids match mTemplateId, the last match wins. With no match, the pager
				// opens on tab 0.
				for(index = 0; index < listTemp.size(); ++index) {
					IdAndName idAndName = listTemp.get(index);
					if(idAndName.getId().equals(mTemplateId)) {
						templateIndex = index;
					}
					Intent it = new Intent(this, WorkReportStatisticActivity2.class);
					Bundle b = new Bundle();
					it.putExtras(b);
					it.putExtra("fun_id", funId);
					it.putExtra("templateId", idAndName.getId());
					addTab(idAndName.getName(), it);
				}
				index = templateIndex;
			}

			initViewPager(index);
		}
	}
	
	@Override
	protected void initViewPager() {
		super.initViewPager();
		
		// A limit of 100 keeps up to 100 pages on each side of the current one alive, so switching
		// tabs does not rebuild them.
		mViewPager.setOffscreenPageLimit(100);
	}
	
	@Override
	public void onTabSelected(int nTabIndex) {
		mViewPager.setCurrentItem(nTabIndex);
		
		Activity activity = getCurrentActivity();
		String templateId = WUtils.getTemplateId(activity);
		
		Intent intent = getIntent();
		intent.putExtra("templateId", templateId);
		
		ActivityValueTransfer.addContinueTransValue(intent, "templateId", templateId);
	}
	
	@Override
	public boolean isDestroyItem() {
		return false;
	}
}
