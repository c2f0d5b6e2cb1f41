package com.garbenor.waiqing.ui.offline;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.utils.WUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list screen in offline mode shows the reports kept for sending: this plugin gives the kept
 * data of a row (its sending state and error).
 */
public interface OfflineListItemActivityPlugin extends ActivityBasePlugin {

	public OfflineUploadData getOfflineUploadData(BaseItem item);

	/**
	 * The list screen names the row's text view that shows the sending state.
	 */
	public static interface OfflineStatusTextViewProvider {
		public int getOfflineStatusTextViewId();
	}

	/**
	 * The list screen says whether a kept report's delete button shows also when its sending did
	 * not fail.
	 */
	public static interface OfflineDeleteBtnShower {
		public boolean isOfflineDeleteBtnAlwaysShow();
	}

	/**
	 * Reads the kept reports of the screen's function (the parent function when it has one) as
	 * items of T, and follows their changes (Notify_OfflineUploadDataUpdated: a kept, sent or
	 * failed report, or the id of one deleted or sent).
	 */
	public static class SimpleOfflineUploadDataHandlePlugin<T extends BaseItem> extends ActivityPlugin<Activity>
			implements OfflineListItemActivityPlugin, EventManager.OnEventListener {

		private final Map<String, OfflineUploadData> mOfflineUploadDatas = new HashMap<String, OfflineUploadData>();

		@Override
		protected void onAttachActivity(Activity activity) {
			super.onAttachActivity(activity);
			AndroidEventManager.getInstance().addEventListener(EventCode.Notify_OfflineUploadDataUpdated, this);
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			AndroidEventManager.getInstance().removeEventListener(EventCode.Notify_OfflineUploadDataUpdated, this);
		}

		/**
		 * The function the reports are kept under.
		 */
		protected String getUploadFunId() {
			String parent = WUtils.getParentFunId(mActivity);
			return TextUtils.isEmpty(parent) ? WUtils.getFunId(mActivity) : parent;
		}

		/**
		 * The kept reports by id, as last read or told.
		 */
		public Map<String, OfflineUploadData> getOfflineUploadDatas() {
			return mOfflineUploadDatas;
		}

		@Override
		public OfflineUploadData getOfflineUploadData(BaseItem item) {
			return item == null ? null : mOfflineUploadDatas.get(item.getId());
		}

		/**
		 * The kept reports as items, through the function's OfflineUploadDataProvider.
		 */
		@SuppressWarnings("unchecked")
		public List<T> readOfflineUploadDatas(HashMap<String, String> httpValues) {
			String funId = getUploadFunId();
			HashMap<String, OfflineUploadData> datas = new HashMap<String, OfflineUploadData>();
			List<T> items = OfflineManager.getInstance().getUploadDataProvider(funId)
					.onReadAll(funId, getItemClass(), httpValues, datas);
			synchronized (mOfflineUploadDatas) {
				mOfflineUploadDatas.clear();
				mOfflineUploadDatas.putAll(datas);
			}
			return items;
		}

		/**
		 * The class of the kept reports as items: the plugin's type argument.
		 */
		@SuppressWarnings("unchecked")
		protected Class<T> getItemClass() {
			Type t = getClass().getGenericSuperclass();
			if (t instanceof ParameterizedType) {
				Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
				if (arg instanceof Class) {
					return (Class<T>) arg;
				}
			}
			return (Class<T>) BaseItem.class;
		}

		@Override
		public void onEventRunEnd(Event event) {
			Object p = event.getParamAtIndex(0);
			String funId = getUploadFunId();
			if (p instanceof OfflineUploadData) {
				OfflineUploadData data = (OfflineUploadData) p;
				if (TextUtils.equals(funId, data.mFunId)) {
					onOfflineUploadDataUpdated(data);
				}
			} else if (p instanceof String) {
				String id = (String) p;
				OfflineUploadData data = OfflineManager.getInstance().readOfflineUploadData(funId, id);
				if (data != null) {
					onOfflineUploadDataUpdated(data);
				} else if (mOfflineUploadDatas.containsKey(id)) {
					onOfflineUploadDataDeleted(id);
				}
			}
		}

		/**
		 * The kept reports changed (one more, one less, one sent).
		 */
		public void onOfflineUploadDataChanged() {
		}

		public void onOfflineUploadDataUpdated(OfflineUploadData data) {
			mOfflineUploadDatas.put(data.getId(), data);
			onOfflineUploadDataChanged();
		}

		public void onOfflineUploadDataDeleted(String id) {
			mOfflineUploadDatas.remove(id);
			onOfflineUploadDataChanged();
		}
	}
}
