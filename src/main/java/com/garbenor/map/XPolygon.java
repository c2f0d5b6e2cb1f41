/*
 * A drawn polygon; only the shared show, hide and remove operations apply to it.
 */
package com.garbenor.map;

public interface XPolygon extends XMapItem {
}
