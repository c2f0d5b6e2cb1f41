/*
 * Backs a form field that holds a list of tracks and shows it as a total-distance header above a
 * track list, on both the fill screen and the detail screen. On the fill screen a plugin attached
 * to the activity does four things: it seeds the list from a "choose" intent extra, replaces the
 * list from matching activity results, blocks submit when the list is empty, and adds deduplicated
 * track ids and distance to the request parameters. After each such change updateCost stores the
 * tracks as this field's data context and pushes a money total to the "cost_money" field. mAdapter
 * exists only after onBuildFillItem or onBuildDetailItems has run, so the public accessors depend
 * on that order.
 */
package com.garbenor.waiqing.track.fields;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.ToastManager;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.SimpleViewAdapter;
import com.garbenor.waiqing.track.Adapter.TrackForFillAdapter;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.Track;
import com.garbenor.waiqing.track.TrackUtil;
import com.garbenor.waiqing.track.activity.TrackFreeApplyFillActivity;
import com.garbenor.waiqing.track.listener.TrackDeleteListener;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrackInfoItemGroupFieldsItem extends FieldsItem implements TrackDeleteListener {

    /**
     * Compared in onActivityResult so that only results for this field's request replace the track
     * list.
     */
    private int requestCode;
    /**
     * Set only in onBuildFillItem; updateCost sends the cost update through it.
     */
    private FillActivity activity;
    /**
     * Handed unchanged to every TrackForFillAdapter this field builds.
     */
    private String extraId;

    /**
     * Without an approval to correct the subsidies for.
     */
    public TrackInfoItemGroupFieldsItem(String id, int requestCode) {
        this(id, requestCode, null);
    }

    public TrackInfoItemGroupFieldsItem(String id, int requestCode, String extraId) {
        super(id);
        this.requestCode = requestCode;
        this.extraId = extraId;
    }

    @Override
    protected void onBuildFillItem(final FillActivity activity, InfoItemAdapter infoItemAdapter) {
        this.activity = activity;
        // The header sums distances from mAdapter on every getView, so it reflects the current
        // list. mAdapter is assigned in the next statement, before any view is drawn. For example,
        // tracks of 1200 and 800 give 2000, which is passed to transM2Km.
        activity.addAdapterToSection(new SimpleViewAdapter(R.layout.view_track_detail_lc) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                float total_distance = 0;
                for (Track track : mAdapter.getAllItem()) {
                    total_distance += track.total_distance;
                }
                ((TextView) view.findViewById(R.id.tv))
                        .setText(WUtils.getString(R.string.track_gongli, TrackUtil.transM2Km
                                (total_distance)));
                return view;
            }
        });
        activity.addAdapterToSection(mAdapter = new TrackForFillAdapter(activity, this, true,
                extraId));
        // The plugin attaches the intent, result, submit and parameter hooks to the fill activity.
        activity.registerPlugin(new OwnPlugin());
    }

    @Override
    protected void onBuildDetailItems(DetailActivity activity, List<InfoItemAdapter.InfoItem>
            infoItems) {
        // The default detail items are built first, so the header and list come after them.
        super.onBuildDetailItems(activity, infoItems);
        activity.addAdapterToSection(new SimpleViewAdapter(R.layout.view_track_detail_lc) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                float total_distance = 0;
                for (Track track : mAdapter.getAllItem()) {
                    total_distance += track.total_distance;
                }
                ((TextView) view.findViewById(R.id.tv))
                        .setText(WUtils.getString(R.string.track_gongli, TrackUtil.transM2Km
                                (total_distance)));
                return view;
            }
        });
        // The detail build passes false where the fill build passes true.
        activity.addAdapterToSection(mAdapter = new TrackForFillAdapter(activity, this, false,
                extraId));
    }

    @Override
    public void onDelete(Track track) {
        // The cost is recomputed from the tracks that remain after removal.
        mAdapter.removeItem(track);
        updateCost(mAdapter.getAllItem());
    }

    /**
     * Replaced each time a fill or detail build runs.
     */
    TrackForFillAdapter mAdapter;

    public List<Track> getTracks() {
        return mAdapter.getAllItem();
    }

    /**
     * Replaces only the adapter contents, and the cost is not recalculated. onAttachActivity calls
     * updateCost itself after calling this.
     */
    public void setTracks(List<Track> tracks) {
        mAdapter.replaceAll(tracks);
    }

    private class OwnPlugin extends ActivityPlugin<TrackFreeApplyFillActivity> implements
            HttpParamActivityPlugin,
            FillActivity.SubmitPreIntercepter {

        @Override
        protected void onAttachActivity(TrackFreeApplyFillActivity activity) {
            super.onAttachActivity(activity);
            // Both presence and type are checked, so a "choose" extra that is not a Track is
            // ignored.
            if (activity.getIntent().hasExtra("choose") && activity.getIntent()
                    .getSerializableExtra("choose") instanceof Track) {
                Track track = (Track) activity.getIntent().getSerializableExtra("choose");
                TrackInfoItemGroupFieldsItem.this.setTracks(Collections.singletonList(track));
                updateCost(mAdapter.getAllItem());
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == TrackInfoItemGroupFieldsItem.this.requestCode && resultCode ==
                    Activity
                            .RESULT_OK) {
                DataContext dataContext = (DataContext) data.getSerializableExtra("result");
                // Fetched as a raw List, and each element is then treated as a Track.
                List<Track> tracks = dataContext.getItem(List.class);
                // Clearing first makes the returned list replace the previous selection rather
                // than add to it.
                mAdapter.clear();
                for (Track track : tracks) {
                    mAdapter.addItem(track);
                }
                updateCost(tracks);
            }
        }

        @Override
        public boolean onPreInterceptSubmit() {
            if (mAdapter.getAllItem().size() == 0) {
                ToastManager.getInstance().show(R.string.track_add_track_not_empty);
                // Returning true stops the submit after the toast is shown.
                return true;
            }
            return false;
        }

        @Override
        public void onAddHttpParam(HashMap<String, String> params) {
            float total_distance = 0;
            StringBuilder stringBuilder = new StringBuilder();
            Set<String> ids = new HashSet<>();
            // A track id counts only at its first occurrence. For example, ids a, b, a with
            // distances 10, 20, 10 give "a,b" and 30, sent as "30.0".
            for (Track track : mAdapter.getAllItem()) {
                if (!ids.contains(track.getId())) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(",");
                    }
                    stringBuilder.append(track.getId());
                    total_distance = total_distance + track.total_distance;
                    ids.add(track.getId());
                }
            }
            params.put("driving_record_ids", stringBuilder.toString());
            // %.1f uses the default locale, which sets the decimal separator.
            params.put("total_distance", String.format("%.1f", total_distance));
        }
    }

    /**
     * Money is summed once per track id as a double, then rounded half-up to two places. For
     * example, 12.345 becomes "12.35" and is displayed as "￥12.35".
     */
    private void updateCost(List tracks) {
        Set<String> ids = new HashSet<>();
        double money = 0;
        for (Track track : ((List<Track>) tracks)) {
            if (!ids.contains(track.getId())) {
                money += track.total_money;
                ids.add(track.getId());
            }
        }
        String moneyFormat = BigDecimal.valueOf(money).setScale(2, RoundingMode.HALF_UP)
                .toPlainString();
        // The full list, including any duplicates, is stored. The cast requires the list passed in
        // to be Serializable.
        setDataContext(new DataContext(getId(), "").setItem((Serializable) tracks));
        activity.setDataContextUpdateUI("cost_money", new DataContext(moneyFormat, "￥" +
                moneyFormat));
    }

    /**
     * Forwards to the adapter, so a build must have run first.
     */
    public void setCanEdit(boolean canEdit) {
        mAdapter.setCanEdit(canEdit);
    }

    public void setEditSubsidy(boolean editSubsidy) {
        mAdapter.setEditSubsidy(editSubsidy);
    }
}
