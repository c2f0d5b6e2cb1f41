/*
 * Callback contract through which a module acts when the template list activity is created,
 * receiving that activity.
 */
package com.garbenor.waiqing.activity.main;

import com.garbenor.core.module.AppBaseListener;
import com.garbenor.waiqing.function.template.TempletListActivity;

public interface PhotoActivityOnCreateUIPlugin extends AppBaseListener{
	public void onCreate(TempletListActivity templetListActivity);
}
