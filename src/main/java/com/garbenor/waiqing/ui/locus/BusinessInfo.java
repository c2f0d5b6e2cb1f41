package com.garbenor.waiqing.ui.locus;

import java.io.Serializable;

/**
 * A business record on a track (a visit, a punch, a photo...): the functions' LocusBusinessUIPlugin
 * picks its marker and list icon.
 */
public class BusinessInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
