/*
 * Registers the track function under id "110" in a static initializer and supplies its card
 * buttons, folder name, fill text and list filters. The constructor also registers a FunIdPlugin
 * whose two buttons open TrackRealtimeActivity with an "isNavigation" extra, true for a navigation
 * track and false for a free track. Each button first checks whether a recording of the other kind
 * is running and, if so, shows a notice dialog instead of launching. onCreateFilterItems builds a
 * reduced time-only filter when the launching intent has "choose" set, and the full filter set
 * otherwise.
 */
package com.garbenor.waiqing.track;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.function.FillTextCreator;
import com.garbenor.waiqing.function.FunIdBasePlugin;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.track.activity.SubjectMultiLevelActivity;
import com.garbenor.waiqing.track.activity.TrackRealtimeActivity;
import com.garbenor.waiqing.ui.a.filteritem.CustomFieldsFilterItemDataLoader;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.MultiItemFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.StaffFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class TrackFunctionConfiguration extends FunctionConfiguration implements FunIdBasePlugin{

	static {
		WQApplication.registerFunctionInfo(R.string.fun_track_car, R.drawable.main2_icon_21, R.drawable.main_floder_2, new TrackFunctionConfiguration("110", TrackActivity.class));
	}
	
	/**
	 * Supplies the two track buttons shown on the function card.
	 */
	public static class FunIdPlugin implements FunctionCardProvider{

		@Override
		public void onCreateFunctionCardButtonInfo(String funId,
				final BaseActivity activity, List<FunctionCardButtonInfo> out) {
			
			FunctionCardButtonInfo navi_start = new FunctionCardButtonInfo(WUtils.getString(R.string.fun_track_new), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Blocked only while a free track is recording; with no recording or a
					// navigation one running, the activity is opened, and REORDER_TO_FRONT brings
					// an existing instance forward.
					if (TrackService.isStartTrackRecord() && !TrackService.isNavigation()) {
						activity.showYesNoDialog(R.string.ok, 0, R.string.track_start_free_message, R.string.qr_code_notification, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}else {
						// Records MainActivity as the screen to return to before launching.
						TrackService.setPreviousActivityName(MainActivity.class.getName());
						Bundle d = new Bundle();
						d.putBoolean("isNavigation", true);
						Intent intent = new Intent(activity, TrackRealtimeActivity.class);
						intent.putExtras(d);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						activity.startActivity(intent);
					}
				}
			});
			
			FunctionCardButtonInfo navi_end = new FunctionCardButtonInfo(WUtils.getString(R.string.track_start_free), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Mirror of the first button: blocked only while a navigation track is
					// recording.
					if (TrackService.isStartTrackRecord() && TrackService.isNavigation()) {
						activity.showYesNoDialog(R.string.ok, 0, R.string.track_start_navigation_message, R.string.qr_code_notification, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}else {
						TrackService.setPreviousActivityName(MainActivity.class.getName());
						Bundle d = new Bundle();
						d.putBoolean("isNavigation", false);
						Intent intent = new Intent(activity, TrackRealtimeActivity.class);
						intent.putExtras(d);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						activity.startActivity(intent);
					}
				}
			});

			out.add(navi_start);
			out.add(navi_end);
		}
		
		@Override
		public String getFunName() {
			return WUtils.getString(R.string.track_record_manage);
		}
	}
	
	/**
	 * Registers the card plugin under the same funId, and the fill text is always the new-track
	 * label whatever customfolder is.
	 */
	public TrackFunctionConfiguration(String funId, Class<?> claz) {
		super(funId, claz);
		FunctionManager.registerFunIdPlugin(funId, new FunIdPlugin());
		
		setFillTextCreator(new FillTextCreator() {
			
			@Override
			public CharSequence onCreateFillText(boolean customfolder) {
				return WUtils.getString(R.string.fun_track_new);
			}
		});
	}
	
	@Override
	public String getCustomFolderName() {
		return WUtils.getString(R.string.track_record_manage);
	}
	
	@Override
	public void onCreateFilterItems(BaseActivity activity,
			List<FilterItem> items) {
		super.onCreateFilterItems(activity, items);

		// Choose mode offers only a time range with current-month and last-month shortcuts, sent
		// as start_time and end_time.
		if(activity.getIntent().getBooleanExtra("choose", false)){
			Bundle bundle = new BundleBuilder().build();
			items.add(new TimeFilterItem("time").setTimeQuickOptionDataContextCreator().addQuickOptionCurMonth().addQuickOptionLastMonth().setTimeHttpKey("start_time", "end_time")
					.setBundle(bundle).setName(R.string.track_record_filter_time));
		}else {
			// Full mode: subject, time range, status ("1" unreported, "2" reported) and owner
			// picked through OrgActivity.
			items.add(buildSimpleFilterItem(activity, "subject_id",WUtils.getString(R.string.track_filter_subject),"subject_id"));
			Bundle bundle = new BundleBuilder().build();
			items.add(new TimeFilterItem("time").setTimeHttpKey("start_time", "end_time").setBundle(bundle).setName(R.string.track_record_filter_time));
			items.add(new MultiItemFilterItem("status", R.string.track_record_filter_status)
								.addInfoItem("1", R.string.track_filter_unreport)
								.addInfoItem("2", R.string.track_filter_report));
			items.add(new StaffFilterItem("uid").setLaunchClass(OrgActivity.class).setName(R.string.track_filter_owner));
		}
	}
	
	/**
	 * Builds a filter whose options are loaded from the custom fields named by fieldsId and picked
	 * in SubjectMultiLevelActivity, with an empty bundle.
	 */
	public FilterItem buildSimpleFilterItem(BaseActivity activity, String key,String name, String fieldsId){
		Bundle bundle = new Bundle();

		SimpleFilterItem simpleFilterItem = new SimpleFilterItem(key, name);
		CustomFieldsFilterItemDataLoader customFieldsFilterItemDataLoader = new CustomFieldsFilterItemDataLoader(activity);
		customFieldsFilterItemDataLoader.setFieldsId(fieldsId);
		simpleFilterItem.setFilterItemDataLoader(customFieldsFilterItemDataLoader);

		return simpleFilterItem.setLaunchClass(SubjectMultiLevelActivity.class).setBundle(bundle);

	}
	
}
