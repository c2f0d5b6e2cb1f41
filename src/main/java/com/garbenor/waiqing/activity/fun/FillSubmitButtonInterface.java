package com.garbenor.waiqing.activity.fun;

/**
 * The submit button of a form, wherever it sits.
 */
public interface FillSubmitButtonInterface {
	public boolean isShow();
	
	public void setIsShow(boolean show);
	
	public void setText(int resid);
}
