package com.garbenor.waiqing.infoitem.updater;

import java.io.Serializable;

/**
 * Carried as a chosen value's object: whether the row keeps its arrow (can be chosen again).
 */
public interface InfoItemArrowProtocol extends Serializable{
	public boolean isShowArrow();
}
