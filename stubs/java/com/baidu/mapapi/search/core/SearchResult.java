/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi): the outcome of a search.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND, PERMISSION_UNFINISHED, NETWORK_ERROR
	}

	public ERRORNO error = ERRORNO.RESULT_NOT_FOUND;
}
