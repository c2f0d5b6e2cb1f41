package com.garbenor.waiqing.activity.main;

import com.garbenor.core.BaseActivity;

import java.util.List;

/**
 * A fun id plugin that gives a function's home card its quick buttons (in the order added) and,
 * when it has one, the card's own name.
 */
public interface FunctionCardProvider {

	public void onCreateFunctionCardButtonInfo(String funId, BaseActivity activity, List<FunctionCardButtonInfo> buttonInfos);

	/**
	 * The card's name; null for the function's name.
	 */
	public String getFunName();
}
