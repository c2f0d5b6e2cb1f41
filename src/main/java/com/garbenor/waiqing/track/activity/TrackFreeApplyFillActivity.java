/*
 * Builds the fill form for a driving-reimbursement approval on top of ApprovalFillActivity. launch
 * starts the form with clear-top, passing the form id and, when given, a Track. onAddFieldsItem
 * lays out the fields in order: a required link to an application chosen through
 * SelectApplyActivity, a read-only total cost, the track group, and, at the bottom, cc recipients
 * and the approver. The tab button and the track group field share one request code, and the tab
 * button opens TrackActivity with the tracks the group currently holds. Add and modify post to the
 * same path. Loading a TrackExpenseDetailDTO as modify data fills the track group and locks it.
 */
package com.garbenor.waiqing.track.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.Track;
import com.garbenor.waiqing.track.TrackActivity;
import com.garbenor.waiqing.track.entity.TrackExpenseDetailDTO;
import com.garbenor.waiqing.track.fields.TrackInfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.BlankFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptFillDataContextToHttpProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalFillActivity;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.HashMap;

public class TrackFreeApplyFillActivity extends ApprovalFillActivity{

	/**
	 * Key of the read-only total cost field. onAddFieldsItem passes it to addRelationIds together
	 * with "mingxi", and it is public so other classes can refer to the same key.
	 */
	public final static String mToastCostId = "cost_money";
	
	/**
	 * Draws the next value from the shared counter mRequestCodeInc when the instance is created,
	 * so it does not collide with other codes drawn from that counter. The same value is given to
	 * the tab button's launch and to the track group field.
	 */
	private int Add_MingXi_RequestCode = mRequestCodeInc++;
	
	private TrackInfoItemGroupFieldsItem trackInfoItemGroupFieldsItem;
	
	/**
	 * track may be null, in which case the "choose" extra is left out. launchActivityClearTop is
	 * used rather than a plain start.
	 */
	public static void launch(Activity act,Track track){
		Bundle b = new Bundle();
		b.putString("fun_id", "109");
		if(track != null){
			b.putSerializable("choose", track);
		}
		SystemUtils.launchActivityClearTop(act, TrackFreeApplyFillActivity.class, b);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set only after super.onCreate has returned.
		mReadDraft = false;
		
		TabButtonAdapter t = getTabButtonAdapter();
		t.addItem(new TabButtonAdapter.TabButtonInfo(R.string.track_add_track, com.garbenor.waiqing_core.R.drawable.tab_btn_plus)
		.setClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hands TrackActivity the tracks the group field holds now, under
				// Add_MingXi_RequestCode, so the result comes back tagged with the group's request
				// code.
				TrackActivity.launchActivityForResult(TrackFreeApplyFillActivity.this, 
						Add_MingXi_RequestCode, trackInfoItemGroupFieldsItem.getTracks());
			}
		}));
		
		t.setAddId(null);
		
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleTextStringId = R.string.track_expense_fill_title;
	}
	
	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.FillVersion2;
	}
	
	@Override
	protected void pushAddEvent() {
		// Posts the values gathered by the fill providers. Only the success message differs from
		// pushModifyEvent, which posts to the same path.
		pushEventSuccessFinish("/drivingreimbursement/approve/add", R.string.sumbit_success, 
				buildHttpValuesByFillProvider());
	}
	
	@Override
	protected void pushModifyEvent() {
		pushEventSuccessFinish("/drivingreimbursement/approve/add", R.string.toast_modify_success, 
				buildHttpValuesByFillProvider());
	}
	
	@Override
	protected void onBuildHttpValues(HashMap<String, String> hm) {
		super.onBuildHttpValues(hm);
	}
	
	@Override
	protected void onAddFieldsItem() {
		// Called before any item is added, so every item below is built with custom fields turned
		// on.
		this.setUseCustomFields();
		new BlankFieldsItem().addToBuild(this);
		
		// A required field (setCanEmpty(false)) that opens SelectApplyActivity with the request
		// code the form assigns to this item.
		new SimpleFieldsItem("relation_apply_id", R.string.track_select_apply)
		.setLaunchProvider(new FillActivity.InfoItemLaunchProvider() {
			
			@Override
			public void onLaunch(FillActivity.InfoItemLaunchInfo item, InfoItemAdapter.InfoItem it,
					View anchorView, FillActivity activity) {
				SelectApplyActivity.launchActivityForResult(TrackFreeApplyFillActivity.this, 
						item.mRequestCode);
			}
		})
		.setHttpProvider(new FillActivity.FillDataContextHttpValueProvider() {
			
			@Override
			public void onBuildFillHttpValue(final String httpKey, DataContext dc, Propertys out) {
				// One DataContext becomes three request keys: its id, the type stored as its
				// String item, and its display text.
				out.put("relation_apply_id", dc.getId());
				out.put("relation_apply_type", dc.getItem(String.class));
				out.put("relation_apply_name", dc.showString);
			}
		})
		.setValuesDataContextCreator(new ValuesDataContextCreator() {
			
			@Override
			public DataContext createDataContext(Propertys p) {
				// Rebuilds the field from saved values. For example, relation_apply_id "12" with
				// no relation_apply_name gives a DataContext with id "12", the "unbound" label as
				// text, and relation_apply_type as its item.
				String strName = p.getStringValue("relation_apply_name");
				if(TextUtils.isEmpty(strName)){
					strName = WUtils.getString(R.string.track_unbind_apply);
				}
				DataContext dc = new DataContext(p.getStringValue("relation_apply_id")
						, strName);
				dc.setItem(p.getStringValue("relation_apply_type"));
				return dc;
			}
		})
		.setCanEmpty(false)
		.addToBuild(this);
		
		new BlankFieldsItem().addToBuild(this);
		
		// Not fillable by the user. It starts at id "0" with text "￥0.0", and only the id is sent,
		// under "cost".
		new SimpleFieldsItem(mToastCostId, R.string.track_total_money)
		.setCanFill(false)
		.setDataContext(new DataContext("0", "￥0.0"))
		.setHttpProvider(new FillActivity.FillDataContextHttpValueProvider() {
			
			@Override
			public void onBuildFillHttpValue(final String httpKey, DataContext dc, Propertys out) {
				out.put("cost", dc.getId());
			}
		})
		.setValuesDataContextCreator(new ValuesDataContextCreator() {
			
			@Override
			public DataContext createDataContext(Propertys p) {
				// The stored cost is used both as the id and, with a "￥" prefix, as the text. For
				// example, "35.5" becomes id "35.5" and text "￥35.5".
				String strCost = p.getStringValue("cost");
				return new DataContext(strCost, "￥" + strCost);
			}
		})
		.addToBuild(this);
		
		// The track group is kept in a field so that the tab button and onSetDraftOrModifyData can
		// reach it. Its third argument is an empty string.
		trackInfoItemGroupFieldsItem = new TrackInfoItemGroupFieldsItem(
				"mingxi", Add_MingXi_RequestCode, "");
		trackInfoItemGroupFieldsItem.setCanEmpty(true).setValuesDataContextCreator(
				new ValuesDataContextCreator() {
					
					@Override
					public DataContext createDataContext(Propertys p) {
						// Ignores the saved values and always returns a bare "mingxi" context. The
						// group's tracks come from setTracks instead.
						return new DataContext("mingxi");
					}
				}).addToBuild(this);
		
		new BlankFieldsItem().addToBuild(this);
		// Flags passed to OrgActivity for the cc picker: selection mode, multiple choice and
		// "need_all".
		Bundle b = new Bundle();
		b.putBoolean("choose", true);
		b.putBoolean("multichoose", true);
		b.putBoolean("need_all", true);
		
		// Optional recipients, placed at the bottom of the form. Saved values are read from
		// "cc_to_list" using "uid" and "user_name", and the selection is sent under "cc_to".
		new SimpleFieldsItem("cc_to", com.garbenor.waiqing.ui.common_module.R.string.clientmanage_client_chaosong_man)
			.setCanFill(true)
			.setValuesDataContextCreator(new UserAndDeptValuesDataContextCreator("cc_to_list", "", "uid", "user_name"))
			.setFillInfoBuilder(new FillActivity.FillInfoBuilder().launchProvider(
					new FillActivity.LaunchActivityInfoItemLaunchProvider(OrgActivity.class).setBundle(b))
				    .httpProvider(new UserAndDeptFillDataContextToHttpProvider("cc_to", ""))
				    .canEmpty(true))
			.addToBuildBottom(this);
		
		new ApprovalFieldsItem("approval_id").addToBuildBottom(this);
		// Links the cost field and the track group by their keys, "cost_money" and "mingxi".
		this.getCustomFieldsHandler().addRelationIds(mToastCostId,"mingxi");
		
	}
	
	@Override
	protected void onSetDraftOrModifyData(Serializable s) {
		super.onSetDraftOrModifyData(s);
		// Other data types go only to super. For a TrackExpenseDetailDTO, the group takes
		// driving_record_list, and both track editing and subsidy editing are turned off.
		if(s instanceof TrackExpenseDetailDTO){
			TrackExpenseDetailDTO trackExpenseDetailDTO = (TrackExpenseDetailDTO)s;
			trackInfoItemGroupFieldsItem.setTracks(trackExpenseDetailDTO.driving_record_list);
			trackInfoItemGroupFieldsItem.setCanEdit(false);
			trackInfoItemGroupFieldsItem.setEditSubsidy(false);
		}
	}
	
}
