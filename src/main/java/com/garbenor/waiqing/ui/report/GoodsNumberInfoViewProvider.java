package com.garbenor.waiqing.ui.report;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.view.VerticalViewProviderWrapper;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacks a goods info row above a count row labelled with the amount string. The list order is the
 * display order. Without the goods info (showGoodsInfo false, where the group shows the goods in a
 * row of its own) just the count row.
 */
public class GoodsNumberInfoViewProvider extends VerticalViewProviderWrapper{
	
	public GoodsNumberInfoViewProvider(OnCountChangeListener onCountChangeListener){
		this(onCountChangeListener, true);
	}

	public GoodsNumberInfoViewProvider(OnCountChangeListener onCountChangeListener, boolean showGoodsInfo){
		super(buildWrappers(onCountChangeListener, showGoodsInfo));
	}

	private static List<InfoItemAdapter.FillItemViewProvider> buildWrappers(OnCountChangeListener onCountChangeListener, boolean showGoodsInfo){
		List<InfoItemAdapter.FillItemViewProvider> list = new ArrayList<InfoItemAdapter.FillItemViewProvider>();
		if(showGoodsInfo){
			list.add(new GoodsInfoViewProvider());
		}
		list.add(new NumberViewProvider(onCountChangeListener)
		.setNameShowNum(true).setName(WUtils.getString(R.string.amount)));
		return list;
	}

}
