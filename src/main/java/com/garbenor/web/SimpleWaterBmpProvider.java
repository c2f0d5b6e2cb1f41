/*
 * Fills a watermark overlay view from a WaterConfig and an optional location source. A null config
 * hides the whole watermark. Otherwise the info block, time text, name/phone line and location
 * line are each shown or hidden from the config fields. If neither the info block nor the location
 * line ends up visible, the watermark container is hidden as well. The location text comes from
 * the provider set through the chained setter; without one, the location line shows a placeholder
 * string.
 */
package com.garbenor.web;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.FileLogger;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.web.data.WaterConfig;

public class SimpleWaterBmpProvider implements WaterMarkHandler.WaterBmpProvider{

    /**
     * Optional; while unset, getLocation returns null and a location-enabled config shows the
     * no-location placeholder.
     */
    private XLocationProvider mLocationProvider;

    /**
     * Returns this so the setter can be chained onto construction.
     */
    public SimpleWaterBmpProvider setWaterMarkLocationProvider(XLocationProvider locationProvider){
        mLocationProvider = locationProvider;
        return this;
    }

    @Override
    public void onDrawWaterBmp(View v, Bitmap bmp, WaterConfig waterConfig) {
        SimpleViewHolder holder = SimpleViewHolder.get(v);
        if (waterConfig == null){
            holder.hide(R.id.water);
            FileLogger.getInstance("water").log("addWaterMark onDrawWaterBmp: hide");
        }else{
            TextView tvTime = v.findViewById(R.id.tvTime);
            TextView tvName = v.findViewById(R.id.tvName);
            // The info block stays visible when at least one of name, tel or time is non-empty;
            // only all three empty hides it.
            if (TextUtils.isEmpty(waterConfig.name) && TextUtils.isEmpty(waterConfig.tel) && TextUtils.isEmpty(waterConfig.time)){
                holder.hide(R.id.layoutInfo);
                FileLogger.getInstance("water").log("addWaterMark onDrawWaterBmp: hide layoutInfo");
            }else{
                holder.show(R.id.layoutInfo);
                FileLogger.getInstance("water").log("addWaterMark onDrawWaterBmp: show layoutInfo");
            }
            if (!TextUtils.isEmpty(waterConfig.time)) {
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(waterConfig.time);
                FileLogger.getInstance("water").log("addWaterMark onDrawWaterBmp: tvTime show");
            }else {
                tvTime.setVisibility(View.GONE);
                FileLogger.getInstance("water").log("addWaterMark onDrawWaterBmp: tvTime hide");
            }
            // Joins name and tel with a dash only when both are present, for example name "A" and
            // tel "1" give "A-1", tel alone gives "1", and neither gives an empty label.
            StringBuilder stringBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(waterConfig.name)){
                stringBuilder.append(waterConfig.name);
            }
            if (!TextUtils.isEmpty(waterConfig.tel)){
                if (stringBuilder.length() > 0){
                    stringBuilder.append("-");
                }
                stringBuilder.append(waterConfig.tel);
            }
            FileLogger.getInstance("water").log("addWaterMark onDrawWaterBmp: tvName " + stringBuilder);
            tvName.setText(stringBuilder);

            TextView tvLocation = v.findViewById(R.id.tvLocation);
            // When location is enabled the line is always shown, falling back to the placeholder
            // string for a null or empty location.
            if (waterConfig.isLocation()){
                String location = getLocation();
                tvLocation.setText(TextUtils.isEmpty(location) ? tvLocation.getContext().getString(R.string.web_water_no_location) : location);
                holder.show(R.id.tvLocation);
            }else{
                holder.hide(R.id.tvLocation);
            }
            // Reads visibility set earlier in this same call, so a config with location off and
            // empty name, tel and time hides the whole watermark.
            if (!holder.isVisible(R.id.tvLocation) && !holder.isVisible(R.id.layoutInfo)){
                holder.hide(R.id.water);
                FileLogger.getInstance("water").log("addWaterMark onDrawWaterBmp: water hide");
            }
        }
    }

    /**
     * Returns null when no provider is set; otherwise it passes on whatever the provider returns,
     * which may also be empty.
     */
    public String getLocation(){
        if (mLocationProvider == null){
            return null;
        }
        return mLocationProvider.getLocation();
    }
}
