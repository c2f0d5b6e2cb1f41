package com.garbenor.waiqing.function;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Creator;
import com.garbenor.core.InterfaceHelper;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.template.TempletListActivity;
import com.garbenor.waiqing.ui.a.draft.DraftHandler;
import com.garbenor.waiqing.ui.a.draft.DraftSimpleHandler;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsGroup;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.a.filteritem.SimpleFilterItem;
import com.garbenor.waiqing.ui.HttpParamProvider;
import com.garbenor.waiqing.utils.WUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app knows of one function (fun id): the screen it opens first (the tab class), where
 * its other screens are found ("reflect prefix" + List/Fill/Detail...Activity), its names and
 * options. A function's parts (app plugins, fun id plugins) are put in place by onLoad when the
 * logged-in user has the function, and taken away by onUnLoad.
 */
public class FunctionConfiguration {

	private final String mFunId;
	private final Class<?> mTabActivityClass;
	private String mReflectPrefix;
	private int mShortNameId;
	private boolean mHasDraft;
	private boolean mUseSimpleRemoteUI;
	private int mSimpleRemoteUINameId;
	private String mTemplateId;
	private boolean mLoaded;
	/** How many of mAppPlugins were managed from the making of the configuration (-1 until its first load). */
	private int mMadeAppPlugins = -1;
	/** As mMadeAppPlugins, of mFunIdPlugins. */
	private int mMadeFunIdPlugins;
	private UrlProvider mUrlProvider;
	private String mVariable;
	private Class<?> mFindActivityClass;
	private Creator<FindStyle, Void> mFindStyleCreator;
	private FillTextCreator mFillTextCreator;
	private boolean mUseCustomFields;
	private com.garbenor.waiqing.ui.a.customfields.CustomFieldsFilterItemCreator mCustomFieldsFilterItemCreator;
	private boolean mIsSaveDbByFunId;
	private final Propertys mValues = new Propertys();
	private final InterfaceHelper mInterfaceHelper = new InterfaceHelper();

	private HttpParamProvider mCommonHttpParamProvider;
	private final List<FunCommonHttpParamProvider> mFunCommonHttpParamProviders = new ArrayList<FunCommonHttpParamProvider>();

	private final List<Object> mAppPlugins = new ArrayList<Object>();
	private final List<Object[]> mFunIdPlugins = new ArrayList<Object[]>();

	public FunctionConfiguration(String funId) {
		this(funId, null);
	}

	public FunctionConfiguration(String funId, Class<?> tabActivityClass) {
		mFunId = funId;
		mTabActivityClass = tabActivityClass;
	}

	public String getFunId() {
		return mFunId;
	}

	/**
	 * The function's own name; null lets the registered name (or the server's) stand.
	 */
	public String getFunName() {
		return null;
	}

	public Class<?> getTabActivityClass() {
		return mTabActivityClass;
	}

	public FunctionConfiguration setReflectPrefix(String prefix) {
		mReflectPrefix = prefix;
		return this;
	}

	public FunctionConfiguration setShortNameId(int shortNameId) {
		mShortNameId = shortNameId;
		return this;
	}

	/**
	 * The short name (e.g. in "add ..." buttons); the function's name when it has none.
	 */
	public String getShortName() {
		if (mShortNameId != 0) {
			return WUtils.getString(mShortNameId);
		}
		return FunctionManager.getInstance().getFunName(mFunId, null);
	}

	public FunctionConfiguration setHasDraft(boolean hasDraft) {
		mHasDraft = hasDraft;
		return this;
	}

	public boolean hasDraft() {
		return mHasDraft;
	}

	public FunctionConfiguration setUseSimpleRemoteUI(boolean use, int nameId) {
		mUseSimpleRemoteUI = use;
		mSimpleRemoteUINameId = nameId;
		return this;
	}

	public boolean isUseSimpleRemoteUI() {
		return mUseSimpleRemoteUI;
	}

	public int getSimpleRemoteUINameId() {
		return mSimpleRemoteUINameId;
	}

	public FunctionConfiguration setTemplateId(String templateId) {
		mTemplateId = templateId;
		return this;
	}

	public String getTemplateId() {
		return mTemplateId;
	}

	/**
	 * The parameters every request of the function's screens carries (handed on from screen to
	 * screen, see FunLaunchIntercepter).
	 */
	public FunctionConfiguration setCommonHttpParamProvider(HttpParamProvider provider) {
		mCommonHttpParamProvider = provider;
		return this;
	}

	public HttpParamProvider getCommonHttpParamProvider() {
		return mCommonHttpParamProvider;
	}

	/**
	 * Parameters each request of the function's screens gets from its screen.
	 */
	public FunctionConfiguration addFunCommonHttpParamProvider(FunCommonHttpParamProvider provider) {
		mFunCommonHttpParamProviders.add(provider);
		return this;
	}

	public List<FunCommonHttpParamProvider> getFunCommonHttpParamProviders() {
		return mFunCommonHttpParamProviders;
	}

	/**
	 * The class named reflect prefix + suffix, or null when the function has no such screen.
	 */
	protected Class<?> getReflectClass(String suffix) {
		if (mReflectPrefix == null) {
			return null;
		}
		try {
			return Class.forName(mReflectPrefix + suffix);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public Class<?> getStartActivityClass() {
		return mTabActivityClass;
	}

	public Class<?> getListActivityClass() {
		return onBuildListActivityClass(mFunId);
	}

	/**
	 * The list screen of the function as a part of another (funId: the one it is opened from).
	 */
	public Class<?> getListActivityClass(String funId) {
		return onBuildListActivityClass(funId);
	}

	/**
	 * The function's list screen: "reflect prefix" + Activity (when that is a screen), else its
	 * first screen.
	 */
	protected Class<?> onBuildListActivityClass(String funId) {
		Class<?> cls = getReflectClass("Activity");
		return cls == null || !android.app.Activity.class.isAssignableFrom(cls) ? mTabActivityClass : cls;
	}

	/**
	 * "reflect prefix" + FillActivity; without a prefix, the form beside the function's first
	 * screen (ClientVisitTabActivity: ClientVisitFillActivity).
	 */
	public Class<?> getFillActivityClass() {
		Class<?> cls = getReflectClass("FillActivity");
		if (cls == null && mReflectPrefix == null && mTabActivityClass != null) {
			try {
				cls = Class.forName(mTabActivityClass.getName().replaceFirst("(Tab)?Activity$", "FillActivity"));
			} catch (ClassNotFoundException e) {
				cls = null;
			}
		}
		return cls;
	}

	public Class<?> getDetailActivityClass() {
		return getReflectClass("DetailActivity");
	}

	public Class<?> getDetailTabActivityClass() {
		Class<?> cls = getReflectClass("DetailTabActivity");
		return cls == null ? getDetailActivityClass() : cls;
	}

	public FunctionConfiguration setFindActivityClass(Class<?> cls) {
		mFindActivityClass = cls;
		return this;
	}

	/**
	 * The function's find (filter) screen, when it has its own.
	 */
	public Class<?> getFindActivityClass() {
		return mFindActivityClass;
	}

	/**
	 * Whether the function's lists filter by its custom fields too.
	 */
	/**
	 * Makes the filter items of the custom fields instead of createFilterItemByCustomFields' own.
	 */
	public void setCustomFieldsFilterItemCreator(com.garbenor.waiqing.ui.a.customfields.CustomFieldsFilterItemCreator creator) {
		mCustomFieldsFilterItemCreator = creator;
	}

	/**
	 * Whether the function has a business analysis (kept as the value "has_analysis").
	 */
	public FunctionConfiguration setHasAnalysis(boolean has) {
		return setValue("has_analysis", has);
	}

	public FunctionConfiguration setUseCustomFields(boolean use) {
		mUseCustomFields = use;
		return this;
	}

	public boolean isUseCustomFields() {
		return mUseCustomFields;
	}

	/**
	 * Builds the function's find style (each call a new one); the plain FindStyle when none is set.
	 */
	public FunctionConfiguration setFindStyleCreator(Creator<FindStyle, Void> creator) {
		mFindStyleCreator = creator;
		return this;
	}

	/**
	 * How the function's find screen looks and is shown.
	 */
	public FindStyle getFindStyle() {
		return mFindStyleCreator == null ? new FindStyle() : mFindStyleCreator.createObject(null);
	}

	/**
	 * The filter items of the function's lists and find screen, as onCreateFilterItems adds them.
	 */
	public List<FilterItem> createFilterItems(BaseActivity activity) {
		List<FilterItem> filterItems = new ArrayList<FilterItem>();
		onCreateFilterItems(activity, filterItems);
		return filterItems;
	}

	/**
	 * The function's own filter items; it has none by default.
	 */
	public void onCreateFilterItems(BaseActivity activity, List<FilterItem> filterItems) {
	}

	/**
	 * A filter item for each custom select field in use: its options (the field's content) under
	 * its alias, the chosen one sent under the field's name.
	 */
	public List<FilterItem> createFilterItemByCustomFields(BaseActivity activity, CustomFieldsGroup group) {
		if (mCustomFieldsFilterItemCreator != null) {
			return mCustomFieldsFilterItemCreator.onCreateFilterItems(activity, group);
		}
		List<FilterItem> filterItems = new ArrayList<FilterItem>();
		if (group == null || group.mCustomFields == null) {
			return filterItems;
		}
		for (CustomFields cf : group.mCustomFields) {
			if (!cf.isCustomUse() || !cf.isSelect() || TextUtils.isEmpty(cf.content)) {
				continue;
			}
			SimpleFilterItem item = new SimpleFilterItem(cf.name, cf.getAlias());
			try {
				JSONArray ja = new JSONArray(cf.content);
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					item.addOtherInfoItem(InfoItemAdapter.InfoItem.build(jo.optString("id"), jo.optString("name")));
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			filterItems.add(item);
		}
		return filterItems;
	}

	/**
	 * A filter by the templates in use of this function (/templet/base/list), for a list of the
	 * function funId; the chosen one is sent as "templet_id". Without templates it stays hidden.
	 */
	public FilterItem createTempleteFitlerItem(final String funId) {
		final SimpleFilterItem item = new SimpleFilterItem("templet_id", 
				WUtils.getString(com.garbenor.waiqing_core.R.string.clientmanage_templet));
		item.setIsUse(false);
		item.setFilterItemDataLoader(new com.garbenor.waiqing.ui.a.filteritem.FilterItemDataLoader() {
			@Override
			protected void onLoadFilterData() {
				java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
				params.put("type_id", getTemplateId());
				params.put("fun_id", funId);
				com.garbenor.core.AndroidEventManager.getInstance().pushEventEx(
						com.garbenor.waiqing.URLUtils.GetTempletList, new com.garbenor.core.EventManager.OnEventListener() {
					@Override
					public void onEventRunEnd(com.garbenor.core.Event event) {
						List<?> list = event.isSuccess() ? event.findReturnParam(List.class) : null;
						if (list != null) {
							for (Object o : list) {
								com.garbenor.waiqing.model.IdAndName idn = (com.garbenor.waiqing.model.IdAndName) o;
								if (idn.status == 1) {
									item.addOtherInfoItem(InfoItemAdapter.InfoItem.build(idn.id, idn.name));
								}
							}
						}
						if (item.getOtherInfoItems().size() > 0) {
							item.setIsUse(true);
							item.show();
						}
						setLoadFilterDataEnd();
					}
				}, params);
			}
		});
		return item;
	}

	/**
	 * The class the function's drafts are kept as; null when it keeps none.
	 */
	public Class<? extends BaseItem> getDraftClass() {
		return mHasDraft ? BaseItem.class : null;
	}

	public DraftHandler createDraftHandler() {
		return new DraftSimpleHandler(mFunId);
	}

	/**
	 * Whether the function keeps its local data (recent items...) in tables of its own, named with
	 * its fun id; its kind's tables are shared otherwise.
	 */
	public boolean isSaveDbByFunId() {
		return mIsSaveDbByFunId;
	}

	public FunctionConfiguration setIsSaveDbByFunId(boolean isSaveDbByFunId) {
		mIsSaveDbByFunId = isSaveDbByFunId;
		return this;
	}

	/**
	 * The name of the function's local table of the kind tableName.
	 */
	public String getSaveDbTable(String tableName) {
		return isSaveDbByFunId() ? tableName + "_" + mFunId : tableName;
	}

	/**
	 * The screen a picture of the function's lists opens in; null for the plain picture viewer.
	 */
	public Class<?> getListPhotoItemLaunchClass() {
		return null;
	}

	public boolean hasTemplate() {
		return !TextUtils.isEmpty(mTemplateId);
	}

	/**
	 * The screen the function's templates are chosen on.
	 */
	public Class<?> getTemplateListActivityClass() {
		return TempletListActivity.class;
	}

	/**
	 * Adds to what the template list screen is opened with.
	 */
	public void onInitLaunchTempletActivityIntent(Bundle bundle) {
	}

	/**
	 * The addresses of the function's requests (the server names them per function).
	 */
	public FunctionConfiguration setUrlProvider(UrlProvider urlProvider) {
		mUrlProvider = urlProvider;
		return this;
	}

	public UrlProvider getUrlProvider() {
		return mUrlProvider;
	}

	/**
	 * The name of the company's word for the function's object (CustomTextManager, e.g. "kehu").
	 */
	public FunctionConfiguration setVariable(String variable) {
		mVariable = variable;
		return this;
	}

	public String getVariable() {
		return mVariable;
	}

	/**
	 * The function's options (e.g. "has_setting"), read with their defaults.
	 */
	public Propertys getValues() {
		return mValues;
	}

	/**
	 * Sets one of the function's options (see getValues).
	 */
	public FunctionConfiguration setValue(String key, Object value) {
		mValues.put(key, value);
		return this;
	}

	/**
	 * The implementations of the interfaces the function's screens ask it for.
	 */
	public InterfaceHelper getInterfaceHelper() {
		return mInterfaceHelper;
	}

	/**
	 * Launches one of the function's screens with its fun id.
	 */
	public void launchActivity(Activity activity, Class<?> cls, Bundle bundle) {
		Bundle launchBundle = new Bundle();
		launchBundle.putString("fun_id", mFunId);
		if (bundle != null) {
			launchBundle.putAll(bundle);
		}
		onInitLaunchBundle(launchBundle);
		SystemUtils.launchActivity(activity, cls, launchBundle);
	}

	protected void onInitLaunchBundle(Bundle bundle) {
	}

	public void onInitLaunchFillActivityIntent(Bundle bundle) {
	}

	/**
	 * Adds the function's fields to its fill form; each function's configuration adds its own.
	 */
	public void onCreateFillFieldsItem(FillActivity act) {
	}

	/**
	 * Adds the function's fields to its detail screen; each function's configuration adds its own.
	 */
	public void onCreateDetailFieldsItem(DetailActivity act) {
	}

	public void launchDetailActivity(Activity activity, Bundle bundle) {
		onLaunchDetailActivity(activity, bundle);
	}

	/**
	 * Opens the detail screen of a record; a function with its own detail screen overrides it.
	 */
	protected void onLaunchDetailActivity(Activity activity, Bundle bundle) {
		Class<?> cls = getDetailTabActivityClass();
		if (cls != null) {
			launchActivity(activity, cls, bundle);
		}
	}

	/**
	 * The words of the "fill" button: "fill" with the short name.
	 */
	public CharSequence getFillText(boolean single) {
		if (mFillTextCreator != null) {
			return mFillTextCreator.onCreateFillText(single);
		}
		return FunUtils.getFillTitle(getShortName(), false);
	}

	public FunctionConfiguration setFillTextCreator(FillTextCreator creator) {
		mFillTextCreator = creator;
		return this;
	}

	/**
	 * Whether the function's records skip the client check (the photo functions do).
	 */
	public boolean ignoreClientVerify() {
		return false;
	}

	/**
	 * The name of the function's own folder (by default its name).
	 */
	public String getCustomFolderName() {
		return getFunName();
	}

	/**
	 * Adds an app-wide plugin (XApplication.addManager) for as long as the function is loaded.
	 */
	protected void manageAppPlugin(Object plugin) {
		mAppPlugins.add(plugin);
		XApplication.addManager(plugin);
	}

	/**
	 * Registers a plugin under a fun id for as long as the function is loaded.
	 */
	protected void manageFunIdPlugin(String funId, Object plugin) {
		mFunIdPlugins.add(new Object[]{funId, plugin});
		FunctionManager.registerFunIdPlugin(funId, plugin);
	}

	protected void onLoad() {
	}

	protected void onUnLoad() {
	}

	final void load() {
		if (!mLoaded) {
			if (mMadeAppPlugins < 0) {
				mMadeAppPlugins = mAppPlugins.size();
				mMadeFunIdPlugins = mFunIdPlugins.size();
			} else {
				// the plugins the configuration manages from its making come back with it
				for (Object plugin : mAppPlugins) {
					XApplication.addManager(plugin);
				}
				for (Object[] item : mFunIdPlugins) {
					FunctionManager.registerFunIdPlugin((String)item[0], item[1]);
				}
			}
			mLoaded = true;
			if (mUseSimpleRemoteUI) {
				FunctionInfo info = WQApplication.getFunctionInfo(mFunId);
				manageAppPlugin(new SimpleRemoteUIManager(mFunId, mSimpleRemoteUINameId, info == null ? 0 : info.mResId));
			}
			onLoad();
		}
	}

	final void unLoad() {
		if (mLoaded) {
			mLoaded = false;
			onUnLoad();
			for (Object plugin : mAppPlugins) {
				XApplication.removeManager(plugin);
			}
			mAppPlugins.subList(Math.max(mMadeAppPlugins, 0), mAppPlugins.size()).clear();
			for (Object[] item : mFunIdPlugins) {
				FunctionManager.unregisterFunIdPlugin((String)item[0], item[1]);
			}
			mFunIdPlugins.subList(mMadeFunIdPlugins, mFunIdPlugins.size()).clear();
		}
	}

	boolean isLoaded() {
		return mLoaded;
	}

	String getRegisteredName() {
		FunctionInfo info = WQApplication.getFunctionInfo(mFunId);
		return info == null || info.mNameResId == 0 ? null : WUtils.getString(info.mNameResId);
	}
}
