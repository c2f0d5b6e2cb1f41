/*
 * Lets the user pick BaseUser items loaded from a fixed reimbursement settings path, with avatars
 * hidden. onCreate stores that path as the event code, then registers GetRunner under it, and
 * onGetExcuteEventCode returns the same code to the base class. Both a single selection and the OK
 * button call handleChooseResult(true).
 */
package com.garbenor.waiqing.track.activity;

import android.os.Bundle;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleItemBaseRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;

import java.util.List;

import org.json.JSONObject;

public class SubjectMultiLevelActivity extends BaseUserMultiLevelActivity{
    /**
     * Used both as the event code and as the request path.
     */
    private String mCode;
    private String mSearchCode;

    public static final String Extra_IsChooseBarImage = "ischoosebarimage"; // 获取条形码模式，自动返回，需要的模式

    /**
     * Posts with empty parameters, parses the JSON "list" array into mItemClass objects and
     * returns that list as the event's only return parameter. If doPost throws, the exception
     * leaves onEventRun and success is never set.
     */
    private static class GetRunner extends SimpleItemBaseRunner{
        public GetRunner( String url, Class<?> itemClass) {
            super(url, itemClass);
        }

        @Override
        public void onEventRun(Event event) throws Exception {
            RequestParams params = new RequestParams();
            JSONObject result = doPost(event, mUrl, params);
            List<?> list = JsonParseUtils.parseArrays(result, "list", mItemClass);
            event.addReturnParam(list);
            event.setSuccess(true);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so onGetExcuteEventCode already returns it if the base
        // class asks for it during creation.
        mCode = "/drivingreimbursement/setting/index";
        super.onCreate(savedInstanceState);
        handleInputData();
        // The key must match mCode, or the code returned by onGetExcuteEventCode would have no
        // runner.
        mEventManager.registerEventRunner(mCode, new GetRunner("/drivingreimbursement/setting/index", BaseUser.class));
    }

    protected BaseUserAdapter onCreateUserAdapter(){
        BaseUserAdapter baseUserAdapter =  super.onCreateUserAdapter();
        baseUserAdapter.setShowAvatar(false);
        return baseUserAdapter;
    }

    @Override
    public String getSearchEventCode() {
        return mSearchCode;
    }

    @Override
    protected String onGetExcuteEventCode() {
        return mCode;
    }

    @Override
    public Class<?> getItemClass() {
        return BaseUser.class;
    }

    @Override
    protected void onHandleSingleSelect() {
        handleChooseResult(true);
    }

    @Override
    public boolean isChooseBarImageMode() {
        // Read from the launching intent, defaulting to false when the extra is absent.
        return getIntent().getBooleanExtra(Extra_IsChooseBarImage, false);
    }

    @Override
    protected void onOKBtnClick(View v) {
        handleChooseResult(true);
    }


    @Override
    public boolean isNoItem(BaseUser item) {
        // No item is ever treated as a "no item" entry.
        return false;
    }

    @Override
    protected int initLeftWidth() {
        // Fixes the left column at 125 dp, converted to pixels for this screen.
        return SystemUtils.dipToPixel(this, 125);
    }
}
