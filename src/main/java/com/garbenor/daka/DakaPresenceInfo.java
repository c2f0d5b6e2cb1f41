/*
 * Holds texts shown for a presence rule: its name, the time description from time_describe and the
 * detail from count_describe.
 */
package com.garbenor.daka;

import com.garbenor.utils.JsonAnnotation;

public class DakaPresenceInfo {

	private String name;
	@JsonAnnotation(jsonKey = "time_describe")
	private String presenceTimeDescription;
	@JsonAnnotation(jsonKey = "count_describe")
	private String presenceDetail;
	
	public String getName() {
		return name;
	}
	
	public String getPresenceTimeDescription() {
		return presenceTimeDescription;
	}
	
	public String getPresenceDetail() {
		return presenceDetail;
	}
}
