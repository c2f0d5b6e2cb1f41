/*
 * An empty class that holds no state or behavior.
 */
package com.garbenor.waiqing.face;

public class FaceActivity {}
