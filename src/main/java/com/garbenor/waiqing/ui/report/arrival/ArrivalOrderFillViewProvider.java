/*
 * Renders each arrival-order row of an InfoItemAdapter, with the editable goods lines beneath it.
 * getView reads the ArrivalOrder from the row's DataContext and fills in per-line defaults the
 * first time a line is listed. It then binds the order header and a check icon. The goods list,
 * driven by an adapter from getQuickAdapter, is shown only while the order is selected. Every
 * goods-line edit (count typed or stepped, date picked, remark typed) is written into its
 * GoodsInfoDTO and reported to the ArrivalOrderChangeListener under the line's order_id. Toggling
 * the check reports every line of the order, with the row's DataContext id and the new selection
 * state.
 */
package com.garbenor.waiqing.ui.report.arrival;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garbenor.core.bmp.XBitmapProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.RoundAngleImageView;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.goods.GoodsCountHelper;
import com.garbenor.waiqing.ui.report.goods.GoodsCountInputTextWatcher;
import com.garbenor.waiqing.ui.report.goods.GoodsDetailActivity;
import com.garbenor.waiqing.ui.report.order.OrderDetailActivity;
import com.garbenor.waiqing.ui.report.payment.PaymentUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;
import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ArrivalOrderFillViewProvider implements InfoItemAdapter.FillItemViewProvider {

	public static String Tag_ShowStorage = "show_storage";

	/**
	 * Receives every change made in these rows; it is shared by the order rows and by every goods
	 * adapter this provider creates.
	 */
	private final ArrivalOrderChangeListener mListener;

	public ArrivalOrderFillViewProvider(ArrivalOrderChangeListener listener) {
		this.mListener = listener;
	}

	/**
	 * Holds one row's views. FinalActivity.initInjectedView fills them from the id names in the
	 * annotations, and the holder is stored as the row view's tag so a recycled row reuses it.
	 */
	private static class ViewHolder{
		@ViewInject(idString = "tvOrderNum")
		TextView tvOrderNum;
		@ViewInject(idString = "tvOrderMoney")
		TextView tvOrderMoney;
		@ViewInject(idString = "tvContactDate")
		TextView tvContactDate;
		@ViewInject(idString = "tvUnpaiedMoney")
		TextView tvUnpaiedMoney;
		@ViewInject(idString = "ivCheck")
		ImageView ivCheck;
		@ViewInject(idString = "ryViGoods")
		RecyclerView ryViGoods;
		public ViewHolder(View view) {
			FinalActivity.initInjectedView(this, view);
		}
	}

	/**
	 * Binds a new or recycled row. A fresh, empty goods adapter is made on every call and then
	 * given this order's lines. Rows with no DataContext, or no ArrivalOrder in it, are returned
	 * without binding.
	 */
	@Override
	public View getView(final int position, InfoItem item, View convertView, final ViewGroup parent,
						final InfoItemAdapter adapter) {
		BaseQuickAdapter<ArrivalOrder.GoodsInfoDTO, BaseViewHolder> baseQuickAdapter = getQuickAdapter();
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = SystemUtils.inflate(parent.getContext(), R.layout.arrival_adapter_order_fill_field);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final ViewHolder holder = viewHolder;
		if(item.mDataContext == null){
			return convertView;
		}
		final ArrivalOrder po = item.mDataContext.getItem(ArrivalOrder.class);
		if(po == null){
			return convertView;
		}

		// Attaching the new adapter on each bind drops the lines of whatever order this recycled
		// view showed before.
		holder.ryViGoods.setAdapter(baseQuickAdapter);
		holder.ryViGoods.setLayoutManager(new LinearLayoutManager(parent.getContext()));
		// Prefills each goods line once, when it is first listed. Ids are copied from data_group and
		// order_code, and the ordered amount is truncated to an int. The suggested arrival count
		// is what is still undelivered, never below zero. Example: amount 12.7 with delivered_num
		// 5 gives order_number "12" and arrival_number "7"; with delivered_num 15 it gives "0".
		for(ArrivalOrder.GoodsInfoDTO goodsInfo : po.goods_info){
			// A non-null arrival_number is what marks a line as already prefilled, so counts the
			// user changed survive later binds.
			if(goodsInfo.arrival_number != null) continue;
			goodsInfo.order_survey_id = goodsInfo.data_group;
			goodsInfo.order_id = goodsInfo.order_code;
			BigDecimal bigDecimal = new BigDecimal(goodsInfo.amount);
			int orderNumber = bigDecimal.intValue();
			goodsInfo.order_number = String.valueOf(orderNumber);
			int arrivalNumber = orderNumber - goodsInfo.delivered_num;
			arrivalNumber = Math.max(0, arrivalNumber);
			goodsInfo.arrival_number = String.valueOf(arrivalNumber);
			Calendar calendar = Calendar.getInstance();
			// Stored in seconds since the epoch, the same unit the date picker below writes.
			goodsInfo.arrival_time = calendar.getTimeInMillis() / 1000;
		}
		baseQuickAdapter.addData(po.goods_info);
		holder.tvOrderNum.setText(po.order_code);
		holder.tvOrderNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(parent.getContext(), OrderDetailActivity.class);
				intent.putExtra("id",po.id);
				intent.putExtra("fun_id","12");
				parent.getContext().startActivity(intent);
			}
		});
		holder.tvOrderMoney.setText(WUtils.getString(R.string.report_payment_order_money_prefix,po.total_price));
		holder.tvContactDate.setText(po.user_name + ", " + PaymentUtils.simpleFormatDate(po.time,"yyyy-MM-dd HH:mm"));
		holder.tvUnpaiedMoney.setText(WUtils.getString(R.string.report_payment_unpaied_order_money_prefix_2, PaymentUtils.getFormatedMoney(po.no_pay_money)));
		// INVISIBLE rather than GONE keeps the view's space in the layout when no payment is
		// needed.
		if(po.is_need_payment){
			holder.tvUnpaiedMoney.setVisibility(View.VISIBLE);
		}else{
			holder.tvUnpaiedMoney.setVisibility(View.INVISIBLE);
		}
		// A null selected flag counts as not selected.
		boolean isSelected = Boolean.TRUE.equals(po.selected);
		holder.ivCheck.setSelected(isSelected);
		holder.ivCheck.setImageResource(isSelected ? R.drawable.gen_icon_check_s : R.drawable.gen_icon_check);
		holder.ryViGoods.setVisibility(isSelected ? View.VISIBLE : View.GONE);
		holder.ivCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon's own selected state drives the toggle. The new state is saved in the
				// order's selected field so the next bind redraws it, and each goods line is
				// reported with that state.
				final ArrivalOrder po = ((InfoItem)adapter.getItem(position)).mDataContext.getItem(ArrivalOrder.class);
				holder.ivCheck.setSelected(!holder.ivCheck.isSelected());
				if(holder.ivCheck.isSelected()){
					item.mDataContext.getItem(ArrivalOrder.class).selected = true;
					holder.ivCheck.setImageResource(R.drawable.gen_icon_check_s);
					holder.ryViGoods.setVisibility(View.VISIBLE);
					for(ArrivalOrder.GoodsInfoDTO goodsInfo : po.goods_info){
						mListener.onArrivalOrderChanged(item.mDataContext.getId(),true,goodsInfo);
					}
				}else{
					item.mDataContext.getItem(ArrivalOrder.class).selected = false;
					holder.ivCheck.setImageResource(R.drawable.gen_icon_check);
					holder.ryViGoods.setVisibility(View.GONE);
					for(ArrivalOrder.GoodsInfoDTO goodsInfo : po.goods_info){
						mListener.onArrivalOrderChanged(item.mDataContext.getId(),false,goodsInfo);
					}
				}
			}
		});

		return convertView;
	}

	static final String KEY_PIC = "pic";

	private static final int MIN_COUNT = 0;
	private static final int MAX_COUNT = 99999;
	private static final String MAX_VALUE = "999999999";

	/**
	 * Builds an adapter over an initially empty list; convert binds one GoodsInfoDTO per row. Each
	 * row's listeners capture their DTO, so edits land directly in the objects added from
	 * po.goods_info.
	 */
	private BaseQuickAdapter<ArrivalOrder.GoodsInfoDTO,BaseViewHolder> getQuickAdapter() {
		List<ArrivalOrder.GoodsInfoDTO> goodsInfoList = new ArrayList<>();
		return new BaseQuickAdapter<ArrivalOrder.GoodsInfoDTO,BaseViewHolder>(R.layout.arrival_adapter_order_goods,goodsInfoList){
			@Override
			protected void convert(BaseViewHolder helper, final ArrivalOrder.GoodsInfoDTO goodsInfoDTO) {
				// The product header is rebuilt in code on every bind: the container is emptied
				// and a new layout with picture, name and arrow is added, so ivPic, tvName and
				// tvNumber are then looked up inside this container.
				FrameLayout frameLayout = (FrameLayout)helper.getView(R.id.fl_goods_container);
				LinearLayout layout = new LinearLayout(getContext());
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				layout.setMinimumHeight(WUtils.dipToPixel(65));
				layout.setBackgroundResource(R.drawable.selector_list_item_bg);
				int paddinghor = getContext().getResources().getDimensionPixelSize(R.dimen.info_item_fields_version2_padding_horizontal);
				layout.setPadding(paddinghor, WUtils.dipToPixel(10), paddinghor, WUtils.dipToPixel(10));
				{
					RoundAngleImageView iv = new RoundAngleImageView(getContext());
					iv.setRoundAngle(WUtils.dipToPixel(4));
					iv.setId(R.id.ivPic);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					layout.addView(iv, new LinearLayout.LayoutParams(WUtils.dipToPixel(60), WUtils.dipToPixel(60)){{
						rightMargin = WUtils.dipToPixel(8);
					}});
				}
				{
					LinearLayout ll = new LinearLayout(getContext());
					ll.setOrientation(LinearLayout.VERTICAL);
					layout.addView(ll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

					TextView tv = new TextView(getContext());
					tv.setId(R.id.tvName);
					SystemUtils.setTextColorResId(tv, R.color.normal_black);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
					tv.setLineSpacing(1, 1.2f);
					ll.addView(tv);
					tv = new TextView(getContext());
					tv.setId(R.id.tvNumber);
					tv.setTextColor(WUtils.getColor(R.color.normal_black));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
					tv.setPadding(0, WUtils.dipToPixel(5), 0, 0);
					ll.addView(tv);
				}
				ImageView iv = new ImageView(getContext());
				iv.setImageResource(R.drawable.gen2_arrow_gray);
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llp.leftMargin = WUtils.dipToPixel(4);
				layout.addView(iv, llp);
				// Tapping the header opens GoodsDetailActivity for the line's mer_id; the cast
				// requires the view's context to be an Activity.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String id = goodsInfoDTO.mer_id;
						SystemUtils.launchIDActivity((Activity) v.getContext(), GoodsDetailActivity.class, id);
					}
				});
				frameLayout.removeAllViews();
				frameLayout.addView(layout);

				ImageView imageView = (ImageView) frameLayout.findViewById(R.id.ivPic);
				TextView tvName = (TextView) frameLayout.findViewById(R.id.tvName);
				TextView tvNumber = (TextView) frameLayout.findViewById(R.id.tvNumber);
				tvNumber.setVisibility(View.GONE);

				// Lines without a picture get the default product image; otherwise a thumbnail is
				// loaded from pic.
				if (TextUtils.isEmpty(goodsInfoDTO.pic)) {
					XBitmapProvider.setBitmap(imageView, "", R.drawable.default2_avatar_product_120);
				} else {
					WQApplication.setThumbBitmap(imageView, goodsInfoDTO.pic, R.drawable.default2_avatar_product_120);
				}
				tvName.setText(goodsInfoDTO.mer_name + " " + goodsInfoDTO.standard_name);
				TextView tv_order_number = (TextView)helper.getView(R.id.tv_amount);
				TextView tv_delivered_number = (TextView)helper.getView(R.id.tv_delivered_num);
				tv_order_number.setText("订货数量：" + goodsInfoDTO.order_number);
				tv_delivered_number.setText("已到货数量：" + goodsInfoDTO.delivered_num);

				final TextView tvTitle = helper.getView(R.id.tvTitle);
				TextView tvNum = helper.getView(R.id.tvNum);
				tvTitle.setText("本次到货数量");
				SystemUtils.setTextColorResId(tvTitle, R.color.must_fit_light);
				tvNum.setVisibility(View.VISIBLE);
				tvNum.setText(goodsInfoDTO.arrival_number);
				final EditText tvInfo = helper.getView(R.id.tvInfo);
				// The count watcher from the row's previous bind is kept as a tag. Removing it
				// before setText stops that watcher from writing this line's number into the
				// previously bound DTO. The new watcher is added only after setText, so filling
				// the field reports nothing.
				Object oldCountWatcher = tvInfo.getTag(R.id.tvInfo);
				if (oldCountWatcher instanceof TextWatcher) {
					tvInfo.removeTextChangedListener((TextWatcher) oldCountWatcher);
				}
				tvInfo.setText(goodsInfoDTO.arrival_number);
				GoodsCountInputTextWatcher countWatcher = new GoodsCountInputTextWatcher(MAX_COUNT){
					@Override
					public void afterTextChanged(Editable editable) {
						super.afterTextChanged(editable);
						String number = editable.toString();
						// A cleared field becomes MIN_COUNT. Replacing the text runs this watcher
						// again with "0", which is then stored and reported.
						if(TextUtils.isEmpty(number)){
							number = String.valueOf(MIN_COUNT);
							editable.replace(0, editable.length(), number);
						}
						goodsInfoDTO.arrival_number = number;
						tvNum.setText(number);
						// Reported under order_id, which the prefill copied from order_code, not
						// under the DataContext id used by the check toggle.
						mListener.onArrivalOrderChanged(goodsInfoDTO.order_id, true, goodsInfoDTO);
					}
				};
				tvInfo.addTextChangedListener(countWatcher);
				tvInfo.setTag(R.id.tvInfo, countWatcher);

				ImageView btnMinus = (ImageView)helper.getView(R.id.btnMinus);
				ImageView btnPlus = (ImageView)helper.getView(R.id.btnPlus);
				btnMinus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// GoodsCountHelper gets the current count and the lower bound MIN_COUNT.
						// The result is stored, shown in both fields and reported; setting tvInfo
						// also runs the count watcher added above.
						String number = GoodsCountHelper.reduce(goodsInfoDTO.arrival_number,MIN_COUNT);
						goodsInfoDTO.arrival_number = number;
						tvInfo.setText(number);
						tvNum.setText(number);
						mListener.onArrivalOrderChanged(goodsInfoDTO.order_id, true, goodsInfoDTO);
					}
				});
				btnPlus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same as minus, with MAX_COUNT as the upper bound.
						String number = GoodsCountHelper.add(goodsInfoDTO.arrival_number,MAX_COUNT);
						goodsInfoDTO.arrival_number = number;
						tvInfo.setText(number);
						tvNum.setText(number);
						mListener.onArrivalOrderChanged(goodsInfoDTO.order_id, true, goodsInfoDTO);
					}
				});

				final LinearLayout llTime = helper.getView(R.id.ll_date);
				final TextView tvDate = helper.getView(R.id.tv_date);
				// This calendar starts at the moment of binding and is reused by the dialog. The
				// dialog opens on the calendar's date, which after a pick is the picked day, not
				// the stored arrival_time. Only year, month and day are set, so binding at 14:30
				// and picking a day stores that day at 14:30.
				final Calendar calendar = Calendar.getInstance();
				tvDate.setText(PaymentUtils.simpleFormatDate(String.valueOf(goodsInfoDTO.arrival_time), "yyyy-MM-dd"));
				llTime.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DatePickerDialog dpd = new DatePickerDialog(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker datePicker, int year, int month, int day) {
								calendar.set(Calendar.YEAR, year);
								calendar.set(Calendar.MONTH,month);
								calendar.set(Calendar.DAY_OF_MONTH,day);
								// Seconds, matching the prefill and the format call below.
								long arrivalTime = calendar.getTimeInMillis() / 1000;
								goodsInfoDTO.arrival_time = arrivalTime;
								String time = PaymentUtils.simpleFormatDate(String.valueOf(arrivalTime), "yyyy-MM-dd");
								tvDate.setText(time);
								mListener.onArrivalOrderChanged(goodsInfoDTO.order_id, true,goodsInfoDTO);
							}
						}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
						dpd.show();
					}
				});
				final EditText etRemark = helper.getView(R.id.et_info);
				// Same swap as the count field: the old remark watcher is removed before setText,
				// so the previous DTO stays untouched and filling the field reports nothing.
				Object oldRemarkWatcher = etRemark.getTag(R.id.et_info);
				if (oldRemarkWatcher instanceof TextWatcher) {
					etRemark.removeTextChangedListener((TextWatcher) oldRemarkWatcher);
				}
				etRemark.setText(goodsInfoDTO.remark);
				TextWatcher remarkWatcher = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void afterTextChanged(Editable editable) {
						// Each keystroke overwrites the whole remark and reports the line.
						goodsInfoDTO.remark = editable.toString();
						mListener.onArrivalOrderChanged(goodsInfoDTO.order_id, true, goodsInfoDTO);
					}
				};
				etRemark.addTextChangedListener(remarkWatcher);
				etRemark.setTag(R.id.et_info, remarkWatcher);
			}
		};
	}

}
