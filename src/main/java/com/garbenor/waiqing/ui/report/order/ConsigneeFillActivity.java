/*
 * A form screen for entering a consignee's name, phone and address, all three optional. When the
 * caller's input DataContext holds a Consignee, the fields are pre-filled from it. Submitting
 * packs the entered values into a new Consignee inside a DataContext, returns it as the "result"
 * extra with RESULT_OK and closes the screen. The nested provider copies a Consignee's three
 * fields into Propertys under matching keys.
 */
package com.garbenor.waiqing.ui.report.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.io.Serializable;

public class ConsigneeFillActivity extends FillActivity {

	int mInfoItemReceiptPeople = R.string.report_order_receipt_people;
	int mInfoItemReceiptAddr = R.string.report_order_receipt_addr;
	int mInfoItemReceiptPhoneNum = R.string.clientmanage_client_phone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place while the base class
		// runs its creation steps.
		mReadDraft = false;
		
		super.onCreate(savedInstanceState);
		getFillSubmitButtonInterface().setIsShow(true);
        getFillSubmitButtonInterface().setText(R.string.ok);
        
        // Pre-fill happens only when the caller passed a DataContext carrying a Consignee;
        // otherwise the three fields start empty.
        DataContext dc = WUtils.getInputDataContext(this);
    	if(null != dc){
    		Consignee csg = dc.getItem(Consignee.class);
    		if(null != csg){
    			setDataContextUpdateUI(mInfoItemReceiptAddr, new DataContext("addr", csg.consignee_address));
    			setDataContextUpdateUI(mInfoItemReceiptPeople, new DataContext("people", csg.consignee));
    			setDataContextUpdateUI(mInfoItemReceiptPhoneNum, new DataContext("phone", csg.consignee_phone));
    		}
    	}
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleText = WUtils.getInputTitle(this);
	}

	@Override
	public void onAddFieldsItem() {
		// Each field's string resource id doubles as its field id, which setDataContextUpdateUI
		// and getDataContextShowString use to reach it; the phone field alone takes numeric input.
		new SimpleFieldsItem(getString(mInfoItemReceiptPeople), mInfoItemReceiptPeople).setUseEdit().setCanEmpty(true).addToBuild(this);
		new SimpleFieldsItem(getString(mInfoItemReceiptPhoneNum), mInfoItemReceiptPhoneNum).setUseEdit(InputType.TYPE_CLASS_NUMBER).setCanEmpty(true).addToBuild(this);
		new SimpleFieldsItem(getString(mInfoItemReceiptAddr), mInfoItemReceiptAddr).setUseEdit().setCanEmpty(true).addToBuild(this);
	}
	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.FillVersion2;
	}
	
	/**
	 * Serializable so it can ride inside the DataContext returned through the result Intent.
	 */
	static class Consignee implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public String consignee;
		public String consignee_address;
		public String consignee_phone;
		
		public Consignee(String consignee, String consignee_address,
				String consignee_phone) {
			super();
			this.consignee = consignee;
			this.consignee_address = consignee_address;
			this.consignee_phone = consignee_phone;
		}

		/**
		 * Joins the non-empty parts in the order name, phone, address, comma-separated, then drops
		 * the trailing comma. For example, name "Li", empty phone and address "Road 1" give
		 * "Li,Road 1"; all empty gives "".
		 */
		public String getShowString(){
			StringBuffer sb = new StringBuffer();
			if(!TextUtils.isEmpty(consignee)){
				sb.append(this.consignee).append(",");
			}
			if(!TextUtils.isEmpty(consignee_phone)){
				sb.append(this.consignee_phone).append(",");
			}
			if(!TextUtils.isEmpty(consignee_address)){
				sb.append(this.consignee_address).append(",");
			}
			if(sb.length() > 1){
				sb.delete(sb.length() - 1, sb.length());
			}
			return sb.toString();
		}
		
		@Override
		public String toString() {
			return getShowString();
		}

	}
	
	/**
	 * Writes nothing when the DataContext holds no Consignee; fieldsItemId is not used.
	 */
	static class ConsigneeFillFindResultToHttpValueProvider implements FillActivity.FillDataContextHttpValueProvider {

		@Override
		public void onBuildFillHttpValue(String fieldsItemId, DataContext dataContext, Propertys propertys) {
			Consignee chooseMenu = dataContext.getItem(Consignee.class);
			if (chooseMenu != null) {
				propertys.put("consignee", chooseMenu.consignee);
				propertys.put("consignee_address", chooseMenu.consignee_address);
				propertys.put("consignee_phone", chooseMenu.consignee_phone);
			}
		}
	}
	private void setReturnData(){
		Intent intent = new Intent();
		String people = getDataContextShowString(mInfoItemReceiptPeople);
		String addr = getDataContextShowString(mInfoItemReceiptAddr);
		String phone = getDataContextShowString(mInfoItemReceiptPhoneNum);
		// Argument order matches the constructor: name, address, phone.
		Consignee c = new Consignee(people, addr, phone);
		// The joined display string is passed as both constructor arguments.
		DataContext dc = new DataContext(c.getShowString(), c.getShowString());
		dc.setItem(c);
		intent.putExtra("result", dc);
		setResult(RESULT_OK, intent);
	}

	@Override
	protected void submit() {
		// The result must be set before finish so the caller receives it.
		setReturnData();
		finish();
	}
	
}
