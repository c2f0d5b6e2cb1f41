/*
 * Contract, extending FunIdBasePlugin, for plugins that configure a MoreActivity's SectionAdapter
 * through onConfig.
 */
package com.garbenor.waiqing.activity.main;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.function.FunIdBasePlugin;

public interface MoreActivityAddInfoItemPlugin  extends FunIdBasePlugin {

    public void onConfig(SectionAdapter adapter, MoreActivity activity);
}
