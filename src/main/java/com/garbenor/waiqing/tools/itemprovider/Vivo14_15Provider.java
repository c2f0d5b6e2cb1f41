/*
 * Reuses every Vivo11_13Provider item and launcher, reporting only a different system code.
 */
package com.garbenor.waiqing.tools.itemprovider;

public class Vivo14_15Provider extends Vivo11_13Provider {


    @Override
    public String getSystemCode() {
        return "vivo_14_15";
    }
}
