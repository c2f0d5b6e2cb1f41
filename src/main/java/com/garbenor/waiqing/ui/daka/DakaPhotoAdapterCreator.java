package com.garbenor.waiqing.ui.daka;

import com.garbenor.waiqing.adapter.PhotoAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoViewProvider;

/**
 * Makes the adapter of the punch photos (the photo row that the punch dialog shows).
 */
public class DakaPhotoAdapterCreator implements PhotoViewProvider.PhotoAdapterCreator{

	@Override
	public PhotoAdapter onCreatePhotoAdapter() {
		return new PhotoAdapter();
	}
}
