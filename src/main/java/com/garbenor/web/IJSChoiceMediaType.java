package com.garbenor.web;

/**
 * 通知支持图片或视频类型的选择
 */
public interface IJSChoiceMediaType {

	/**
	 * @param type 可选择的媒体类型
	 */
	public void setChoiceType(int type);
}
