package com.garbenor.waiqing.http;

/**
 * A file sent as a picture that is no picture.
 */
public class BitmapErrorException extends Exception{
	private static final long serialVersionUID = 1L;
}
