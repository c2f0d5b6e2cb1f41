/*
 * Describes one media item whose fields are filled from JSON, with each annotation listing
 * alternative keys. The id also serves as the initial path. getPath and getThumb fall back on each
 * other so a caller usually gets some usable location.
 */
package com.garbenor.file;

import android.text.TextUtils;

import com.garbenor.core.FilePaths;
import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonImplementation;

@JsonImplementation(
		idJsonKey="id,url,path"
		)
public class FileInfo extends IDObject{
	
	@JsonAnnotation(jsonKey="url,path,pic_url")
	public String path;
	@JsonAnnotation(jsonKey="pic,thumb,pic_thumb_url")
	public String thumb;
	@JsonAnnotation(jsonKey="time,duration")
	public long duration;
	public String type;
	
	public FileInfo(String id){
		// With no type given, the item is treated as a photo.
		this(id,FileType.Type_Photo);
	}
	
	public FileInfo(String id , String type){
		super(id);
		this.path = id;
		this.type = type;
	}
	
	public FileInfo setThumb(String thumb){
		this.thumb = thumb;
		return this;
	}
	
	public boolean isType(String type){
		// A null argument throws NullPointerException, while a null own type simply yields false.
		return type.equals(this.type);
	}
	
	/**
	 * Returns the raw field with none of getThumb's fallbacks.
	 */
	public String getThumbPath(){
		return thumb;
	}
	
	public String getThumb(){
		if(!TextUtils.isEmpty(thumb)){
			return thumb;
		}
		if(path != null){
			// Remote paths serve as their own thumbnail.
			if(path.startsWith("http")){
				return path;
			}
			if(isType(FileType.Type_Video)){
				// The derived thumbnail is cached in thumb, so later calls return it at once.
				thumb = FilePaths.getThumbPath(path);
				if(!TextUtils.isEmpty(thumb)){
					return thumb;
				}
			}
		}
		return path;
	}
	
	public String getPath(){
		if(!TextUtils.isEmpty(path)){
			return path;
		}
		// With an empty path, getThumb returns thumb if it is set, otherwise the empty path
		// itself.
		return getThumb();
	}
	
	public void setDuration(long duration){
		this.duration = duration;
	}
}
