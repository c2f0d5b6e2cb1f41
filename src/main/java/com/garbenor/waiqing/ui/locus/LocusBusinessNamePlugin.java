package com.garbenor.waiqing.ui.locus;

import com.garbenor.waiqing.function.FunIdBasePlugin;

/**
 * The name a function's business records are shown under on a track.
 */
public interface LocusBusinessNamePlugin extends FunIdBasePlugin {

	public String getBusinessName(String funId);
}
