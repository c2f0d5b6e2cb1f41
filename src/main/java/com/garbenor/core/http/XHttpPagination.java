package com.garbenor.core.http;

/**
 * Where the next page of a list starts, as the server gave it with the last page.
 */
public interface XHttpPagination {
	public boolean hasMore();

	public String getOffset();
}
