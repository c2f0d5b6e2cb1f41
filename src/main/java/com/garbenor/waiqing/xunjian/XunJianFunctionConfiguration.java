/*
 * Registers the inspection function under id 116 when the class loads, pairing its name and icons
 * with a configuration that opens XunJianActivity. Building that configuration also registers a
 * card provider for the same id, which adds two buttons: one opens the schedule page and the other
 * opens the record page.
 */
package com.garbenor.waiqing.xunjian;

import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core_extra.R;

import java.util.List;

public class XunJianFunctionConfiguration extends FunctionConfiguration {

	static {
		// Runs once per class load, so nothing is registered until something loads this class.
		WQApplication.registerFunctionInfo(R.string.fun_xunjian,
				R.drawable.main2_icon_116, R.drawable.main_floder_5,
				new XunJianFunctionConfiguration("116",XunJianActivity.class)
				.setReflectPrefix(XunJianActivity.class.getName())
		);
	}

	public XunJianFunctionConfiguration(String funId, Class<?> clazz) {
		super(funId, clazz);

		// Each new configuration registers a fresh provider for its funId, so a configuration
		// built with another id adds these card buttons for that id too.
		FunctionManager.registerFunIdPlugin(funId, new FunIdPlugin());
	}

	public static class FunIdPlugin implements FunctionCardProvider{

		@Override
		public void onCreateFunctionCardButtonInfo(String funId,
				final BaseActivity activity,
				List<FunctionCardButtonInfo> list) {
			
			list.add(new FunctionCardButtonInfo(WUtils.getString(R.string.fun_xunjian_schedule), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An empty array adds no extra bundles, so the intent carries only url and
					// web_fun_id.
					XunJianActivity.launch(activity,"/verb-schedule", new Bundle[0]);
				}
			}));
			list.add(new FunctionCardButtonInfo(WUtils.getString(R.string.fun_xunjian_record), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					XunJianActivity.launch(activity,"/verb-schedule/record", new Bundle[0]);
				}
			}));
		}

		@Override
		public String getFunName() {
			return "";
		}
		
	}
}
