/*
 * Describes an attendance class by the name and id it inherits from NameObject, plus a description
 * read from the describe key; only the three-argument constructor sets that description.
 */
package com.garbenor.daka;

import com.garbenor.core.NameObject;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonImplementation;

/**
 * 考勤 打卡班次对象
 *
 */
@JsonImplementation(idJsonKey="presence_classes_id,id")
public class DakaClass extends NameObject{
	
	@JsonAnnotation(jsonKey = "describe")
	private String description;
	
	public DakaClass(String name) {
        super(name);
    }
	
	public DakaClass(String name, String id) {
        super(name, id);
    }
	
	public DakaClass(String name, String id, String description) {
        super(name, id);
        this.description = description;
    }

	public String getDescription() {
		return description;
	}
}
