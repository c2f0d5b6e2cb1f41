/*
 * Builds the bottom sheet on the track detail screen, with a summary tab showing mileage, money,
 * subsidy, times, addresses and cost records, and a second tab listing the sign records made along
 * the route. onAttachActivity sets up the sheet, the list sections and the click handlers, and
 * registers a handler for the sign-edit event; that handler calls refresh, which requests the
 * record detail, and onEventRunEnd replaces the list rows. setTrackDetailDTO fills both tabs and
 * must run after attachment, because it uses bottomSheet and adapter. setEditSubsidy and
 * setEditCostRecord take effect only if called before setTrackDetailDTO. The tip icons read
 * detailDTO, which is stored only at the end of setTrackDetailDTO.
 */
package com.garbenor.waiqing.track.activity.plugin.trackdetail;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.garbenor.adapter.BlankAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.RoundAngleSquareImageView;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.track.Adapter.CostAdapter;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.TrackDetailActivity;
import com.garbenor.waiqing.track.TrackUtil;
import com.garbenor.waiqing.track.activity.RemarkFillActivity;
import com.garbenor.waiqing.track.entity.ByWayDTO;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoLookLaunchUtils;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionFillActivity;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionUtils;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.TimeUtils;
import com.garbenor.waiqing.utils.WUtils;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for the two tabs, the tip icons and the edit icon, and as the
 * listener for results of the detail request sent by refresh.
 */
public class TrackDetailAcitivtyTabsPlugin extends ActivityPlugin<TrackDetailActivity> implements View.OnClickListener, EventManager.OnEventListener {
    private ListView list;
    private ByWayAdapter adapter;
    BottomSheetLayout bottomSheet;
    /**
     * Assigned as the last step of setTrackDetailDTO and read by the tip branches of onClick.
     */
    private TrackDetailDTO detailDTO;
    private List<TrackDetailDTO.CostRecord> costRecordList;
    /**
     * Read only when setTrackDetailDTO builds a new CostAdapter, so changing it later does not
     * affect a cost list that is already shown.
     */
    private boolean isEditCostRecord = false;
    /**
     * Decides whether setTrackDetailDTO shows the subsidy edit row.
     */
    private boolean isEditSubsidy = false;

    @Override
    protected void onAttachActivity(TrackDetailActivity activity) {
        super.onAttachActivity(activity);

        DisplayMetrics dm = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        bottomSheet = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
        // Peek offset is screen height minus map height plus 60dp. For example, a 1920px screen, a
        // 1000px map and 60dp at density 3 (180px) give 1100px.
        float threeQuatersOfTheSheetHeight = XApplication.getScreenHeight() -  activity.mapHeight() + SystemUtils.dipToPixel(activity,60);
        // Peek and hide use the same translation, so the sheet rests at the same height in both
        // states.
        bottomSheet.setPeekSheetTranslation(threeQuatersOfTheSheetHeight);
        bottomSheet.setHideSheetTranslation(threeQuatersOfTheSheetHeight);
        View view = LayoutInflater.from(activity).inflate(R.layout.view_track_detail_tabs, bottomSheet, false);
        bottomSheet.showWithSheetView(view);
        list = (ListView) bottomSheet.findViewById(R.id.list);
        // The list holds the sign records first, then a blank 55dp section, so it always ends with
        // that much empty space.
        SectionAdapter sectionAdapter = new SectionAdapter();
        sectionAdapter.addSection(adapter = new ByWayAdapter(mActivity));
        sectionAdapter.addSection(new BlankAdapter(SystemUtils.dipToPixel(mActivity, 55)));
        list.setAdapter(sectionAdapter);
        bottomSheet.findViewById(R.id.tab1).setOnClickListener(this);
        bottomSheet.findViewById(R.id.tab2).setOnClickListener(this);
        // Summary and list both start hidden. One is shown only when a tab is selected, which
        // setTrackDetailDTO does by selecting tab1.
        bottomSheet.findViewById(R.id.summary).setVisibility(View.GONE);
        bottomSheet.findViewById(R.id.list).setVisibility(View.GONE);
        bottomSheet.findViewById(R.id.t_mileage_tip).setOnClickListener(this);
        bottomSheet.findViewById(R.id.t_cost_tip).setOnClickListener(this);
        bottomSheet.findViewById(R.id.iv_subsidy_tip).setOnClickListener(this);
        bottomSheet.findViewById(R.id.iv_edit).setOnClickListener(this);

        // After a sign record is edited elsewhere, this handler reloads the sign records so the
        // list shows the change.
        mActivity.registerActivityEventHandlerEx("/drivingreimbursement/sign/edit", new BaseActivity.ActivityEventHandler() {
            @Override
            public void onHandleEventEnd(Event event, BaseActivity activity) {
                refresh();
            }
        });
    }

    /**
     * Shows the progress dialog and pushes the detail request for the activity's id. Because this
     * plugin is passed as the listener, the result arrives in onEventRunEnd.
     */
    private void refresh() {
        mActivity.showXProgressDialog();
        Map<String,Object> params = new HashMap<>();
        params.put("id",mActivity.getId());
        AndroidEventManager.getInstance().pushEventEx("/drivingreimbursement/record/detail",this,new Object[]{params});
    }

    @Override
    public void onEventRunEnd(Event event) {
        // The dialog is dismissed whether the request succeeded or failed.
        mActivity.dismissXProgressDialog();
        if(event.isSuccess()){
            // A JSONObject is expected at index 0 with data.sign_record_list. Any parse error is
            // only printed, and the list keeps its old rows.
            JSONObject jsonObject = (JSONObject)event.getReturnParamAtIndex(0);
            try {
                JSONObject data = jsonObject.getJSONObject("data");
                List<ByWayDTO> dtos = JsonParseUtils.parseArrays(data.getJSONArray("sign_record_list"), ByWayDTO.class);
                // Only the list rows are replaced. The count on the second tab is set in
                // setTrackDetailDTO and is not updated here.
                adapter.replaceAll(dtos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders one row per sign record. Tapping a row opens a screen chosen by the record's
     * data_type.
     */
    private class ByWayAdapter extends SetBaseAdapter<ByWayDTO> implements View.OnClickListener {
        private TrackDetailActivity activity;

        public ByWayAdapter(TrackDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SimpleViewHolder holder;
            // A click listener is attached once, when a row view is inflated. A recycled view
            // keeps its listener, and the record it opens comes from the R.id.tag tag set on each
            // bind.
            if (convertView == null) {
                convertView = SystemUtils.inflate(parent.getContext(), R.layout.view_track_byway_record);
                holder = new SimpleViewHolder(convertView);
                convertView.setTag(holder);
                convertView.setOnClickListener(this);
            } else {
                holder = (SimpleViewHolder) convertView.getTag();
            }
            ByWayDTO dto = (ByWayDTO) getItem(position);
            // The row number is 1-based: position 0 shows 1.
            holder.setText(R.id.flag, WUtils.getString(R.string.track_byway_flag, position + 1));
            holder.setText(R.id.time, DateFormatUtils.format(dto.time, DateFormatUtils.getDateFormat("yyyy.MM.dd HH:mm:ss")));
            String address = dto.address;
            if(TextUtils.isEmpty(address)){
                // An empty address falls back to a fixed placeholder text, so the row is never
                // blank.
                address="无位置描述信息";
            }
            holder.setText(R.id.address, address);
            holder.setText(R.id.typeName, dto.getDatatypeStr());
            // Only visibility depends on emptiness; the describe text is set in both cases.
            if(TextUtils.isEmpty(dto.getDescribeStr())){
                holder.setVisible(R.id.describe,false);
            }else{
                holder.setVisible(R.id.describe,true);
            }
            holder.setText(R.id.describe, dto.getDescribeStr());
            // The supplement text is set only when it is non-empty. When hidden, a recycled row
            // may still hold old text, but it is not shown.
            if(TextUtils.isEmpty(dto.remark_supplement)){
                holder.setVisible(R.id.describex,false);
            } else{
                holder.setText(R.id.describex, dto.remark_supplement);
                holder.setVisible(R.id.describex,true);
            }

            HListView photo = (HListView) holder.findView(R.id.sumPhotos);
            photo.setDividerWidth(SystemUtils.dipToPixel(parent.getContext(), 10));
            // Photos appear only for data_type 3 with at least one picture. A recycled row reuses
            // its PicsAdapter and swaps in the new pictures.
            if (dto.data_type == 3&&dto.pics!=null&&dto.pics.size()>0) {
                photo.setVisibility(View.VISIBLE);
                if (photo.getAdapter() == null) {
                    photo.setAdapter(new PicsAdapter(dto.pics));
                } else {
                    ((PicsAdapter)photo.getAdapter()).replaceAll(dto.pics);
                }
            } else {
                photo.setVisibility(View.GONE);
            }

            // Uses the keyed tag, because the plain tag already holds the view holder.
            convertView.setTag(R.id.tag, dto);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            ByWayDTO dto=((ByWayDTO) v.getTag(R.id.tag));
            if (dto.data_type == 2) {
                FunUtils.launchDetailActivity(activity,"8",String.valueOf(dto.data_id));
            } else if (dto.data_type == 1) {
                Bundle bundle = ShopInspectionUtils.buildFillBundle(String.valueOf(dto.pat_cli_id), dto.patrol_time, dto.cli_id, String.valueOf(dto.patrol_uid));
                Bundle bundleX = ShopInspectionUtils.buildPatrolSettingId(bundle,dto.patrol_setting_id);
                SystemUtils.launchActivity(activity,ShopInspectionFillActivity.class,bundleX);
            }else if(dto.data_type==3){
                Bundle bundle=new Bundle();
                bundle.putSerializable("data", dto);
                SystemUtils.launchActivity(activity, RemarkFillActivity.class,bundle);
            }
        }
    }

    /**
     * Fills the summary tab, sets the record count and list rows, then selects the summary tab.
     * Requires onAttachActivity to have run first.
     */
    public void setTrackDetailDTO(TrackDetailDTO detailDTO, List<ByWayDTO> datas) {
        TextView countView = (TextView) bottomSheet.findViewById(R.id.tab2).findViewById(R.id.text);
        // The count shown on the second tab is datas.size().
        countView.setText(mActivity.getString(R.string.track_byway_count, datas.size()));
        adapter.replaceAll(datas);

        SimpleViewHolder holder = new SimpleViewHolder(bottomSheet.findViewById(R.id.summary));
        holder.setText(R.id.t_mileage, TrackUtil.transM2Km(detailDTO.total_distance));
        holder.setText(R.id.tv_origin_subsidy,WUtils.getString(R.string.track_money_origin,detailDTO.subsidy_money));
        // Formats to two decimals, for example 12.5 becomes "12.50". String.format uses the
        // default locale, which may change the decimal separator.
        holder.setText(R.id.t_money, String.format("%.2f", detailDTO.total_money));
        // A non-empty fix_cost that parses to 0 or more overrides the subsidy. For example, "30"
        // shows the fixed amount and strikes through the original; "-1" hides the fixed amount and
        // leaves the original plain.
        if (!TextUtils.isEmpty(detailDTO.fix_cost)&&Float.parseFloat(detailDTO.fix_cost) >= 0) {
            holder.setText(R.id.tv_fix_subsidy,WUtils.getString(R.string.track_money_origin,Float.parseFloat(detailDTO.fix_cost)));
            // Overwrites the text set above for the original subsidy. The strike-through covers
            // the whole string, including the currency sign.
            String  replace = "￥" + detailDTO.subsidy_money;
            SpannableString spanString = new SpannableString(replace);
            StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
            spanString.setSpan(strikethroughSpan, 0, replace.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.setText(R.id.tv_origin_subsidy,spanString);
            holder.setVisible(R.id.tv_fix_subsidy,View.VISIBLE);
        }else{
            holder.setVisible(R.id.tv_fix_subsidy,View.GONE);
        }
        if (TextUtils.isEmpty(detailDTO.fix_cost_reason)) {
            holder.setVisible(R.id.ll_remark,View.GONE);
        }else{
            holder.setText(R.id.tv_remark,detailDTO.fix_cost_reason);
            holder.setVisible(R.id.ll_remark,View.VISIBLE);
        }
        if (isEditSubsidy) {
            holder.setVisible(R.id.rl_edit,View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the edit row's space in the layout.
            holder.setVisible(R.id.rl_edit,View.INVISIBLE);
        }

        // An end_time above 0 shows a range. For a same-day trip, the start uses the full
        // yyyy-MM-dd HH:mm pattern and the end only HH:mm; otherwise both use the full pattern.
        if (detailDTO.end_time > 0) {
            StringBuilder sb;
            // The day comparison is given both times multiplied by 1000, while the formatting
            // calls below get them unscaled.
            if(DateUtils.isDateDayEqual(detailDTO.end_time*1000,detailDTO.start_time*1000)){
                sb = new StringBuilder(String.format("%s - %s", DateFormatUtils.format(detailDTO.start_time, DateFormatUtils.getDateFormat("yyyy-MM-dd HH:mm")), DateFormatUtils.format(detailDTO.end_time, DateFormatUtils.getDateFormat("HH:mm"))));
            }else{
                sb = new StringBuilder(String.format("%s - %s", DateFormatUtils.format(detailDTO.start_time, DateFormatUtils.getDateFormat("yyyy-MM-dd HH:mm")), DateFormatUtils.format(detailDTO.end_time, DateFormatUtils.getDateFormat("yyyy-MM-dd HH:mm"))));
            }
            // Appends the drive label and the total duration inside full-width parentheses.
            sb.append("（" + WUtils.getString(R.string.track_drive) + TimeUtils.getDisTimeShow(detailDTO.total_time_length, false, true) + "）");
            holder.setText(R.id.time,sb);
        } else {
            // With no end time, only the start is shown.
            holder.setText(R.id.time,String.format("%s", DateFormatUtils.format(detailDTO.start_time, DateFormatUtils.getDateFormat("yyyy-MM-dd HH:mm"))) );
        }
        holder.setText(R.id.t_start_address, detailDTO.start_address);
        holder.setText(R.id.t_end_address, detailDTO.end_address);
        if(TextUtils.isEmpty(detailDTO.auto_end_describe)){
            holder.setVisible(R.id.auto_end_describe,View.GONE);
        }else{
            holder.setVisible(R.id.auto_end_describe,View.VISIBLE);
            holder.setText(R.id.auto_end_describe, detailDTO.auto_end_describe);
        }
        // A fresh adapter is built on every call with the edit flag as it is now. Cost records are
        // added only when the list is non-null and non-empty.
        CostAdapter costAdapter=new CostAdapter(R.layout.view_track_cost_item,mActivity,isEditCostRecord);
        RecyclerView recyclerView= (RecyclerView)bottomSheet.findViewById(R.id.ryVi_cost);
        recyclerView.setAdapter(costAdapter);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        if(detailDTO.cost_record_list!=null&&!detailDTO.cost_record_list.isEmpty()){
            costAdapter.addData(detailDTO.cost_record_list);
        }
        // Selects the summary tab by running the same handler a tap would.
        onClick(bottomSheet.findViewById(R.id.tab1));
        // Stored last, so the tip handlers see the data that was most recently shown.
        this.detailDTO=detailDTO;
    }

    /**
     * Horizontal thumbnails with rounded corners. Tapping one opens a photo viewer over all
     * pictures of that record.
     */
    private class PicsAdapter extends SetBaseAdapter<String> implements View.OnClickListener {
        public PicsAdapter(List<String> datas) {
            addAll(datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                RoundAngleSquareImageView view = new RoundAngleSquareImageView(parent.getContext());
                view.setRoundAngle(SystemUtils.dipToPixel(parent.getContext(), 4));
                convertView = view;
                // Each thumbnail is 50dp wide and as tall as its content.
                convertView.setLayoutParams(new AbsHListView.LayoutParams(SystemUtils.dipToPixel(parent.getContext(), 50), ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            ImageView imageView = (ImageView) convertView;
            imageView.setOnClickListener(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String fileName = (String) getItem(position);
            // Loads the thumbnail for the file name, with a default drawable as the placeholder.
            WQApplication.setThumbBitmap(imageView, fileName, com.garbenor.waiqing_core.R.drawable.default_add_photo);
            // The file name is kept as the tag, so onClick can open the viewer at this photo.
            imageView.setTag(fileName);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Passes the tapped file and every item, so the viewer can page through all of them.
            PhotoLookLaunchUtils.launchDetailLookPhotosActivity(mActivity, (String) v.getTag(), getAllItem());
        }
    }

    /**
     * Stores the list; the shown code of this class does not read it.
     */
    public void setCostRecordList(List<TrackDetailDTO.CostRecord> costRecordList) {
        this.costRecordList = costRecordList;
    }

    public void setEditCostRecord(boolean editCostRecord) {
        isEditCostRecord = editCostRecord;
    }

    public void setEditSubsidy(boolean editSubsidy) {
        isEditSubsidy = editSubsidy;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tab1) {
            ((TextView)v.findViewById(R.id.text)).setTextColor(0xff3787d7);
            ((TextView)bottomSheet.findViewById(R.id.tab2).findViewById(R.id.text)).setTextColor(0xff52555e);
            bottomSheet.findViewById(R.id.summary).setVisibility(View.VISIBLE);
            bottomSheet.findViewById(R.id.list).setVisibility(View.GONE);
            ((ViewGroup)v).getChildAt(1).setVisibility(View.VISIBLE);
            ((ViewGroup)bottomSheet.findViewById(R.id.tab2)).getChildAt(1).setVisibility(View.INVISIBLE);
        } else if (v.getId() == R.id.tab2) {
            ((TextView)v.findViewById(R.id.text)).setTextColor(0xff3787d7);
            ((TextView)bottomSheet.findViewById(R.id.tab1).findViewById(R.id.text)).setTextColor(0xff52555e);
            bottomSheet.findViewById(R.id.list).setVisibility(View.VISIBLE);
            bottomSheet.findViewById(R.id.summary).setVisibility(View.GONE);
            ((ViewGroup)v).getChildAt(1).setVisibility(View.VISIBLE);
            ((ViewGroup)bottomSheet.findViewById(R.id.tab1)).getChildAt(1).setVisibility(View.INVISIBLE);

        }else if(v.getId()==R.id.t_mileage_tip){

            // Runs only when distance_analysis is present. Each tap adds a new full-screen overlay
            // to the window's content.
            if(detailDTO.distance_analysis!=null){
                final ViewGroup layout=(ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.view_track_mileage_tip,null,false);
                FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(-1,-1);
                params.gravity=Gravity.CENTER;
                mActivity.getWindow().addContentView(layout,params);

                // A clickable overlay takes touches, so views underneath do not receive them while
                // it is shown.
                layout.setClickable(true);
                layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing detaches the overlay from whatever parent it was added to.
                        ViewGroup groupX = (ViewGroup) layout.getParent();
                        groupX.removeView(layout);
                    }
                });

                SimpleViewHolder holder=new SimpleViewHolder(layout);
                // Total distance, weak-signal and lost-signal figures are shown as plain
                // String.valueOf text.
                holder.setText(R.id.tv_zonglc,String.valueOf(detailDTO.distance_analysis.total_distance));
                holder.setText(R.id.tv_xinhao,String.valueOf(detailDTO.distance_analysis.gps_weak));
                holder.setText(R.id.tv_shilian,String.valueOf(detailDTO.distance_analysis.gps_lost));
            }
        }else if(v.getId()==R.id.t_cost_tip){

            // The cost tip message is formatted with cost_name_str, and the subsidy tip below with
            // subsidy_per_money.
            showTipDialog(WUtils.getString(R.string.track_cost_title)
                    ,WUtils.getString(R.string.track_cost_message,detailDTO.cost_name_str));
        }else if(v.getId()==R.id.iv_subsidy_tip){
            showTipDialog(WUtils.getString(R.string.track_subsidy_title)
                    ,WUtils.getString(R.string.track_subsidy_message,detailDTO.subsidy_per_money));
        }else if(v.getId()==R.id.iv_edit){
            // Opening the subsidy editor is left to the activity.
            mActivity.showEditSubsidyDialog();
        }
    }

    /**
     * Shows a full-screen overlay with a title and content, using the same add-to-window and
     * remove-on-close pattern as the mileage tip. Every call adds a new overlay.
     */
    private void showTipDialog(String title,String content) {
        final ViewGroup layout = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.view_track_cost_tip, null, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.gravity = Gravity.CENTER;
        mActivity.getWindow().addContentView(layout, params);

        layout.setClickable(true);
        layout.findViewById(R.id.close).setOnClickListener(view -> {
            ((ViewGroup) layout.getParent()).removeView(layout);
        });
        SimpleViewHolder holder = new SimpleViewHolder(layout);
        holder.setText(R.id.tv_title, title);
        holder.setText(R.id.tv_content, content);
    }
}
