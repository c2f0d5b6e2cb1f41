package com.garbenor.waiqing.ui.offline;

import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.HttpInterceptHandler;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.DBStringVersion;
import com.garbenor.waiqing.DataContext;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Offline work. Downloads: each kind of data has a download url (its OfflineDataDownloadUIProvider)
 * and an item class whose DownloadFileHanlder stores the downloaded file on the phone. Offline
 * requests (an event carrying an OfflineEventParam of an offline screen) are answered by the
 * OfflineHttpProvider registered for the url, with no network. Reports filled offline are kept per
 * function (OfflineUploadData) and sent later to the function's upload url.
 */
public class OfflineManager implements HttpInterceptHandler {

	/** Event code: downloads the data of a download url (param 0). */
	public static final String Event_Download	= "offline_download";
	/** Event code: sends a kept report (params: fun id, data id). */
	public static final String Event_Upload		= "offline_upload";

	private static OfflineManager instance;

	private final Map<Class<?>, DownloadFileHanlder>			mMapClassToDownloadHandler = new HashMap<Class<?>, DownloadFileHanlder>();
	private final Map<String, OfflineHttpProvider>				mMapUrlToHttpProvider = new HashMap<String, OfflineHttpProvider>();
	private final Map<String, OfflineUploadDataProvider>		mMapFunIdToUploadDataProvider = new HashMap<String, OfflineUploadDataProvider>();
	private final Map<String, OfflineDataDownloadUIProvider>	mMapUrlToDownloadUIProvider = new LinkedHashMap<String, OfflineDataDownloadUIProvider>();
	private final Map<String, String>							mMapFunIdToUploadUrl = new LinkedHashMap<String, String>();
	private final OfflineUploadDataProvider						mDefaultUploadDataProvider = new OfflineUploadDataProvider();
	private final Set<String>									mUploadingIds = Collections.synchronizedSet(new HashSet<String>());

	public static synchronized OfflineManager getInstance() {
		if (instance == null) {
			instance = new OfflineManager();
			XApplication.addManager(instance);
		}
		return instance;
	}

	private OfflineManager() {
		AndroidEventManager.getInstance().registerEventRunner(Event_Download, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				event.setSuccess(downloadData((String) event.getParamAtIndex(0), event));
			}
		});
		AndroidEventManager.getInstance().registerEventRunner(Event_Upload, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				event.setSuccess(uploadData((String) event.getParamAtIndex(0), (String) event.getParamAtIndex(1), event));
			}
		});
	}

	// registries

	public void registerDownloadFileHandler(Class<?> itemClass, DownloadFileHanlder handler) {
		mMapClassToDownloadHandler.put(itemClass, handler);
	}

	public void registerOfflineHttpProvider(String url, OfflineHttpProvider provider) {
		mMapUrlToHttpProvider.put(url, provider);
	}

	public OfflineHttpProvider getOfflineHttpProvider(String url) {
		return mMapUrlToHttpProvider.get(url);
	}

	public void registerUploadDataProvider(String funId, OfflineUploadDataProvider provider) {
		mMapFunIdToUploadDataProvider.put(funId, provider);
	}

	public void registerOfflineDataDownloadUIProvider(String downloadUrl, OfflineDataDownloadUIProvider provider) {
		mMapUrlToDownloadUIProvider.put(downloadUrl, provider);
	}

	/**
	 * The download urls and their providers, in the order they were registered.
	 */
	public Map<String, OfflineDataDownloadUIProvider> getOfflineDataDownloadUIProviders() {
		return Collections.unmodifiableMap(mMapUrlToDownloadUIProvider);
	}

	public void registerUploadUrl(String funId, String url) {
		mMapFunIdToUploadUrl.put(funId, url);
	}

	public String getUploadUrl(String funId) {
		return mMapFunIdToUploadUrl.get(funId);
	}

	/**
	 * The functions that keep reports to send, in the order their urls were registered.
	 */
	public Collection<String> getUploadFunIds() {
		return Collections.unmodifiableCollection(mMapFunIdToUploadUrl.keySet());
	}

	public OfflineUploadDataProvider getUploadDataProvider(String funId) {
		OfflineUploadDataProvider p = mMapFunIdToUploadDataProvider.get(funId);
		return p == null ? mDefaultUploadDataProvider : p;
	}

	// offline requests

	public boolean isOfflineRequest(Event event) {
		return getOfflineEventParam(event) != null;
	}

	/**
	 * The request's OfflineEventParam (else that of the offline screen that pushed it, one of the
	 * event's listeners, unless an online screen waits for it too) when it is offline; null for an
	 * online request.
	 */
	private OfflineEventParam getOfflineEventParam(Event event) {
		OfflineEventParam ep = event.findParam(OfflineEventParam.class);
		if (ep == null) {
			for (EventManager.OnEventListener l : event.getEventListeners()) {
				if (l instanceof android.app.Activity) {
					if (!com.garbenor.waiqing.utils.WUtils.isOfflineMode((android.app.Activity) l)) {
						return null;
					}
					ep = new OfflineEventParam((android.app.Activity) l);
				}
			}
		}
		return ep != null && ep.mOffline ? ep : null;
	}

	/**
	 * An offline request whose url (or event code) has a provider is answered by it; the function
	 * handed on is the parent function when the screen has one.
	 */
	@Override
	public JSONObject onInterceptHandleHttp(XHttpRunner runner, Event event, String url, RequestParams params) throws Exception {
		if (!isOfflineRequest(event)) {
			return null;
		}
		OfflineHttpProvider p = mMapUrlToHttpProvider.get(url);
		if (p == null && event.getStringCode() != null) {
			p = mMapUrlToHttpProvider.get(event.getStringCode());
		}
		if (p == null) {
			return null;
		}
		OfflineEventParam ep = getOfflineEventParam(event);
		String funId = TextUtils.isEmpty(ep.mParentFunId) ? ep.mFunId : ep.mParentFunId;
		JSONObject jo = p.onHandleEvent(funId, event, url, params);
		return jo == null ? new JSONObject() : jo;
	}

	// downloads

	/**
	 * Asks the download url for the data file (its answer gives the file's "url"), downloads it
	 * and hands it to the DownloadFileHanlder of the url's item class. Runs on the calling thread.
	 */
	public boolean downloadData(String downloadUrl, Event event) throws Exception {
		OfflineDataDownloadUIProvider ui = mMapUrlToDownloadUIProvider.get(downloadUrl);
		DownloadFileHanlder handler = ui == null ? null : mMapClassToDownloadHandler.get(ui.getDownloadItemClass());
		if (handler == null) {
			return false;
		}
		RequestParams rp = new RequestParams();
		handler.mDownloadUrl = downloadUrl;
		handler.interceptRequestParams(rp);
		JSONObject jo = new Runner().doPost(event, downloadUrl, rp);
		String fileUrl = jo.getString("url");
		File dest = new File(XApplication.getApplication().getCacheDir(), "offline" + File.separator
				+ downloadUrl.replace('/', '_') + ".dat");
		dest.getParentFile().mkdirs();
		event.setSuccess(false);
		XHttpRunner.getHttpProvider().download(event, fileUrl, dest.getAbsolutePath());
		if (!event.isSuccess() || !dest.isFile()) {
			return false;
		}
		try {
			if (handler.onHandleDownloadFile(dest.getAbsolutePath(), ui.getDownloadItemClass())) {
				DBStringVersion.saveVersionCode(downloadTimeId(downloadUrl), String.valueOf(XApplication.getFixSystemTime()));
				return true;
			}
			return false;
		} finally {
			dest.delete();
		}
	}

	/**
	 * When the data of the download url was last downloaded (milliseconds), 0 when never.
	 */
	public long getDownloadDataTime(String downloadUrl) {
		String s = DBStringVersion.readVersionCode(downloadTimeId(downloadUrl));
		if (TextUtils.isEmpty(s)) {
			return 0;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isOfflineDataDownloaded(String downloadUrl) {
		return getDownloadDataTime(downloadUrl) > 0;
	}

	/**
	 * Clears the downloaded data of the url (and when it was downloaded).
	 */
	public void deleteDownloadData(String downloadUrl) {
		OfflineDataDownloadUIProvider ui = mMapUrlToDownloadUIProvider.get(downloadUrl);
		DownloadFileHanlder handler = ui == null ? null : mMapClassToDownloadHandler.get(ui.getDownloadItemClass());
		if (handler != null) {
			handler.deleteAll(ui.getDownloadItemClass());
		}
		DBStringVersion.deleteVersionCode(downloadTimeId(downloadUrl));
	}

	private static String downloadTimeId(String downloadUrl) {
		return "offline_download_time:" + downloadUrl;
	}

	/**
	 * The downloaded items of the class, as its DownloadFileHanlder reads them; empty without one.
	 */
	public <T> List<T> readDatas(Class<T> cls, RequestParams rp) {
		DownloadFileHanlder handler = mMapClassToDownloadHandler.get(cls);
		if (handler == null) {
			return Collections.emptyList();
		}
		return handler.readDatas(cls, rp);
	}

	// the clients whose purchase records go offline

	public void saveChoosePurchaseClient(DataContext dc) {
		if (dc == null) {
			XDB.getInstance().delete(ValueHolder.ID_PurchaseClient, ValueHolder.class, true);
		} else {
			XDB.getInstance().updateOrInsert(new ValueHolder(ValueHolder.ID_PurchaseClient, dc), true);
		}
	}

	public DataContext readChoosePurchaseClientResult() {
		ValueHolder h = XDB.getInstance().readById(ValueHolder.ID_PurchaseClient, ValueHolder.class, true);
		return h == null ? null : (DataContext) h.mValue;
	}

	/**
	 * The chosen clients' ids, comma separated ("" when none).
	 */
	public String readChoosePurchaseClient() {
		DataContext dc = readChoosePurchaseClientResult();
		return dc == null || dc.id == null ? "" : dc.id;
	}

	public int readChoosePurchaseClientCount() {
		String ids = readChoosePurchaseClient();
		return TextUtils.isEmpty(ids) ? 0 : ids.split(",").length;
	}

	// reports kept for sending

	private static String uploadTableName(String funId) {
		return "offline_upload_" + funId;
	}

	/**
	 * Keeps the values of a report filled offline under the id (a new one when null) and tells
	 * the screens (Notify_OfflineUploadDataUpdated).
	 */
	public OfflineUploadData saveUploadData(String funId, String id, HashMap<String, String> values) {
		if (TextUtils.isEmpty(id)) {
			id = String.valueOf(XApplication.getFixSystemTime());
		}
		OfflineUploadData data = new OfflineUploadData(id, funId, values);
		XDB.getInstance().updateOrInsert(uploadTableName(funId), data, true);
		AndroidEventManager.getInstance().runEvent(EventCode.Notify_OfflineUploadDataUpdated, data);
		return data;
	}

	public OfflineUploadData readOfflineUploadData(String funId, String id) {
		if (id == null) {
			return null;
		}
		return XDB.getInstance().readById(uploadTableName(funId), id, true);
	}

	public HashMap<String, OfflineUploadData> readOfflineUploadDatas(String funId) {
		HashMap<String, OfflineUploadData> map = new HashMap<String, OfflineUploadData>();
		List<OfflineUploadData> list = XDB.getInstance().readAll(uploadTableName(funId), null, true);
		for (OfflineUploadData d : list) {
			map.put(d.getId(), d);
		}
		return map;
	}

	/**
	 * Deletes a kept report through the function's provider; group and tag are the provider's.
	 */
	public void deleteUploadData(String funId, String id, Object group) {
		getUploadDataProvider(funId).onDelete(uploadTableName(funId), funId, id, group);
	}

	public <T> T uploadDataToItem(String funId, OfflineUploadData data, Class<T> cls) {
		return OfflineUploadDataProvider.toItem(data, cls);
	}

	public boolean isDataUploading(String funId, String id) {
		return mUploadingIds.contains(funId + ":" + id);
	}

	/**
	 * Sends a kept report to its function's upload url. Sent, it is deleted (a store of the
	 * inspection plan is marked uploaded); failed, the error is kept with it. Runs on the calling
	 * thread.
	 */
	public boolean uploadData(String funId, String id, Event event) {
		OfflineUploadData data = readOfflineUploadData(funId, id);
		String url = mMapFunIdToUploadUrl.get(funId);
		if (data == null || url == null) {
			return false;
		}
		String key = funId + ":" + id;
		mUploadingIds.add(key);
		AndroidEventManager.getInstance().runEvent(EventCode.Notify_OfflineUploadDataUpdated, data);
		try {
			RequestParams rp = new RequestParams();
			for (Map.Entry<String, String> e : data.mHttpValues.entrySet()) {
				if (!OfflineUploadData.KEY_PicHttpName.equals(e.getKey()) && e.getValue() != null) {
					rp.put(e.getKey(), e.getValue());
				}
			}
			new Runner().doPost(event, url, rp);
			mUploadingIds.remove(key);
			if ("25".equals(funId) || "27".equals(funId)) {
				markRecordUploaded(data.mHttpValues.containsKey("pat_cli_id") ? data.mHttpValues.get("pat_cli_id") : id);
			}
			XDB.getInstance().delete(uploadTableName(funId), id, true);
			AndroidEventManager.getInstance().runEvent(EventCode.Notify_OfflineUploadDataUpdated, id);
			return true;
		} catch (Exception e) {
			mUploadingIds.remove(key);
			data.mUploadError = TextUtils.isEmpty(e.getMessage()) ? String.valueOf(e) : e.getMessage();
			XDB.getInstance().updateOrInsert(uploadTableName(funId), data, true);
			AndroidEventManager.getInstance().runEvent(EventCode.Notify_OfflineUploadDataUpdated, data);
			return false;
		}
	}

	// stores of the downloaded inspection plan already sent

	public boolean isRecordUploaded(String id) {
		return getUploadedRecords().contains(id);
	}

	private void markRecordUploaded(String id) {
		HashSet<String> ids = getUploadedRecords();
		ids.add(id);
		XDB.getInstance().updateOrInsert(new ValueHolder(ValueHolder.ID_UploadedRecords, ids), true);
	}

	@SuppressWarnings("unchecked")
	private HashSet<String> getUploadedRecords() {
		ValueHolder h = XDB.getInstance().readById(ValueHolder.ID_UploadedRecords, ValueHolder.class, true);
		return h == null ? new HashSet<String>() : (HashSet<String>) h.mValue;
	}

	public void clearRecordUploaded() {
		XDB.getInstance().delete(ValueHolder.ID_UploadedRecords, ValueHolder.class, true);
	}

	private static class Runner extends XHttpRunner {
		@Override
		public void onEventRun(Event event) throws Exception {
		}
	}

	/**
	 * A value kept under a fixed id.
	 */
	private static class ValueHolder extends IDObject {
		private static final long serialVersionUID = 1L;

		static final String ID_PurchaseClient	= "offline_purchase_client";
		static final String ID_UploadedRecords	= "offline_uploaded_records";

		final Serializable mValue;

		ValueHolder(String id, Serializable value) {
			super(id);
			mValue = value;
		}
	}

	/**
	 * Stores the downloaded file of one kind of data, and reads it back for the offline answers.
	 */
	public static abstract class DownloadFileHanlder {

		String mDownloadUrl;

		/**
		 * Stores the file's items; true when done.
		 */
		public abstract boolean onHandleDownloadFile(String filePath, Class<?> itemClazz) throws Exception;

		/**
		 * The download request asks only for what changed since the last download (update_time,
		 * seconds; 0 the first time).
		 */
		public void interceptRequestParams(RequestParams rp) {
			long time = mDownloadUrl == null ? 0 : getInstance().getDownloadDataTime(mDownloadUrl);
			rp.put("update_time", String.valueOf(time / 1000));
		}

		/**
		 * The stored items of the class.
		 */
		public <T> List<T> readDatas(Class<T> itemClazz, RequestParams params) {
			return XDB.getInstance().readAll(itemClazz, true);
		}

		public <T> void deleteAll(Class<T> itemClazz) {
			XDB.getInstance().deleteAll(itemClazz, true);
		}

		/**
		 * An item flagged deleted (is_delete) is removed, any other one stored in the class's table.
		 */
		protected void deleteOrInsert(IDObject object, JSONObject joItem, Class<?> itemClazz) {
			if (is_delete(joItem)) {
				XDB.getInstance().delete(object.getId(), itemClazz, true);
			} else {
				XDB.getInstance().updateOrInsert(XDB.getTableName(itemClazz), object, true);
			}
		}

		protected boolean is_delete(JSONObject joItem) {
			String v = joItem.optString("is_delete");
			return "1".equals(v) || "true".equalsIgnoreCase(v);
		}
	}
}
