/*
 * Draws the fee type row and, beneath it, a goods panel: a header with the goods count, one row
 * per goods with an editable price, an add button in fill mode and a total. getView wraps the base
 * view in a vertical container the first time and keeps the panel holder as the tag of the
 * R.id.info layout, which is how reused views find it again. Price edits go through MyTextWatcher
 * into Goods.price, then call FreeTypeFieldsItem.notifyMoneyChanged(false) and refresh the local
 * total. Remove clicks call notifyMoneyChanged(true). Add and detail clicks go to the listener set
 * by setClickListener.
 */
package com.garbenor.waiqing.ui.approval.applyfees.fieldsitem;

import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.view.Version2InfoItemViewProvider;
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.ui.report.goods.GoodsCountInputTextWatcher;
import com.garbenor.waiqing.utils.WUtils;

import java.util.List;

public class FreeTypeWithDetailInfoItemViewProvider extends Version2InfoItemViewProvider{

	private View.OnClickListener clickListener;
	private FreeTypeFieldsItem freeTypeFieldsItem;

	
	public FreeTypeWithDetailInfoItemViewProvider(FreeTypeFieldsItem freeTypeFieldsItem) {
		this.freeTypeFieldsItem = freeTypeFieldsItem;
	}
	public FreeTypeWithDetailInfoItemViewProvider setClickListener(
			View.OnClickListener clickListener) {
		this.clickListener = clickListener;
		return this;
	}

	@Override
	public View getView(int position, InfoItemAdapter.InfoItem item, View convertView,
			ViewGroup parent, InfoItemAdapter adapter) {
		View view = super.getView(position, item, convertView, parent, adapter);
		
		boolean need_goods = false;
		// The panel stays hidden when the item has no context or the context has no "need_goods"
		// value.
		if(item.mDataContext != null && item.mDataContext.getValue("need_goods") != null){
			need_goods = (Boolean)item.mDataContext.getValue("need_goods");
		}
		ViewHolder holder = new ViewHolder();
		View ret;
		// A new container holds the base view on top and the goods panel below it. The container
		// takes the base view's holder as its own tag.
		if(convertView == null){
			LinearLayout ll = new LinearLayout(parent.getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundResource(R.color.bg_color);
			ll.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
			ll.addView(view);
			LinearLayout infoLayout = new LinearLayout(parent.getContext());
			infoLayout.setOrientation(LinearLayout.VERTICAL);
			infoLayout.setId(R.id.info);
			ll.addView(infoLayout);
			holder.bindViewHolder(infoLayout);
			ll.setTag(((Version2InfoItemViewProvider.ViewHolder)view.getTag()));
			ret = ll;
		}else{
			// For a reused view the panel holder is read back from the R.id.info child's tag, set
			// in bindViewHolder.
			ret = view;
			holder = (ViewHolder)convertView.findViewById(R.id.info).getTag();
		}
		holder.update(need_goods,item,adapter.isFill());
		return ret;
	}
	
	/**
	 * Builds the goods panel once per container and refreshes it for each item bound to that
	 * container.
	 */
	private class ViewHolder{
		TextView headTv;
		List<View> items;
		LinearLayout itemsView;
		LinearLayout addView;
		LinearLayout sumView;
		/**
		 * The panel has four parts in order: header text, goods rows container, add button and
		 * total row.
		 */
		public void bindViewHolder(LinearLayout layout){
			layout.setTag(this);
			layout.setClickable(true);
			headTv = new TextView(layout.getContext());
			headTv.setPadding(WUtils.dipToPixel(15), 
					0, 
					0, 
					SystemUtils.dipToPixel(headTv.getContext(), 10));
			headTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			headTv.setTextColor(0xFF595959);
			layout.addView(headTv);
			itemsView = new LinearLayout(layout.getContext());
			itemsView.setOrientation(LinearLayout.VERTICAL);
			itemsView.setClickable(true);
			layout.addView(itemsView);
			addView = new LinearLayout(layout.getContext());
			addView.setOrientation(LinearLayout.HORIZONTAL);
			addView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
			addView.setBackgroundResource(R.drawable.bg_box);
			addView.setPadding(0, SystemUtils.dipToPixel(addView.getContext(), 10), 0, SystemUtils.dipToPixel(addView.getContext(), 10));
			ImageView img = new ImageView(layout.getContext());
			img.setImageResource(R.drawable.goods_add);
			addView.addView(img,new LinearLayout.LayoutParams(SystemUtils.dipToPixel(layout.getContext(), 22), SystemUtils.dipToPixel(layout.getContext(), 22)));
			TextView textView = new TextView(layout.getContext());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			textView.setTextColor(0xFF418BCA);
			textView.setText("添加商品");
			addView.addView(textView);
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
			layoutParams.setMargins(SystemUtils.dipToPixel(addView.getContext(), 15), 0, SystemUtils.dipToPixel(addView.getContext(), 15), SystemUtils.dipToPixel(addView.getContext(), 10));
			layout.addView(addView,layoutParams);
			
			sumView = new LinearLayout(layout.getContext());
			sumView.setOrientation(LinearLayout.HORIZONTAL);
			sumView.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
			TextView tv = new TextView(layout.getContext());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setTextColor(0xFF323232);
			tv.setText("商品明细总金额");
			tv.setGravity(Gravity.START);
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0, -2);
			tvParams.weight = 1;
			sumView.addView(tv,tvParams);
			TextView tvMoney = new TextView(layout.getContext());
			tvMoney.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tvMoney.setTextColor(0xFF313131);
			tvMoney.setId(R.id.tvMoney);
			sumView.addView(tvMoney);
			sumView.setClickable(true);
			
			LinearLayout.LayoutParams sumLayoutParams = new LinearLayout.LayoutParams(-1, -2);
			sumLayoutParams.setMargins(SystemUtils.dipToPixel(sumView.getContext(), 15), SystemUtils.dipToPixel(sumView.getContext(), 10), SystemUtils.dipToPixel(sumView.getContext(), 15), SystemUtils.dipToPixel(sumView.getContext(), 20));
			layout.addView(sumView,sumLayoutParams);
		}
		
		/**
		 * Goods rows are reused by index: a missing row is inflated, and rows beyond the list size
		 * are hidden. With 3 existing rows and 2 goods, the third row is set to GONE.
		 */
		public void update(boolean need_goods,InfoItemAdapter.InfoItem item,boolean isFill){
			if(need_goods){
				List<Goods> goods = (List<Goods>)item.getExtra("goods");
				// The header shows the goods count, e.g. "(2)" for two goods, or "(0)" when the
				// list is null.
				headTv.setText(headTv.getContext().getString(R.string.apply_fees_good_detail) + String.format("(%d)", goods == null ? 0 : goods.size()));
				headTv.setVisibility(View.VISIBLE);
				itemsView.setVisibility(View.VISIBLE);
				sumView.setVisibility(View.VISIBLE);
				// The add button is shown and clickable only in fill mode.
				if(isFill){
					addView.setVisibility(View.VISIBLE);
					addView.setOnClickListener(clickListener);
				}else{
					addView.setVisibility(View.GONE);
				}
				final TextView tvMoney = (TextView)sumView.findViewById(R.id.tvMoney);
				// An empty or missing list hides all rows and shows a zero total.
				if(item.mDataContext != null && goods != null && goods.size() > 0){
					double allmoney = 0;
					for(int i = 0;i < goods.size();i++){
						ViewGroup childView = (ViewGroup)itemsView.getChildAt(i);
						if(childView == null){
							LayoutInflater.from(itemsView.getContext()).inflate(R.layout.appley_fees_good_item, itemsView);
							childView = (ViewGroup)itemsView.getChildAt(itemsView.getChildCount() - 1);
						}
						GoodViewHolder viewHolder = (GoodViewHolder)childView.getTag();
						if(viewHolder == null){
							viewHolder = new GoodViewHolder(childView);
						}
						final List<Goods> goodslist = goods;
						// Each row's listener recomputes the total from the whole shared list, so
						// editing one price updates the sum without rebinding the other rows.
						viewHolder.update(isFill,goodslist, goods.get(i), new InputValueChangedListener() {
							@Override
							public void onTextChanged() {
								double money = 0;
								for(int j = 0;j < goodslist.size();j++){
									try{
										money += Double.parseDouble(goodslist.get(j).price);
									}catch (Exception e) {
									}
								}
								tvMoney.setText(String.format("￥%.2f", money));
							}
						});
						childView.setVisibility(View.VISIBLE);
						try{
							// Prices that fail to parse, including empty ones, add nothing to the
							// total.
							allmoney += Double.parseDouble(goods.get(i).price);
						}catch (Exception e) {
						}
					}
					for(int i = goods.size();i < itemsView.getChildCount();i++){
						itemsView.getChildAt(i).setVisibility(View.GONE);
					}
					itemsView.setVisibility(View.VISIBLE);
					tvMoney.setText(String.format("￥%.2f", allmoney));
				}else{
					itemsView.setVisibility(View.GONE);
					tvMoney.setText("￥0.00");
				}
			}else{
				headTv.setVisibility(View.GONE);
				itemsView.setVisibility(View.GONE);
				addView.setVisibility(View.GONE);
				sumView.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Caches one goods row's views and stores itself as the row root's tag, so a reused row
		 * keeps its holder.
		 */
		private class GoodViewHolder{
			private TextView tvGg,tvName,tvTm,tvGhm,tvLsj;
			private EditText etMoney;
			private LinearLayout llDetail;
			private ImageView imClose;
			private MyTextWatcher watcher;
			
			public GoodViewHolder(ViewGroup root){
				tvGg = (TextView)root.findViewById(R.id.tvGg);
				tvName = (TextView)root.findViewById(R.id.tvName);
				imClose = (ImageView)root.findViewById(R.id.imClose);
				tvTm = (TextView)root.findViewById(R.id.tvTm);
				tvGhm = (TextView)root.findViewById(R.id.tvGhm);
				tvLsj = (TextView)root.findViewById(R.id.tvLsj);
				etMoney = (EditText)root.findViewById(R.id.etMoney);
				llDetail = (LinearLayout)root.findViewById(R.id.ll_detail);
				root.setTag(this);
			}
			
			public void update(boolean isFill,final List<Goods> goods,final Goods good,final InputValueChangedListener listener){
				tvName.setText(good.getGoodsName());
				tvGg.setText(good.getGoodsStandard());
				tvTm.setText(good.barcode);
				tvGhm.setText(good.report_price);
				tvLsj.setText(good.sale_price);
				// a reused row must not keep writing into the goods it showed before
				if(watcher != null){
					etMoney.removeTextChangedListener(watcher);
				}
				// The watcher is bound to this row's goods; 99999999 is handed to
				// GoodsCountInputTextWatcher as its maximum.
				watcher = new MyTextWatcher(99999999,good,listener);
				etMoney.addTextChangedListener(watcher);
				if(isFill){
					etMoney.setEnabled(true);
					// Removing a goods item deletes it from the shared list, then
					// notifyMoneyChanged(true) rebuilds the row and recomputes the cost.
					imClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goods.remove(good);
							freeTypeFieldsItem.notifyMoneyChanged(true);
						}
					});
				}else{
					etMoney.setEnabled(false);
					imClose.setVisibility(View.GONE);
				}
				llDetail.setTag(good);
				llDetail.setOnClickListener(clickListener);
				// The text is set after the watcher is attached, so an empty price passes through
				// MyTextWatcher and becomes "0" in both the field and the goods.
				etMoney.setText(good.price);
			}
		}
	}
	
	/**
	 * Writes the entered value back into its goods item. Empty input is replaced with "0" instead
	 * of being left blank.
	 */
	class MyTextWatcher extends GoodsCountInputTextWatcher{
		Goods goods;
		private InputValueChangedListener listener;
		public MyTextWatcher(int maxNumber,Goods good,InputValueChangedListener listener) {
			super(maxNumber);
			goods = good;
			this.listener = listener;
		}
		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);
			String value = s.toString();
			if(TextUtils.isEmpty(value)){
				value = String.valueOf(0);
				s.replace(0, s.length(), value);
			}
			// The goods and the totals are updated only when the text differs from the stored
			// price, so setting the same text does not trigger another update.
			if(!value.equals(goods.price)){
				goods.price = value;
				freeTypeFieldsItem.notifyMoneyChanged(false);
				if(listener != null)
					listener.onTextChanged();
			}
		}
	}
	
	/**
	 * Called after a row's price changes so the panel can refresh its total text.
	 */
	private interface InputValueChangedListener{
		void onTextChanged();
	}

}
