/*
 * Builds, in fluent style, a function id, display name, icon and an Intent that opens MainActivity
 * as a single-task launch; each setter returns this for chaining.
 */
package com.garbenor.waiqing.locate;

import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.main.MainActivity;

public class RemoteUIBuilder{
    String mFunId;
    String mName;
    int mIcon;
    Intent mIntent;

    public RemoteUIBuilder(String function,String name){
        mFunId = function;
        mName = name;
    }

    public RemoteUIBuilder setIcon(int icon){
        mIcon = icon;
        return this;
    }

    public RemoteUIBuilder setSimpleIntent(){
        Intent intent = SystemUtils.createSingleTaskIntent(XApplication.getApplication(), MainActivity.class);
        // Appending the id makes the action distinct per function, and the id also travels as the
        // jump_fun_id extra.
        intent.setAction("collapse_status_bar"+mFunId);
        intent.putExtra("jump_fun_id",mFunId);
        mIntent = intent;
        return this;
    }

    public RemoteUIBuilder setIntent(String action,Bundle bundle){
        mIntent = SystemUtils.createSingleTaskIntent(XApplication.getApplication(), MainActivity.class);
        mIntent.setAction(action);
        // A null bundle leaves the intent without extras.
        if(null != bundle){
            mIntent.putExtras(bundle);
        }
        return this;
    }

    public String getFunId(){
        return mFunId;
    }

}
