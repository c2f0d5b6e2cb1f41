/*
 * Form for adding or editing a remark on a track record, built from three fields: quick-remark
 * tags, a free-text supplement of up to 300 characters, and photos. With no "data" extra it adds
 * to the record given by record_id. With a ByWayDTO in "data" it marks every field not fillable,
 * and the entry's values are loaded through getModifyDataOrDraft. onCreate requests the
 * quick-remark list, and onEventRunEnd turns the reply into selectRemark plus a list of field
 * descriptors that is loaded into the form. Field views report their values through
 * setDataContextFromChoose, and the HTTP providers copy those values into the request sent to the
 * add or edit endpoint.
 */
package com.garbenor.waiqing.track.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.entity.ByWayDTO;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsGroup;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemarkFillActivity extends FillActivity {

	/**
	 * Read in onCreate. When true, finish reopens TrackRealtimeActivity. launch leaves it false
	 * and isNavigationLaunch sets it.
	 */
	private Boolean isNavigation;

	/**
	 * Quick-remark options in the order the server listed them. A tag's position in the tag view
	 * is its index here, and the selection code relies on that.
	 */
	List<IdAndName> selectRemark = new ArrayList<>();

	/**
	 * The entry being edited, or null in add mode. It decides the request keys in
	 * onBuildHttpValues and whether the fields can be filled.
	 */
	private ByWayDTO data;

	public static void launch(Context context,String recordId){
		Bundle bundle = new Bundle();
		Intent intent = new Intent(context,RemarkFillActivity.class);
		bundle.putString("fun_id", "109");
		bundle.putString("record_id", recordId);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	public static void isNavigationLaunch(Context context,String recordId){
		Bundle bundle = new Bundle();
		Intent intent = new Intent(context,RemarkFillActivity.class);
		bundle.putBoolean("isNavigation", true);
		bundle.putString("fun_id", "109");
		bundle.putString("record_id", recordId);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both extras are read before super.onCreate, so any override reached from the base
		// creation sees them already set.
		if (getIntent().hasExtra("data")) {
			data = (ByWayDTO)getIntent().getSerializableExtra("data");
		}
		isNavigation = getIntent().getBooleanExtra("isNavigation", false);
		super.onCreate(savedInstanceState);
		// Requests the quick-remark list. The reply is handled in onEventRunEnd.
		pushEvent("/drivingreimbursement/setting/remarkIndex");
		setCheckAddLocationParams(false);

	}

	@Override
	protected void onInitAttribute(BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mTitleText = WUtils.getString(R.string.track_add_remark);
	}

	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.FillVersion2;
	}
	
	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish("/drivingreimbursement/sign/add",R.string.sumbit_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		pushEventSuccessFinish("/drivingreimbursement/sign/edit",R.string.sumbit_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void onBuildHttpValues(HashMap<String, String> map) {
		super.onBuildHttpValues(map);
		// Add mode ties the new remark to the record with data_id "0" and data_type "3". Edit mode
		// sends only the entry's id and leaves the other keys to the base class and the field
		// providers.
		if (data == null) {
			map.put("record_id", getIntent().getStringExtra("record_id"));
			map.put("data_id", "0");
			map.put("data_type", "3");
		}else {
			map.put( "id", data.getId());
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		// The custom-fields event only hides the progress dialog and shows the list, then returns
		// without reaching super.onEventRunEnd.
		if (event.getEventCode() == CustomFieldsManager.getEventCode()) {
				post(new Runnable() {

				@Override
				public void run() {
					dismissXProgressDialog();
				}
			});
			getEndlessAdapter().setVisible(true);
			return;
		}else {
			if (event.isEventCode("/drivingreimbursement/setting/remarkIndex")&&event.isSuccess()) {
				JSONObject fieldsJson = new JSONObject();
				try {
					JSONObject jsobj = (JSONObject)event.getReturnParamAtIndex(0);
					JSONArray jsonArray = jsobj.getJSONArray("list");
					// Options are appended in reply order, so when the list starts empty, option i
					// lands at index i.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						IdAndName idAndName = new IdAndName(jsonObject.optString("id",""),jsonObject.optString("name",""));
						selectRemark.add(idAndName);
					}
					JSONArray jsonArrays = new JSONArray();
					// Builds the descriptors for the three form fields in display order. remark_id
					// carries the raw option list as its content, and only the pics entry has type
					// pic.
					JSONObject quickRemarkObj = new JSONObject();
					quickRemarkObj.put("alias","快捷备注");
					quickRemarkObj.put("name","remark_id");
					quickRemarkObj.put("is_edit", "1");
					quickRemarkObj.put("is_system", "1");
					quickRemarkObj.put("is_use", "1");
					try {
						quickRemarkObj.put("content",((JSONObject)event.getReturnParamAtIndex(0)).getJSONArray("list").toString());
					}catch (Exception ignored){}

					jsonArrays.put(quickRemarkObj);
					JSONObject obj = new JSONObject();
					obj.put("alias","补充说明");
					obj.put("name","remark_supplement");
					obj.put("is_edit", "1");
					obj.put("is_system", "1");
					obj.put("is_use", "1");

					jsonArrays.put(obj);
					obj = new JSONObject();
					obj.put("alias","图片");
					obj.put("type","pic");
					obj.put("name","pics");
					obj.put("is_edit", "1");
					obj.put("is_system", "1");
					obj.put("is_use", "1");
					jsonArrays.put(obj);
					fieldsJson.put("list",jsonArrays);
				} catch (JSONException e) {
					// A reply without a list array, or any failed put, is rethrown as an unchecked
					// exception.
					throw new RuntimeException(e);
				}

				//加载自定义字段
				CustomFieldsGroup cfg = new CustomFieldsGroup("",fieldsJson);

				getEndlessAdapter().setVisible(true);
				loadCustomFields(cfg.mCustomFields);
			}
		}
		super.onEventRunEnd(event);
	}

	@Override
	protected void onAddFieldsItem() {
		setUseCustomFields();

		//备注
		new SimpleFieldsItem("remark_id","备注").setCanFill(data == null).setCanEmpty(true).setInfoItemViewProvider(new InfoItemAdapter.FillItemViewProvider() {

			private Set<Integer> selected = new HashSet<>();

			// Joins the ids of the selected options, each followed by a comma, in the set's
			// iteration order. Selecting indexes 0 and 2 of options with ids 5, 6 and 7 gives
			// "5,7," or "7,5,". An index past the end of the list is skipped by the catch.
			private String getSelectedIds(){
				StringBuilder str = new StringBuilder();
				for (Integer index:selected) {
					try {
						IdAndName idAndName = RemarkFillActivity.this.selectRemark.get(index);
						if (idAndName !=null) {
							str.append(idAndName.id).append(",");
						}
					}catch (Exception ignored){}

				}
				return str.toString();
			}

			// Linear search by id. Returns -1 when no option has that id.
			private int getSelectedIndex(String id){
				for (int i = 0; i < RemarkFillActivity.this.selectRemark.size(); i++) {
					if (RemarkFillActivity.this.selectRemark.get(i).getId().equals(id)) {
						return i;
					}
				}
				return -1;
			}


			@Override
			public View getView(int position, InfoItemAdapter.InfoItem item, View convertView,
								   ViewGroup parent,InfoItemAdapter adapter) {
				// A fresh view is inflated on every call, so the tags are re-added and reselected
				// each time rather than reused.
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.view_track_remarkfill_select_tag);
				WUtils.setTextViewBold((TextView)convertView.findViewById(com.garbenor.waiqing_core.R.id.tvName));

				final TagContainerLayout containerLayout = (TagContainerLayout)convertView.findViewById(R.id.vContent);

				for (IdAndName name:RemarkFillActivity.this.selectRemark) {
					containerLayout.addTag(name.name);
				}
				// Restores the selection from the stored id string. "5,7," splits into "5" and
				// "7", because split drops the trailing empty part, and each id is mapped back to
				// its index. Unknown ids are ignored. The selected set belongs to this provider
				// and survives between getView calls.
				if (item.mDataContext !=null && !(TextUtils.isEmpty(item.mDataContext.id))) {
					String[] dataContextId = item.mDataContext.id.split(",");

					for (String s : dataContextId) {

						int index = getSelectedIndex(s);
						if (index >= 0) {
							this.selected.add(index);
						}

					}

					for (Integer i:this.selected) {
						containerLayout.selectTagView(i);
					}
				}
				containerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {

					@Override
					public void onTagLongClick(int position, String text) {

					}
					@Override
					public void onTagCrossClick(int position) {

					}

					@Override
					public void onTagClick(int position, String text) {
						// Toggles the tapped tag and its index in selected, then republishes the
						// whole selection so that the remark_id value matches what is shown.
						if(containerLayout.getTagView(position).getIsViewSelected()){
							selected.remove(position);
							containerLayout.getTagView(position).deselectView();
						}else{
							selected.add(position);
							containerLayout.getTagView(position).selectView();
						}
						String str =  getSelectedIds();
						DataContext dataContext = new DataContext(str,str);
                        RemarkFillActivity.this.setDataContextFromChoose("remark_id", dataContext);

					}

					@Override
					public void onSelectedTagDrag(int position, String text) {

					}
				});

				return convertView;
			}
		}).setHttpProvider(new FillDataContextHttpValueProvider() {

			@Override
			public void onBuildFillHttpValue(String name, DataContext dataContext,
					Propertys pps) {
				// Sends the comma-joined id string as stored, trailing comma included.
				pps.put( "remark_id", dataContext.getId());
			}
		}).addToBuildBottom(this);

		new SimpleFieldsItem("remark_supplement",R.string.track_fill_remark)
		.setCanFill(data == null).setCanEmpty(true)
		.setHttpProvider(new FillDataContextHttpValueProvider() {

			@Override
			public void onBuildFillHttpValue(String name, DataContext dataContext,
					Propertys pps) {
				pps.put( "remark_supplement", dataContext.getId());
			}
		})
		.setInfoItemViewProvider(new InfoItemAdapter.FillItemViewProvider() {
			
			@Override
			public View getView(int position, InfoItemAdapter.InfoItem item, View convertView, ViewGroup parent, InfoItemAdapter adapter) {
				// The editor, its counter and its watcher are set up only when the view is first
				// inflated. A recycled view keeps them.
				if(convertView == null){
					convertView = SystemUtils.inflate(parent.getContext(), R.layout.view_track_remarkfill_remark);
					WUtils.setTextViewBold((TextView)convertView.findViewById(com.garbenor.waiqing_core.R.id.tvName));
					final EditText et = (EditText)convertView.findViewById(com.garbenor.waiqing_core.R.id.tvContent);
					final TextView tvTip = (TextView) convertView.findViewById(com.garbenor.waiqing_core.R.id.tvTip);
					SystemUtils.addEditTextLengthFilter(et, 300);
					getEditTextInListViewHelper().manageEditText(et);
					registerEditTextForClickOutSideHideIMM(et);
					et.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Each change updates the counter, for example "12/300", and pushes
							// the text as both the id and the name of the supplement value.
							tvTip.setText(s.length()+"/300");

							DataContext dataContext = new DataContext(s.toString(),s.toString());
							RemarkFillActivity.this.setDataContextFromChoose("remark_supplement", dataContext);

						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							
						}
					});
				}
				EditText et = (EditText)convertView.findViewById(com.garbenor.waiqing_core.R.id.tvContent);
				String tempStr = et.getText().toString();
				// Text is written back only when the stored value is non-empty and differs from
				// the editor. setText fires the watcher above, so an unconditional write would
				// republish the same value on every bind.
				if(item.mDataContext != null && !TextUtils.isEmpty(item.mDataContext.id)&&!tempStr.equals(item.mDataContext.id)){
					et.setText(item.mDataContext.id);
				}
				return convertView;
			}
		}).addToBuildBottom(this);

		new PhotoFieldsItem("pics").setCanFill(data == null).addToBuildBottom(this);

	}

	@Override
	public Serializable getModifyDataOrDraft() {
		// In edit mode each field gets a creator that reads its DataContext from Propertys.
		// remark_id shows remark_name as its label while keeping remark_id as the value.
		if (data !=null) {
			getFieldsItem("remark_id").setValuesDataContextCreator(new ValuesDataContextCreator() {
				@Override
				public DataContext createDataContext(Propertys pps) {
					return new DataContext(pps.getStringValue("remark_id"),pps.getStringValue("remark_name"));
				}
			});

			getFieldsItem("remark_supplement").setValuesDataContextCreator(new ValuesDataContextCreator() {
				@Override
				public DataContext createDataContext(Propertys pps) {
					return new DataContext(pps.getStringValue("remark_supplement"),pps.getStringValue("remark_supplement"));
				}
			});

			getFieldsItem("pics").setValuesDataContextCreator(new ValuesDataContextCreator() {
				@Override
				public DataContext createDataContext(Propertys pps) {
					DataContext dataContext = new DataContext("pics", "");
					dataContext.setItem((Serializable) pps.get("pics"));
					return dataContext;
				}
			});


			// Copies the DTO's fields into a fresh Propertys under the keys that the creators
			// above read, replacing any earlier mPropertys.
			data.mPropertys = new Propertys();
			data.mPropertys.put("pics",data.pics);
			data.mPropertys.put("remark_id",data.remark_id);
			data.mPropertys.put("remark_name",data.remark_name);
			data.mPropertys.put("remark_supplement",data.remark_supplement);
			return data;
		}
		return super.getModifyDataOrDraft();
	}

	@Override
	public void finish() {
		// When the form was opened from the chooser, TrackRealtimeActivity is brought forward with
		// REORDER_TO_FRONT before this form closes. A running instance is reused instead of a new
		// one being stacked.
		if(isNavigation){
			Intent intent = new Intent(this,TrackRealtimeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		super.finish();
	}
}
