package com.garbenor.waiqing.function;

/**
 * The server paths of a function's records: list, detail, add, edit and delete
 * (FunctionConfiguration.setUrlProvider).
 */
public interface UrlProvider {
	
	public String getList();
	
	public String getDetail();
	
	public String getAdd();
	
	public String getEdit();
	
	public String getDelete();
}
