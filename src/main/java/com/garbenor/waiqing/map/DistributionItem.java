/*
 * An empty interface with no methods, so any class may implement it.
 */
package com.garbenor.waiqing.map;

public interface DistributionItem {
}
