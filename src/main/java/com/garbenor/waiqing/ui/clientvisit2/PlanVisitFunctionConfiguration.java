/*
 * Binds a function id to the web-based visit plan screen and, for the same id, registers a plugin
 * that adds a card button and takes over launching. The card button opens "/visit-plan/day" with
 * the function id under "fun_id". Launching the function opens "/visit-plan" directly and reports
 * the launch as handled. Every new configuration registers its own plugin under its id.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardLaunchInterrupt;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.web.XWebViewActivity;

import java.util.List;

public class PlanVisitFunctionConfiguration extends FunctionConfiguration {

    public PlanVisitFunctionConfiguration(String funId) {
        super(funId, PlanVisitByWebActivity.class);

        // Registration happens in the constructor, so the plugin exists as soon as the
        // configuration is created.
        FunctionManager.registerFunIdPlugin(funId, new FunIdPlugin());
    }

    @Override
    public Class<?> getStartActivityClass() {
        return super.getStartActivityClass();
    }

    /**
     * Inner (not static) class, so it can read the enclosing configuration's function id.
     */
    private class FunIdPlugin implements FunctionCardProvider, FunctionCardLaunchInterrupt {

        @Override
        public String getFunName() {
            return null;
        }

        @Override
        public void onCreateFunctionCardButtonInfo(String funId, BaseActivity activity, List<FunctionCardButtonInfo> listFuncCardInfo) {

            listFuncCardInfo.add(new FunctionCardButtonInfo(activity.getString(R.string.visit_plan_add), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getFunId is the enclosing configuration's id, not the funId argument of the
                    // card callback.
                    Bundle bundle = new BundleBuilder().putString("fun_id", getFunId()).build();
                    XWebViewActivity.launch(activity, "/visit-plan/day", bundle);
                }
            }));
        }

        @Override
        public boolean launchFunctionActivityInterrupt(String funId, BaseActivity activity) {
            // Opens the plan page itself and returns true to report the launch as handled.
            XWebViewActivity.launch(activity, "/visit-plan");
            return true;
        }
    }
}
