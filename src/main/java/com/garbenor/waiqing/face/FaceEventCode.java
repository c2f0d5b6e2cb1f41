/*
 * Allocates three face event codes by pre-incrementing the CODE_INC counter inherited from
 * EventCode.
 */
package com.garbenor.waiqing.face;

import com.garbenor.core.EventCode;

public class FaceEventCode extends EventCode {

	public static final int FACE_LURU_OK = ++CODE_INC;
	public static final int FACE_OWN_LURU_OK = ++CODE_INC;
	public static final int FACE_OWN_XIUGAI_OK = ++CODE_INC;
}
