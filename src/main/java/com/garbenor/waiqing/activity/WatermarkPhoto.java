package com.garbenor.waiqing.activity;

import com.garbenor.core.IDObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo taken by the watermark camera. Its id is the path of the watermarked file; the
 * original shot, the time and place printed on it, and for a puzzle the pieces it is made of
 * (parallel lists, one entry a piece) are kept so the watermark can be drawn again.
 */
public class WatermarkPhoto extends IDObject {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The photo field the photo belongs to.
	 */
	public String		dataContextId;
	public String		originalPhoto;
	public String		time;
	public String		location;
	/**
	 * The picture of a text sticker put on the photo, if any.
	 */
	public String		watermarkText;
	public boolean		isPuzzle;
	public boolean		isDraft;
	public boolean		isPreview;
	public List<String>	originalPuzzles = new ArrayList<String>();
	public List<String>	watermarkPuzzles = new ArrayList<String>();
	public List<String>	timePuzzles = new ArrayList<String>();
	public List<String>	locationPuzzles = new ArrayList<String>();
	public List<String>	previewTexts = new ArrayList<String>();
	/**
	 * Earlier output files of this photo, to delete.
	 */
	public List<String>	replacePhotos = new ArrayList<String>();

	public WatermarkPhoto(String id) {
		super(id);
	}
}
