/*
 * Holds record items from data_list plus one separate event item. Each item carries content, an
 * error message and a color.
 */
package com.garbenor.daka;

import com.garbenor.utils.JsonAnnotation;

import java.util.List;

public class DakaRecord{
	
	@JsonAnnotation(jsonKey = "data_list",listItem  = DakaRecordItem.class)
	List<DakaRecordItem> recordItemList;
	@JsonAnnotation(listItem  = DakaRecordItem.class)
	DakaRecordItem event;
	
	public List<DakaRecordItem> getRecordItemList() {
		return recordItemList;
	}

	public DakaRecordItem getEvent() {
		return event;
	}

	public static class DakaRecordItem{
	
		String content;
		@JsonAnnotation(jsonKey = "error_msg")
		String errorMsg;
		String color;
		
		public String getContent() {
			return content;
		}
		
		public String getErrorMsg() {
			return errorMsg;
		}
		
		public String getColor(){
			// Example: "ff0000" becomes "#ff0000", "#00ff00" is returned unchanged, and null stays
			// null.
			if (color==null){
				return null;
			}
			// 增加对无#号颜色值的处理
			if (color.startsWith("#")){
				return color;
			}
			return "#"+color;
		}
	}

	

}
