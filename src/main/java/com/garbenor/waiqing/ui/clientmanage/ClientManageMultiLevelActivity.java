/*
 * Runs a multi-level picker whose data source comes entirely from the launching intent: the
 * endpoint url, the request parameter names for loading and searching, and options for the request
 * body, list key and extra parameters. onCreate registers a GetRunner under the url as its event
 * code and, only when a search key is given, a SearchRunner under a derived code. The base
 * activity then reads these codes through onGetExcuteEventCode and getSearchEventCode. Each runner
 * posts the keyword taken from the event's first parameter and parses the returned array into Type
 * items. The istype flag marks department entries, and the is_no flag is reported through
 * isNoItem.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleItemBaseRunner;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.HashMap;

public class ClientManageMultiLevelActivity extends BaseUserMultiLevelActivity{
	
	/**
	 * Intent extra keys a launcher must use; Extra_Url and Extra_Key are read every time, the rest
	 * are optional.
	 */
	public static final String Extra_Url = "url";
	public static final String Extra_Key = "httpkey";
	public static final String Extra_SearchKey = "search_httpkey";
	public static final String Extra_UseJsonStream = "use_json_stream";
	public static final String Extra_ListKey = "listkey";
	public static final String Extra_OtherParams = "otherparams";
	public static final String Extra_IsChooseBarImage = "ischoosebarimage";
	
	/**
	 * mCode is the url itself; mSearchCode stays null unless a search key was supplied, and
	 * getSearchEventCode then returns null.
	 */
	private String mCode;
	private String mSearchCode;

	@JsonImplementation(idJsonKey="id,uid")
	public static class Type extends BaseUser{

		private static final long serialVersionUID = 1L;
		
		boolean is_no;
		boolean istype;
		
		public Type(String id) {
			super(id);
		}

		/**
		 * Entries with istype set are reported as departments to the base activity.
		 */
		@Override
		public boolean isDept() {
			return istype;
		}

		@Override
		public String getInfo() {
			return "";
		}
	}
	
	/**
	 * Set-up methods change the request built on each run, so they must be called before the
	 * runner is registered and triggered, as onCreate does.
	 */
	private static class GetRunner extends SimpleItemBaseRunner{
		
		private final String mHttpKey;
		private String listKey = "list";
		private boolean useJsonStreamer;
		private HashMap<String, String> params;

		public GetRunner(String code, Class<?> itemClass, String httpKey) {
			super(code, itemClass);
			mHttpKey = httpKey;
		}
		
		public void listKey(String key){
			listKey = key;
		}
		
		public GetRunner useJsonStreamer(){
			useJsonStreamer = true;
			return this;
		}
		
		public void setParams(HashMap<String, String> params) {
			this.params = params;
		}

		@Override
		public void onEventRun(Event event) throws Exception{
			String keyword = (String)event.getParamAtIndex(0);
			
			// The intent's extra parameters form the base of the request, and the keyword is added
			// to them under mHttpKey.
			RequestParams rp = new RequestParams(params == null ? new HashMap<String, String>() : params);
			rp.setUseJsonStreamer(useJsonStreamer);
			rp.add(mHttpKey, keyword);
			// The array is read from the response under listKey, which defaults to "list".
			event.addReturnParam(JsonParseUtils.parseArrays(doPost(event, mUrl, rp), listKey, mItemClass));
			event.setSuccess(true);
		}
		
	}
	
	/**
	 * Unlike GetRunner, this always reads "list" and sends only the keyword, with no extra
	 * parameters or JSON streaming.
	 */
	private static class SearchRunner extends SimpleItemBaseRunner{
		
		private final String mHttpKey;

		public SearchRunner(String code, Class<?> itemClass, String httpKey) {
			super(code, itemClass);
			mHttpKey = httpKey;
		}

		@Override
		public void onEventRun(Event event) throws Exception{
			String keyword = (String)event.getParamAtIndex(0);
			
			RequestParams rp = new RequestParams();
			rp.add(mHttpKey, keyword);
			event.addReturnParam(JsonParseUtils.parseArrays(doPost(event, mUrl, rp), "list", mItemClass));
			event.setSuccess(true);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String url = getIntent().getStringExtra(Extra_Url);
		String httpKey = getIntent().getStringExtra(Extra_Key);
		String searchHttpKey = getIntent().getStringExtra(Extra_SearchKey);
		mCode = url;
		if(!TextUtils.isEmpty(searchHttpKey)){
			// E.g. url "a/b" with search key "kw" gives event code "a/b_Search_kw", which keeps it
			// apart from the load code "a/b".
			mSearchCode = url+"_Search_"+searchHttpKey;
			mEventManager.registerEventRunner(mSearchCode, new SearchRunner(url, Type.class, searchHttpKey));
		}
		// The search runner and mSearchCode are set before this call, while the load runner is
		// only registered after it.
		super.onCreate(savedInstanceState);
		// The no-result message is built from the title text set during super.onCreate.
		setNoResultText(getString(R.string.clientmanage_client_field_no_result,mTextViewTitle.getText()));
		if(mSearchPlugin != null){
			mSearchPlugin.getContentStatusViewProvider().setNoResultText(getString(R.string.clientmanage_client_field_no_resultx));
		}
		
		handleInputData();
		final GetRunner runner = new GetRunner(url, Type.class,httpKey);
		// Absent extras leave the defaults: no JSON streaming, list key "list" and no extra
		// parameters.
		if(getIntent().getBooleanExtra(Extra_UseJsonStream, false)){
			runner.useJsonStreamer();
		}
		if(getIntent().hasExtra(Extra_ListKey)){
			runner.listKey(getIntent().getStringExtra(Extra_ListKey));
		}
		if(getIntent().hasExtra(Extra_OtherParams)){
			// Unchecked cast: the extra has to be a HashMap of String to String, or a
			// ClassCastException is thrown here.
			HashMap<String, String> otherParams = (HashMap<String, String>)getIntent().getSerializableExtra(Extra_OtherParams);
			runner.setParams(otherParams);
		}
		mEventManager.registerEventRunner(mCode,runner);
	}
	
	@Override
	public String getSearchEventCode() {
		return mSearchCode;
	}
	
	@Override
	protected BaseUserAdapter onCreateUserAdapter() {
		BaseUserAdapter adapter = super.onCreateUserAdapter();
		adapter.setShowAvatar(false);
		return adapter;
	}
	
	@Override
	protected String onGetExcuteEventCode() {
		return mCode;
	}
	
	@Override
	public Class<?> getItemClass() {
		return Type.class;
	}
	
	@Override
	protected void onHandleSingleSelect() {
		// Single selection and the OK button both finish through handleChooseResult(true).
		handleChooseResult(true);
	}
	
	@Override
	public boolean isChooseBarImageMode() {
		return getIntent().getBooleanExtra(Extra_IsChooseBarImage, false);
	}
	
	@Override
	protected void onOKBtnClick(View v) {
		handleChooseResult(true);
	}
	
	@Override
	public boolean isNoItem(BaseUser user) {
		return ((Type)user).is_no;
	}
	
	@Override
	protected int initLeftWidth() {
		// Left pane width is fixed at 125 dp, converted to pixels for the current screen density.
		return SystemUtils.dipToPixel(this, 125);
	}
}
