/*
 * Builds each comment row in code. The row is a vertical LinearLayout of name, content and an
 * action row holding time, reply and delete. Reused rows are read back by child index, so the
 * build order and the lookup order must match. Reply and delete share one listener and carry the
 * comment as their tag.
 */
package com.garbenor.waiqing.ui.a.comment;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The comments of a record: writer (and whom it replies to), text and time, with "reply" and,
 * for comments the server lets the user delete, "delete"; both hand the comment (their tag) to
 * the click listener. Big mode uses larger text.
 */
public class CommentAdapter extends SetBaseAdapter<Comment>{

	private View.OnClickListener mOnClickListener;
	private boolean mBigMode;
	
	public CommentAdapter(View.OnClickListener listener){
		mOnClickListener = listener;
	}
	
	public CommentAdapter setBigMode(boolean big){
		mBigMode = big;
		return this;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ll;
		// Any LinearLayout handed back is taken to be one of these rows; any other convert view is
		// dropped and a new row is built.
		if(convertView instanceof LinearLayout){
			ll = (LinearLayout)convertView;
		}else{
			ll = new LinearLayout(parent.getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			// 12dp at the sides, 6dp at top and bottom.
			int padding = WUtils.dipToPixel(12);
			ll.setPadding(padding, padding / 2, padding, padding / 2);
			TextView tvName = new TextView(parent.getContext());
			TextView tvContent = new TextView(parent.getContext());
			LinearLayout actions = new LinearLayout(parent.getContext());
			TextView tvTime = new TextView(parent.getContext());
			TextView tvReply = new TextView(parent.getContext());
			tvReply.setId(R.id.tvReply);
			tvReply.setText(R.string.reply);
			TextView tvDelete = new TextView(parent.getContext());
			tvDelete.setId(R.id.tvDelete);
			tvDelete.setText(R.string.delete);
			for(TextView tv : new TextView[]{tvReply, tvDelete}){
				tv.setPadding(WUtils.dipToPixel(12), 0, 0, 0);
				tv.setTextColor(0xFF2D7BE5);
			}
			tvTime.setTextColor(0xFF999999);
			// Zero width with weight 1 lets the time fill the free space, pushing reply and delete
			// to the right end.
			actions.addView(tvTime, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			actions.addView(tvReply);
			actions.addView(tvDelete);
			tvName.setTextColor(0xFF2D7BE5);
			tvContent.setTextColor(0xFF333333);
			ll.addView(tvName);
			ll.addView(tvContent);
			ll.addView(actions);
		}
		Comment c = (Comment)getItem(position);
		// Index 0 is the name, 1 the content, 2 the action row holding time, reply and delete, in
		// that order.
		TextView tvName = (TextView)ll.getChildAt(0);
		TextView tvContent = (TextView)ll.getChildAt(1);
		LinearLayout actions = (LinearLayout)ll.getChildAt(2);
		TextView tvTime = (TextView)actions.getChildAt(0);
		TextView tvReply = (TextView)actions.getChildAt(1);
		TextView tvDelete = (TextView)actions.getChildAt(2);
		// Set on every bind so reused rows follow the current mode; only name and content change
		// size.
		float size = mBigMode ? 15 : 13;
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		// With a reply target the name reads writer, the reply word, then the target, e.g. "A" +
		// reply + "B".
		tvName.setText(TextUtils.isEmpty(c.reply_uname) ? c.uname 
				: c.uname + WUtils.getString(R.string.reply) + c.reply_uname);
		tvContent.setText(c.content);
		// time is in seconds and DateFormat takes milliseconds, hence the × 1000. A time of 0 or
		// less shows nothing.
		tvTime.setText(c.time > 0 ? DateFormat.format("yyyy-MM-dd HH:mm", c.time * 1000) : null);
		// Tags and listeners are reset on each bind, so a reused row's buttons hand over this
		// row's comment.
		tvReply.setTag(c);
		tvReply.setOnClickListener(mOnClickListener);
		tvDelete.setTag(c);
		tvDelete.setOnClickListener(mOnClickListener);
		// Delete shows only when the comment's properties hold a non-empty del_uniqid.
		tvDelete.setVisibility(TextUtils.isEmpty(c.mPropertys.getStringValue("del_uniqid")) ? View.GONE : View.VISIBLE);
		return ll;
	}
}
