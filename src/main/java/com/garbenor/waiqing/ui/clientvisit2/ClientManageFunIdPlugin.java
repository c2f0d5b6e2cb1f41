/*
 * Adds visit counts to client screens: view updaters for the work list, sort menu entries for that
 * list, and a tappable visit-count field on a fields screen. Two separate gates decide which visit
 * kind appears, isBuy("112") and isBuy("302"). Each gate has its own count property, last-time
 * property and sort ids. The sort ids given to ClientWorkViewUpdater must match the MenuInfo ids
 * built in onCreateListSortInfos, so a change on one side needs the same change on the other. The
 * field added in onAddFieldsItem stores the client id and name, which VisitNumInfoItemClickHandler
 * reads on tap.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.function.AddFieldsItemFunPlugin;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.StringFormatValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.menu.MenuInfo;
import com.garbenor.waiqing.ui.a.viewbuilder.ViewUpdater;
import com.garbenor.waiqing.ui.a.viewbuilder.ViewUpdaterPlugin;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkListSortPlugin;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkViewUpdater;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

public class ClientManageFunIdPlugin implements ViewUpdaterPlugin, ClientWorkListSortPlugin, AddFieldsItemFunPlugin{

	private String mWorkFunId;
	
	public ClientManageFunIdPlugin(String workFunId){
		mWorkFunId = workFunId;
	}
	
	@Override
	public List<ViewUpdater> onCreateViewUpdaters(String funId) {
		// The list is empty when neither gate holds. When both hold it has two updaters, the "112"
		// one first.
		List<ViewUpdater> viewUpdaters = new ArrayList<ViewUpdater>();
		if(FunctionManager.getInstance().isBuy("112")){
			// Highlight ids 11, 12 and 15 are this kind's count sorts and time sort from
			// onCreateListSortInfos. The show ids also include 1 and 2, which this plugin's menu
			// does not define.
			viewUpdaters.add(new ClientWorkViewUpdater(R.drawable.gen2_icon_8, "concise_visit_num", "last_new_visit_time", WUtils.getString(R.string.visit_jj), WUtils.getString(R.string.visit))
					.addHighlightSortId("11").addHighlightSortId("12").addHighlightSortId("15")
					.addShowSortId("1").addShowSortId("2").addShowSortId("11").addShowSortId("12").addShowSortId("15"));
		}
		if(FunctionManager.getInstance().isBuy("302")){
			// Same shape for the second visit kind, tied to sort ids 13, 14 and 16.
			viewUpdaters.add(new ClientWorkViewUpdater(R.drawable.gen2_icon_8, "flexible_visit_num", "last_flexible_visit_time", WUtils.getString(R.string.visit_lh), WUtils.getString(R.string.visit))
					.addHighlightSortId("13").addHighlightSortId("14").addHighlightSortId("16")
					.addShowSortId("1").addShowSortId("2").addShowSortId("13").addShowSortId("14").addShowSortId("16"));			
		}
		return viewUpdaters;
	}

	@Override
	public void onAddFieldsItem(FieldsBaseActivity activity) {
		// The field is added unless the launching intent passes show_visit=false; a missing extra
		// counts as true. It is also skipped whenever isFill() is true.
		if(activity.getIntent().getBooleanExtra("show_visit", true) && !activity.isFill()){
			new SimpleFieldsItem("new_visit_num", R.string.clientvisit_visit_nums)
			.setInfoItemBuilder(new FieldsItem.InfoItemBuilder().showArrow(true))
			.setValuesDataContextCreator(new StringFormatValuesDataContextCreator("new_visit_num", R.string.clientvisit_visit_times){
				@Override
				public DataContext createDataContext(Propertys p){
					DataContext dc = super.createDataContext(p);
					dc.setValue("cli_id", p.getStringValue("id"));
					dc.setValue("cli_name", p.getStringValue("company"));
					return dc;
				}
			})
			.addToBuild(activity);
			// Registered under the same id as the field, so taps on this row reach
			// VisitNumInfoItemClickHandler.
			activity.registerIdPlugin("new_visit_num", new VisitNumInfoItemClickHandler());
		}
	}
	

	@Override
	public List<MenuInfo> onCreateListSortInfos(BaseActivity activity) {
		// Menu order is the "112" count sorts, then the "302" count sorts, then each time sort.
		// Each gate is checked twice to keep the time sorts after all count sorts. Example: with
		// only "302" bought, the ids are 13, 14, 16.
		List<MenuInfo> menuInfos = new ArrayList<MenuInfo>();		
		if(FunctionManager.getInstance().isBuy("112")){			
			menuInfos.add(new MenuInfo("11", activity.getString(R.string.jjvisitenumbertohight), activity.getString(R.string.clientvisit_jjvisit_nums)));
			menuInfos.add(new MenuInfo("12", activity.getString(R.string.jjvisitenumbertolow), activity.getString(R.string.clientvisit_jjvisit_nums)));			
		}
		if(FunctionManager.getInstance().isBuy("302")){
			menuInfos.add(new MenuInfo("13", activity.getString(R.string.lhvisitenumbertohight), activity.getString(R.string.clientvisit_lhvisit_nums)));			
			menuInfos.add(new MenuInfo("14", activity.getString(R.string.lhvisitenumbertolow), activity.getString(R.string.clientvisit_lhvisit_nums)));			
		}
		if(FunctionManager.getInstance().isBuy("112")){
			menuInfos.add(new MenuInfo("15", activity.getString(R.string.jjvisitetime), activity.getString(R.string.visitetime)));
		}		
		if(FunctionManager.getInstance().isBuy("302")){		
			menuInfos.add(new MenuInfo("16", activity.getString(R.string.lhvisitetime), activity.getString(R.string.visitetime))); 
		}		
		return menuInfos;
	}

}
