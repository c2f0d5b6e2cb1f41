/*
 * Holds attendance settings and records whose fields map to the JSON keys in their annotations:
 * the shift id, a count summary, punch groups, sites or areas, Wi-Fi beacons, photo and
 * error-reason options, and the automatic punch window. getAllPunch flattens the groups into one
 * list and links each punch back to its group. DakaInfoSummary.incrementWithPunchRecord updates
 * the counters in place after a new punch. DakaSite reads polygon vertices and replaces its
 * lat/lng with a representative point, so polygon and point sites are read through the same
 * accessors.
 */
package com.garbenor.daka;

import com.garbenor.map.MapUtils;
import com.garbenor.map.XLatLng;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.LocationInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打卡信息bean
 *
 */
public class DakaInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	@JsonAnnotation(jsonKey = "can_edit_classes")
	private int canEditClassInt;
	@JsonAnnotation(jsonKey = "classes_id")
	private String classId;
	@JsonAnnotation(jsonKey = "classes_info", listItem = DakaInfoSummary.class)
	private DakaInfoSummary dakaSummary;
	@JsonAnnotation(jsonKey = "click_data_list", listItem = DakaClassPunchGroup.class)
	private List<DakaClassPunchGroup> punchGroupList;
	//考勤版考勤点
	@JsonAnnotation(jsonKey = "point_list", listItem=DakaSite.class)
	private List<DakaSite> sites = new ArrayList<>();
	@JsonAnnotation(jsonKey = "wifi_list", listItem = DakaWifiBeacon.class)
	private List<DakaWifiBeacon> wifiBeaconList = new ArrayList<DakaWifiBeacon>();
	@JsonAnnotation(jsonKey = "area_list", listItem=DakaSite.class)
	private List<DakaSite> areas;
	@JsonAnnotation(jsonKey = "pic_is_must")
	private int picFieldOption; // 打卡照片字段配置
	@JsonAnnotation(jsonKey = "is_travel")
	public boolean isTravel;
	@JsonAnnotation(jsonKey = "presence_submit_limit", listItem = PresenceSubmitLimit.class)
	private List<PresenceSubmitLimit> presenceSubmitLimit = new ArrayList<PresenceSubmitLimit>();
	@JsonAnnotation(jsonKey = "time_error_reason_required")
	public boolean timeErrorReasonRequired;
	@JsonAnnotation(jsonKey = "location_error_reason_required")
	public boolean locationErrorReasonRequired;
	@JsonAnnotation(jsonKey = "time_error_can_click")
	public boolean timeErrorCanClick;
	@JsonAnnotation(jsonKey = "location_error_can_click")
	public boolean locationErrorCanClick;
	// 自动打卡：0 关闭，1 仅上班，2 仅下班，3 上下班；窗口为应打卡时间前后的分钟偏移
	@JsonAnnotation(jsonKey = "auto_clock_type")
	private int autoClockType;
	@JsonAnnotation(jsonKey = "auto_clock_morning_start")
	private long autoClockMorningStart;
	@JsonAnnotation(jsonKey = "auto_clock_morning_end")
	private long autoClockMorningEnd;
	@JsonAnnotation(jsonKey = "auto_clock_evening_start")
	private long autoClockEveningStart;
	@JsonAnnotation(jsonKey = "auto_clock_evening_end")
	private long autoClockEveningEnd;

	public int getAutoClockType() {
		return autoClockType;
	}

	/**
	 * Whether the automatic punch is on for the punch type (1 on work, 2 off work).
	 */
	public boolean isAutoDakaEnabled(int type) {
		// Any type other than 1 is treated as off duty, so 2 and 0 both check for autoClockType 2
		// or 3. With autoClockType 3 both sides are enabled, and with 1 only type 1 is.
		if (type == 1) {
			return autoClockType == 1 || autoClockType == 3;
		}
		return autoClockType == 2 || autoClockType == 3;
	}

	public long getAutoClockMorningStart() {
		return autoClockMorningStart;
	}

	public long getAutoClockMorningEnd() {
		return autoClockMorningEnd;
	}

	public long getAutoClockEveningStart() {
		return autoClockEveningStart;
	}

	public long getAutoClockEveningEnd() {
		return autoClockEveningEnd;
	}

	public boolean isClassEditable(){
		return canEditClassInt == 1;
	}
	
	/**
	 * An empty id counts as no shift, just like null.
	 */
	public boolean hasClass(){
		return classId != null && !classId.equals("");
	}
	
	public String getClassId() {
		return classId;
	}
	
	public DakaInfoSummary getDakaSummary() {
		return dakaSummary;
	}
	
	public List<DakaClassPunchGroup> getPunchGroupList() {
		return punchGroupList;
	}
	
	/**
	 * Each group adds its on-duty punch, then its off-duty punch, so two groups give four entries
	 * in that order. Each punch also gets a back-reference to its group, which changes the punch
	 * objects the groups hold. Needs a non-null punchGroupList and both punches in every group, or
	 * a NullPointerException is thrown.
	 */
	public List<DakaClassPunch> getAllPunch(){
		List<DakaClassPunch> allPunch = new ArrayList<DakaClassPunch>();
		for (DakaClassPunchGroup punchGroup : punchGroupList) {
			punchGroup.getOnDutyPunch().setPunchGroup(punchGroup);
			punchGroup.getOffDutyPunch().setPunchGroup(punchGroup);
			allPunch.add(punchGroup.getOnDutyPunch());
			allPunch.add(punchGroup.getOffDutyPunch());
		}
		return allPunch;
	}

	public int getPicFieldOption() {
		return picFieldOption;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public void setDakaSummary(DakaInfoSummary dakaSummary) {
		this.dakaSummary = dakaSummary;
	}

	public void setPunchGroupList(List<DakaClassPunchGroup> punchGroupList) {
		this.punchGroupList = punchGroupList;
	}

	/**
	 * Areas take precedence: once area_list has been set to any non-null list, point_list is
	 * ignored, even if that list is empty.
	 */
	public List<DakaSite> getSites() {
		return areas == null ? sites : areas;
	}

	public List<DakaWifiBeacon> getWifiBeaconList() {
		return wifiBeaconList;
	}

	public List<PresenceSubmitLimit> getPresenceSubmitLimit() {
		return presenceSubmitLimit;
	}

	public void setPresenceSubmitLimit(List<PresenceSubmitLimit> presenceSubmitLimit) {
		this.presenceSubmitLimit = presenceSubmitLimit;
	}

	/**
	 * Counters read from classes_info; incrementWithPunchRecord changes them in place, while
	 * needClickSum is never changed.
	 */
	public static class DakaInfoSummary {
		@JsonAnnotation(jsonKey = "click_num")
		private int clickNum;
		@JsonAnnotation(jsonKey = "need_click_num")
		private int needClickSum;
		@JsonAnnotation(jsonKey = "late_num")
		private int lateErrorNum;
		@JsonAnnotation(jsonKey = "miss_click_num")
		private int missClickNum;
		@JsonAnnotation(jsonKey = "time_error_num")
		private int timeErrorNum;
		@JsonAnnotation(jsonKey = "location_error_num")
		private int locationErrorNum;
		@JsonAnnotation(jsonKey = "leave_early_num")
		private int leaveEarlyErrorNum;
		@JsonAnnotation(jsonKey = "facerecognition_error_num")
		private int facerecognitionErrorNum;

		public int getClickNum() {
			return clickNum;
		}

		// 应签到次数
		public int getNeedClickSum() {
			return needClickSum;
		}

		public int getLateErrorNum() {
			return lateErrorNum;
		}

		public int getMissClickNum() {
			return missClickNum;
		}

		public int getTimeErrorNum() {
			return timeErrorNum;
		}

		public int getLocationErrorNum() {
			return locationErrorNum;
		}

		public int getLeaveEarlyErrorNum() {
			return leaveEarlyErrorNum;
		}

		public int getFacerecognitionErrorNum(){
			return facerecognitionErrorNum;
		}

		/**
		 * Punches whose shouldUpdateSummary is false leave all counters alone. The missed count
		 * drops by one only if the group's stored punch on the same side had a missed error. The
		 * other error counters add the new punch's own values, so a punch with timeError 1 and
		 * lateError 1 raises both counters by 1.
		 */
		public void incrementWithPunchRecord(final DakaClassPunchGroup punchGroup, final DakaClassPunch punch) {

			if (!punch.shouldUpdateSummary()){
				return;
			}

			final DakaClassPunch onOrOffDutyPunch = punch.isOnDuty() ?
					punchGroup.getOnDutyPunch() : punchGroup.getOffDutyPunch();

			clickNum += 1;
			missClickNum -= onOrOffDutyPunch.hasMissedError() ? 1 : 0;
			timeErrorNum += punch.getTimeError();
			locationErrorNum += punch.getLocationError();
			lateErrorNum += punch.getLateError();
			leaveEarlyErrorNum += punch.getLeaveEarlyError();
		}
	}

	/**
	 * A Wi-Fi network identified by SSID and MAC, paired with the point_info location it belongs
	 * to.
	 */
	public static class DakaWifiBeacon implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		@JsonAnnotation(jsonKey = "wifi_ssid")
		String ssid;
		@JsonAnnotation(jsonKey = "wifi_mac")
		String mac;
		@JsonAnnotation(jsonKey = "point_info", listItem = DakaWifiPointInfo.class)
		DakaWifiPointInfo pointInfo;
		
		public String getSsid() {
			return ssid;
		}
		
		public String getMac() {
			return mac;
		}
		
		public DakaWifiPointInfo getPointInfo() {
			return pointInfo;
		}
	}
	
	public static class DakaWifiPointInfo implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		double lat;
		double lng;
		long range;
		String location;
		
		public double getLat() {
			return lat;
		}
		
		public double getLng() {
			return lng;
		}
		
		public long getRange() {
			return range;
		}
		
		public String getLocation(){
			return location;
		}
	}
	
	/**
	 * Implements LocationInterface, so a site is read through the same lat/lng accessors as other
	 * locations.
	 */
	public static class DakaSite implements Serializable, LocationInterface{
		private static final long serialVersionUID = 1L;

		double lat;
		double lng;
		long range;
		int type; // 2多边形
		List<XLatLng> data;

		/**
		 * Common fields are parsed first; then, for type 2 only, the vertex list under "data" is
		 * read by hand. A malformed entry stops reading there and keeps the vertices read so far,
		 * and a missing lat or lng becomes NaN through optDouble.
		 */
		public DakaSite(JSONObject jo) {
			JsonParseUtils.parse(jo, this);
			if (isPolygon()) {
				data = new ArrayList<XLatLng>();
				try {
					JSONArray locationArray = jo.getJSONArray("data");
					for (int i = 0; i < locationArray.length(); i++) {
						JSONObject locationJO = locationArray.getJSONObject(i);
						double lat = locationJO.optDouble("lat");
						double lng = locationJO.optDouble("lng");
						data.add(new XLatLng(lat, lng));
					}
				} catch (JSONException e) {
				}
				// Overwrites the parsed lat/lng, so a polygon site exposes one representative
				// point.
				XLatLng sphericalCentroid = getSphericalCentroid();
				this.lng = sphericalCentroid.getLng();
				this.lat = sphericalCentroid.getLat();
			}
		}

		@Override
		public double getLng() {
			return lng;
		}

		@Override
		public double getLat() {
			return lat;
		}

		@Override
		public String getLocation() {
			// Sites carry no address text, so this is always the empty string.
			return "";
		}

		public long getRange() {
			return range;
		}

		public List<XLatLng> getPolygons() {
			return data;
		}

		public boolean isPolygon() {
			return type == 2;
		}

		/**
		 * Returns null when there are no vertices. Otherwise it prefers the area centroid when the
		 * polygon contains it, and falls back to findPointInsidePolygon for concave shapes, such
		 * as a U, whose centroid lies outside. The same fallback applies when there are fewer than
		 * three vertices.
		 */
		private XLatLng getSphericalCentroid() {
			if (data == null || data.isEmpty()) {
				return null;
			}

			// 计算多边形几何中心（质心法）
			XLatLng centroid = calculatePolygonCentroid();

			// 验证质心是否在多边形内部
			if (centroid != null && MapUtils.isPointInPolygon(centroid, data)) {
				return centroid;
			}

			// 如果质心在多边形外部，则寻找多边形内部一点
			return findPointInsidePolygon();
		}

		/**
		 * 计算多边形质心
		 */
		private XLatLng calculatePolygonCentroid() {
			// Fewer than three vertices enclose no area, so null is returned and the caller uses
			// the fallback.
			if (data == null || data.size() < 3) {
				return null;
			}

			int n = data.size();
			double area = 0.0;
			double cx = 0.0;
			double cy = 0.0;

			// 使用质心公式
			for (int i = 0; i < n; i++) {
				// j wraps to 0 on the last vertex, so the closing edge is included.
				int j = (i + 1) % n;
				double xi = data.get(i).longitude;
				double yi = data.get(i).latitude;
				double xj = data.get(j).longitude;
				double yj = data.get(j).latitude;

				// a is the shoelace cross term; its sum is twice the signed area. For the unit
				// square (0,0),(1,0),(1,1),(0,1) the sums are area 2 and cx 3, so area becomes 1
				// and cx = 3/(6*1) = 0.5.
				double a = xi * yj - xj * yi;
				area += a;
				cx += (xi + xj) * a;
				cy += (yi + yj) * a;
			}

			area *= 0.5;
			// Collinear or repeated vertices give near-zero area, where dividing by 6*area would
			// blow up, so the vertex average is used instead.
			if (Math.abs(area) < 1e-10) {
				// 多边形面积接近零，使用简单平均
				return getSimpleAverage();
			}

			// The signs cancel, so clockwise order, with its negative area, gives the same
			// centroid.
			cx = cx / (6.0 * area);
			cy = cy / (6.0 * area);

			// XLatLng takes latitude first, so cy (built from latitudes) goes first.
			return new XLatLng(cy, cx);
		}

		/**
		 * 简单平均作为备用方案
		 */
		private XLatLng getSimpleAverage() {
			// The callers have already made sure data is not empty, so the divisions below never
			// divide by zero.
			double sumLat = 0.0;
			double sumLng = 0.0;

			for (XLatLng point : data) {
				sumLat += point.latitude;
				sumLng += point.longitude;
			}

			return new XLatLng(sumLat / data.size(), sumLng / data.size());
		}

		/**
		 * 寻找多边形内部一点
		 */
		private XLatLng findPointInsidePolygon() {
			if (data == null || data.isEmpty()) {
				return null;
			}

			// 方法1: 使用多边形各边的中点
			for (int i = 0; i < data.size(); i++) {
				int j = (i + 1) % data.size();
				XLatLng mid = new XLatLng(
					(data.get(i).latitude + data.get(j).latitude) / 2,
					(data.get(i).longitude + data.get(j).longitude) / 2
				);
				if (MapUtils.isPointInPolygon(mid, data)) {
					return mid;
				}
			}

			// 方法2: 寻找纬度和经度的中间值
			double minLat = Double.MAX_VALUE;
			// Starts at -Double.MAX_VALUE, not Double.MIN_VALUE (the smallest positive double), so
			// negative coordinates still update the maxima.
			double maxLat = -Double.MAX_VALUE;
			double minLng = Double.MAX_VALUE;
			double maxLng = -Double.MAX_VALUE;

			for (XLatLng point : data) {
				minLat = Math.min(minLat, point.latitude);
				maxLat = Math.max(maxLat, point.latitude);
				minLng = Math.min(minLng, point.longitude);
				maxLng = Math.max(maxLng, point.longitude);
			}

			XLatLng center = new XLatLng(
				(minLat + maxLat) / 2,
				(minLng + maxLng) / 2
			);

			if (MapUtils.isPointInPolygon(center, data)) {
				return center;
			}

			// 方法3: 网格采样寻找内部点
			int sampleCount = 10;
			// Splits the bounding box into 10 steps per side. Since i and j run from 1 to 9, 81
			// interior grid points are tested and the box edges never are.
			double latStep = (maxLat - minLat) / sampleCount;
			double lngStep = (maxLng - minLng) / sampleCount;

			for (int i = 1; i < sampleCount; i++) {
				for (int j = 1; j < sampleCount; j++) {
					XLatLng sample = new XLatLng(
						minLat + i * latStep,
						minLng + j * lngStep
					);
					if (MapUtils.isPointInPolygon(sample, data)) {
						return sample;
					}
				}
			}

			// 如果都找不到，尝试第一个顶点附近的点，否则返回第一个顶点
			if (!data.isEmpty()) {
				// Last resort: try a point offset 0.0001 degrees in latitude and longitude from
				// the first vertex, otherwise return that vertex, which lies on the boundary.
				XLatLng first = data.get(0);
				XLatLng fallback = new XLatLng(
					first.latitude + 0.0001,
					first.longitude + 0.0001
				);
				if (MapUtils.isPointInPolygon(fallback, data)) {
					return fallback;
				}
				return first;
			}

			return getSimpleAverage();
		}
	}

	public static class PresenceSubmitLimit {
		@JsonAnnotation(jsonKey = "switch")
		private String switchX;
		@JsonAnnotation(jsonKey = "minute")
		private int minute;

		public String getSwitchX() {
			return switchX;
		}

		public void setSwitchX(String switchX) {
			this.switchX = switchX;
		}

		public int getMinute() {
			return minute;
		}

		public void setMinute(int minute) {
			this.minute = minute;
		}
	}
}
