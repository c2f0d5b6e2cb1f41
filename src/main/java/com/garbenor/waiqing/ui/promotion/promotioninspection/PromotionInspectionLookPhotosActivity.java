/*
 * Photo viewer for promotion inspections. It pages through activity, shelf-row and end-socket
 * pictures as one list and names the current picture's group in the title. launch packs the
 * combined list and each group separately into the intent. onCreate reads the groups back before
 * the base viewer is created, and onPageSelected looks up which group the current picture belongs
 * to.
 */
package com.garbenor.waiqing.ui.promotion.promotioninspection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.waiqing.activity.LookPhotosActivity2;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.ArrayList;
import java.util.Collection;

public class PromotionInspectionLookPhotosActivity extends LookPhotosActivity2{

    private ArrayList<String> mActivityPics;
    private ArrayList<String> mShelfRowPics;
    private ArrayList<String> mEndSocketPics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The groups are read before super.onCreate, so they are already set if page selection
        // fires during base creation. A group that launch left out reads as null.
        mActivityPics = getIntent().getStringArrayListExtra("activity_pic");
        mShelfRowPics = getIntent().getStringArrayListExtra("shelf_row_pic");
        mEndSocketPics = getIntent().getStringArrayListExtra("end_socket_pic");
        super.onCreate(savedInstanceState);
    }

    public static void launch(Activity activity, Collection<String> activityPics,
                              Collection<String> shelfRowPics,Collection<String> endSocketPics, String firstPic){
        final Intent intent = new Intent(activity,PromotionInspectionLookPhotosActivity.class);
        intent.putExtra("pic", firstPic);
        // Pictures are combined in a fixed order: activity, then shelf row, then end socket. Null
        // collections are skipped, so 2 activity pictures, no shelf pictures and 1 end-socket
        // picture give 3 pages.
        ArrayList<String> copy = new ArrayList<String>();
        if (activityPics != null){
            copy.addAll(activityPics);
        }
        if (shelfRowPics != null){
            copy.addAll(shelfRowPics);
        }
        if (endSocketPics != null){
            copy.addAll(endSocketPics);
        }
        intent.putExtra("pics", copy);
        // Each group is passed only when it is non-null, which is why the lookups in
        // onPageSelected check for null.
        if (activityPics != null){
            intent.putStringArrayListExtra("activity_pic",new ArrayList<String>(activityPics));
        }
        if (shelfRowPics != null){
            intent.putStringArrayListExtra("shelf_row_pic",new ArrayList<String>(shelfRowPics));
        }
        if (endSocketPics != null){
            intent.putStringArrayListExtra("end_socket_pic",new ArrayList<String>(endSocketPics));
        }
        activity.startActivity(intent);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        String pic = getPicProvider().get(position).getPic();
        String type = "";
        // The group is found by matching the picture string. A picture present in several groups
        // takes the first match in this order, and a picture in none of them leaves the group name
        // empty.
        if (mActivityPics != null && mActivityPics.indexOf(pic)  >= 0){
            type = getString(R.string.promotion_activity);
        }else if (mShelfRowPics != null && mShelfRowPics.indexOf(pic) >= 0){
            type = getString(R.string.promotion_shelf_row);
        }else if (mEndSocketPics != null && mEndSocketPics.indexOf(pic) >= 0){
            type = getString(R.string.promotion_end_socket);
        }
        // Runs after super.onPageSelected, so the group name wraps whatever title text that call
        // leaves, in parentheses.
        mTextViewTitle.setText(type+"("+mTextViewTitle.getText()+")");
    }
}
