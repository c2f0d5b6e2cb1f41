package com.garbenor.waiqing.activity.choose;

/**
 * The custom range of a time menu (TimeMenuActivityPlugin): a start and an end day, chosen as
 * ChooseStartAndEndDateActivity chooses them, under the menu item's name ("id").
 */
public class ChooseStartAndEndTime2Activity extends ChooseStartAndEndDateActivity{
}
