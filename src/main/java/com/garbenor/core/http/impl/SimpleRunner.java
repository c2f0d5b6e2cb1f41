/*
 * Posts an event's string map to the runner's URL, stores the response text on the event as a
 * return parameter and marks the event successful. useJsonStream is a chaining switch that sends
 * the parameters as a JSON stream.
 */
package com.garbenor.core.http.impl;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;

import java.util.HashMap;

public class SimpleRunner extends SimpleBaseRunner{
    
    private boolean useJsonStream = false;

    public SimpleRunner(String remoteName){
        super(remoteName);
    }
    
    public SimpleRunner useJsonStream(){
        useJsonStream = true;
        return this;
    }
    
    @Override
    public void onEventRun(Event event)throws Exception{
        HashMap<String, String> params = event.findParam(HashMap.class);
        RequestParams reqParams = new RequestParams(params);
        reqParams.setUseJsonStreamer(useJsonStream);
        event.addReturnParam(doPost(event, mUrl, reqParams));
        // Reached only when doPost returns normally; a thrown exception leaves success unset.
        event.setSuccess(true);
    }
}
