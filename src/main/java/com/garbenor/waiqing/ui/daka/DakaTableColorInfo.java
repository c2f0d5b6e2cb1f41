package com.garbenor.waiqing.ui.daka;

/**
 * The colours a related function's records take in the attendance tables, handed to a
 * DakaRelationFunctionPlugin.
 */
public class DakaTableColorInfo {
}
