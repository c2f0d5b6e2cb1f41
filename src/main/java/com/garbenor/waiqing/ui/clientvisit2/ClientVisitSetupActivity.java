/*
 * Lets the user pick the departments and users for visit setup. The organisation tree is fetched
 * by GetVisitOrgRunner under the branch URL and flattened into cacheData, keyed by department id.
 * Only the root level is handed to the base class; deeper levels are shown from that cache without
 * another request. Pressing OK posts the selection, with its keys renamed and the owner added, to
 * the ClientVisitSetUser endpoint.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.activity.BaseUserLookActivity;
import com.garbenor.waiqing.activity.BaseUserSetupActivity;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitUtils;
import com.garbenor.waiqing.ui.clientvisit2.entity.VisitOrgItem;
import com.garbenor.waiqing.ui.clientvisit2.http.GetVisitOrgRunner;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClientVisitSetupActivity extends BaseUserSetupActivity {

    /**
     * Maps each department id to its direct children; it is cleared and rebuilt after every
     * successful tree fetch.
     */
    private HashMap<String, List<VisitOrgItem>> cacheData = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fetch runner is registered under the branch URL event code, and the save runner
        // under the ClientVisitSetUser URL, posting as a JSON stream.
        mEventManager.registerEventRunner(getExcuteEventCode(), new GetVisitOrgRunner());
        mEventManager.registerEventRunner(
                ClientVisitUtils.getUrlProvider(
                        WUtils.getFunId(ClientVisitSetupActivity.this)).ClientVisitSetUser,
                new SimpleRunner(ClientVisitUtils.getUrlProvider(
                                WUtils.getFunId(ClientVisitSetupActivity.this)).
                        ClientVisitSetUser).
                        useJsonStream());
    }

    @Override
    public String getTitleFunName() {
        return WUtils.getString(R.string.visit);
    }

    @Override
    protected String onGetExcuteEventCode() {
        return ClientVisitUtils.getUrlProvider(WUtils.getFunId(ClientVisitSetupActivity.this)).ClientVisitBranch;
    }

    @Override
    protected void onExecuteEventRunEnd(Event event) {
        String departId = (String) event.getParamAtIndex(0);
        if (event.isSuccess()) {
            List<VisitOrgItem> list = event.findReturnParam(List.class);
            cacheData.clear();
            fillCacheData(list);
            if (isRootLevel(departId)) {
                super.onExecuteEventRunEnd(event);
            } else {
                handleDeptChilds(false, departId, cacheData.get(departId));
            }
        }
    }

    /**
     * Walks the tree recursively and records each department, mapping a department with null
     * children to an empty list. User entries are skipped.
     */
    protected void fillCacheData(List<VisitOrgItem> list) {
        list.forEach(it -> {
            if (it.isDepartment) {
                List<VisitOrgItem> children = it.children;
                if (children == null) {
                    children = new ArrayList<>();
                }
                cacheData.put(it.getId(), children);
                fillCacheData(children);
            }
        });
    }

    @Override
    public void requestOpenNextLevel(String mClickDepartId) {
        if (isRootLevel(mClickDepartId)) {
            super.requestOpenNextLevel(mClickDepartId);
        } else {
            this.mClickDepartId = mClickDepartId;
            handleDeptChilds(false, mClickDepartId, cacheData.get(mClickDepartId));
        }
    }

    @Override
    protected void onOKBtnClick(View v) {
        pushEventSuccessFinish(ClientVisitUtils.getUrlProvider(
                        WUtils.getFunId(ClientVisitSetupActivity.this)).ClientVisitSetUser,
                R.string.set_success, new Object[]{buildHttp()});
    }

    @Override
    protected HashMap<String, String> buildHttp() {
        HashMap<String, String> httpValue = super.buildHttp();
        httpValue.put("organizationArchitecturesDepartmentIds", httpValue.get("dept"));
        httpValue.put("organizationArchitecturesUserIds", httpValue.get("uids"));
        httpValue.remove("dept");
        httpValue.remove("uids");
        httpValue.put("ownerUserId", IMKernel.getLocalUser());
        return httpValue;
    }

    @Override
    public void onBuildHttpValues(HashMap<String, String> map) {
        super.onBuildHttpValues(map);
        map.put("is_set", "1");
        map.put("onlyCustomized", "false");
    }

    @Override
    public Class<?> getItemClass() {
        return VisitOrgItem.class;
    }

    @Override
    public BaseUserLookActivity.BaseUserLook buildUser(String id, String name, boolean b) {
        VisitOrgItem item = new VisitOrgItem(id);
        item.setName(name);
        item.isdept = b;
        return item;
    }
}
