/*
 * Builds the form for adding or editing a photo record, on top of the shared report photo form.
 * onCreate first registers runners for the edit and type-list event codes and an activity plugin.
 * onAddFieldsItem then lays out the type, location, customer, remark and photo rows, and the type
 * row fetches its options through the type-list code registered in onCreate. Later callbacks pick
 * the title for add or modify mode, empty a row when its clear icon is tapped, add patrol fields
 * to offline submissions, and show or hide the draft-save button after a successful photo settings
 * event.
 */
package com.garbenor.waiqing.ui.photo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.Event;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.ChooseItemActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.http.SimpleModifyRunner;
import com.garbenor.waiqing.ui.ModifyIdProviderHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.FillNoWhenNoOptionFillItemHandler;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.TwoParamValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.LocationFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportFillPhotoActivity;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class PhotoFillActivity extends ReportFillPhotoActivity<Photo>{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered under the same code that getModifyEventCode returns, so the two strings must
        // change together.
        mEventManager.registerEventRunner("/photo/edit",new SimpleModifyRunner(getModifyEventCode(), Photo.class)
                .setModifyItemFromParam(true));
        // The type field's chooser and its id plugin both request this code, so it has to be
        // registered before those rows are used.
        mEventManager.registerEventRunner("/photo/typelist",new ChooseItemActivity.GetRunner("/photo/typelist"));
        registerPlugin(new ModifyIdProviderHttpParamActivityPlugin());
    }

    @Override
    public int getBizType() {
        return 9;
    }

    @Override
    protected String getModifyEventCode() {
        return "/photo/edit";
    }

    /**
     * True unless the launching intent set Draft_Hide to true. A missing extra reads as false, so
     * drafts are on by default.
     */
    private boolean isUseDraft(){
        return !getIntent().getBooleanExtra(ReportFillActivity.Draft_Hide,false);
    }

    @Override
    public void onAddFieldsItem() {
        addWifiTipAdapter(mSectionAdapter);
        // The type row keeps both the id and the name. The data-context creator and the http value
        // provider use the same photo_type_id and photo_type_name pair, and the chooser opens the
        // type-list url with offline set to false.
        new SimpleFieldsItem("photo_type_id",R.string.type)
                .setValuesDataContextCreator(new TwoParamValuesDataContextCreator("photo_type_id","photo_type_name"))
                .setFillInfoBuilder(new FillActivity.FillInfoBuilder()
                        .launchProvider(new FillActivity.LaunchActivityInfoItemLaunchProvider(ChooseItemActivity.class)
                        .setBundle(new BundleBuilder().putString("url","/photo/typelist")
                                .putBoolean("offline",false)
                                .build()))
                        .idPlugin(new FillNoWhenNoOptionFillItemHandler("/photo/typelist"))
                        .httpProvider(new FillActivity.TwoParamFillDataContextHttpValueProvider("photo_type_id",
                                "photo_type_name")
                        ))
                        .addToBuild(this);
        new LocationFieldsItem("location")
                .setSimpleValuesDataContextCreator()
                .addToBuild(this);
        addCustomerFillItem(true);
        addRemarkFillItem(R.string.photo_remark);
        new PhotoFieldsItem("photo")
                .setUIParam(true)
                .setSimplePhotoValuesDataContextCreator()
                .setCanEmpty(false)
                .addToBuild(this);
    }

    @Override
    protected String onBuildTitleText() {
        // Modify mode keeps the base title. Add mode puts the add label in front of the function
        // name.
        if(isModify()){
            return super.onBuildTitleText();
        }else{
            return getString(R.string.add)+FunUtils.getFunName(this);
        }
    }

    @Override
    protected void onInfoItemChildViewClicked(InfoItemAdapter.InfoItem infoItem, int position, View childView) {
        super.onInfoItemChildViewClicked(infoItem, position, childView);
        // The position argument is compared with the clear icon's view id. When it matches, the
        // clicked row is reset to a DataContext built from two empty strings and the UI is
        // refreshed.
        if(position == R.id.ivClear){
            DataContext dataContext = new DataContext("","");
            setDataContextUpdateUI(infoItem.getId(),dataContext);
        }
    }

    @Override
    public void onBuildOfflineHttpValues(HashMap<String, String> values) {
        super.onBuildOfflineHttpValues(values);
        // Patrol fields are added only when patrol parameters exist. photo_num is always "1", and
        // photo_id copies whatever the base call stored under id.
        if(mPatrolParams != null){
            values.put("photo_num", "1");
            // Sends the current number of photos as a decimal string.
            values.put("photo_photo_num",String.valueOf(getPhotoCount()));
            values.put("photo_id",values.get("id"));
            // cli_id is copied only when it is non-empty, so an empty customer id is never put
            // into the values.
            if (!TextUtils.isEmpty(mPatrolParams.cli_id)) {
                values.put("cli_id",mPatrolParams.cli_id);
            }
        }
    }

    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        // Only a successful photo settings event whose fun_id equals this activity's function id
        // changes the button.
        if(event.isEventCode("/hold/photo/photoSet") && event.isSuccess()){
            HashMap<String,String> params = event.findParam(HashMap.class);
            if(params.get("fun_id").equals(WUtils.getFunId(this))){
                Object is_use_draft = WUtils.getActivityFunTag(this,"is_use_draft");
                // The draft-save button is shown only when the is_use_draft tag is Boolean true
                // and the intent did not hide drafts. A missing tag or a false tag hides it.
                if(is_use_draft != null && (Boolean)is_use_draft && isUseDraft()){
                    getTabButtonAdapter().showItem(R.string.draft_save);
                }else{
                    getTabButtonAdapter().hideItem(R.string.draft_save);
                }
            }
        }
    }
}
