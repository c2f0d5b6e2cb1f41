/*
 * Answers a fixed show-arrow flag for an info item, chosen once when it is constructed.
 */
package com.garbenor.waiqing.infoitem.updater;

public class InfoItemArrowShower implements InfoItemArrowProtocol {

    private static final long serialVersionUID = 1L;
    private boolean mShowArrow;

    public InfoItemArrowShower(boolean showArrow) {
        mShowArrow = showArrow;
    }

    @Override
    public boolean isShowArrow() {
        return mShowArrow;
    }

}
