package com.garbenor.waiqing.ui.a.voice;

import java.io.Serializable;

/**
 * A recorded voice note: where it is and how long it lasts (seconds).
 */
public class Voice implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String	url;
	public int		duration;
}
