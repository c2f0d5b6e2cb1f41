package com.garbenor.waiqing.ui.report.order;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpException;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * What went wrong with an order: the server's refusal of the order when it is sent
 * (/reportups/orderadd, /reportedit/ordercfyedit) stays on the screen in the error_info row
 * (buildErrorInfoFieldsItem), which a record shows with its own error_info; the row is there only
 * while there is something to tell.
 */
public class OrderExceptionPlugin extends ActivityPlugin<FieldsBaseActivity> implements BaseActivity.ActivityEventHandler{
	
	public static final String Id_ErrorInfo = "error_info";
	
	/**
	 * The error_info row (hidden while empty).
	 */
	public static void buildErrorInfoFieldsItem(FieldsBaseActivity activity){
		FieldsItem item = new SimpleFieldsItem(Id_ErrorInfo, R.string.report_order_error_info)
			.setSimpleValuesDataContextCreator()
			.setCanFill(false)
			.setCanEmpty(true)
			.setEmptyView(true);
		item.setIsShow(false);
		item.addToBuild(activity);
	}
	
	@Override
	protected void onAttachActivity(FieldsBaseActivity activity) {
		super.onAttachActivity(activity);
		activity.registerActivityEventHandlerEx("/reportups/orderadd", this);
		activity.registerActivityEventHandlerEx("/reportedit/ordercfyedit", this);
	}

	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if(event.isSuccess() || !(event.getFailException() instanceof XHttpException)){
			return;
		}
		FieldsItem item = mActivity.getFieldsItem(Id_ErrorInfo);
		if(item != null){
			Propertys p = new Propertys();
			p.put(Id_ErrorInfo, event.getFailMessage());
			item.updateFieldsItemValue(mActivity, p);
		}
	}
}
