/*
 * Builds and submits the correction form for one abnormal attendance record. The record is
 * identified by presence_id and abnormal_time, read from the launching intent. After the base
 * class finishes loading field definitions, it requests the record through the edit endpoint.
 * onEventRunEnd keeps the returned id and fills the read-only fields, and onUpdateUi drops
 * whichever correction fields the server does not ask for. Add and modify submissions both build
 * the same field map, which onBuildHttpValues completes with the stored id, and both event codes
 * route to the same edit endpoint.
 */
package com.garbenor.waiqing.ui.approval.abnormal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpException;
import com.garbenor.map.XLocationManager;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptFillDataContextToHttpProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.ChooseLocationFillHandler;
import com.garbenor.waiqing.ui.a.fieldsitem.location.ChooseLocationIconInfoItemUpdater;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ChooseTimeInfoItemLaunchProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.TimeValuesDataContextCreator;
import com.garbenor.waiqing.ui.approval.ApprovalAddRunner;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalFillActivity;
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;

public class AbnormalFillActivity extends ApprovalFillActivity implements XLocationManager.OnGetLocationListener {

	private String presence_id;
	private long abnormal_time;
	private Bundle mBundle;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class's draft handling sees it during its own
		// setup.
		mReadDraft = false;
		mBundle = getIntent().getExtras();
		// Extras are read before super.onCreate, so abnormal_time is already set if the base setup
		// builds the fields that use it as a default time.
		if(mBundle != null){
			presence_id = mBundle.getString("presence_id");
			// The extra is scaled by 1000, turning seconds into milliseconds. For example, 90
			// becomes 90000. A missing key gives 0.
			abnormal_time = mBundle.getLong("abnormal_time")*1000;
		}
		super.onCreate(savedInstanceState);
		// Add and modify register separate event codes, but both run against the same edit
		// endpoint with the same result class.
		mEventManager.registerEventRunner("abnormal_add", new ApprovalAddRunner("/approve/abnormal/edit",Abnormal.class));
		mEventManager.registerEventRunner("abnormal_modify", new ApprovalAddRunner("/approve/abnormal/edit", Abnormal.class));
		// The fetch runner is configured to send the record key as presence_id and to read the
		// Abnormal from the data sub-object.
		mEventManager.registerEventRunner("/approve/abnormal/edit", new AbnormalEditRunner("/approve/abnormal/edit", Abnormal.class).setIdHttpKey("presence_id").setSubJsonKey("data"));
		// Listening on this code is what routes the fetch result to onEventRunEnd below.
		addAndManageEventListener("/approve/abnormal/edit");
	}

	@Override
	public void loadFieldsDataEnd(FieldsItem fieldsItem) {
		super.loadFieldsDataEnd(fieldsItem);
		// The fetch is pushed only after the fields exist, because onUpdateUi writes into and
		// removes those fields by id.
		pushEvent("/approve/abnormal/edit",presence_id);
	}

	@Override
	public List<CustomFields> getCustomFields() {
		// A null list from the base class is returned unchanged.
		List<CustomFields> customFieldsList = super.getCustomFields();
		if(customFieldsList != null){
			for(CustomFields fields:customFieldsList){
				// The two correction fields are forced to be required here, whatever the loaded
				// definitions say.
				if("correct_time".equals(fields.name)||"correct_location".equals(fields.name)){
					fields.is_must = true;//这两个字段是必填的
				}
			}
		}
		return customFieldsList;
	}
	
	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		
		setUseCustomFields();	
		
		// These six display-only items start empty. Each is filled by id in onUpdateUi once the
		// record arrives.
		new SimpleFieldsItem("presence_status_text", R.string.attendance_abnormal_style).setCanFill(false).addToBuild(this);
		new SimpleFieldsItem("presence_attendance", R.string.attendance_time).setCanFill(false).addToBuild(this);
		new SimpleFieldsItem("presence_type_text", R.string.attendance_clock_in_style).setCanFill(false).addToBuild(this);
		new SimpleFieldsItem("presence_date_text", R.string.attendance_clock_in_date).setCanFill(false).addToBuild(this);
		new SimpleFieldsItem("presence_time_text", R.string.attendance_clock_in_time).setCanFill(false).addToBuild(this);
		new SimpleFieldsItem("presence_location", R.string.attendance_clock_in_location).setCanFill(false).addToBuild(this);

		// The time picker uses the hours-minutes-seconds format without a date choice, and it
		// opens at the abnormal timestamp taken from the intent.
		new SimpleFieldsItem("correct_time", R.string.attendance_abnormal_apply_time)
		.setLaunchProvider(new ChooseTimeInfoItemLaunchProvider(DateFormatUtils.getHms(),true).setNeedChoiceYMD(false).setDefaultTime(abnormal_time))
		.setValuesDataContextCreator(new TimeValuesDataContextCreator("correct_time"))
		.addToBuild(this);
		
		new SimpleFieldsItem("correct_location",com.garbenor.waiqing.ui.common_module.R.string.location)
		.setValuesDataContextCreator(new ValuesDataContextCreator() {
			@Override
			public DataContext createDataContext(Propertys propertys) {
				// Coordinates are attached only when WUtils accepts them as a valid location.
				// Otherwise the context carries just the text, shown and stored under the same
				// string.
				String correct_location = propertys.getStringValue("correct_location");
				double correct_lat = propertys.getDoubleValue("correct_lat");
				double correct_lng = propertys.getDoubleValue("correct_lng");
				DataContext dataContext = new DataContext(correct_location, correct_location);
				if(WUtils.isLocationEffective(correct_lat, correct_lng)){
					dataContext.setItem(new SerializableLatLng(correct_lat, correct_lng,correct_location));
				}
				return dataContext;
			}
		})
		.setInfoItemBuilder(new FieldsItem.InfoItemBuilder().infoItemUpdater(new ChooseLocationIconInfoItemUpdater()))
		.setUseEdit()
		.setFillInfoBuilder(new FillActivity.FillInfoBuilder().idPlugin(new ChooseLocationFillHandler()).canEmpty(true))
		.setHttpProvider(new FillActivity.FillDataContextHttpValueProvider() {
			
			@Override
			public void onBuildFillHttpValue(String id, DataContext value, Propertys outPropertys) {

				// The location text is always submitted. Latitude and longitude are added only
				// when the context carries a SerializableLatLng, so a typed-only location sends no
				// coordinates.
				SerializableLatLng serializableLatLng = value.getItem(SerializableLatLng.class);
				outPropertys.put("correct_location", value.showString);
				if(serializableLatLng != null){
					outPropertys.put("correct_lat", serializableLatLng.lat);
					outPropertys.put("correct_lng", serializableLatLng.lng);
				}
			}
		})
		.addToBuild(this);
		
		// Length is capped at 300 characters by the filter added in onInfoItemAdded.
		new SimpleFieldsItem("explain", R.string.attendance_abnormal_description).setSimpleValuesDataContextCreator().setUseEdit().setCanEmpty(true).addToBuild(this);
		
		//照片
		new PhotoFieldsItem("pics").setSimplePhotoValuesDataContextCreator().setUIParam(false).setMaxCount(30).addToBuild(this);
		
		// These flags are passed to OrgActivity when picking cc recipients.
		Bundle bundle = new Bundle();
		bundle.putBoolean("choose", true);
		bundle.putBoolean("multichoose", true);
		bundle.putBoolean("need_all", true);
		//抄送给他人
		new SimpleFieldsItem("cc_to",com.garbenor.waiqing.ui.common_module.R.string.clientmanage_client_chaosong_man)
		.setCanFill(true)
		.setValuesDataContextCreator(new UserAndDeptValuesDataContextCreator("cc_to_list", "", "uid", "user_name"))
		.setFillInfoBuilder(new FillActivity.FillInfoBuilder()
		.launchProvider(new FillActivity.LaunchActivityInfoItemLaunchProvider(OrgActivity.class).setBundle(bundle))
		.httpProvider(new UserAndDeptFillDataContextToHttpProvider("cc_to", ""))
		.canEmpty(true))
		.addToBuild(this);
		
		// The approver field is added last, after the cc field.
		new ApprovalFieldsItem("approval_id").addToBuild(this);
	}
	
	@Override
	public void onInfoItemAdded(InfoItemAdapter adapter, InfoItemAdapter.InfoItem item) {
		if("explain".equals(item.getId())){
			// The filter is attached before super so it is in place when the base class handles
			// the item.
			item.editInputFilter(WUtils.buildLengthInputFilter(300));
		}
		super.onInfoItemAdded(adapter, item);
	}
	
	@Override
	protected void onBuildHttpValues(HashMap<String, String> map) {
		super.onBuildHttpValues(map);
		// The id comes from the fetched record. If no fetch has succeeded yet, the key is put with
		// a null value.
		map.put("id", id);
	}

	@Override
	protected void pushAddEvent() {
		// Add and modify differ only in event code. Both submit the map built by the fill
		// providers and show the same success text before finishing.
		pushEventSuccessFinish("abnormal_add", R.string.sumbit_success,buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		pushEventSuccessFinish("abnormal_modify", R.string.sumbit_success,buildHttpValuesByFillProvider());
	}
	
	@Override
	public void onBackPressed() {
		// If the confirm-cancel dialog cannot be shown, the default back behaviour runs instead.
		try {
			showSureCancelFillDialog();
		} catch (Exception e) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode("/approve/abnormal/edit")){
			// Only a successful fetch updates state. Errors on this code reach
			// onHandleXHttpException.
			if(event.isSuccess()){
				Abnormal abnormal = event.findReturnParam(Abnormal.class);
				id = abnormal.getId();
				onUpdateUi(abnormal);
			}
		}
	}
	
	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		super.onHandleXHttpException(event, e);
		// For this one error id, the server message is shown in a dialog, and confirming it closes
		// the form.
		if(e.getErrorId() == 6001217){
			showYesNoDialog(R.string.experience_tip_ok, 0, e.getMessage(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}
	
	private void onUpdateUi(Abnormal abnormal){
		// A null or empty show_field_type removes both correction fields. Otherwise each is kept
		// only if listed. For example, a value containing only correct_time removes
		// correct_location.
		if(abnormal.show_field_type != null && !abnormal.show_field_type.isEmpty()){
			if(!abnormal.show_field_type.contains("correct_time")){
				removeFieldsItem("correct_time");
			}
			if(!abnormal.show_field_type.contains("correct_location")){
				removeFieldsItem("correct_location");
			}
		}else{
			removeFieldsItem("correct_time");
			removeFieldsItem("correct_location");
		}
		
		InfoItemAdapter.updateInfoItem(mSectionAdapter, "presence_status_text",abnormal.presence_status_text);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, "presence_attendance",abnormal.presence_attendance);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, "presence_type_text", abnormal.presence_type_text);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, "presence_date_text", abnormal.presence_date_text);
		// Empty clock-in time and location are shown as a dash so the row is never blank.
		InfoItemAdapter.updateInfoItem(mSectionAdapter, "presence_time_text", TextUtils.isEmpty(abnormal.presence_time_text)?"-":abnormal.presence_time_text);
		InfoItemAdapter.updateInfoItem(mSectionAdapter, "presence_location", !TextUtils.isEmpty(abnormal.presence_location)?abnormal.presence_location:"-");
		if(!TextUtils.isEmpty(abnormal.correct_time)){
			// correct_time must be a numeric timestamp for Long.parseLong, and it is reformatted
			// with the same hours-minutes-seconds pattern as the picker.
			InfoItemAdapter.updateInfoItem(mSectionAdapter, "correct_time", DateFormatUtils.format(Long.parseLong(abnormal.correct_time), DateFormatUtils.getHms()));
		}
		// Runs after the removals and updates, so the empty check covers only the fields that
		// remain.
		checkInfoItemEmpty();
	}

}
