/*
 * Holds one driving track's detail parsed from a JSON object: summary fields, a flat list of map
 * points, per-segment point lists, a distance breakdown, and reimbursement and cost-record data.
 * The outer constructor hands the JSON to JsonParseUtils.parse, then reads map_points and
 * distance_analysis by hand. Both keys are required, because a missing one surfaces as a
 * RuntimeException wrapping the JSONException. Points.toPoints puts locally stored
 * TrackLocationInfoPO rows into the same per-segment shape, and Point.toLatLng converts any point
 * to the map type.
 */
package com.garbenor.waiqing.track.entity;

import com.garbenor.core.IDObject;
import com.garbenor.map.XLatLng;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackDetailDTO extends IDObject {

    public static class DistanceAnalysis {

        public float total_distance;
        public float gps_weak;

        public float gps_lost;

        public DistanceAnalysis(JSONObject d) {
            JsonParseUtils.parse(d, this);
        }
    }

    public int status;
    public long end_time;
    public int total_time_length;
    public int total_distance;
    public long start_time;
    public float top_speed;
    public String subject_name;
    public String auto_end_describe;
    public String uid;
    public String subject_id;
    public String end_address;
    public float avg_speed;
    public String start_address;
    public String user_name;
    public float refre_distance;
    public String record_type;
    public DistanceAnalysis distance_analysis;

    /**
     * Filled only by the constructor from the map_points array, one Point per [lng, lat] pair, in
     * array order.
     */
    public List<Point> mapPoints = new LinkedList<>();

    public static class Points {
        public int status;
        public int start_time;
        public int end_time;
        @JsonAnnotation(listItem = Point.class)
        public List<Point> points = new LinkedList<>();

        public Points(JSONObject d) {
            JsonParseUtils.parse(d, this);
        }

        /**
         * Builds a single segment with status 1 and both times 0, narrowing each double coordinate
         * to float, which keeps roughly seven significant digits; an empty input list gives a
         * segment with no points.
         */
        public static Points toPoints(List<TrackLocationInfoPO> trackLocationInfoPOS) {
            Points points = new Points(new JSONObject());
            points.start_time = 0;
            points.end_time = 0;
            points.status = 1;
            for (TrackLocationInfoPO trackLocationInfoPO : trackLocationInfoPOS) {
                Point point = new Point((float) trackLocationInfoPO.getLng(), (float) trackLocationInfoPO
                        .getLat());
                points.points.add(point);
            }
            return points;
        }
    }

    public static class Point {
        public float lng;
        public float lat;

        public Point(float lng, float lat) {
            this.lat = lat;
            this.lng = lng;
        }

        public Point(JSONObject d) {
            JsonParseUtils.parse(d, this);
        }

        /**
         * Reads longitude from index 0 and latitude from index 1, so [120.5, 30.25] gives lng
         * 120.5 and lat 30.25; a missing or non-numeric element becomes NaN through optDouble.
         */
        public Point(JSONArray d) {
            this.lng = (float) d.optDouble(0);
            this.lat = (float) d.optDouble(1);
        }

        public XLatLng toLatLng() {
            // Arguments are passed latitude first, the reverse of the field and JSON-array order.
            return new XLatLng(lat, lng);
        }
    }

    @JsonAnnotation(listItem = Points.class)
    public List<Points> points = new LinkedList<>();

    public TrackDetailDTO(JSONObject obj) {
        super(obj.optString("id"));
        JsonParseUtils.parse(obj, this);
        try {
            // getJSONArray throws when map_points is absent or not an array, so such a response
            // fails construction instead of yielding a track with no points.
            JSONArray points = obj.getJSONArray("map_points");
            for (int i = 0; i < points.length(); i++) {
                mapPoints.add(new Point(points.getJSONArray(i)));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        try {
            // distance_analysis follows the same rule: it must be present as a JSON object.
            this.distance_analysis = new DistanceAnalysis(obj.getJSONObject("distance_analysis"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static class CostRecord extends IDObject {

        public String name;
        public String money;
        public String remark;
        @JsonAnnotation(listItem = String.class)
        public List<String> pics;
        @JsonAnnotation(listItem = String.class)
        public List<String> sign_pics;
        public String id;

        public CostRecord(String id) {
            super(id);
        }

        @JsonAnnotation(listItem = CustomFields.class)
        public List<CustomFields> ext_field;
    }

    public String fix_cost;
    public String fix_cost_reason;
    public float total_money;

    public int driving_reimbursement_id;

    public boolean can_view_reimbursement_detail;

    public float subsidy_money;

    public float subsidy_per_money;

    public String cost_name_str;

    @JsonAnnotation(jsonKey = "cost_record_list", listItem = CostRecord.class)
    public List<CostRecord> cost_record_list;
}
