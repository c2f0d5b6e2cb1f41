/*
 * Runs the random spot-check lifecycle for a logged-in user: it fetches the check configuration
 * and task list through event runners, times each task with an AlarmManager broadcast, raises a
 * reminder when a task's window opens, and reports the result. onUserInitial registers listeners
 * and runners and pushes the task-list event, and onEventRunEnd then drives the rest: it polls the
 * configuration every two minutes while needed, stores the returned tasks, schedules alarms and
 * reacts to the unfinished-task check. onAlarmFired and onActivityResume feed back into the same
 * event flow, and reportVerificationStatus clears the current task once a final status is sent.
 * All state lives in the singleton's fields and is reset on user release; checks that fail on the
 * network are kept in SharedPreferences and re-sent on the next successful configuration fetch.
 * Task times are epoch seconds.
 */
package com.garbenor.waiqing.face;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.ActivityResumeListener;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQUserSharedPreferenceDefine;
import com.garbenor.waiqing.activity.LoginFinishPlugin;
import com.garbenor.waiqing.face.http.RandomCompleteTaskRunner;
import com.garbenor.waiqing.face.http.RandomFaceConfigRunner;
import com.garbenor.waiqing.face.http.RandomGetUnfinishedTasksRunner;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.daka.ISetDakaRemind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 随机验证主控类
 *
 * 使用 AlarmManager 调度抽检任务的提醒
 */
public class RandomCheckManager implements UserInitialListener, UserReleaseListener, EventManager.OnEventListener,
		ActivityResumeListener {

	private static final String TAG = "RandomCheck";

	/**
	 * Eagerly created single instance; every listener and runner registration passes this same
	 * object, so its fields are the shared state for the whole flow.
	 */
	private static RandomCheckManager sInstance = new RandomCheckManager();

	public static RandomCheckManager getInstance() {
		return sInstance;
	}

	// 验证状态常量定义
	public static final String NOT_STARTED = "NOT_STARTED";       // 未开始验证
	/**
	 * These strings are sent as the taskStatus value of the completion report;
	 * reportVerificationStatus treats all of them except NOT_STARTED and IN_PROCESS as final.
	 */
	static final String IN_PROCESS = "IN_PROCESS";               // 验证进行中
	static final String CHECK_FAILED = "CHECK_FAILED";           // 验证失败
	static final String FINISHED = "FINISHED";                   // 验证成功
	static final String NETWORK_EXCEPTION = "NETWORK_EXCEPTION"; // 网络异常
	static final String OPERATION_TIMEOUT = "OPERATION_TIMEOUT"; // 操作超时
	static final String CANCELLED = "CANCELLED";                 // 验证取消

	private static final String ACTION_RANDOM_CHECK = "com.garbenor.waiqing.ACTION_RANDOM_CHECK";
	/**
	 * Added to each task id's hashCode to form that task's PendingIntent request code, so each id
	 * keeps its own alarm slot.
	 */
	private static final int ALARM_REQUEST_CODE_BASE = 70000;

	/**
	 * Replaced as a whole on each configuration or unfinished-task result; cancelAllAlarms walks
	 * this list, so it must still hold the tasks whose alarms are pending.
	 */
	private final List<RandomCheckTask> unfinishedTasks = new ArrayList<>();
	/**
	 * The task whose reminder is in progress; while it is non-null, the task-list event runs the
	 * watchdog instead of restarting the configuration polling.
	 */
	private RandomCheckTask currentTask;
	/**
	 * True while getRandomTasksRunnable keeps re-posting itself; it guards against starting a
	 * second polling loop.
	 */
	private boolean isGetting = false;

	private boolean isInitialized = false;

	// 当前已打开的检测页面数量
	private int mCheckActivityCount = 0;

	/**
	 * Set through setPendingNotificationLaunch and consumed by the next onActivityResume; opening
	 * a check page also clears it.
	 */
	private boolean mPendingNotificationLaunch;

	// watchdog 节流：记录上次补发事件的时间，避免短时间内连续扫描导致事件风暴
	private long mLastWatchdogDispatchTime = 0;
	private static final long WATCHDOG_DISPATCH_COOLDOWN_MS = 5000;

	/**
	 * Polling loop: while the "125" check in FunctionManager passes, it pushes the configuration
	 * event and posts itself again after 120000 ms; once the check fails it stops and clears
	 * isGetting so a later task-list event can start it again.
	 */
	private final Runnable getRandomTasksRunnable = new Runnable() {
		@Override
		public void run() {
			if (FunctionManager.getInstance().isBuy("125")) {
				FileLogger.getInstance(TAG).log("getRandomTasksRunnable: pushing config event");
				AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getRandomFaceConfigEventCode());
				XApplication.getMainThreadHandler().postDelayed(this, 120000);
			} else {
				FileLogger.getInstance(TAG).warn("getRandomTasksRunnable: isBuy=false, reset isGetting");
				isGetting = false;
			}
		}
	};

	private RandomCheckManager() {
	}

	@Override
	public void onUserInitial(String userid, boolean firstAutoLogin) {
		FileLogger.getInstance(TAG).log("onUserInitial: starting random check manager");
		// Marks the manager live; onAlarmFired ignores alarms while this is false.
		isInitialized = true;

		// 注册事件监听, 包括返回，未完成任务和完成任务的上报
		AndroidEventManager.getInstance().addEventListener(
				LoginFinishPlugin.getRandomFaceConfigEventCode(), this);
		AndroidEventManager.getInstance().addEventListener(
				checkUnfinishedTasksEventCode(), this);
		AndroidEventManager.getInstance().addEventListener("/api/randomSpotCheckTask/completeTask", this);
		AndroidEventManager.getInstance().addEventListener(
				LoginFinishPlugin.getRandomFaceTasksEventCode(), this);

		// 注册事件，包括获取抽检配置，获取未完成任务列表，完成任务上报
		AndroidEventManager.getInstance().registerEventRunner(
				LoginFinishPlugin.getRandomFaceConfigEventCode(),
				new RandomFaceConfigRunner());
		AndroidEventManager.getInstance().registerEventRunner(
				checkUnfinishedTasksEventCode(),
				new RandomGetUnfinishedTasksRunner());
		AndroidEventManager.getInstance().registerEventRunner(
				"/api/randomSpotCheckTask/completeTask",
				new RandomCompleteTaskRunner());

		// Pushed last, after the listeners and runners are in place, so its completion reaches
		// onEventRunEnd and starts the first configuration poll.
		AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getRandomFaceTasksEventCode());
	}

	@Override
	public void onUserRelease(String userid) {
		FileLogger.getInstance(TAG).log("onUserRelease: stopping random check manager");
		isInitialized = false;

		AndroidEventManager.getInstance().removeEventListener(
				LoginFinishPlugin.getRandomFaceConfigEventCode(), this);
		AndroidEventManager.getInstance().removeEventListener(
				checkUnfinishedTasksEventCode(), this);
		AndroidEventManager.getInstance().removeEventListener("/api/randomSpotCheckTask/completeTask", this);
		AndroidEventManager.getInstance().removeEventListener(
				LoginFinishPlugin.getRandomFaceTasksEventCode(), this);

		// Stops the polling loop; without this the runnable would keep pushing configuration
		// events after logout.
		XApplication.getMainThreadHandler().removeCallbacks(getRandomTasksRunnable);
		// Must run before unfinishedTasks is cleared, because the PendingIntents to cancel are
		// rebuilt from that list.
		cancelAllAlarms();

		mPendingNotificationLaunch = false;

		unfinishedTasks.clear();
		currentTask = null;
		isGetting = false;
		mCheckActivityCount = 0;
		mLastWatchdogDispatchTime = 0;
	}

	@Override
	public void onEventRunEnd(Event event) {
		if (event.isEventCode(LoginFinishPlugin.getRandomFaceTasksEventCode())) {
			FileLogger.getInstance(TAG).log("onEventRunEnd: getRandomFaceTasks, isGetting=%b, currentTask=%s",
					isGetting, currentTask != null ? currentTask.id : "null");
			// Starts polling only when no loop is running and no task is in progress; the
			// removeCallbacks before post keeps at most one copy of the runnable queued.
			if (!isGetting && currentTask == null) {
				isGetting = true;
				XApplication.getMainThreadHandler().removeCallbacks(getRandomTasksRunnable);
				XApplication.getMainThreadHandler().post(getRandomTasksRunnable);
			} else if (currentTask != null) {
				// 轻量 watchdog：仅在事件完成时做补偿，不新增定时器
				long now = System.currentTimeMillis() / 1000;
				// Strictly greater, so a task whose end equals now still counts as open, matching
				// the inclusive window used for dispatch; e.g. end 1000 and now 1001 reports
				// OPERATION_TIMEOUT, which also clears currentTask.
				if (now > currentTask.expectedCheckEndTime) {
					// 任务到期，上报 OPERATION_TIMEOUT
					FileLogger.getInstance(TAG).warn("watchdog: task %s expired (endTime=%d, now=%d), reporting timeout",
							currentTask.id, currentTask.expectedCheckEndTime, now);
					currentTask.actualCompleteTime = now;
					currentTask.taskStatus = OPERATION_TIMEOUT;
					reportVerificationStatus(currentTask);
				} else if (!isReminderUIActive()) {
					// UI 丢失，做冷却节流后补发事件
					long nowMs = System.currentTimeMillis();
					// Throttles re-dispatch to once per 5000 ms: last dispatch at 10000 and now
					// 13000 gives 3000, so it is skipped; at 15000 it dispatches again and records
					// the new time.
					if (nowMs - mLastWatchdogDispatchTime >= WATCHDOG_DISPATCH_COOLDOWN_MS) {
						mLastWatchdogDispatchTime = nowMs;
						FileLogger.getInstance(TAG).warn(
								"watchdog: task %s UI lost (activityCount=%d, bgDialog=%b), re-dispatching",
								currentTask.id, mCheckActivityCount,
								RandomCheckBackgroundReminderController.getInstance().isDialogShowing());
						RandomCheckReminderDispatcher.dispatch(XApplication.getApplication(), currentTask);
					} else {
						FileLogger.getInstance(TAG).log("watchdog: task %s UI lost but in cooldown, skip dispatch", currentTask.id);
					}
				}
			}
		} else if (event.isEventCode(LoginFinishPlugin.getRandomFaceConfigEventCode())) {
			FileLogger.getInstance(TAG).log("onEventRunEnd: getRandomFaceConfig, success=%b", event.isSuccess());
			if (event.isSuccess()) {
				// 尝试上报离线任务
				checkAndReportOfflineTasks();
				// The casts assume the result carries a Boolean, an Integer and a task list at
				// indexes 0 to 2; any other shape throws ClassCastException, and a null Boolean or
				// Integer throws NullPointerException on unboxing.
				boolean isUserRandomCheck = (Boolean) event.getReturnParamAtIndex(0);
				int status = (Integer) event.getReturnParamAtIndex(1);
				@SuppressWarnings ("unchecked")
				List<RandomCheckTask> tasks = (List<RandomCheckTask>) event.getReturnParamAtIndex(2);
				FileLogger.getInstance(TAG).log("onEventRunEnd: isUserRandomCheck=%b, status=%d, taskCount=%d",
						isUserRandomCheck, status, tasks.size());

				unfinishedTasks.clear();
				unfinishedTasks.addAll(tasks);

				if (unfinishedTasks.isEmpty()) {
					FileLogger.getInstance(TAG).log("onEventRunEnd: no unfinished tasks");
					// With no tasks, polling keeps running only when isUserRandomCheck is true and
					// status equals 1; in every other case the loop is stopped.
					if (!isUserRandomCheck || status != 1) {
						isGetting = false;
						XApplication.getMainThreadHandler().removeCallbacks(getRandomTasksRunnable);
					}
				} else {
					// Receiving tasks ends the polling; from here on alarms, not the two-minute
					// loop, trigger the next step.
					isGetting = false;
					XApplication.getMainThreadHandler().removeCallbacks(getRandomTasksRunnable);

					for (RandomCheckTask t : tasks) {
						FileLogger.getInstance(TAG).log(
								"onEventRunEnd: task id=%s, start=%d, end=%d, triggered=%b",
								t.id, t.expectedCheckStartTime, t.expectedCheckEndTime, t.hasTriggered);
					}

					showRandomTipsDialog();
					scheduleAlarmsForTasks();
				}

			}
		} else if (event.isEventCode(checkUnfinishedTasksEventCode())) {
			FileLogger.getInstance(TAG).log("onEventRunEnd: checkUnfinishedTasks, success=%b", event.isSuccess());

			if (event.isSuccess()) {
				List<RandomCheckTask> tasks = (List<RandomCheckTask>) event.getReturnParamAtIndex(0);
				FileLogger.getInstance(TAG).log("onEventRunEnd: checkUnfinished taskCount=%d", tasks.size());

				unfinishedTasks.clear();
				unfinishedTasks.addAll(tasks);
				// currentTask is reset first. The first task whose window holds now and that has
				// not fired yet becomes current, and only later tasks are scheduled before the return.
				currentTask = null;

				if (!unfinishedTasks.isEmpty()) {
					// 校验当前时间是否在任务时间范围内
					long now = System.currentTimeMillis() / 1000;

					for (RandomCheckTask task : unfinishedTasks) {
						// The window is inclusive at both ends: with start 100 and end 160, now
						// 100 and now 160 both match, and now 161 does not; hasTriggered keeps a
						// task from being dispatched twice.
						if (now >= task.expectedCheckStartTime && now <= task.expectedCheckEndTime && !task.hasTriggered) {
							task.hasTriggered = true;
							currentTask = task;
							FileLogger.getInstance(TAG).log(
									"Task %s in time range [%d-%d], now=%d, launching alert",
									task.id, task.expectedCheckStartTime, task.expectedCheckEndTime, now);
							RandomCheckReminderDispatcher.dispatch(XApplication.getApplication(), task);
							// Only tasks that have not fired and start after now get alarms; tasks
							// whose window has passed are left out, and the return skips the
							// rescheduling below.
							for (RandomCheckTask later : unfinishedTasks) {
								if (!later.hasTriggered && now < later.expectedCheckStartTime) {
									scheduleAlarmForTask(later);
								}
							}
							return;
						}
					}

					// 所有任务都不在当前时间范围内，重新调度闹钟
					FileLogger.getInstance(TAG).log("onEventRunEnd: no task in current time range, re-scheduling alarms");
					unfinishedTasks.clear();
					unfinishedTasks.addAll(tasks);
					scheduleAlarmsForTasks();
				}
			} else {
				// 处理失败情况
				FileLogger.getInstance(TAG).warn("onEventRunEnd: checkUnfinishedTasks failed, currentTask=%s",
						currentTask != null ? currentTask.id : "null");
				// On a failed check, the task in progress is marked NETWORK_EXCEPTION with the
				// current second and stored offline; saveOfflineTask then also reports it and
				// clears currentTask.
				if (currentTask != null) {
					currentTask.actualCompleteTime = System.currentTimeMillis() / 1000;
					currentTask.taskStatus = NETWORK_EXCEPTION;
					saveOfflineTask(currentTask);
				}
			}
		}
	}

	/**
	 * 为未触发的任务逐个调度闹钟
	 */
	private void scheduleAlarmsForTasks() {
		long now = System.currentTimeMillis() / 1000;
		boolean dispatched = false;

		// Tasks are handled in list order, so when several windows overlap now, the first one in
		// the list is the one checked.
		for (RandomCheckTask task : unfinishedTasks) {
			
			if (task.hasTriggered) continue;

			boolean inWindow = now >= task.expectedCheckStartTime && now <= task.expectedCheckEndTime;

			// Only the first task found in its window is handled; later tasks still get alarms. Tasks
			// whose window has already passed are neither scheduled nor triggered.
			if (inWindow && !dispatched) {
				// 闹钟已错过，立即触发查询
				task.hasTriggered = true;
				// Marking the task and making it current before pushing the check event means the
				// unfinished-task result and the watchdog both see a task in progress.
				currentTask = task;
				FileLogger.getInstance(TAG).log("Task %s already in window, checking unfinished tasks", task.id);
				AndroidEventManager.getInstance().pushEvent(checkUnfinishedTasksEventCode());
				dispatched = true;
			} else if (now < task.expectedCheckStartTime) {
				scheduleAlarmForTask(task);
			}
		}
	}

	/**
	 * 调度单个任务的闹钟
	 */
	private void scheduleAlarmForTask(RandomCheckTask task) {
		Context app = XApplication.getApplication();
		final AlarmManager alrmgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		if (alrmgr == null) {
			return;
		}

		Intent intent = new Intent(app, RandomCheckReceiver.class);
		intent.setAction(ACTION_RANDOM_CHECK);
		intent.putExtra("taskId", task.id);

		// FLAG_UPDATE_CURRENT makes scheduling the same task again reuse its PendingIntent and
		// refresh the taskId extra instead of creating a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				app,
				ALARM_REQUEST_CODE_BASE + task.id.hashCode(),
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);

		// Seconds to milliseconds for AlarmManager: a start of 1700000000 becomes 1700000000000.
		long timeMillis = task.expectedCheckStartTime * 1000;
		FileLogger.getInstance(TAG).log("scheduleAlarmForTask: taskId=%s, triggerAt=%d", task.id, timeMillis);
		ISetDakaRemind.setAlarm(alrmgr, timeMillis, pendingIntent);
	}

	/**
	 * 取消所有闹钟
	 */
	private void cancelAllAlarms() {
		Context app = XApplication.getApplication();
		final AlarmManager alrmgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		if (alrmgr == null) {
			return;
		}

		for (RandomCheckTask task : unfinishedTasks) {
			// PendingIntent matching ignores extras, so this intent without taskId still finds the
			// one built in scheduleAlarmForTask, as long as action, component and request code
			// agree.
			Intent intent = new Intent(app, RandomCheckReceiver.class);
			intent.setAction(ACTION_RANDOM_CHECK);

			// FLAG_NO_CREATE returns null instead of creating a PendingIntent when none exists, so
			// tasks that never got an alarm are skipped.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					app,
					ALARM_REQUEST_CODE_BASE + task.id.hashCode(),
					intent,
					PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
			);

			if (pendingIntent != null) {
				alrmgr.cancel(pendingIntent);
				// Cancelling the PendingIntent itself, not only the alarm, means a later
				// FLAG_NO_CREATE lookup for this task returns null.
				pendingIntent.cancel();
				FileLogger.getInstance(TAG).log("cancelAlarm: taskId=%s", task.id);
			}
		}
	}

	/**
	 * 闹钟触发回调
	 */
	public void onAlarmFired(String taskId) {
		FileLogger.getInstance(TAG).log("onAlarmFired: taskId=%s", taskId);

		if (!isInitialized) {
			FileLogger.getInstance(TAG).log("onAlarmFired: not initialized, ignoring");
			return;
		}

		// 按 taskId 匹配任务
		RandomCheckTask foundTask = null;
		for (RandomCheckTask task : unfinishedTasks) {
			// The hasTriggered test means a second alarm for an already handled id falls through
			// to the refetch branch instead of starting another check.
			if (task.id.equals(taskId) && !task.hasTriggered) {
				foundTask = task;
				break;
			}
		}

		if (foundTask != null) {
			foundTask.hasTriggered = true;
			currentTask = foundTask;
			// The alarm only selects the task; the unfinished-task result then confirms the window
			// against the server list and dispatches the reminder.
			AndroidEventManager.getInstance().pushEvent(checkUnfinishedTasksEventCode());
		} else {
			// 未找到目标任务，重新拉取
			FileLogger.getInstance(TAG).log("onAlarmFired: task not found or already triggered, refetching");
			// An unknown or already handled id triggers a full task refetch, which restarts
			// polling if no task is in progress.
			AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.getRandomFaceTasksEventCode());
		}
	}

	/**
	 * 上报验证状态
	 */
	void reportVerificationStatus(RandomCheckTask task) {
		FileLogger.getInstance(TAG).log("reportVerificationStatus: taskId=%s, status=%s", task.id, task.taskStatus);
		reportTaskStatus(task);

		// 验证状态为最终状态时，清除当前任务
		if (CHECK_FAILED.equals(task.taskStatus) || FINISHED.equals(task.taskStatus) || OPERATION_TIMEOUT.equals(task.taskStatus)
				|| NETWORK_EXCEPTION.equals(task.taskStatus) || CANCELLED.equals(task.taskStatus)) {
			FileLogger.getInstance(TAG).log("reportVerificationStatus: task %s terminal status, clearing currentTask", task.id);
			currentTask = null;
		}
	}

	/**
	 * 上报任务状态（不修改任务状态）
	 */
	private void reportTaskStatus(RandomCheckTask task) {
		FileLogger.getInstance(TAG).log("reportTaskStatus: taskId=%s, status=%s, completeTime=%d",
				task.id, task.taskStatus, task.actualCompleteTime);

		HashMap<String, String> params = new HashMap<>();
		params.put("taskId", task.id);
		params.put("actualCompleteTime", String.valueOf(task.actualCompleteTime));
		params.put("taskStatus", task.taskStatus);
		// Only pushes the completion event; the result is not checked here, and task state stays
		// as it is.
		AndroidEventManager.getInstance().pushEvent("/api/randomSpotCheckTask/completeTask", new Object[]{params});
	}

	/**
	 * 保存离线任务状态到 SharedPreferences
	 */
	private void saveOfflineTask(RandomCheckTask task) {
		FileLogger.getInstance(TAG).log("saveOfflineTask: taskId=%s, status=%s", task.id, task.taskStatus);
		String PREF_NAME = "random_check_tasks";
		String TASKS_JSON_KEY = "tasks_json";

		SharedPreferences prefs = XApplication.getApplication().
				getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Entries are appended to a JSON array kept as one string; a missing key starts from an
		// empty array.
		String jsonString = prefs.getString(TASKS_JSON_KEY, "[]");
		try {
			JSONArray array = new JSONArray(jsonString);
			array.put(getTaskObject(task));
			prefs.edit().putString(TASKS_JSON_KEY, array.toString()).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		reportVerificationStatus(task);
	}

	/**
	 * 将 RandomCheckTask 转换为 JSONObject
	 */
	private static JSONObject getTaskObject(RandomCheckTask task) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", task.id);
		obj.put("expectedCheckStartTime", task.expectedCheckStartTime);
		obj.put("expectedCheckEndTime", task.expectedCheckEndTime);
		obj.put("hasTriggered", task.hasTriggered);
		obj.put("hasOperated", task.hasOperated);
		obj.put("actualCompleteTime", task.actualCompleteTime);
		obj.put("taskStatus", task.taskStatus);
		return obj;
	}

	/**
	 * 检查并上报离线任务
	 */
	private void checkAndReportOfflineTasks() {
		// 检查网络是否可用
		if (!SystemUtils.isNetworkAvailable(XApplication.getApplication())) {
			FileLogger.getInstance(TAG).log("checkAndReportOfflineTasks: network unavailable, skip");
			return;
		}

		List<RandomCheckTask> offlineTasks = getOfflineTasks();

		if (offlineTasks.isEmpty()) {
			return;
		}

		FileLogger.getInstance(TAG).log("checkAndReportOfflineTasks: reporting %d offline tasks", offlineTasks.size());
		for (RandomCheckTask task : offlineTasks) {
			reportTaskStatus(task);
		}

		// The stored list is removed right after the report events are pushed, without waiting for
		// their results.
		clearSavedTasks();
	}

	/**
	 * 从 SharedPreferences 获取离线任务列表
	 */
	private List<RandomCheckTask> getOfflineTasks() {
		List<RandomCheckTask> saveTasks = new ArrayList<>();
		String PREF_NAME = "random_check_tasks";
		String TASKS_JSON_KEY = "tasks_json";

		SharedPreferences prefs = XApplication.getApplication().
				getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String jsonString = prefs.getString(TASKS_JSON_KEY, "[]");

		try {
			JSONArray array = new JSONArray(jsonString);
			// Any entry with a missing field or wrong type ends parsing at that point; tasks
			// parsed before it are still returned.
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				RandomCheckTask task = new RandomCheckTask(
						obj.getString("id"),
						obj.getLong("expectedCheckStartTime"),
						obj.getLong("expectedCheckEndTime")
				);
				task.hasTriggered = obj.getBoolean("hasTriggered");
				task.hasOperated = obj.getBoolean("hasOperated");
				task.actualCompleteTime = obj.getLong("actualCompleteTime");
				task.taskStatus = obj.getString("taskStatus");
				saveTasks.add(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return saveTasks;
	}

	/**
	 * 清除保存的任务
	 */
	private void clearSavedTasks() {
		String PREF_NAME = "random_check_tasks";
		String TASKS_JSON_KEY = "tasks_json";

		SharedPreferences prefs = XApplication.getApplication().
				getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().remove(TASKS_JSON_KEY).apply();
	}

	/**
	 * 检测页面存活状态
	 */
	void setCheckActivityAlive(boolean alive) {
		if (alive) {
			mCheckActivityCount++;
			mPendingNotificationLaunch = false;
		} else {
			// Floored at zero, so an extra close call cannot push the count negative and hide a
			// page that opens later.
			mCheckActivityCount = Math.max(0, mCheckActivityCount - 1);
		}
		FileLogger.getInstance(TAG).log("setCheckActivityAlive: %b, count=%d", alive, mCheckActivityCount);
	}

	/**
	 * 判断提醒 UI（Activity 或 Dialog）是否存活
	 */
	private boolean isReminderUIActive() {
		return mCheckActivityCount > 0
				|| RandomCheckBackgroundReminderController.getInstance().isDialogShowing();
	}

	private void showRandomTipsDialog() {
		String tipsShownFlag = "face_random_check_tips_shown";
		// Shown once: the flag is written before the dialog is built, so the dialog is never
		// offered again even if showing it fails.
		if (WQUserSharedPreferenceDefine.getBoolValue(tipsShownFlag, false)) {
			FileLogger.getInstance(TAG).log("showRandomTipsDialog: already shown, skip");
			return;
		}

		Activity currentActivity = ActivityLaunchManager.getInstance().getCurrentActivity();
		// Needs a live foreground Activity to host the dialog; without one the flag stays unset
		// and the tips are tried again on the next task result.
		if (currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
			FileLogger.getInstance(TAG).log("showRandomTipsDialog: no active activity, skip");
			return;
		}

		WQUserSharedPreferenceDefine.setBoolValue(tipsShownFlag, true);

		FaceXDialog dialog = new FaceXDialog(currentActivity);
		dialog.setTitle(R.string.face_random_check_title);
		dialog.setMessage(R.string.face_random_check_message);
		dialog.setPositiveButton(currentActivity.getString(R.string.face_random_check_button),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
		FileLogger.getInstance(TAG).log("showRandomTipsDialog: dialog shown");
	}

	void setPendingNotificationLaunch(boolean pending) {
		mPendingNotificationLaunch = pending;
		FileLogger.getInstance(TAG).log("setPendingNotificationLaunch: %b", pending);
	}

	/**
	 * Activity resume 回调
	 */
	@Override
	public void onActivityResume(final BaseActivity activity) {
		// Every branch below clears the flag, so a single resume consumes one pending notification
		// launch.
		if (!mPendingNotificationLaunch) {
			return;
		}

		// 没有当前任务，清除 flag
		if (currentTask == null) {
			mPendingNotificationLaunch = false;
			return;
		}

		// 任务已过有效期，不弹框
		long now = System.currentTimeMillis() / 1000;
		// The task's end time is inclusive here as elsewhere in reverse: an end equal to now
		// already counts as expired, so no alert is raised.
		if (currentTask.expectedCheckEndTime <= now) {
			mPendingNotificationLaunch = false;
			return;
		}

		// 提醒 UI 已存活时不重复弹框
		if (isReminderUIActive()) {
			mPendingNotificationLaunch = false;
			return;
		}

		mPendingNotificationLaunch = false;
		FileLogger.getInstance(TAG).log("onActivityResume: launching alert from %s, taskId=%s",
				activity.getClass().getSimpleName(), currentTask.id);

		cancelNotification();

		// Posting to the decor view defers the launch until the resumed Activity's window is
		// handling messages, rather than starting it inside the resume callback.
		activity.getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				RandomCheckAlertActivity.launchForeground(activity, currentTask);
			}
		});
	}

	/**
	 * 跨 Activity 取消通知
	 */
	private void cancelNotification() {
		// Throwable is caught so that failing to cancel the notification only logs and never
		// blocks the alert launch.
		try {
			android.app.NotificationManager notificationManager = (android.app.NotificationManager)
					XApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.cancel(10086);
			}
		} catch (Throwable e) {
			FileLogger.getInstance(TAG).warn("cancelNotification failed: %s", e.getMessage());
		}
	}

	/**
	 * 获取当前任务
	 */
	public RandomCheckTask getCurrentTask() {
		// Returns the live object held by the manager, so changes made by the caller are seen by
		// the watchdog and reports.
		return currentTask;
	}

	/**
	 * Shared code for both the listener and the runner registration; both must use this same
	 * string for results to reach onEventRunEnd.
	 */
	private static String checkUnfinishedTasksEventCode() {
		return "/api/randomSpotCheckTask/getUnfinishedTasks_RandomCheckTasks";
	}
}
