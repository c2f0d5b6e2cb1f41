/*
 * Keeps one chat's messages in list order and draws each with the first added view provider whose
 * acceptHandle is true, falling back to the adapter's own text provider. The list view type pairs
 * that provider's index with the message's side (own or other), so a recycled row is only handed
 * back to the provider and side that inflated it. Providers should all be added before the adapter
 * is set on a list, because a ListView reads getViewTypeCount when the adapter is set.
 */
package com.garbenor.im.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenor.im.XMessage;
import com.garbenor.im.ui.messageviewprovider.CommonViewProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a chat, oldest first. Each message is drawn by the first view provider that
 * accepts it (the message plugins add theirs); a plain text message by the adapter's own.
 */
public class IMMessageAdapter extends BaseAdapter{

	/**
	 * Draws the messages it accepts.
	 */
	public static interface IMMessageViewProvider{
		public boolean acceptHandle(XMessage msg);

		public View getView(XMessage msg, View convertView, ViewGroup parent);
	}

	private final Context mContext;
	private final List<IMMessageViewProvider> mProviders = new ArrayList<IMMessageViewProvider>();
	private final List<XMessage> mMessages = new ArrayList<XMessage>();
	private final IMMessageViewProvider mTextProvider = new TextViewProvider();

	public IMMessageAdapter(Context context){
		mContext = context;
	}

	public Context getContext(){
		return mContext;
	}

	public void addIMMessageViewProvider(IMMessageViewProvider provider){
		mProviders.add(provider);
	}

	public void replaceAll(List<XMessage> messages){
		mMessages.clear();
		mMessages.addAll(messages);
		notifyDataSetChanged();
	}

	/**
	 * Adds a message that isn't shown yet.
	 */
	public void addItem(XMessage msg){
		// contains goes by XMessage equality, so a message that arrives twice (for example through
		// a repeated event) is added and redrawn only once.
		if(!mMessages.contains(msg)){
			mMessages.add(msg);
			notifyDataSetChanged();
		}
	}

	private IMMessageViewProvider getProvider(XMessage msg){
		for(IMMessageViewProvider p : mProviders){
			if(p.acceptHandle(msg)){
				return p;
			}
		}
		// The text provider accepts every message, so each message always gets a provider.
		return mTextProvider;
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types per provider plus two for the text provider; with 2 added providers that is (2
		// + 1) * 2 = 6 types, 0 to 3 for them and 4 and 5 for text.
		return (mProviders.size() + 1) * 2;
	}

	@Override
	public int getItemViewType(int position) {
		XMessage msg = mMessages.get(position);
		// The text provider is not in mProviders, so indexOf gives -1 for it and it takes the
		// index after the added ones.
		int index = mProviders.indexOf(getProvider(msg));
		if(index < 0){
			index = mProviders.size();
		}
		// Even for others' messages, odd for own; with 2 providers an own text message gets 2 * 2
		// + 1 = 5. The side is part of the type because the left or right frame is inflated only
		// for a new row.
		return index * 2 + (msg.isFromSelf() ? 1 : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		XMessage msg = mMessages.get(position);
		return getProvider(msg).getView(msg, convertView, parent);
	}

	private static class TextViewProvider extends CommonViewProvider<TextViewHolder>{

		@Override
		public boolean acceptHandle(XMessage msg) {
			return true;
		}

		@Override
		protected TextViewHolder onCreateViewHolder() {
			return new TextViewHolder();
		}

		@Override
		protected void onSetViewHolder(View view, TextViewHolder vh, XMessage msg) {
			super.onSetViewHolder(view, vh, msg);
			// Runs once per inflated row, so a recycled row keeps its single content TextView
			// instead of adding another.
			vh.mTextViewContent = new TextView(view.getContext());
			vh.mTextViewContent.setTextColor(0xff333333);
			vh.mTextViewContent.setTextSize(15);
			vh.mContentView.addView(vh.mTextViewContent);
		}

		@Override
		protected void onUpdateView(TextViewHolder vh, XMessage msg) {
			vh.mTextViewContent.setText(msg.getContent());
		}
	}

	private static class TextViewHolder extends CommonViewProvider.CommonViewHolder{
		TextView mTextViewContent;
	}
}
