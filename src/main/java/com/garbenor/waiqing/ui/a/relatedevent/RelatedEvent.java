/*
 * Data object for a related event, read from JSON with its id taken from the alarm_id key. It
 * holds contact details, a time, text, pictures, a voice and a deletion flag.
 */
package com.garbenor.waiqing.ui.a.relatedevent;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.waiqing.ui.a.voice.Voice;

import java.util.Collections;
import java.util.List;

@JsonImplementation(idJsonKey = "alarm_id")
public class RelatedEvent extends IDObject{
	
	private static final long serialVersionUID = 1L;
	public String name;
	public String phone;
	public long time;
	@JsonAnnotation(listItem = String.class)
	public List<String> pics = Collections.emptyList();
	public String content;
	@JsonAnnotation(listItem = Voice.class)
	public Voice voice;
	public boolean is_del;

	public RelatedEvent(String id) {
		super(id);
	}
}
