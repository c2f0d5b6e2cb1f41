/*
 * Declares a FunIdBasePlugin with three hooks: one that takes a Daka2Activity and a punch and
 * returns a boolean, and two that take an Event with an HTTP runner or activity.
 */
package com.garbenor.daka;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.function.FunIdBasePlugin;
import com.garbenor.waiqing.ui.daka.Daka2Activity;

public interface DakaInterruptPlugin extends FunIdBasePlugin{

	boolean requestDakaInterrupt(Daka2Activity activity, DakaClassPunch dakaClassPunch);
	void classSummaryRunnerOnEventRunInterrupt(Event event, XHttpRunner xHttpRunner);
	void classSummaryRunnerOnEventRunEndInterrupt(Event event, BaseActivity activity);
}
