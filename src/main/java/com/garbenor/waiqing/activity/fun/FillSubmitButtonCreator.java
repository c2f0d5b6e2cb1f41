/*
 * Makes the submit button for a fill screen; FillActivityStyle supplies which creator is used.
 */
package com.garbenor.waiqing.activity.fun;

public interface FillSubmitButtonCreator {
	public FillSubmitButtonInterface onCreateSubmitButton(FillActivity activity);
}
