/*
 * Replaces {name} and {fun...} placeholders in UI strings with names from a server-supplied
 * language pack, and falls back to built-in string resources. At HTTP login the server's pack
 * version is compared with the stored one, and a download through the registered
 * "/index/getLanguagePack" runner starts only when they differ. Resumed activities retry the
 * download until one succeeds. A downloaded pack becomes the in-memory pack and is saved to the
 * local database, where formatText reads it lazily in later sessions. Lookups pick the entry for
 * the current activity's function and part ids, and user release or a language change resets the
 * flags so the cycle starts again.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.core.module.HttpLoginListener;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.DBStringVersion;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CustomTextManager implements EventManager.OnEventListener,ActivityResumeListener,HttpLoginListener,UserInitialListener,UserReleaseListener{

	
	/**
	 * Serves both as the database id of the stored pack and as the key of its stored version
	 * string.
	 */
	private static final String LanguagePackID = "LanguagePack";
	
	/**
	 * Built during class initialization before mapIdToString and patternFunName are assigned,
	 * which works because the constructor uses neither of them.
	 */
	private static CustomTextManager instance = new CustomTextManager();
	
	/**
	 * Cache of placeholder-free input strings keyed by hashCode; soft references let the GC drop
	 * entries, and every access locks the array itself.
	 */
	private static SparseArray<SoftReference<String>> mapIdToString = new SparseArray<SoftReference<String>>();
	
	/**
	 * Matches a brace-wrapped word, optionally followed by colon-separated words, such as {kehu}
	 * or {fun:12}; a space or hyphen inside the braces prevents a match, so that text stays
	 * literal.
	 */
	private static Pattern patternFunName = Pattern.compile("\\{\\w+(:\\w+)*\\}");
	
	public static CustomTextManager getInstance(){
		return instance;
	}
	
	private LanguagePack lgpack;
	
	/**
	 * Set once a database read has been attempted this session, so a missing stored pack is not
	 * reread on every lookup.
	 */
	private boolean packReaded;
	
	/**
	 * True once a pack was downloaded or the stored version matched the server's at login; while
	 * false after login, each activity resume retries the download.
	 */
	private boolean getGetLanguagePackSuccess = false;
	
	private boolean userLoingSuccess = false;
	
	private CustomTextManager(){
		AndroidEventManager.getInstance().registerEventRunner("/index/getLanguagePack", new getLanguagePack());
		
		addVarDefaultStringId("kehu", R.string.var_client);
		addVarDefaultStringId("yuangong", R.string.var_employee);
		addVarDefaultStringId("baifang", R.string.var_visit);
		addVarDefaultStringId("bumen", R.string.var_depart);
		addVarDefaultStringId("shangpin", R.string.var_goods);
		addVarDefaultStringId("dingdan", R.string.var_order);
		addVarDefaultStringId("jinhuo", R.string.var_jinhuo);
		addVarDefaultStringId("kucun", R.string.var_storage);
		addVarDefaultStringId("xiaoliang", R.string.var_sale);
		addVarDefaultStringId("tuihuo", R.string.var_return);
		addVarDefaultStringId("daohuo", R.string.var_arrival);
		addVarDefaultStringId("dinghuo", R.string.var_order_goods);
		addVarDefaultStringId("shengchanriqi", R.string.var_production_date);
		addVarDefaultStringId("linqishangpin", R.string.var_date_goods);
		addVarDefaultStringId("dianping", R.string.var_comments);
		addVarDefaultStringId("daodianqiandao", R.string.var_arrival_sign);
		addVarDefaultStringId("lidianqiantui", R.string.var_leave_sign);
		addVarDefaultStringId("jingying", R.string.var_jingying);
		addVarDefaultStringId("quyu", R.string.var_region);
		addVarDefaultStringId("daodian", R.string.var_arrival_store);
		addVarDefaultStringId("lidian", R.string.var_leave_store);
		addVarDefaultStringId("appname", R.string.app_name);
		addVarDefaultStringId("company", R.string.company);
	}
	
	/**
	 * A later call for the same variable replaces its resource id.
	 */
	public void addVarDefaultStringId(String var,int stringId){
		mMapVarToDefaultStringId.put(var, stringId);
	}
	
	/**
	 * Already filled when the constructor body runs: instance field initializers run before it,
	 * whatever their textual position.
	 */
	private HashMap<String,Integer> mMapVarToDefaultStringId = new HashMap<String, Integer>();
	
	/**
	 * Rewrites a variable before its text is looked up (e.g. "kehu" shown as another client name
	 * on the screens of another client function).
	 */
	public static interface VariableIntercepter{
		public String onInterceptVariable(String variable);
	}
	
	private HashMap<String,VariableIntercepter> mMapVarToIntercepter = new HashMap<String, VariableIntercepter>();
	
	/**
	 * One intercepter per variable; registering again replaces the earlier one.
	 */
	public void registerVarIntercepter(String var,VariableIntercepter intercepter){
		mMapVarToIntercepter.put(var, intercepter);
	}
	
	public void unregisterVarIntercepter(String var){
		mMapVarToIntercepter.remove(var);
	}
	
	/**
	 * The text of a variable, after its intercepter (if any) has rewritten it.
	 */
	public String formatVariable(String var){
		VariableIntercepter intercepter = mMapVarToIntercepter.get(var);
		// The rewritten name is looked up as is, so it needs its own pack entry or default
		// resource id, or it is shown literally.
		return formatText(intercepter == null ? var : intercepter.onInterceptVariable(var));
	}
	
	@Override
	public void onUserInitial(String user, boolean bAuto) {
		
	}

	@Override
	public void onUserRelease(String user) {
		// Resets the session so the next login checks the version again and the next lookup
		// rereads the database.
		userLoingSuccess = false;
		getGetLanguagePackSuccess = false;
		lgpack = null;
		packReaded = false;
	}
	
	/**
	 * The app's language changed (LanguageSettingActivity): the pack and the texts made from it are
	 * dropped with the stored version, so the pack of the new language is downloaded again.
	 */
	public void onLanguageChanged(){
		getGetLanguagePackSuccess = false;
		lgpack = null;
		packReaded = false;
		synchronized (mapIdToString) {
			mapIdToString.clear();
		}
		// Deleting the stored version makes the next login's comparison fail and start a download.
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				DBStringVersion.deleteVersionCode(LanguagePackID);
			}
		});
	}

	public String formatCustomText(String s){
		// Example: "{kehu} list" resolves "kehu" through formatVariable to the pack value or the
		// var_client resource, then appends " list". Strings with placeholders depend on the
		// current activity and pack and are rebuilt on every call; only placeholder-free strings
		// enter the cache.
		int id = s.hashCode();
		SoftReference<String> sf;
		synchronized (mapIdToString) {
			sf = mapIdToString.get(id);
		}
		// A soft reference cleared by the GC yields null and counts as a miss.
		String cache = sf == null ? null : sf.get();
		if(cache == null){
			StringBuffer sb = null;
			Matcher m = patternFunName.matcher(s);
			int start = 0;
			while(m.find()){
				if(sb == null){
					sb = new StringBuffer();
				}
				sb.append(s.subSequence(start, m.start()));
				String fun = m.group();
				// Strips the braces: "{fun:12}" becomes "fun:12".
				fun = fun.substring(1,fun.length() - 1);
				if(fun.startsWith("fun")){
					final String funId = getFunId(fun);
					sb.append(FunUtils.getFunName(funId, getPartId()));
				}else{
					sb.append(formatVariable(fun));
				}
				start = m.end();
			}
			if(sb != null){
				sb.append(s.subSequence(start, s.length()));
				cache = sb.toString();
			}else{
				// No placeholder matched: the input itself is cached, so later calls skip the
				// regex scan.
				synchronized (mapIdToString) {
					mapIdToString.put(id,new SoftReference<String>(s));
				}
				cache = s;
			}
		}
		
		return cache;
	}
	
	/**
	 * Example: "fun:12" gives "12"; a bare "fun" takes the current activity's function id, or null
	 * when no activity is current.
	 */
	private String getFunId(String fun){
		String s;
		int pos = fun.indexOf(":");
		if(pos >= 0){
			s = fun.substring(pos + 1, fun.length());
		}else{
			Activity a = ActivityLaunchManager.getInstance().getCurrentActivity();
			s = a != null ? WUtils.getFunId(a) : null;
		}
		return s;
	}
	
	private String getPartId(){
		Activity a = ActivityLaunchManager.getInstance().getCurrentActivity();
		return a != null ? WUtils.getPartId(a) : null;
	}
	
	private String formatText(String text){
		String value;
		// readLanguagePack reads nothing and leaves packReaded false while no user is initialized,
		// so the read is retried on the next call.
		if(lgpack == null && !packReaded){
			readLanguagePack();
		}
		
		if(lgpack != null){
			// Without a current activity the ids stay empty, which makes language.getValue return
			// the variant's default value.
			String funId = "",partId = "";
			Activity a = ActivityLaunchManager.getInstance().getCurrentActivity();
			if(a != null){
				funId = WUtils.getFunId(a);
				partId = WUtils.getPartId(a);
			}
			// An unknown variable gives "", which falls through to the fallbacks below just as
			// null does: registered resource string, then the variable name itself.
			value = lgpack.getValue(text,funId,partId);
			if(!TextUtils.isEmpty(value)){
				return value;
			}
		}
		Integer stringId = mMapVarToDefaultStringId.get(text);
		if(stringId == null){
			value = text;
		}else{
			value = WUtils.getString(stringId);
		}
		return value;
	}
	
	private static class getLanguagePack extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			JSONObject jsonObject = doPost(event, "/index/getLanguagePack", null);
			LanguagePack pack = new LanguagePack();
			// The version is saved as soon as it is present, before the pack is parsed.
			if(jsonObject.has("language_ver")){
				String version = WUtils.safeGetString(jsonObject,"language_ver");
				DBStringVersion.saveVersionCode(LanguagePackID, version);
			}
			if(jsonObject.has("language_pack")){
				jsonObject = jsonObject.getJSONObject("language_pack");
				
				// Example:
				// {"kehu":{"default":"Client","fun_12":{"part_3":"Shop","part_0":"Store"}}} yields
				// variant "kehu" with default "Client" and function "12" mapping part "3" to
				// "Shop" and "0" to "Store".
				Iterator<?> variant = jsonObject.keys();
				while(variant.hasNext()){
					language lg = new language();
					String variantName = variant.next().toString();
					JSONObject variantJson = jsonObject.getJSONObject(variantName);
					
					JsonParseUtils.parseAll(variantJson, lg);
					
					Iterator<?> fun = variantJson.keys();
					while(fun.hasNext()){
						String funid = fun.next().toString();
						// These two keys hold the variant's fallback values, not function entries.
						if(funid.equals("default") || funid.equals("all")){continue;}
						JSONObject partJson = variantJson.getJSONObject(funid);
						
						Iterator<?> part = partJson.keys();
						HashMap<String,String> partidToValue =new HashMap<String, String>();
						while(part.hasNext()){
							String partid = part.next().toString();
							String partVariantValue = partJson.getString(partid);
							partid = partid.replace("part_", "");
							partidToValue.put(partid, partVariantValue);
						}
						lg.putFunidWithValue(funid.replace("fun_", ""), partidToValue);
					}
					pack.putValueWithlanguage(variantName, lg);
				}
				// Success is set only when language_pack is present; otherwise onEventRunEnd keeps
				// the current pack and flag, and the next resume retries.
				event.addReturnParam(pack);
				event.setSuccess(true);
			}
		}
		
	}
	
	/**
	 * Always stored under LanguagePackID, so the database holds one pack that each save replaces.
	 */
	private static class LanguagePack extends IDObject{
		
		private static final long serialVersionUID = 1L;
		
		private HashMap<String,language> variantToLanguage ;
		
		public LanguagePack(){
			super(LanguagePackID);
			variantToLanguage = new HashMap<String, CustomTextManager.language>();
		}
		
		public void putValueWithlanguage(String variant , language language){
			variantToLanguage.put(variant, language);
		}
		
		/**
		 * An absent variant gives "" rather than null.
		 */
		public String getValue(String variant,String funid, String partid){
			String s;
			if(!variantToLanguage.containsKey(variant)){
				s = "";
			}else{
				language lg = variantToLanguage.get(variant);
				s = lg.getValue(funid, partid);
			}
			return s;
		}
	}
	
	private static class language implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		@JsonAnnotation(jsonKey="default")
		private String defaultValue;
		
		private String all;
		
		private HashMap<String,HashMap<String,String>> funidToLanguage;
		
		public language(){
			funidToLanguage = new HashMap<String, HashMap<String,String>>();
		}
		
		public void putFunidWithValue(String funid,HashMap<String,String> partidvalue){
			funidToLanguage.put(funid, partidvalue);
		}
		
		/**
		 * 获取指定的value
		 * **/
		public String getValue(String funid, String partid){
			// Example with function "12" mapping {"3":"Shop","0":"Store"}: part "3" gives "Shop"
			// and part "7" gives "Store"; without a "0" entry part "7" would get all if non-empty,
			// else the default.
			String value;
			// An empty or unknown function id gives defaultValue. A known function uses the entry
			// of the part first, then its "0" entry.
			if(TextUtils.isEmpty(funid)){
				value = defaultValue;
			}else{
				HashMap<String, String> partidvalue = funidToLanguage.get(funid);
				if(partidvalue == null){
					value = defaultValue;
				}else{
					value = partidvalue.get(partid);
					if(TextUtils.isEmpty(value)){
						value = partidvalue.get("0");
					}
					if(TextUtils.isEmpty(value)){
						// 如果没有 使用all
						if(TextUtils.isEmpty(all)){
							value = defaultValue;
						}else{
							value = all;
						}
					}
				}
			}
			
			return value;
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		if(event.isSuccess()){
			getGetLanguagePackSuccess = true;
			// The returned pack is used at once and saved in the background; a failed run leaves
			// the flag false.
			asySaveLanguagePack(lgpack = event.findReturnParam(LanguagePack.class));
		}
	}
	
	private void asySaveLanguagePack(LanguagePack lgpack){
		AsyncTask<Object, Void, Void>task
			 = new AsyncTask<Object, Void, Void>() {

				@Override
				protected Void doInBackground(Object... params) {
					LanguagePack lgpack = (LanguagePack) params[0];
					XDB.getInstance().updateOrInsert(lgpack, true);
					return null;
				}
		};
		task.execute(lgpack);
	}
	
	private void readLanguagePack(){
		if(IMKernel.getInstance().isUserInitial() && lgpack == null){
			packReaded = true;
			lgpack = XDB.getInstance().readById(LanguagePackID, LanguagePack.class, true);
			// No stored pack: deleting the saved version makes the next login compare unequal and
			// download a fresh pack.
			if(lgpack == null){
				XApplication.runOnBackground(new Runnable() {
					
					@Override
					public void run() {
						DBStringVersion.deleteVersionCode(LanguagePackID);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResume(BaseActivity activity) {
		if(!getGetLanguagePackSuccess && userLoingSuccess){
			
			// Avoids queueing a second download while one is running.
			if(!AndroidEventManager.getInstance().isEventRunning("/index/getLanguagePack")){
				AndroidEventManager.getInstance().pushEventEx("/index/getLanguagePack", this);
			}
		}
	}

	@Override
	public void onHttpLogined(Event event, JSONObject joRet) {
		userLoingSuccess = true;
		if(!getGetLanguagePackSuccess){
			// TextUtils.equals treats two nulls as equal, so a response and a store both lacking a
			// version count as up to date.
			String version = WUtils.safeGetString(joRet, "language_ver");
			
			String oldVersion = DBStringVersion.readVersionCode(LanguagePackID);
			// Matching versions mean the stored pack is current; formatText reads it on first
			// lookup.
			if(TextUtils.equals(version, oldVersion))
				getGetLanguagePackSuccess = true;
			else{
				if(!AndroidEventManager.getInstance().isEventRunning("/index/getLanguagePack")){
					AndroidEventManager.getInstance().pushEventEx("/index/getLanguagePack", this);
				}
			}
		}
	}

}
