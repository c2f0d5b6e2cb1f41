/*
 * Shows a list of promotions loaded through the "/sales/promotion" runner and draws each row with
 * its server summary or, if none has been filled, a locally saved summary draft. onCreate
 * registers the load runner and an add-or-modify handler, listens for summary, add-draft and
 * delete-draft events, and then reads every PromotionSummary draft from the database on a
 * background thread into mMapIdToDraft. The adapter's getView checks that map to choose, for each
 * row, between the summary block and the fill-summary button. onEventRunEnd keeps the map and the
 * loaded items in step with later events and redraws the list after each change. Row buttons carry
 * their promotion or summary as a view tag, which onClick reads to open the matching edit screen.
 */
package com.garbenor.waiqing.ui.promotion.promotionmanage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.AddOrModifyActivityEventHandler;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.activity.fun.SimpleItemAdapter;
import com.garbenor.waiqing.ui.a.draft.Draft;
import com.garbenor.waiqing.ui.a.draft.DraftManager;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.promotion.Promotion;
import com.garbenor.waiqing.ui.promotion.Promotion.PromotionSummary;
import com.garbenor.waiqing.utils.OffsetImageSpan;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.ExpandableTextView;

import it.sephiroth.android.library.widget.HListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class PromotionManageActivity extends ListItemActivity<Promotion>{
	
	/**
	 * Maps a promotion id to its saved summary draft. It stays null until the background read
	 * finishes, and every reader checks for null, so rows drawn before then show no draft.
	 */
	private Map<String, PromotionSummary> mMapIdToDraft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The code string must equal the one returned by onGetLoadEventCode, or the list load
        // would find no runner.
        mEventManager.registerEventRunner("/sales/promotion", new SimpleGetListRunner("/sales/promotion", Promotion.class));
        // The handler is built on mSetAdapter, so this line must come after super.onCreate, where
        // the adapter is available.
        registerActivityEventHandlerEx("/sales/promotionadd",new AddOrModifyActivityEventHandler(mSetAdapter, Promotion.class));
        
        addAndManageEventListener("/sales/promotionsumma");
        addAndManageEventListener(WQEventCode.Notify_AddDraft);
        addAndManageEventListener(WQEventCode.Notify_DeleteDraft);
        
        // load saved summary drafts, keyed by promotion id
        new AsyncTask<Void, Void, Map<String, PromotionSummary>>(){

			@Override
			protected Map<String, PromotionSummary> doInBackground(Void... params) {
				// Draft ids are used as map keys and getView looks them up by promotion id, so
				// each draft id must be the id of its promotion; if two drafts share an id, the
				// later one read replaces the earlier.
				List<Draft<PromotionSummary>> draft_list = XDB.getInstance().readAll(
						DraftManager.getTableName(Promotion.PromotionSummary.class),true);
				Map<String, PromotionSummary> ret = new HashMap<String, PromotionSummary>();
				for(Draft<PromotionSummary> draft : draft_list){
					ret.put(draft.getId(), draft.toItem(Promotion.PromotionSummary.class));
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Map<String, PromotionSummary> result) {
				// Runs on the UI thread and replaces the map in one step, then redraws so rows
				// already on screen pick up their drafts.
				mMapIdToDraft = result;
				mSetAdapter.notifyDataSetChanged();
			}
        	
        }.execute();
    }
    
    @Override
    public void onBuildHttpValues(HashMap<String, String> map) {
    	super.onBuildHttpValues(map);
    	// Put after the base values, so it overrides any is_inspection value the superclass added.
    	map.put("is_inspection", "0");
    }

    @Override
    protected SetBaseAdapter<Promotion> onCreateSetAdapter() {
    	return new PromotionManageAdapter();
    }
	
	protected class PromotionManageAdapter extends SimpleItemAdapter<Promotion> implements View.OnClickListener{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PromotionViewHolder holder = null;
			if(convertView == null){
				// Only a new row view is inflated, bound and given click listeners; recycled views
				// keep their holder and listeners through the tag.
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.promotion_adapter_manager);
				holder = new PromotionViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				
				holder.mTextViewModifyPromotion.setOnClickListener(this);
				holder.mTextViewModifySummary.setOnClickListener(this);
				holder.mTextViewFillSummary.setOnClickListener(this);
				convertView.setTag(holder);
			}else{
				holder = (PromotionViewHolder) convertView.getTag();
			}
			Promotion promotion = getItem(position);
			Context context = parent.getContext();
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// The "#" at index 0 is only a placeholder that the image span covers with the status
			// tag. For example, status 2 draws the progress tag, then a space, then the name.
			ssb.append("#");
			ssb.setSpan(new OffsetImageSpan(context, getStatusDrawable(promotion.status), 1)
					.setYOffset(SystemUtils.dipToPixel(context, 1)), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(" ");
			ssb.append(promotion.name);
			holder.mTextViewName.setText(ssb);
			holder.mTextViewTime.setText(promotion.getShowTime());
			holder.mTextViewBudget.setText(context.getString(R.string.promotion_budget_s, promotion.budget));
			WUtils.updatePhotosHListView(holder.mHListViewProPhotos, promotion.pics);
			holder.mTextViewChargePerson.setText(context.getString(
					R.string.promotion_chargeperson_s, promotion.charge_uname));
			holder.mTextViewCreatePerson.setText(context.getString(R.string.promotion_createperson, promotion.uname));
			
			// Editing the promotion is offered only to its creator, only when promotion_edit is
			// set, and not at status 3, the status shown with the end tag.
			if(IMKernel.isLocalUser(promotion.uid) && promotion.promotion_edit
					 && promotion.status != 3){
				holder.mTextViewModifyPromotion.setVisibility(View.VISIBLE);
				holder.mTextViewModifyPromotion.setTag(promotion);
			}else
				holder.mTextViewModifyPromotion.setVisibility(View.GONE);
			
			PromotionSummary summary = promotion.mSummary;
			PromotionSummary draft = null;
			if(mMapIdToDraft != null)
				draft = mMapIdToDraft.get(promotion.getId());
			// A filled server summary wins over a draft; the draft replaces it only when has_fill
			// is false. mSummary is read without a null check, so each promotion must carry one.
			if(summary.has_fill || draft != null){
				if(!summary.has_fill)
					summary = draft;
				// Two collapsed lines when the summary block is shown, six when it is hidden.
				holder.mTextViewInfo.setMaxCollapsedLines(2);
				
				holder.mViewFillSummary.setVisibility(View.VISIBLE);
				holder.mTextViewFillSummary.setVisibility(View.GONE);
				holder.mViewSummary.setVisibility(View.VISIBLE);
				// After the swap, has_fill false means the draft is being shown, so its title gets
				// the draft marker in front.
				if(summary.has_fill){
					holder.mTextViewSummaryName.setText(R.string.promotion_summary);
				}else{
					SpannableStringBuilder draft_ssb = WUtils.buildDraftShowString();
					draft_ssb.append(parent.getContext().getString(R.string.promotion_summary));
					holder.mTextViewSummaryName.setText(draft_ssb);
				}
				// Amounts are shown as "¥" plus the value the getter returns, with no formatting
				// added.
				holder.mTextViewTotalSales.setText("¥"+summary.getSale_price());
				holder.mTextViewSalesCost.setText("¥"+summary.getPromotion_price());
				
				// Each of the three text sections is hidden when its text is null or empty;
				// otherwise it shows a coloured label followed by the text.
				if(TextUtils.isEmpty(summary.sale_info)){
					holder.mTextViewSalesSituation.setVisibility(View.GONE);
				}else{
					holder.mTextViewSalesSituation.setVisibility(View.VISIBLE);
					holder.mTextViewSalesSituation.setText(buildTextShowString(
							context.getString(R.string.promotion_salesituation)+":", 
							summary.sale_info));
				}
				
				if(TextUtils.isEmpty(summary.largess_info)){
					holder.mTextViewGiftSituation.setVisibility(View.GONE);
				}else{
					holder.mTextViewGiftSituation.setVisibility(View.VISIBLE);
					holder.mTextViewGiftSituation.setText(buildTextShowString(
							context.getString(R.string.promotion_giftsituation)+":", 
							summary.largess_info));
				}
				
				if(TextUtils.isEmpty(summary.summary)){
					holder.mTextViewSalesSummary.setVisibility(View.GONE);
				}else{
					holder.mTextViewSalesSummary.setVisibility(View.VISIBLE);
					holder.mTextViewSalesSummary.setText(buildTextShowString(
							context.getString(R.string.promotion_summary)+":", 
							summary.summary));
				}
				
				WUtils.updatePhotosHListView(holder.mHListViewSumPhotos, summary.summary_pics);
				
				// The charge person may change a summary marked summary_edit, and anyone may open
				// a draft. The tag is the summary actually shown, server or draft.
				if((summary.summary_edit && IMKernel.isLocalUser(promotion.charge_uid))
						|| summary.isDraft()){
					holder.mTextViewModifySummary.setVisibility(View.VISIBLE);
					holder.mTextViewModifySummary.setTag(summary);
				}else
					holder.mTextViewModifySummary.setVisibility(View.GONE);
			}else{
				// No server summary and no draft: only the charge person sees the fill-summary
				// button.
				holder.mTextViewInfo.setMaxCollapsedLines(6);
				if(IMKernel.isLocalUser(promotion.charge_uid)){
					holder.mViewFillSummary.setVisibility(View.VISIBLE);
					holder.mTextViewFillSummary.setVisibility(View.VISIBLE);
					// The button stays clickable in both styles. Only status 3 gets the blue
					// style, and onClick opens the fill screen only for that status.
					if(promotion.status == 3){
						SystemUtils.setTextColorResId(holder.mTextViewFillSummary, R.color.blue);
						holder.mTextViewFillSummary.setCompoundDrawablesWithIntrinsicBounds(R.drawable.promotion_icon_edit, 0, 0, 0);
					}else{
						SystemUtils.setTextColorResId(holder.mTextViewFillSummary, R.color.gray);
						holder.mTextViewFillSummary.setCompoundDrawablesWithIntrinsicBounds(R.drawable.promotion_icon_edit_d, 0, 0, 0);
					}
				}else{
					holder.mViewFillSummary.setVisibility(View.GONE);
					holder.mTextViewFillSummary.setVisibility(View.GONE);
				}
				// Tagged even when hidden, so the tag always matches the current row after
				// recycling.
				holder.mTextViewFillSummary.setTag(promotion);
				holder.mViewSummary.setVisibility(View.GONE);
			}
			holder.mTextViewInfo.setText(promotion.explain);
			
			return convertView;
		}
		
		/**
		 * Builds "label content" with just the label coloured normal_black. For example, "Sales:"
		 * and "good" give "Sales: good" with characters 0 to 5 coloured.
		 */
		public SpannableStringBuilder buildTextShowString(String left, String content){
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(left);
			int len = ssb.length();
			ssb.setSpan(new ForegroundColorSpan(XApplication.getApplication().getResources().getColor(R.color.normal_black)),
					0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(" ");
			ssb.append(content);
			return ssb;
		}

		@Override
		public void onClick(View v) {
			// A single listener serves three buttons in every row, so the view id tells which
			// action was pressed.
			if(v.getId() == R.id.tvFillSummary){
				Promotion promotion = (Promotion) v.getTag();
				// Status 3 opens the fill screen with the promotion id; any other status only
				// shows the promotion_not_finish dialog.
				if(promotion.status == 3){
					SystemUtils.launchIDActivity(mActivity, PromotionManageFillSummaryActivity.class, promotion.getId());
				}else{
					mActivity.showYesNoDialog(R.string.ok, 0, R.string.promotion_not_finish, null);
				}
			}else if(v.getId() == R.id.tvModifyPromotion){
				Promotion promotion = (Promotion) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", promotion);
				SystemUtils.launchActivity(mActivity, PromotionManageFillActivity.class, bundle);
			}else if(v.getId() == R.id.tvModifySummary){
				Promotion.PromotionSummary summary = (Promotion.PromotionSummary) v.getTag();
				Bundle bundle = new Bundle();
				// The key tells the fill screen what it got: a filled summary goes under "data", a
				// draft under "draft".
				if(summary.has_fill){
					bundle.putSerializable("data", summary);
				}else{
					bundle.putSerializable("draft", summary);
				}
				SystemUtils.launchActivity(mActivity, PromotionManageFillSummaryActivity.class, bundle);
			}
		}
		
	}
	
	/**
	 * Maps status 1, 2 and 3 to the start, progress and end tags. Any other value returns 0, so
	 * the name then gets no status image.
	 */
	public static int getStatusDrawable(int status){
	     int resId = 0;
	     switch (status) {
	     case 1:
	          resId = R.drawable.promotion_tag_start;
	          break;
	     case 2:
	          resId = R.drawable.promotion_tag_progress;
	          break;
	     case 3:
	          resId = R.drawable.promotion_tag_end;
	          break;
        }
        return resId;
    }
	
	/**
	 * Each field is filled by FinalActivity.initInjectedView from the layout view whose id name
	 * matches its idString.
	 */
	private static class PromotionViewHolder{
		@ViewInject(idString="tvName")
		public TextView mTextViewName;
		
		@ViewInject(idString="tvTime")
		public TextView mTextViewTime;
		
		@ViewInject(idString="tvBudget")
		public TextView mTextViewBudget;
		
		@ViewInject(idString="proPhotos")
		public HListView mHListViewProPhotos;
		
		@ViewInject(idString="tvChargePerson")
		public TextView mTextViewChargePerson;
		
		@ViewInject(idString="tvCreatePerson")
		public TextView mTextViewCreatePerson;
		
		@ViewInject(idString="tvModifyPromotion")
		public TextView mTextViewModifyPromotion;
		
		@ViewInject(idString="tvModifySummary")
		public TextView mTextViewModifySummary;
		
		@ViewInject(idString="tvFillSummary")
		public TextView mTextViewFillSummary;
		
		@ViewInject(idString="tvInfo")
		public ExpandableTextView mTextViewInfo;
		
		@ViewInject(idString="tvSummaryName")
		public TextView mTextViewSummaryName;
		
		@ViewInject(idString="tvTotalSales")
		public TextView mTextViewTotalSales;
		
		@ViewInject(idString="tvSalesCost")
		public TextView mTextViewSalesCost;
		
		@ViewInject(idString="tvSalesSituation")
		public ExpandableTextView mTextViewSalesSituation;

		@ViewInject(idString="tvGiftSituation")
		public ExpandableTextView mTextViewGiftSituation;
		
		@ViewInject(idString="tvSalesSummary")
		public ExpandableTextView mTextViewSalesSummary;
		
		@ViewInject(idString="sumPhotos")
		public HListView mHListViewSumPhotos;
		
		@ViewInject(idString="viewFillSummary")
		public View mViewFillSummary;
		
		@ViewInject(idString="viewSummary")
		public View mViewSummary;
	}

	@Override
	public void onEventRunEnd(Event event) {
		// Draft events are handled here without calling the superclass. They are dropped while
		// mMapIdToDraft is still null.
		if(event.getEventCode() == WQEventCode.Notify_AddDraft){
			PromotionSummary summary = event.findParam(PromotionSummary.class);
			if(summary != null && mMapIdToDraft != null){
				mMapIdToDraft.put(summary.getId(), summary);
				mSetAdapter.notifyDataSetChanged();
			}
		}else if(event.getEventCode() == WQEventCode.Notify_DeleteDraft){
			// Removing a null or unknown id leaves the map unchanged, but the list is still
			// redrawn.
			String id = event.findParam(String.class);
			if(mMapIdToDraft != null){
				mMapIdToDraft.remove(id);
				mSetAdapter.notifyDataSetChanged();
			}
		}else{
			// Other events go to the base class first. A successful summary result then replaces
			// mSummary on the first loaded promotion with the same id, and the loop stops there.
			super.onEventRunEnd(event);
			if(event.isEventCode("/sales/promotionsumma") && event.isSuccess()){
				PromotionSummary summary = event.findReturnParam(PromotionSummary.class);
				for(Promotion promotion : mSetAdapter.getAllItem()){
					if(promotion.getId().equals(summary.getId())){
						promotion.mSummary = summary;
						mSetAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	@Override
	public String onGetLoadEventCode() {
		// Must stay equal to the code registered for the SimpleGetListRunner in onCreate.
		return "/sales/promotion";
	}

}
