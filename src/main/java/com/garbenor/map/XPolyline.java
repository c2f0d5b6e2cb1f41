/*
 * A drawn line; only the shared show, hide and remove operations apply to it.
 */
package com.garbenor.map;

public interface XPolyline extends XMapItem {
}
