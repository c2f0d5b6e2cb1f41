package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.FillItemViewProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.attachment.AttachmentViewProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.view.ItemUITypeDetailList1ViewProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.view.Version2ViewWrapperProvider;

/**
 * How the rows of a form or detail screen look: the default row, the wrapper around each row,
 * the name colours and the spacing.
 */
public enum ItemUIType {
	Fill(false,false),
	FillVersion2(false,true),
	FillDialog2(false,false),
	Detail(true,false),
	DetailVersion2(true,true),
	Detail_list1(true,false);
	
	private final boolean mDetail;
	private final boolean mVersion2;
	
	private ItemUIType(boolean detail,boolean version2){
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
