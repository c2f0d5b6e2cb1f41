package com.garbenor.waiqing.ui.report;

import android.app.AlertDialog;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.ui.report.goods.GoodsTimeLimit;

import java.util.Calendar;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;

/**
 * How a report function builds its goods rows: one group of rows (an InfoItemGroup) per goods,
 * the http key the goods amount is sent under, the key all rows are sent under and the key of the
 * client's name. A function sets its creator on its configuration's interfaces
 * (getInterfaceHelper().setInterface(ReportInfoItemGroupCreator.class, ...)).
 */
public class ReportInfoItemGroupCreator {
	
	private final String mAmountHttpKeyName;
	
	public ReportInfoItemGroupCreator(String amountHttpKeyName){
		mAmountHttpKeyName = amountHttpKeyName;
	}
	
	/**
	 * The key a goods row's amount is sent (and its amount row built) under.
	 */
	public String getAmountHttpKeyName(){
		return mAmountHttpKeyName;
	}
	
	/**
	 * The key the goods rows are sent under (a JSON array of the rows' values).
	 */
	public String getSubDataskey(){
		return "data";
	}
	
	/**
	 * The key of the client's name in a report.
	 */
	public String getClientNameKey(){
		return "name";
	}
	
	/**
	 * The report a new goods row starts from.
	 */
	public Report createDefaultItem(){
		return new Report("default");
	}
	
	/**
	 * Whether a goods row may be sent with an amount of 0.
	 */
	public boolean isAmountCanZero(){
		return false;
	}
	
	/**
	 * A chosen goods as a row's values: its id, name, standard and picture, and an amount of 1
	 * unless the row has one. True: the goods is taken as a row.
	 */
	public boolean onBuildGoodsPropertys(Propertys propertys, Goods goods){
		propertys.put("mer_id", goods.getGoodsId());
		propertys.put("merchandise", goods.getGoodsName());
		propertys.put("mer_standard", goods.getGoodsStandard());
		propertys.put("mer_pic", goods.getGoodsPic());
		if(!propertys.hasValue(getAmountHttpKeyName())){
			propertys.put(getAmountHttpKeyName(), "1");
		}
		return true;
	}
	
	/**
	 * The row's amount changed: its values keep the new count.
	 */
	public void onGoodsAmountChanged(String count, Propertys item){
		item.put(getAmountHttpKeyName(), count);
	}
	
	/**
	 * Builds the rows of one goods' group: by default the goods with its amount (sent with the
	 * goods' mer_id), then the remark.
	 * goToEdit: the rows are built for a goods just chosen (not read from a saved report).
	 */
	protected void createGroupItemAdapter(FillActivity activity, InfoItemGroupAdapter.InfoItemGroup infoItemGroup, final Report report, boolean goToEdit){
		String amount = report.mPropertys.getStringValue(getAmountHttpKeyName());
		new SimpleFieldsItem(infoItemGroup.buildSubId(getAmountHttpKeyName()), report.getDeclaredGoods())
			.setHttpProvider(new FillActivity.FillDataContextHttpValueProvider() {
				@Override
				public void onBuildFillHttpValue(String id, DataContext dc, Propertys propertys) {
					// the row is sent (and kept in a draft) with its goods
					propertys.put("mer_id", report.mer_id);
					propertys.put("merchandise", report.merchandise);
					propertys.put(getAmountHttpKeyName(), dc.getId());
				}
			})
			.setValuesDataContextCreator(new SimpleValuesDataContextCreator(getAmountHttpKeyName()))
			.setInfoItemViewProvider(new GoodsNumberInfoViewProvider(createCountChangeListener(activity)))
			.setInfoItemCallback(new GoodsInfoItemCallback(report))
			.setCanEmpty(isAmountCanZero())
			.setDataContext(new DataContext(amount, amount))
			.addToBuild(infoItemGroup);
		addRemarkItem(infoItemGroup, report);
	}
	
	/**
	 * The goods row's remark, an edit row sent under "remark".
	 */
	protected void addRemarkItem(InfoItemGroupAdapter.InfoItemGroup infoItemGroup, Report report){
		new SimpleFieldsItem(infoItemGroup.buildSubId("remark"), R.string.report_goods_remark)
			.setHttpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider("remark"))
			.setValuesDataContextCreator(new SimpleValuesDataContextCreator("remark"))
			.setCanEmpty(true)
			.setDataContext(new DataContext(report.remark, report.remark))
			.setUseEdit()
			.addToBuild(infoItemGroup);
	}
	
	/**
	 * A count typed or stepped in a row becomes the row's value (what is sent).
	 */
	protected OnCountChangeListener createCountChangeListener(final FillActivity activity){
		return new OnCountChangeListener() {
			@Override
			public void onCountChange(InfoItemAdapter.InfoItem item) {
				String count = String.valueOf(item.mInfo);
				DataContext dc = activity.getDataContext(item.getId());
				if(dc == null){
					dc = new DataContext(count, count);
				}else{
					dc.id = count;
					dc.showString = count;
				}
				activity.setDataContext(item.getId(), dc);
			}
		};
	}
	
	/**
	 * A tapped period date opens a date picker; the chosen day becomes the period's time (ms) and
	 * the row is drawn again.
	 */
	protected OnGoodsTimeLimitPickerListener createGoodsTimeLimitPickerListener(final FillActivity activity){
		return new OnGoodsTimeLimitPickerListener() {
			@Override
			public void onGoodsTimeLimitPicker(final GoodsTimeLimit timeLimit, final InfoItemAdapter.InfoItem infoItem) {
				final Calendar calendar = Calendar.getInstance();
				if(timeLimit.time > 0){
					calendar.setTimeInMillis(timeLimit.time);
				}
				new DatePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int day) {
						calendar.set(year, month, day, 0, 0, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						timeLimit.time = calendar.getTimeInMillis();
						activity.notifyInfoItemChanged(infoItem.getId());
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		};
	}
}
