/*
 * Holds a form submit until local images in table pic cells are uploaded, then resumes it.
 * onInterceptSubmit collects local paths from the rows of every table plugin on the activity and
 * starts one batch upload. It returns true so the submit waits. The upload handler is built with
 * this object as its listener, so onUploadFinish swaps each uploaded path for its returned URL and
 * then calls continueSubmit. mUploadHandler and mPendingPaths hold the batch in flight between
 * those two calls and are cleared on finish or on failure.
 */
package com.garbenor.waiqing.ui.a.report.table;

import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.waiqing.UploadFileHandler;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.report.table.model.TableColumn;
import com.garbenor.waiqing.ui.a.report.table.model.TableRowData;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 处理自定义表格中 pic 列在提交前的上传编排。
 *
 * 主要作用：
 * 1) 收集所有行/所有 pic 列值中的本地路径。
 * 2) 统一触发一次上传流程，等待上传结束后回填 URL。
 * 3) 通过 {@link com.garbenor.waiqing.activity.fun.FillActivity.SubmitIntercepter} 阻断既有提交逻辑，
 *    在上传完成后再继续提交。
 * 4) 单个 pic 单元格内可有多个路径，逐个回填 URL。
 *
 * 设计要点：
 * - 仅当存在 pic 列且有本地 path 时才接管；否则放行原通道。
 * - 上传成功后替换行数据中的本地路径为服务端返回 URL。
 * - 上传失败弹出提示，不继续提交，并清理上传状态。
 */
public class TableUploadSubmitIntercepter extends ActivityPlugin<FillActivity>
		implements FillActivity.SubmitIntercepter, UploadFileHandler.OnUploadListener {

	private static final FileLogger sLogger = FileLogger.getInstance("info");

	/**
	 * Returns the instance stored under the class-name tag, so repeated calls reuse one
	 * interceptor instead of registering a second plugin. Otherwise it creates, registers and tags
	 * a new one; a null activity gives null.
	 */
	public static TableUploadSubmitIntercepter ensureRegistered(FillActivity activity) {
		if (activity == null) {
			return null;
		}
	 	Object tag = activity.getTag(TableUploadSubmitIntercepter.class.getName());
	 	if (tag instanceof TableUploadSubmitIntercepter) {
	 		return (TableUploadSubmitIntercepter) tag;
	 	}
	 	TableUploadSubmitIntercepter tableUploadSubmitIntercepter = new TableUploadSubmitIntercepter();
	 	activity.registerPlugin(tableUploadSubmitIntercepter);
	 	activity.setTag(TableUploadSubmitIntercepter.class.getName(), tableUploadSubmitIntercepter);
	 	return tableUploadSubmitIntercepter;
	}

	/**
	 * Set only while a batch is in flight; onUploadFinish does nothing while this is null.
	 */
	private UploadFileHandler mUploadHandler;
	/**
	 * Paths sent in the current batch, set and cleared together with mUploadHandler.
	 */
	private List<String> mPendingPaths;

	/**
	 * Private, so instances come through ensureRegistered and its one-per-activity tag.
	 */
	private TableUploadSubmitIntercepter() {
	}

	@Override
	public boolean onInterceptSubmit() {
		FillActivity activity = mActivity;
		if (activity == null) {
			return false;
		}

		// Returning false lets FillActivity go on with its normal submit when there are no table
		// plugins.
		Collection<TableFillActivityPlugin> plugins = activity.getPlugins(TableFillActivityPlugin.class);
		if (plugins == null || plugins.isEmpty()) {
			return false;
		}

		// A set removes duplicates, so the same local file used in several cells or tables is
		// uploaded once. For example, paths a, a and b give two uploads.
		Set<String> pendingPaths = new HashSet<>();
		for (TableFillActivityPlugin plugin : plugins) {
			collectLocalPaths(plugin.getItem(), pendingPaths);
		}
		if (pendingPaths.isEmpty()) {
			// 没有本地图片，直接放行
			sLogger.log("TableUploadSubmitIntercepter no local path, pass");
			return false;
		}

		List<UploadFileHandler.FileInfo> fileInfos = new ArrayList<>(pendingPaths.size());
		for (String path : pendingPaths) {
			fileInfos.add(new UploadFileHandler.FileInfo(path, "3"));
		}
		mPendingPaths = new ArrayList<>(pendingPaths);
		mUploadHandler = new UploadFileHandler(this);
		mUploadHandler.setOnUploadExListener(new UploadFileHandler.OnUploadExListener() {

			@Override
			public void onUploadStart() {
				// If enabling focus or reading the string throws, the default progress dialog is
				// shown instead.
				try {
					activity.setIsXProgressFocusable(true);
					activity.showXProgressDialog(activity.getString(R.string.table_pic_uploading));
				} catch (Exception e) {
					activity.showXProgressDialog();
				}
			}

			@Override
			public void onUploadProgress(String fileName) {
				activity.setXProgressText(fileName);
			}

			@Override
			public void onUploadOne(String fileName) {
			}

			@Override
			public void onUploadEnd() {
				activity.dismissXProgressDialog();
			}

			@Override
			public void onUploadFail() {
				activity.dismissXProgressDialog();
				ToastManager.getInstance(activity).show(R.string.toast_upload_file_fail);
				// Clearing the fields makes any later onUploadFinish return early, and
				// continueSubmit is not called, so the submit stays held. A new submit collects
				// the paths again.
				mPendingPaths = null;
				mUploadHandler = null;
			}
		});
		sLogger.log("TableUploadSubmitIntercepter start upload count=" + fileInfos.size());
		mUploadHandler.requestUpload(fileInfos);

		// True tells FillActivity to hold the submit until continueSubmit is called.
		return true;
	}

	@Override
	public void onUploadFinish() {
		if (mActivity == null || mUploadHandler == null) {
			return;
		}

		int replaced = 0;
		Collection<TableFillActivityPlugin> plugins = ((FillActivity) mActivity).getPlugins(TableFillActivityPlugin.class);
		if (plugins != null) {
			for (TableFillActivityPlugin plugin : plugins) {
				// Replacement reads URLs from the handler, so it must run before mUploadHandler is
				// cleared below.
				replaced += replaceLocalPathsWithUrls(plugin.getItem(), mUploadHandler);
			}
		}
		sLogger.log("TableUploadSubmitIntercepter upload finish replaced=" + replaced);
		mUploadHandler = null;
		mPendingPaths = null;
		// Errors from dismissing are ignored so continueSubmit still runs.
		try {
			mActivity.dismissXProgressDialog();
		} catch (Exception e) {
			// 忽略
		}
		mActivity.continueSubmit(this);
	}

	/**
	 * Only columns of type pic with is_deleted 0 are read, and each cell must be an Iterable.
	 * Entries that are not strings, are empty, or start with http are skipped, so both http and
	 * https values count as already uploaded.
	 */
	private static void collectLocalPaths(TableFieldsItem item, Set<String> outPaths) {
		if (item == null) {
			return;
		}
		List<TableColumn> columns = item.getColumns();
		if (columns == null || columns.isEmpty()) {
			return;
		}
		List<String> picCols = new ArrayList<>();
		for (TableColumn column : columns) {
			if (column == null) {
				continue;
			}
			if ("pic".equals(column.type) && column.is_deleted == 0) {
				picCols.add(column.col_name);
			}
		}
		if (picCols.isEmpty()) {
			return;
		}

		List<TableRowData> rows = item.getRows();
		if (rows == null || rows.isEmpty()) {
			return;
		}
		for (TableRowData row : rows) {
			for (String colName : picCols) {
				Object value = row.get(colName);
				if (!(value instanceof Iterable)) {
					continue;
				}
				for (Object obj : (Iterable<?>) value) {
					if (obj instanceof String) {
						String path = (String) obj;
						if (!TextUtils.isEmpty(path) && !path.startsWith("http")) {
							outPaths.add(path);
						}
					}
				}
			}
		}
	}

	private static int replaceLocalPathsWithUrls(TableFieldsItem item, UploadFileHandler handler) {
		if (item == null || handler == null) {
			return 0;
		}
		List<TableColumn> columns = item.getColumns();
		if (columns == null || columns.isEmpty()) {
			return 0;
		}
		List<String> picCols = new ArrayList<>();
		for (TableColumn column : columns) {
			if (column == null) {
				continue;
			}
			if ("pic".equals(column.type) && column.is_deleted == 0) {
				picCols.add(column.col_name);
			}
		}
		if (picCols.isEmpty()) {
			return 0;
		}

		List<TableRowData> rows = item.getRows();
		if (rows == null || rows.isEmpty()) {
			return 0;
		}
		int changed = 0;
		for (TableRowData row : rows) {
			for (String colName : picCols) {
				Object value = row.get(colName);
				if (!(value instanceof Iterable)) {
					continue;
				}

				// The cell is written back only when at least one path got a URL. Otherwise the
				// original list stays as it was, including any empty or non-string entries.
				boolean dirty = false;
				ArrayList<String> updated = new ArrayList<>();
				for (Object obj : (Iterable<?>) value) {
					if (!(obj instanceof String)) {
						continue;
					}
					String path = (String) obj;
					if (TextUtils.isEmpty(path)) {
						continue;
					}
					if (path.startsWith("http")) {
						updated.add(path);
						continue;
					}
					String url = handler.getUrl(path);
					if (!TextUtils.isEmpty(url)) {
						updated.add(url);
						dirty = true;
						changed++;
					} else {
						updated.add(path);
						sLogger.warn("TableUploadSubmitIntercepter no url for path=" + path);
					}
				}
				if (dirty) {
					// A new list replaces the value instead of changing the list while it is
					// iterated.
					row.put(colName, updated);
				}
			}
		}
		return changed;
	}
}
