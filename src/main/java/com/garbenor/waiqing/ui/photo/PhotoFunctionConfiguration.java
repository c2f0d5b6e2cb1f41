/*
 * Configures the photo function. The constructor registers the configuration under its function
 * id, enables custom fields, sets Photo as the item class, and installs a URL provider in which
 * only add has a path. The same object also supplies the filter rows for the list screen, the map
 * and timeline icons used by the locus UI, and the JS bridge plugin through create. Because it
 * implements both plugin interfaces, it is passed to manageAppPlugin once its setup is done.
 */
package com.garbenor.waiqing.ui.photo;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.jsbridge.CustomJSFunPluginCreatorPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.fun.ChooseItemActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.function.SimpleUrlProviderRunnerCreator;
import com.garbenor.waiqing.function.UrlProvider;
import com.garbenor.waiqing.ui.a.filteritem.CustomFieldsFilterItemDataLoader;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleLookRangeFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.StaffFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.clientmanage.CompanyChooseTabActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.locus.BusinessDataGroup;
import com.garbenor.waiqing.ui.locus.BusinessInfo;
import com.garbenor.waiqing.ui.locus.LocusBusinessUIPlugin;
import com.garbenor.waiqing.ui.photo.plugin.PhotoBaseCustomJSFunPlugin;
import com.garbenor.waiqing.ui.report.ReportPhotoFunctionConfiguration;
import com.garbenor.waiqing.utils.BundleBuilder;

import java.util.List;

public class PhotoFunctionConfiguration extends ReportPhotoFunctionConfiguration
        implements LocusBusinessUIPlugin, CustomJSFunPluginCreatorPlugin {

    public PhotoFunctionConfiguration(String funId, Class<?> funClass) {
        super(funId, funClass);
        setShortNameId(R.string.report_tag_photo);
        // Registers this configuration for the given function id right away, before the remaining
        // settings are applied.
        FunctionManager.registerFunIdPlugin(funId,this);
        setUseCustomFields(true);
        setItemClass(Photo.class);
        // The runner creator receives this configuration, so it works with the URL provider set
        // just below.
        setUrlProviderRunnerCreator(new SimpleUrlProviderRunnerCreator(this));
        // Only add maps to a path. The edit, delete, detail and list methods return null.
        setUrlProvider(new UrlProvider() {
            @Override
            public String getAdd() {
                return "/photo/add";
            }

            @Override
            public String getEdit() {
                return null;
            }

            @Override
            public String getDelete() {
                return null;
            }

            @Override
            public String getDetail() {
                return null;
            }

            @Override
            public String getList() {
                return null;
            }
        });

        // Runs last, so the object is handed over with all the settings above already applied.
        manageAppPlugin(this);
    }

    @Override
    public void onCreateFilterItems(BaseActivity activity, List<FilterItem> filterItemList) {
        // Filters are appended in this order: look range, time, customer, type, then staff.
        filterItemList.add(new SimpleLookRangeFilterItem());
        filterItemList.add(new TimeFilterItem("time",activity.getString(R.string.time)));
        // Customer values are chosen in the company chooser and loaded through the custom-fields
        // loader.
        filterItemList.add(new SimpleFilterItem("cli_id",activity.getString(R.string.customer))
                .setLaunchClass(CompanyChooseTabActivity.class)
                .setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity)));
        // The type filter reuses the type-list url from the fill form. It also adds an extra item
        // with id "0" labelled as no choice.
        filterItemList.add(new SimpleFilterItem("photo_type_id",
                activity.getString(R.string.type))
                .setLaunchClass(ChooseItemActivity.class)
                .setBundle(new BundleBuilder().putString("url","/photo/typelist").build())
                .addOtherInfoItem(InfoItemAdapter.InfoItem.build("0",activity.getString(R.string.no_choose)))
                .setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity)));
        // The staff filter takes its default value from the look type, and its loader is pointed
        // at the uid field id.
        filterItemList.add(new StaffFilterItem().setUseDefaultValueByLookType()
                .setName(R.string.report_uname)
                .setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity)
                    .setFieldsId("uid")));
    }

    @Override
    public int getMapMarkerResId(BusinessInfo businessInfo) {
        // Every photo record uses the same blue marker, whatever the business info is.
        return R.drawable.selector_track_map2_blue;
    }

    @Override
    public int getMapMarkerTextSelectColor(BusinessInfo businessInfo) {
        return 0;
    }

    @Override
    public int getListModeIcon(BusinessInfo businessInfo) {
        return R.drawable.track_timeline_photo;
    }

    @Override
    public int getGroupDataIcon(BusinessDataGroup businessDataGroup) {
        return 0;
    }

    @Override
    public boolean canLaunchDetail(String s, BusinessDataGroup businessDataGroup) {
        // Returns true for every record and group, without checking its arguments.
        return true;
    }

    @Override
    public boolean ignoreClientVerify() {
        // Returns true in all cases.
        return true;
    }

    @Override
    public BaseCustomJSFunPlugin create(BaseActivity activity) {
        // Each call returns a new plugin instance.
        return new PhotoBaseCustomJSFunPlugin();
    }
}
