/*
 * Pairs a document URL with a name code that SetAdapter matches against SetItem.code.
 */
package com.garbenor.waiqing.tools;

import com.garbenor.utils.JsonAnnotation;

public class AndroidAuthUrl {
    @JsonAnnotation(jsonKey = "doc_url")
    public String docUrl;
    @JsonAnnotation(jsonKey = "name_code")
    public String nameCode;
}
