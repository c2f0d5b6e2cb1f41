package com.garbenor.waiqing.activity.fun;

/**
 * How a form offers its submit button and what its back button says.
 */
public class FillActivityStyle {
	
	private String mBackText;
	
	public FillSubmitButtonCreator createFillSubmitButtonCreator(){
		return new FillSubmitButtonTitleRightCreator();
	}
	
	public void setBackText(String text){
		mBackText = text;
	}
	
	public String getBackText(){
		return mBackText;
	}
}
