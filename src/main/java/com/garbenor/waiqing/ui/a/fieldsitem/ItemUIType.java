package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.FillItemViewProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.attachment.AttachmentViewProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.view.ItemUITypeDetailList1ViewProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.view.Version2ViewWrapperProvider;

/**
 * How the rows of a form or detail screen look: the default row, the wrapper around each row,
 * the name colours and the spacing. The screens' types are the constants.
 */
public class ItemUIType {
	public static final ItemUIType Fill = new ItemUIType(false,false);
	public static final ItemUIType FillVersion2 = new ItemUIType(false,true);
	public static final ItemUIType FillDialog2 = new ItemUIType(false,false);
	public static final ItemUIType Detail = new ItemUIType(true,false);
	public static final ItemUIType DetailVersion2 = new ItemUIType(true,true);
	public static final ItemUIType Detail_list1 = new ItemUIType(true,false);
	
	private final boolean mDetail;
	private final boolean mVersion2;
	
	/**
	 * A UI type of its own (a screen's rows of a kind, e.g. a report's goods rows).
	 */
	protected ItemUIType(boolean detail,boolean version2){
		mDetail = detail;
		mVersion2 = version2;
	}
	
	public boolean isDetail(){
		return mDetail;
	}
	
	public FillItemViewProvider getDefaultItemViewProvider(){
		if(this == Detail_list1){
			return new ItemUITypeDetailList1ViewProvider();
		}
		return new InfoItemAdapter.DefaultViewProvider();
	}
	
	public InfoItemAdapter.ViewWrapperProvider getViewWrapperProvider(){
		return mVersion2 ? new Version2ViewWrapperProvider() : null;
	}
	
	public InfoItemAdapter.NameColorProvider getNameColorProvider(){
		return new InfoItemAdapter.SimpleNameColorProvider();
	}
	
	public InfoItemAdapter.UIStyleProvider getUIStyleProvider(){
		return new InfoItemAdapter.SimpleUIStyleProvider();
	}
	
	public FillItemViewProvider getAttachmentItemViewProvider(){
		return new AttachmentViewProvider();
	}
}
