package com.garbenor.waiqing.ui.clientmanage.plugin;

import android.view.View;
import android.widget.TextView;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

/**
 * The head of a client's work records (its visits, inspections...): the client's name, the work,
 * and a line the screen fills (getBusinessInfoTextView). Its icon opens the client, after the
 * server has confirmed the user may see it unless setCheckAuth(false).
 */
public class ClientWorkListActivityPlugin extends ActivityPlugin<BaseActivity> implements View.OnClickListener{
	
	protected String mClientFunId;
	protected String mClientId;
	protected String mClientName;
	
	private boolean mCheckAuth = true;
	private View mHeadView;
	private TextView mTextViewName;
	private TextView mTextViewWork;
	private TextView mTextViewInfo;
	private String mWorkText;
	
	public ClientWorkListActivityPlugin(String clientFunId,String clientId,String clientName){
		mClientFunId = clientFunId;
		mClientId = clientId;
		mClientName = clientName;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mHeadView = SystemUtils.inflate(activity, R.layout.clientmanage_work_list_head);
		mTextViewName = (TextView) mHeadView.findViewById(R.id.tvName);
		mTextViewWork = (TextView) mHeadView.findViewById(R.id.tvWork);
		mTextViewInfo = (TextView) mHeadView.findViewById(R.id.tvInfo);
		mHeadView.findViewById(R.id.ivIcon).setOnClickListener(this);
		mTextViewName.setText(mClientName);
		if(mWorkText != null){
			mTextViewWork.setText(mWorkText);
		}
		if(activity instanceof PullToRefreshActivity){
			((PullToRefreshActivity) activity).getListView().addHeaderView(mHeadView, null, false);
		}
	}
	
	public void setCheckAuth(boolean check){
		mCheckAuth = check;
	}
	
	/**
	 * The work's name in the head; kept until the head is made when set before the plugin is attached.
	 */
	public void setWorkText(String text){
		mWorkText = text;
		if(mTextViewWork != null){
			mTextViewWork.setText(text);
		}
	}
	
	public void setClientName(String name){
		mClientName = name;
		mTextViewName.setText(name);
	}
	
	public void hideBottomSeperator(){
		mHeadView.findViewById(R.id.viewBottomSeperator).setVisibility(View.GONE);
	}
	
	public TextView getBusinessInfoTextView(){
		return mTextViewInfo;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ivIcon){
			if(!mCheckAuth){
				ClientManageUtils.launchDetailActivity(mActivity, mClientFunId, mClientId, mClientName);
				return;
			}
			String code = ClientManageUtils.getUrlProvider(mClientFunId).getDetail();
			AndroidEventManager.getInstance().registerEventRunner(code, new SimpleRunner(code));
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("id", mClientId);
			mActivity.pushEvent(code, values).addEventListener(new EventManager.OnEventListener() {
				@Override
				public void onEventRunEnd(Event event) {
					if(event.isSuccess()){
						ClientManageUtils.launchDetailActivity(mActivity, mClientFunId, mClientId, mClientName);
					}
				}
			});
		}
	}
}
