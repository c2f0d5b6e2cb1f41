/*
 * Passes a fixed attendance click-data path and DakaInfo as the result class to the
 * SimpleGetDetailRunner constructor.
 */
package com.garbenor.daka.http;

import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.daka.DakaInfo;

public class AutoDakaSummaryRunner extends SimpleGetDetailRunner{

	public AutoDakaSummaryRunner(){
        super("/attendance/classes/clickdata", DakaInfo.class);
    }
}
