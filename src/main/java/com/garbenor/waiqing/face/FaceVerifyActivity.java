/*
 * Shows face entries loaded from "/facerecognition/manage/index" (with page_type 2) in a
 * pull-to-refresh grid of four columns, and lets the user open one in FaceVerifyDetailActivity or
 * approve all of them at once. onCreate registers the grid wrapper plugin first, then calls
 * super.onCreate, registers the list runner, adds the bottom submit button and ties both approve
 * event codes to a grid refresh. After each load the button text shows the current item count, and
 * the button is hidden while the list is empty. Tapping it asks for confirmation, then pushes the
 * bulk approve event with every loaded item.
 */
package com.garbenor.waiqing.face;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.baseui.XScreenView;
import com.garbenor.waiqing.face.http.FaceApproveRunner;
import com.garbenor.waiqing.face.plugin.PullToRefreshSearchPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class FaceVerifyActivity extends ListItemActivity<FaceVerify> implements View.OnClickListener{
	
	@ViewInject(idString="btn",click="onClick")
	private TextView btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wraps the list adapter so items sit four to a row with 20dp padding and spacing, and a
		// tap on a grid cell opens the detail screen for that cell's item.
		registerPlugin(new SetAdapterWrapPlugin() {
			
			@Override
			public BaseAdapter onWrapSetAdapter(BaseAdapter adapter) {
				GridAdapterWrapper wgridAdapterWrapper = new GridAdapterWrapper(adapter, 4)
					.setPadding(SystemUtils.dipToPixel(FaceVerifyActivity.this,20))
					.setHorizontalSpace(SystemUtils.dipToPixel(FaceVerifyActivity.this,20))
					.setVerticalSpace(SystemUtils.dipToPixel(FaceVerifyActivity.this, 20));
				wgridAdapterWrapper.setOnGridItemClickListener(new GridAdapterWrapper.OnGridItemClickListener() {
					
					
					@Override
					public void onGridItemClicked(GridAdapterWrapper adapter, View v, int position) {
						
						launchDetailActivity((FaceVerify)adapter.getItem(position));
					}
				});
				return wgridAdapterWrapper
						;
			}
		});
		super.onCreate(savedInstanceState);
		AndroidEventManager.getInstance().registerEventRunner("/facerecognition/manage/index", 
				new SimpleGetListRunner("/facerecognition/manage/index", FaceVerify.class));
		XScreenView xScreenView = (XScreenView) findViewById(R.id.xscreen_view);
		XScreenView.XScreenLayoutParams xScreenLayoutParams=new XScreenView.XScreenLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				SystemUtils.dipToPixel(this, 44));
		xScreenLayoutParams.leftMargin=SystemUtils.dipToPixel(this, 20);
		xScreenLayoutParams.rightMargin=SystemUtils.dipToPixel(this, 20);
		xScreenLayoutParams.bottomMargin=SystemUtils.dipToPixel(this, 20);
		View view = SystemUtils.inflate(this, R.layout.view_button_sumbit);
		xScreenView.addBottomView(view, 
				0, 
				xScreenLayoutParams);
		// Either approve code reloads the grid when it finishes: the plain code is the single
		// approve sent from the detail screen, and the code with the trailing underscore is the
		// bulk approve sent from here.
		registerActivityEventHandlerEx("/facerecognition/approve/approve", new RefreshActivityEventHandler(mPullToRefreshPlugin));
		registerActivityEventHandlerEx(getApproveEventCode(), new RefreshActivityEventHandler(mPullToRefreshPlugin));
        // Injection needs the layout that super.onCreate installed, and must run before btn is
        // used on the next line, or btn would still be null.
        FinalActivity.initInjectedView(this);
		// Stays hidden until the first refresh reports at least one item.
		btn.setVisibility(View.GONE);
		PullToRefreshSearchPlugin mSearchPlugin = new PullToRefreshSearchPlugin();
		registerPlugin(mSearchPlugin);
		AndroidEventManager.getInstance().registerEventRunner(getApproveEventCode(), 
				new FaceApproveRunner());
		setNoResultTextId(R.string.face_library_empty);
	}
	
	@Override
	protected SetBaseAdapter<FaceVerify> onCreateSetAdapter() {
		return new FaceVerifyAdapter();
	}
	
	@Override
	public void onBuildHttpValues(HashMap<String, String> params) {
		super.onBuildHttpValues(params);
		// Added on top of the base parameters for every load request.
		params.put("page_type", "2");
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId=R.layout.activity_face_simple_pulltorefresh;
		baseAttribute.mTitleTextStringId=R.string.face_check;
	}
	
	@Override
	protected Class<?> getDetailActivityClass(Bundle bundle) {
		// Passes the whole loaded list, which the detail screen reads from the "faceVerifyList"
		// extra so it can move on through the remaining entries.
		bundle.putSerializable("faceVerifyList", (Serializable)getSetAdapter().getAllItem());
		return FaceVerifyDetailActivity.class;
	}
	
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		// For example, with 7 loaded items the face_verify_all text is formatted with 7.
		btn.setText(WUtils.getString(R.string.face_verify_all, getSetAdapter().getCount()));
		// With zero items the button is hidden, so a bulk approve cannot be sent for an empty
		// list.
		if (getSetAdapter().getCount()<=0) {
			btn.setVisibility(View.GONE);
		}else {
			btn.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBottomLoadEventEnd(Event event) {
		super.onBottomLoadEventEnd(event);
		// Only the count text changes after more items are appended; visibility stays as the last
		// refresh left it.
		btn.setText(WUtils.getString(R.string.face_verify_all, getSetAdapter().getCount()));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (btn==v) {
			showYesNoDialog(R.string.face_verify_all_dialog_pass, R.string.cancel, 
					R.string.face_verify_all_dialog_content, 
					R.string.face_verify_all_dialog_title, 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the confirm button sends the event; cancelling does nothing.
							if (DialogInterface.BUTTON_POSITIVE==which) {
								
								// Sends every item loaded so far, including those added by bottom
								// loads.
								pushEvent(getApproveEventCode(), getSetAdapter().getAllItem());
							}
						}
					});
		}
	}
	/**
	 * The trailing underscore keeps this bulk code apart from the single-approve code. This code
	 * is bound to FaceApproveRunner, while the detail screen binds a SimpleRunner to the plain
	 * code.
	 */
	private String getApproveEventCode(){
		return "/facerecognition/approve/approve_";
	}
	private static class FaceVerifyAdapter extends SetBaseAdapter<FaceVerify>{

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates and attaches a holder only when there is no recycled view to reuse.
			if(convertView==null){
				convertView=SystemUtils.inflate(parent.getContext(), R.layout.view_adapter_faceverify);
				convertView.setTag(new SimpleViewHolder(convertView));
			}
			FaceVerify item=(FaceVerify) getItem(position);
			SimpleViewHolder holder=(SimpleViewHolder) convertView.getTag();
			// Uses avatar_user as the default image for the entry's picture.
			holder.setImage(R.id.iv_head, item.pic_url, R.drawable.avatar_user);
			holder.setText(R.id.name, item.name);
			return convertView;
		}
		
	}
	@Override
	protected String getAddText() {
	    return "";
	}

    @Override
    public String onGetLoadEventCode() {
        // Must match the code whose runner is registered in onCreate, or loads would have no
        // runner.
        return "/facerecognition/manage/index";
    }
	
}
