package com.garbenor.waiqing.activity.fun;

/**
 * How a form offers its submit button and what its back button says.
 */
public class FillActivityStyle {
	
	private String mBackText;
	
	public FillSubmitButtonCreator createFillSubmitButtonCreator(){
		return new FillSubmitButtonTitleRightCreator();
	}
	
	/**
	 * The form's screen attributes the style decides (none here: the form's own layout).
	 */
	public void onInitAttribute(com.garbenor.core.BaseActivity.BaseAttribute ba){
	}
	
	public void setBackText(String text){
		mBackText = text;
	}
	
	public String getBackText(){
		return mBackText;
	}
}
