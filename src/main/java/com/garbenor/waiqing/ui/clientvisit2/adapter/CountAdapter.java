/*
 * Adapter for a single statistics header view. One layout is inflated in the constructor and
 * returned for every position, and setValue writes a name, a date range, visit and missed counts
 * and a total amount into it.
 */
package com.garbenor.waiqing.ui.clientvisit2.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.clientvisit2.entity.ClientVisitStatistics;
import com.garbenor.waiqing.ui.common_module.R;

public class CountAdapter extends HideableAdapter implements View.OnClickListener{

	/**
	 * The one view returned for every position; getView ignores convertView.
	 */
	View mConvertView;

	public CountAdapter(BaseActivity activity) {
		mConvertView = SystemUtils.inflate(activity, R.layout.clientvisit_two_adapter_statistic);
		mConvertView.findViewById(R.id.viewStatistic).setOnClickListener(this);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mConvertView;
	}
	
	public void setValue(String name,String startTime,String endTime,ClientVisitStatistics statistics){
	    TextView tvName = (TextView)mConvertView.findViewById(R.id.tvCollectName);
	    TextView tvTime = (TextView)mConvertView.findViewById(R.id.tvTime);
	    tvName.setText(name);
	    // Equal bounds show a single value, while "a" and "b" show "a~b".
	    if(startTime.equals(endTime)){
	    	tvTime.setText(startTime);
	    }else{
	    	tvTime.setText(startTime+"~"+endTime);
	    }
        TextView totalFiledNums = (TextView)mConvertView.findViewById(R.id.tvBaiFangNum);
        // Visits over missed visits: 12 and 3 give "12/3".
        totalFiledNums.setText(statistics.visitNumbers+"/"+statistics.missVisitNumbers);
        TextView totalAcceptDeliverAmounts = (TextView)mConvertView.findViewById(R.id.tvMoney);
        // Rounded to one decimal, so 1234.56 gives "1234.6".
        totalAcceptDeliverAmounts.setText(String.format("%.1f",statistics.totalAmount));
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.viewStatistic) {
			// no action for the statistic view
		}
		
	}
	
}
