package com.garbenor.waiqing.ui.clientmanage.plugin;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;

/**
 * The head of a row in a client's work records (its visits, orders...): who did it, when, and
 * which time it was for the client. A TextSetter may decorate or replace the time text.
 */
@SuppressWarnings("rawtypes")
public class ClientWorkListItemHeadUpdater<T extends ClientWorkListItemHeadUpdater.ClientBusinessItemProtocol>
	implements com.garbenor.waiqing.ui.a.viewbuilder.AdapterUpdater {

	/**
	 * A record of work done for a client.
	 */
	public static interface ClientBusinessItemProtocol {
		public String getUserAvatar();

		public String getUserId();

		public CharSequence getUserName();

		/** Which time this is for the client (e.g. its 3rd visit), or empty. */
		public String getBusinessNum();

		/** In seconds. */
		public long getBusinessTime();
	}

	/**
	 * Sets the time text of a record; true when it set the text itself, false to have the time
	 * shown as usual.
	 */
	public static interface TextSetter<T> {
		public boolean onSetText(TextView tv, T t);
	}

	private final BaseActivity mActivity;

	private TextSetter<T> mTimeTextSetter;

	public ClientWorkListItemHeadUpdater(BaseActivity activity) {
		mActivity = activity;
	}

	public ClientWorkListItemHeadUpdater<T> setTimeTextSetter(TextSetter<T> setter) {
		mTimeTextSetter = setter;
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(Object item, Object adapter, int index, View convertView, ViewGroup parent) {
		T t = (T) item;
		if (convertView == null) {
			convertView = SystemUtils.inflate(mActivity, R.layout.clientmanage_work_list_item_head);
		}
		SimpleViewHolder holder = SimpleViewHolder.get(convertView);
		holder.setUserAvatar(R.id.ivAvatar, t.getUserAvatar());
		holder.setText(R.id.tvName, t.getUserName());
		TextView tvTime = (TextView) holder.findView(R.id.tvTime);
		if (mTimeTextSetter == null || !mTimeTextSetter.onSetText(tvTime, t)) {
			tvTime.setText(DateFormatUtils.formatBarsYMdHm(t.getBusinessTime()));
		}
		String num = t.getBusinessNum();
		holder.setText(R.id.tvNum, TextUtils.isEmpty(num) ? "" : mActivity.getString(R.string.clientmanage_work_num, num));
		return convertView;
	}
}
