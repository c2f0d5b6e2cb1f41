/*
 * Posts the goods id from the event's first parameter to /report/goodsdetail. It then returns the
 * response's price as the event's return parameter and marks the event successful.
 */
package com.garbenor.waiqing.ui.report.goods;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import org.json.JSONObject;

public class GoodsDetailRunner extends XHttpRunner{
    public GoodsDetailRunner(){
    	
    }

    @Override
    public void onEventRun(Event event) throws Exception {
        RequestParams rp = new RequestParams();

        rp.add("id", (String)event.getParamAtIndex(0));

        Log.d("DEBUG", "id " + (String)event.getParamAtIndex(0));

        JSONObject jo = doPost(event,"/report/goodsdetail", rp);

        // JSONObject.get throws JSONException when price is absent; the exception leaves through
        // onEventRun's throws clause before setSuccess is reached.
        event.addReturnParam(jo.get("price"));
        event.setSuccess(true);
        
        Log.d("DEBUG", "rp price is " + jo.get("price"));
      
    }
}
