/*
 * Binds each cost record of a track into a list row: its name, either the amount or a placeholder,
 * an optional remark, a thumbnail of the first picture with a count badge, and an edit icon. The
 * isEditCostRecord flag is set once at construction. It picks the placeholder text for a record
 * with no amount and decides whether tapping the placeholder or the edit icon opens
 * TrackCostActivity, with the record passed under the "data" key. Tapping the thumbnail or the
 * badge opens the photo viewer on the record's picture list, starting at the first picture.
 */
package com.garbenor.waiqing.track.Adapter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.TrackCostActivity;
import com.garbenor.waiqing.track.TrackDetailActivity;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoLookLaunchUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class CostAdapter extends BaseQuickAdapter<TrackDetailDTO.CostRecord,BaseViewHolder> {
    private final TrackDetailActivity activity;
    /**
     * Fixed for the adapter's lifetime. It drives the placeholder wording and colour, the edit
     * icon's visibility, and whether the add and edit taps do anything.
     */
    private final boolean isEditCostRecord;

    public CostAdapter( int layoutResId, TrackDetailActivity activity,boolean isEditCostRecord) {
        super(layoutResId);
        this.activity = activity;
        this.isEditCostRecord = isEditCostRecord;
    }

    @Override
    protected void convert(BaseViewHolder helper, TrackDetailDTO.CostRecord item) {
        TextView tv_add=helper.getView(R.id.tv_add);
        LinearLayout ll_money = helper.getView(R.id.ll_money);
        RelativeLayout rl_edit = helper.getView(R.id.rl_edit);
        RelativeLayout rl_pics = helper.getView(R.id.rl_pics);
        ImageView iv_pics = helper.getView(R.id.iv_pics);
        TextView tv_size = helper.getView(R.id.tv_size);
        ImageView iv_edit = helper.getView(R.id.iv_edit);
        LinearLayout ll_remark = helper.getView(R.id.ll_remark);
        helper.setText(R.id.tv_name, item.name);

        // A null or empty amount means the record has no cost yet, so the money block is removed
        // and the add text is shown instead.
        if (TextUtils.isEmpty(item.money)) {
            ll_money.setVisibility(View.GONE);
            if (isEditCostRecord) {
                tv_add.setText("点击添加");
                tv_add.setTextColor(activity.getResources().getColor(R.color.blue));
            } else {
                tv_add.setText("无费用");
                tv_add.setTextColor(activity.getResources().getColor(R.color.gray));
            }
            tv_add.setVisibility(View.VISIBLE);
        } else {
            // The amount string is parsed to a float and then formatted through the
            // track_money_origin resource, so "12.5" is passed on as 12.5f.
            float money = Float.parseFloat(item.money);
            helper.setText(R.id.tv_money, WUtils.getString(R.string.track_money_origin, money));
            tv_add.setVisibility(View.GONE);
            ll_money.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(item.remark)) {
            helper.setText(R.id.tv_remark, item.remark);
            ll_remark.setVisibility(View.VISIBLE);
        } else {
            ll_remark.setVisibility(View.GONE);
        }
        List<String> pics = item.pics;
        if (pics != null && !pics.isEmpty()) {
            WQApplication.setThumbBitmap(iv_pics, pics.get(0), R.drawable.default_add_photo);
            if (pics.size() > 1) {
                // The badge shows the total picture count, not the extra ones: with three pictures
                // it reads "+3". It only appears when there is more than one picture.
                tv_size.setText("+" + pics.size());
                tv_size.setVisibility(View.VISIBLE);
            } else {
                tv_size.setVisibility(View.GONE);
            }
            rl_pics.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the picture area but keeps its space in the layout, unlike GONE.
            rl_pics.setVisibility(View.INVISIBLE);
        }

        // The edit icon appears only when an amount exists and editing is allowed. Without an
        // amount, the add text takes that role.
        if (TextUtils.isEmpty(item.money)) {
            rl_edit.setVisibility(View.INVISIBLE);
        } else {
            if (isEditCostRecord) {
                rl_edit.setVisibility(View.VISIBLE);
            } else {
                rl_edit.setVisibility(View.INVISIBLE);
            }
        }
        // Listeners are set on every bind, so a recycled row acts on the record it currently shows
        // rather than the one it showed before.
        tv_add.setOnClickListener(v -> {
            if (isEditCostRecord) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", item);
                SystemUtils.launchActivity(activity, TrackCostActivity.class, bundle);
            }
        });
        iv_pics.setOnClickListener(v -> {
            // The viewer gets the first picture as its start and the full list for paging.
            PhotoLookLaunchUtils.launchDetailLookPhotosActivity(activity, item.pics.get(0), item.pics);
        });
        tv_size.setOnClickListener(v -> {
            PhotoLookLaunchUtils.launchDetailLookPhotosActivity(activity, item.pics.get(0), item.pics);
        });
        iv_edit.setOnClickListener(v -> {
            if (isEditCostRecord) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", item);
                SystemUtils.launchActivity(activity, TrackCostActivity.class, bundle);
            }
        });
    }
}
