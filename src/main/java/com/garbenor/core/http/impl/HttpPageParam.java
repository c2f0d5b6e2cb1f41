/*
 * Holds a pagination cursor: the offset of the next page as text and whether more pages exist. It
 * is built either from a page JSON object or by JsonParseUtils.parse on a JSON object, and
 * compares by value.
 */
package com.garbenor.core.http.impl;

import com.garbenor.core.http.XHttpPagination;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONObject;

public class HttpPageParam implements XHttpPagination{

    private String offset;
    private boolean hasmore;
    
    /**
     * Missing keys read as 0 through optInt. With currentPage 2 and totalPages 5, hasmore is true
     * and offset is "3"; with neither key, 0 < 0 gives false and offset "1".
     */
    public static HttpPageParam obtainFromPageJson(JSONObject jsonPage){
        int currentPage = jsonPage.optInt("currentPage");
        int totalPage = jsonPage.optInt("totalPages");
        HttpPageParam pageParam = new HttpPageParam();
        pageParam.hasmore = currentPage < totalPage;
        pageParam.offset = String.valueOf(currentPage + 1);
        return pageParam;
    }
    
    private HttpPageParam(){}
    
    public HttpPageParam(JSONObject json){
       JsonParseUtils.parse(json, this);
    }
    
    @Override
    public boolean hasMore() {
        return hasmore;
    }

    @Override
    public String getOffset() {
        return offset;
    }
    
    public void setHasMore(boolean more){
        hasmore = more;
    }
    
    @Override
    public boolean equals(Object o) {
        if(o == this){
            return true;
        }else if(o != null && o instanceof HttpPageParam){
            HttpPageParam p = (HttpPageParam)o;
            return p.hasmore == hasmore
                    && (offset == null ? p.offset == null : offset.equals(p.offset));
        }
        return false;
    }
    
    @Override
    public int hashCode() {
       // Uses the same two fields as equals, so equal objects hash alike; a null offset
       // contributes 48.
       return 29 * (offset == null ? 48 : offset.hashCode())
               + Boolean.valueOf(hasmore).hashCode();
    }
}
