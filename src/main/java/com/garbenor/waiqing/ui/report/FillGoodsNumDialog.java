/*
 * Dialog for entering a goods count. The field starts with the given number, shown empty for null
 * or "0". Plus and minus ask GoodsCountHelper for the next value within MIN_COUNT and MAX_COUNT.
 * OK stores the typed text and sets the result flag, while close clears it, and both end in
 * cancel(), which hides the keyboard. After dismissal the caller reads getNum() and getResult().
 */
package com.garbenor.waiqing.ui.report;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.goods.GoodsActivity;
import com.garbenor.waiqing.ui.report.goods.GoodsCountHelper;
import com.garbenor.waiqing.ui.report.goods.GoodsCountInputTextWatcher;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class FillGoodsNumDialog extends Dialog implements View.OnClickListener{
	@ViewInject(idString = "ivClose")
	ImageView mIvClose;
	@ViewInject(idString = "btnOK")
	TextView mBtnPositive;
	
	@ViewInject(idString = "btnMinus")
	ImageView mIvMinus;
	@ViewInject(idString = "btnPlus")
	ImageView mIvPlus;
	
	@ViewInject(idString = "tvMessage")
	TextView mTextViewMessage;
	@ViewInject(idString = "tvTitle")
	TextView mTextViewTitle;
	@ViewInject(idString = "tvPrice")
	TextView mTvPrice;
	
	@ViewInject(idString = "tvInfo")
	EditText mTvInfo;
	
	public final int MIN_COUNT;
	public final int MAX_COUNT;
	
	private String mNum;
	boolean mIsResultOk = false;

	public FillGoodsNumDialog(Context context,String num,int maxCount,int minCount,String title,String price, String desc) {
		super(context,R.style.dialog);
		mNum = num;
		MIN_COUNT = minCount;
		MAX_COUNT = maxCount;
		setContentView(R.layout.goods_adapter_fill_num);
		// The @ViewInject fields stay null until this call, so it must follow setContentView and
		// come before any field is used.
		FinalActivity.initInjectedView(this, findViewById(R.id.mLayout));
		String text = mNum == null || mNum.equals("0") ? "" : mNum;
		GoodsCountHelper.setInputType(mTvInfo);
		mTvInfo.setText(text);
		// Puts the caret after the initial text.
		mTvInfo.setSelection(mTvInfo.getText().length());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
										WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		setTitle(title);
		setMessage(desc);
		mTvPrice.setText(context.getString(R.string.select_goods_price, price));
		
		// The GoodsCountInputTextWatcher built with maxCount handles each change first. The caret
		// is then moved to the end, since the plus and minus buttons replace the whole text.
		mTvInfo.addTextChangedListener(new GoodsCountInputTextWatcher(maxCount){
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				mTvInfo.setSelection(s.length());
			};
		});
		
		mIvMinus.setOnClickListener(this);
		mIvPlus.setOnClickListener(this);
		mBtnPositive.setOnClickListener(this);
		mIvClose.setOnClickListener(this);
		
		// Touching outside also goes through the cancel() override below. mIsResultOk then stays
		// at its last value, which is false unless OK was pressed.
		setCanceledOnTouchOutside(true);
		
		//无价格模式
		if(GoodsActivity.isClientMode()){
			mTvPrice.setVisibility(View.GONE);
		}
	}
	
	public FillGoodsNumDialog setMessage(CharSequence message){
		mTextViewMessage.setText(message);
		return this;
	}
	public FillGoodsNumDialog setMessage(int rid){
		mTextViewMessage.setText(rid);
		return this;
	}
	@Override
	public void cancel() {
		// The window asks for the keyboard to stay always visible, so it is hidden explicitly
		// before the dialog closes.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTvInfo.getWindowToken(), 0);
		super.cancel();
	}
	
	@Override
	public void setTitle(CharSequence text) {
		mTextViewTitle.setText(text);
	}
	/**
	 * The title is checked at show time, so setTitle must be called before show(). An empty title
	 * is hidden, and a present one enlarges the message to 16 sp.
	 */
	public void show() {
		if(TextUtils.isEmpty(mTextViewTitle.getText())){
			mTextViewTitle.setVisibility(View.GONE);
		}else{
			mTextViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		super.show();
	}
	
	/**
	 * Typed text reaches mNum only through the OK, plus or minus buttons. Until then this returns
	 * the last value set that way.
	 */
	public String getNum(){
		return mNum;
	}
	
	public boolean getResult(){
		return mIsResultOk;
	}

	@Override
	public void onClick(View v) {
		// Every branch ends by writing mNum back into the field, and for OK and close this happens
		// after cancel(). Close leaves mNum unchanged, so the field returns to the last button-set
		// value.
		if(v.getId() == R.id.btnPlus){
			mNum = GoodsCountHelper.add(mTvInfo.getText().toString(),MAX_COUNT);
		}else if(v.getId() == R.id.btnMinus){
			mNum = GoodsCountHelper.reduce(mTvInfo.getText().toString(),MIN_COUNT);
		}else if(v.getId() == R.id.btnOK){
			mNum = mTvInfo.getText().toString();
			// The flag is set before cancel() so that anything reacting to the cancel already sees
			// a true result.
			mIsResultOk = true;
			cancel();
		}else if(v.getId() == R.id.ivClose){
			mIsResultOk = false;
			cancel();
		}
		mTvInfo.setText(mNum);
	}

}
