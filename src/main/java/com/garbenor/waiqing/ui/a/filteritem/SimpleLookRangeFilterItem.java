package com.garbenor.waiqing.ui.a.filteritem;

/**
 * The look range of most lists: its look types from a SimpleLookTypeGenerator (all "-1", mine "",
 * subordinates "0") sent under "uid".
 */
public class SimpleLookRangeFilterItem extends LookRangeFilterItem{

	public SimpleLookRangeFilterItem() {
		setLookRangeHttpKey("uid");
		setLookTypeGenerator(new SimpleLookTypeGenerator());
	}
	
	@Override
	public SimpleLookRangeFilterItem setLookRangeHttpKey(String key) {
		super.setLookRangeHttpKey(key);
		return this;
	}
	
	@Override
	public SimpleLookRangeFilterItem setLookTypeGenerator(SimpleLookTypeGenerator generator) {
		super.setLookTypeGenerator(generator);
		return this;
	}
}
