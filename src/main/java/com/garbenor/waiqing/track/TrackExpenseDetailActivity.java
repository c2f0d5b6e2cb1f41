/*
 * Shows the detail page of one driving-reimbursement approval under function id "109", built as a
 * list of custom field rows: a linked application row, a total-money row with an optional
 * corrected amount and reason, and a group of track detail rows. onUpdateUI stores the loaded
 * record in detailDTO and sets the status image. Both the money row's view and onUpdateBaseItem
 * read detailDTO, so they depend on that assignment. Editing a total or a single track opens a
 * dialog that pushes a "/drivingreimbursement/approve/fixMoney" event. A successful result shows a
 * toast and reloads the page through the pull-to-refresh plugin.
 */
package com.garbenor.waiqing.track;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.TrackEventCode;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.track.activity.TrackFreeApplyFillActivity;
import com.garbenor.waiqing.track.dialog.EditTrackMoneyDialog;
import com.garbenor.waiqing.track.entity.TrackExpenseDetailDTO;
import com.garbenor.waiqing.track.fields.TrackInfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.fieldsitem.BlankFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalDetailActivity;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsDetailActivityPlugin;
import com.garbenor.waiqing.ui.approval.ApprovalItemBase;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.ApprovalRefreshListView;

import java.util.HashMap;

public class TrackExpenseDetailActivity extends ApprovalDetailActivity{
	
	/**
	 * Key of the track detail group row. onUpdateBaseItem uses it to look the group up, and it is
	 * also passed to addRelationIds.
	 */
	public static final String mMingXiId = "mingxi";
	
	/**
	 * Key of the total-money row. onUpdateBaseItem updates that row by the literal "cost_money",
	 * which equals this value.
	 */
	public static final String mToastCostId = "cost_money";
	
	/**
	 * Opens the detail page for one approval id, tagged with function id "109", the same id
	 * TrackExpenseFunctionConfiguration registers.
	 */
	public static void launch(BaseActivity activity,String id){
		Bundle bundle = new Bundle();
		bundle.putSerializable("id", id);
		bundle.putString("fun_id", "109");
		SystemUtils.launchActivityClearTop(activity, TrackExpenseDetailActivity.class, bundle);
	}
	
	private TrackExpenseDetailDTO detailDTO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsHideViewFirstLoad(true);
		super.onCreate(savedInstanceState);
		registerPlugin(this);
		// getModifyEventCode returns "", so this binding never runs here.
		if(!TextUtils.isEmpty(getModifyEventCode())){
			bindUpdateEventCode(getModifyEventCode());
		}
		// An add event on this path triggers a pull-to-refresh reload of the page.
		registerActivityEventHandlerEx("/drivingreimbursement/approve/add", new RefreshActivityEventHandler(mPullToRefreshPlugin));
		// Approve actions run through the shared AgreeRunner with the same path that
		// getApproveEventCode returns.
		mEventManager.registerEventRunner(getApproveEventCode(), new ApprovalFieldsDetailActivityPlugin.AgreeRunner("/drivingreimbursement/approve/approve"));
		// The status image is also handed to the list when the refresh view is an
		// ApprovalRefreshListView.
		mIvStatus = (ImageView) findViewById(com.garbenor.waiqing_core.R.id.activity_simple_pulltorefresh_with_status_iv_status);
		if(mPullToRefreshPlugin.getRefreshView() instanceof ApprovalRefreshListView){
			((ApprovalRefreshListView)mPullToRefreshPlugin.getRefreshView()).setIvApproval(mIvStatus);
		}
		
		// TRACK_EDIT_MONEY events are handled in onEventRunEnd as a money edit for one track.
		addAndManageEventListener(TrackEventCode.TRACK_EDIT_MONEY);
	}

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleText = null;
		baseAttribute.mTitleTextStringId = R.string.track_expense_detail_title;
		baseAttribute.mActivityLayoutId = com.garbenor.waiqing_core.R.layout.activity_simple_pulltorefresh_with_status;
	}
	
	@Override
	public void onAddFieldsItem() {
		// Resulting row order: blank, linked application, blank, total money, track group, blank.
		setUseCustomFields();
		new BlankFieldsItem().addToBuild(this);
		new SimpleFieldsItem("relation_apply_id", R.string.track_select_apply)
				.setValuesDataContextCreator(new ValuesDataContextCreator() {
					
					@Override
					public DataContext createDataContext(Propertys p) {
						DataContext dc = null;
						// A relation id above zero means an application is linked, and the row
						// shows relation_data_str. A missing id or 0 shows the unbound text
						// instead.
						if(p.getIntValue("relation_apply_id", 0) > 0){
							dc = new DataContext("relation_apply_id", p.getStringValue("relation_data_str"));
						}else{
							dc = new DataContext("relation_apply_id", WUtils.getString(R.string.track_unbind_apply));
						}
						// The whole record rides along on the context so the row view can read the
						// relation type and id when clicked.
						dc.setValue("data", p);
						return dc;
					}
				}).setInfoItemViewProvider(new InfoItemAdapter.FillItemViewProvider() {
					
					@Override
					public View getView(int position, InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent,
							InfoItemAdapter adapter) {
						// A fresh view is inflated on every call and convertView is not reused.
						View v = SystemUtils.inflate(parent.getContext(), R.layout.view_track_field_apply);
						SimpleViewHolder holder = new SimpleViewHolder(v);
						// Required rows draw their name in a fixed ARGB color. Other rows use the
						// normal black resource.
						holder.setTextColorValue(R.id.tvName, (item.isMustFit() ? 0xffda674c : WUtils.getColor(R.color.normal_black)));
						holder.setText(R.id.tvName, item.mName);
						holder.setText(R.id.tvInfo, item.mInfo);
						final Propertys p = (Propertys) item.mDataContext.getValue("data");
						
						// Only a row with a linked application gets a click handler.
						if(p.getIntValue("relation_apply_id", 0) > 0){
							v.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									String type = p.getStringValue("relation_apply_type");
									String id = p.getStringValue("relation_apply_id");
									// Relation type "1" opens the detail page of function "3". Any
									// other type opens function "106". Both pass the relation id.
									if(type.equals("1")){
										Bundle bundle = new Bundle();
										bundle.putSerializable("id", id);
										FunUtils.launchDetailActivity(TrackExpenseDetailActivity.this, "3", bundle);
									}else{
										Bundle bundle = new Bundle();
										bundle.putSerializable("id", id);
										FunUtils.launchDetailActivity(TrackExpenseDetailActivity.this, "106", bundle);
									}
								}
							});
						}
						return v;
					}
				}).addToBuild(this);
		new BlankFieldsItem().addToBuild(this);
		new SimpleFieldsItem(mToastCostId, R.string.track_total_money).setValuesDataContextCreator(new ValuesDataContextCreator() {

			@Override
			public DataContext createDataContext(Propertys p) {
				// The row's display string is the original "cost", and the record is kept as the
				// item so the view can read the correction fields.
				DataContext dc = new DataContext("mToastCostId",p.getStringValue("cost"));
				dc.setItem(p);
				return dc;
			}
		}).setInfoItemViewProvider(new InfoItemAdapter.FillItemViewProvider() {

			@Override
			public View getView(int position, InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent,
					InfoItemAdapter adapter) {
				// showTop decides whether the reason line is visible. It is set by either a
				// correction amount or a reason.
				boolean showTop =false;
				Propertys p = item.mDataContext.getItem(Propertys.class);
				// A fix_cost of zero or more is treated as a corrected amount.
				float cost = p.getFloatValue("fix_cost");
				String reseaon  = p.getStringValue("fix_cost_reason");
				// A recycled row view is reused, so every field that varies must be set again
				// below.
				if(null==convertView){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.view_track_field_money);
				}
				SimpleViewHolder holder = new SimpleViewHolder(convertView);
				holder.setText(R.id.tvName, item.mName);
				holder.setText(R.id.tvRelMoney, "￥"+item.mDataContext.showString);
				// With a correction, the main amount shows fix_cost through track_money_origin,
				// and "￥" plus the original cost moves to tvOriMoney with a strikethrough. For
				// example, cost "120" with fix_cost 100 shows 100 formatted and "￥120" crossed
				// out.
				if(cost>=0){
					showTop = true;
					holder.setText(R.id.tvRelMoney, getString(R.string.track_money_origin,cost));
					SpannableString originMoneyssp = new SpannableString("￥"+item.mDataContext.showString);
					originMoneyssp.setSpan(new StrikethroughSpan(), 0, ("￥"+item.mDataContext.showString).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.setText(R.id.tvOriMoney,originMoneyssp);


				}
				if(!TextUtils.isEmpty(reseaon)){
					holder.setText(R.id.tvReseaon,WUtils.getString(R.string.track_money_change_reseaon,reseaon));
					showTop = true;
				}
				holder.setVisible(R.id.tvReseaon,showTop) ;
				// When editing is allowed, the edit icon and both amount texts open the dialog
				// with fix type "1" for the whole approval (mId). Otherwise only the icon is
				// hidden.
				if(detailDTO.canEditMoney()){
					convertView.findViewById(R.id.ivEdit).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							editMoney("1", mId);
						}
					});
					convertView.findViewById(R.id.tvOriMoney).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							editMoney("1", mId);
						}
					});
					convertView.findViewById(R.id.tvRelMoney).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							editMoney("1", mId);

						}
					});
				}else{
					convertView.findViewById(R.id.ivEdit).setVisibility(View.GONE);
				}
				return convertView;
			}
		}).addToBuild(this);
		new TrackInfoItemGroupFieldsItem(mMingXiId, 0).addToBuild(this);
		new BlankFieldsItem()
			.addToBuild(this);
		addCommonAdapter();
		getCustomFieldsHandler().addRelationIds(mToastCostId,mMingXiId);

	}

	@Override
	protected void onUpdateBaseItem(BaseItem item) {
		super.onUpdateBaseItem(item);
		((TrackInfoItemGroupFieldsItem)getFieldsItem(mMingXiId)).setTracks(detailDTO.driving_record_list);
		((TrackInfoItemGroupFieldsItem)getFieldsItem(mMingXiId)).setCanEdit(detailDTO.canEditMoney());
		final Propertys p = item.mPropertys;
		// Rebuilds the money context the same way the row's creator does, so the row redraws with
		// the newly loaded cost and correction fields.
		DataContext dc = new DataContext("mToastCostId",p.getStringValue("cost"));
		dc.setItem(p);
		updateItem("cost_money",dc);
	}
	
	@Override
	public void onUpdateUI(ApplyItem applyItem) {
		// The loaded item must be a TrackExpenseDetailDTO. It is kept for the money row, the track
		// group and getApprovalItem.
		detailDTO = (TrackExpenseDetailDTO) applyItem;
		// Status "1", status "2" and any other value each select a different status drawable.
		if(applyItem.status.equals("1")){
			mIvStatus.setImageResource(com.garbenor.waiqing_core.R.drawable.attendance_yitongguo);
		}else if(applyItem.status.equals("2")){
			mIvStatus.setImageResource(com.garbenor.waiqing_core.R.drawable.attendance_daishenpi);
		}else{
			mIvStatus.setImageResource(com.garbenor.waiqing_core.R.drawable.attendance_weitongguo);
		}
		
	}

	@Override
	protected Class<?> getFillActivityClass(Bundle bundle) {
		// Every fill or edit uses TrackFreeApplyFillActivity, whatever the bundle holds.
		return TrackFreeApplyFillActivity.class;
	}

	@Override
	public String getApproveEventCode() {
		return "/drivingreimbursement/approve/approve";
	}

	@Override
	public ApprovalItemBase getApprovalItem() {
		return detailDTO;
	}

	@Override
	public String getDeleteEventCode() {
		return null;
	}

	@Override
	public String getDetailEventCode() {
		return "/drivingreimbursement/approve/detail";
	}

	@Override
	public String getModifyEventCode() {
		return "";
	} 
	
	private ImageView mIvStatus;

	/**
	 * fix_type "1" comes from the total row with id mId, and "2" comes from a track edit event
	 * with that track's id. approve_id is always mId.
	 */
	private void editMoney(final String fix_type,final String id){
		final HashMap<String, String> params = new HashMap<>();
		params.put("fix_type",fix_type);
		params.put("approve_id",mId);
		params.put("id",id);
		final EditTrackMoneyDialog dialog = new EditTrackMoneyDialog(this);
		dialog.setListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				String money = ((EditText)dialog.findViewById(R.id.etInputMoney)).getText().toString();
				try {
					// Only checks that the text parses as a float. For example, "12.5" passes,
					// while "" or "abc" shows the invalid-money toast and leaves the dialog open.
					Float.valueOf(money);
				}catch (NumberFormatException e){
					mToastManager.show(R.string.track_money_unaviliable);
					return ;
				}
				String reseaon = ((EditText)dialog.findViewById(R.id.etInputReason)).getText().toString();
				// An empty reason also keeps the dialog open with a toast.
				if(TextUtils.isEmpty(reseaon)){
					mToastManager.show(R.string.track_reason_unaviliable);
					return ;
				}
				// The raw input text is sent, not the parsed float. The params map is shared
				// across clicks, so a retry overwrites these two keys.
				params.put("fix_cost",money);
				params.put("fix_cost_reason",reseaon);
				pushEvent("/drivingreimbursement/approve/fixMoney", new Object[]{params});
				// The dialog is dismissed only after the event has been pushed.
				dialogInterface.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// On success the page reloads so the new amounts and reason appear. A failed fix shows
		// nothing here.
		if(event.isEventCode("/drivingreimbursement/approve/fixMoney")){
			if(event.isSuccess()){
				mToastManager.show(R.string.toast_modify_success);
				mPullToRefreshPlugin.startRefresh();
			}
		}else if(event.getEventCode() == TrackEventCode.TRACK_EDIT_MONEY){
			// The event's first parameter is the Track being edited, and its id is used as the
			// target of a fix type "2" edit.
			editMoney("2",((Track) event.getParamAtIndex(0)).getId());
		}

	}
	
}
