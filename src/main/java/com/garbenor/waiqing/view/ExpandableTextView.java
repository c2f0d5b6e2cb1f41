/*
 * Shows text in a TextView cut to a set number of lines, with a small gray toggle label pinned to
 * the bottom-right corner over it. setText stores the text and the collapsed flag, then
 * setTextInternal does the layout work. When collapsed, it measures the text with a StaticLayout
 * at the view's width, trims it, adds "..." and shows the label. When expanded, it shows the full
 * text plus an invisible span so the label does not cover the last words. If no width is known
 * yet, onMeasure posts a rerun after the first measure pass, and clicks either go to an outside
 * listener or toggle the state with an animation.
 */
package com.garbenor.waiqing.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.ViewExpandAnimator;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class ExpandableTextView extends FrameLayout implements View.OnClickListener{
    /**
     * Starts collapsed, so plain setText calls truncate.
     */
    private boolean mCollapsed = true;
    private int mMaxCollapsedLines = 3;
	private TextView mTextView;
	private TextView mBtnExpand;
	private boolean mExpandHideBtnMode;
	
	public ExpandableTextView(Context context) {
        super(context);
        init(context,null);
    }

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs){
		// Passing attrs lets XML text attributes such as size and color apply to the inner
		// TextView.
		mTextView = new TextView(getContext(), attrs);
		try {
			// If reading or parsing the spacing multiplier throws, a multiplier of 1.2 is used
			// instead.
			mTextView.setLineSpacing(1.0f, WUtils.safeParseFloat(getResources().getString(R.dimen.multiline_spacingmultiplier)));
		} catch (Exception e) {
			mTextView.setLineSpacing(1.0f, 1.2f);
		}
		addView(mTextView, new LayoutParams(-1, -2));
		mBtnExpand = new TextView(getContext());
		mBtnExpand.setVisibility(GONE);
		// Uses the TextView's pixel size, so a size set through attrs carries over to the label.
		mBtnExpand.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextView.getTextSize());
		SystemUtils.setTextColorResId(mBtnExpand, R.color.gray);
		LayoutParams lp = new LayoutParams(-2, -2);
		lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		lp.bottomMargin = SystemUtils.dipToPixel(getContext(), 4);
		lp.rightMargin = SystemUtils.dipToPixel(getContext(), 4);
		addView(mBtnExpand, lp);
		// Calls the super method directly, because the override below only stores an outside
		// listener.
		super.setOnClickListener(this);
		// The inner TextView takes its own clicks, so it needs the same handler for taps on the
		// text to toggle.
		mTextView.setOnClickListener(this);
	}
	
	private OnClickListener mOnClickListener;
	@Override
	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}
	
	public void setExpandHideBtnMode(boolean hide){
		mExpandHideBtnMode = hide;
	}
	
	public TextView getTextView(){
		return mTextView;
	}
	
	public void setMaxCollapsedLines(int lines){
	    mMaxCollapsedLines = lines;
	}
	
	private CharSequence mText;
	private boolean mSetTextAfterMeasure;
	/**
	 * Reruns the layout in collapsed state, since deferral only happens on the collapsed path.
	 */
	private void setTextAfterMeasure(CharSequence text){
		mText = text;
		mCollapsed = true;
		setTextInternal();
	}
	
	public void setText(CharSequence text){
	    setText(text, true);
	}
	
	public void setText(CharSequence text, boolean collapsed){
	    mText = text;
	    mCollapsed = collapsed;
	    // The tag keeps the full, untrimmed text.
	    mTextView.setTag(text);
	    setTextInternal();
	}
	
	private void setTextInternal(){
	    if(mCollapsed){
    	    mBtnExpand.setText(R.string.view_expand_all);
            if(TextUtils.isEmpty(mText)){
                mTextView.setText(mText);
                hideBtnExpand();
            }else{
                // Before the first measure the width is 0, and the StaticLayout needs a real
                // width, so the work waits for onMeasure.
                if(getMeasuredWidth() == 0){
                    mSetTextAfterMeasure = true;
                }else{
                    int width = getMeasuredWidth();
                    TextPaint paint = mTextView.getPaint();
                    CharSequence temp = mText;
                    StaticLayout layout = createStaticLayout(temp.toString(), paint, width);
                    int lineCount = layout.getLineCount();
                    if(lineCount > mMaxCollapsedLines){
                        mBtnExpand.setVisibility(VISIBLE);
                        // These are the start and end offsets of the last line allowed while
                        // collapsed.
                        int mLineEndIndex = layout.getLineStart(mMaxCollapsedLines - 1);
                        int totalIndex = layout.getLineEnd(mMaxCollapsedLines - 1);
                        measureExpandBtn();
                        // room left on the last line for the text, the expand button and the ellipsis
                        int maxWidth = width - mBtnExpand.getMeasuredWidth();
                        paint.getTextBounds("...", 0, 3, bounds);
                        // Takes off twice the width of "..." as room for the appended ellipsis.
                        // For example, width 600, label 80 and "..." 20 give maxWidth 480.
                        maxWidth -= bounds.width() * 2;
                        // Drops one character at a time from the end until the text from the start
                        // of the last allowed line fits maxWidth. If nothing fits, totalIndex ends
                        // at that line's start.
                        for(;totalIndex > mLineEndIndex;totalIndex--){
                            paint.getTextBounds(temp.toString(), mLineEndIndex, totalIndex, bounds);
                            if(maxWidth >= bounds.width()){
                                break;
                            }
                        }
                        temp = temp.subSequence(0, totalIndex);
                        // The layout is rebuilt because cutting the text can change wrapping. The
                        // second pass trims the real last line the same way.
                        layout = createStaticLayout(temp, paint, width);
                        int lineStartIndex = layout.getLineStart(layout.getLineCount() - 1);
                        int lineEndIndex = layout.getLineEnd(layout.getLineCount() - 1);
                        for(;lineEndIndex > lineStartIndex;lineEndIndex--){
                            paint.getTextBounds(temp.toString(), lineStartIndex, lineEndIndex, bounds);
                            if(maxWidth >= bounds.width()){
                                break;
                            }
                        }
                        temp = temp.subSequence(0, lineEndIndex);
                        // A SpannableStringBuilder's subSequence is itself a builder, so appending
                        // keeps its spans. The string concatenation in the else branch drops
                        // spans.
                        if(temp instanceof SpannableStringBuilder){
                            SpannableStringBuilder ssb = (SpannableStringBuilder) temp;
                            ssb.append("...");
                            mTextView.setText(ssb);
                        }else{
                            mTextView.setText(temp + "...");
                        }
                    }else{
                        // The text fits within the limit, so it is shown whole with no label.
                        hideBtnExpand();
                        mTextView.setText(mText);
                    }
                }
            }
	    }else{
    		if(mExpandHideBtnMode){
    			mBtnExpand.setVisibility(GONE);
    		}
    		setExpandText();
		}
	}
	
	private StaticLayout createStaticLayout(CharSequence text, TextPaint paint, int width){
		// Uses spacing multiplier 1.0 and no extra spacing, with include-padding set to true.
		return new StaticLayout(text, paint, width,Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, true);
	}
	
	/**
	 * True only while collapsed and after truncation made the label visible.
	 */
	public boolean canExpand(){
		return mCollapsed && mBtnExpand.getVisibility() == VISIBLE;
	}
	
	protected void hideBtnExpand(){
		mBtnExpand.setVisibility(GONE);
	}
	
	/**
	 * A scratch rect reused by every getTextBounds call.
	 */
	private Rect bounds = new Rect();
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(mSetTextAfterMeasure){
			mSetTextAfterMeasure = false;
			// Posted so the text is set after this measure pass rather than during it.
			post(new Runnable() {
				
				@Override
				public void run() {
					setTextAfterMeasure(mText);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if(mOnClickListener != null){
			mOnClickListener.onClick(this);
		}else{
	    	// Toggles only while the label is visible, meaning the text was long enough to
	    	// truncate.
	    	if(mBtnExpand.getVisibility() == VISIBLE ){
	        	mCollapsed = !mCollapsed;
	        	if(mCollapsed){
	        	    // setText defaults to collapsed and also resets the tag.
	        	    setText(mText);
	        	    new ViewExpandAnimator(this)
	                .setToMeasureHeight(getMeasuredWidth())
	        	    .setWrapContentOnAnimEnd()
	                .setDuration(200)
	                .start();
	        	}else{
	        		setExpandText();
	        		new ViewExpandAnimator(this)
	                .setToMeasureHeight(getMeasuredWidth())
	        	    .setWrapContentOnAnimEnd()
	                .setDuration(200)
	                .start();
	        	}
    		}
		}
	}
	
	/**
	 * Runs measureExpandBtn first because the placeholder size comes from the label's measured
	 * size.
	 */
	protected void setExpandText(){
		mBtnExpand.setText(R.string.view_collapse);
		measureExpandBtn();
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if(!TextUtils.isEmpty(mText)){
			ssb.append(mText);
		}
		
		// transparent placeholder that reserves space for the collapse button at the end of the text
		int start = ssb.length();
		// A single character that the image span below replaces.
		ssb.append("#");
		ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
		// The placeholder is the label's width plus 4dp and its height minus 5dp. It is
		// baseline-aligned, so the last line grows only enough to fit the label.
		transparent.setBounds(0, 0, mBtnExpand.getMeasuredWidth() + SystemUtils.dipToPixel(getContext(), 4), mBtnExpand.getMeasuredHeight() - SystemUtils.dipToPixel(getContext(), 5));
		ImageSpan span = new ImageSpan(transparent, ImageSpan.ALIGN_BASELINE);
		ssb.setSpan(span, start,ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTextView.setText(ssb);
	}
	
	private void measureExpandBtn(){
		// Unspecified specs give the label its natural size, even while it is GONE and has not
		// been laid out.
		mBtnExpand.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}
}
