/*
 * Lets the user build an ordered driving route (a start that defaults to the last known location,
 * optional stops, and a destination taken from the launch extras), compare the driving routes
 * AMapNavi calculates for it, and pick one. List actions, drag reordering and location-picker
 * results all edit the shared waypointItems list. Each edit resets route state and, when both ends
 * have coordinates, requests routes again. The success callback stores the paths, selects the
 * first one, builds option cards and draws overlays. The outcome goes back through static fields,
 * not setResult: launch clears them, exits set them, and the caller reads them once through the
 * consume methods. On start-navigation or back, TrackRealtimeActivity is brought to the front
 * before finishing.
 */
package com.garbenor.waiqing.track.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.MyNaviListener;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.InnerNaviInfo;
import com.amap.api.navi.model.NaviCongestionInfo;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.NaviPath;
import com.amap.api.navi.view.RouteOverLay;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.FileLogger;
import com.garbenor.core.ToastManager;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.XMap;
import com.garbenor.map.XMarker;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.track.Adapter.WaypointAdapter;
import com.garbenor.waiqing.track.Adapter.WaypointItemTouchCallback;
import com.garbenor.waiqing.track.R;
import com.garbenor.waiqing.track.entity.WaypointItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ChooseLocationActivity;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 途经点导航页（独立 Activity），使用 RecyclerView + ItemTouchHelper 实现拖拽排序
 */
public class WaypointNaviActivity extends XMapActivity
        implements WaypointAdapter.OnWaypointActionListener, WaypointItemTouchCallback.OnDragFinishedListener, MyNaviListener {

    /**
     * Request code for every ChooseLocationActivity launch. onActivityResult pairs it with
     * editingPosition to know which row the picked place belongs to.
     */
    private static final int REQUEST_CODE_PICK_LOCATION = 2001;
    /**
     * These keys are used both for the launch intent and for the result intent built in
     * onStartNaviClick, so the caller reads the destination back with the same keys.
     */
    private static final String EXTRA_DEST_LAT = "dest_lat";
    private static final String EXTRA_DEST_LNG = "dest_lng";
    private static final String EXTRA_DEST_DESC = "dest_desc";

    // 结果通过静态变量传递
    private static Boolean sPendingResult = null;
    /**
     * Together with sPendingResult, this holds the outcome between this activity and its caller.
     * sPendingResult is null while undecided, true for start navigation and false for leaving
     * without it. This intent is set only on the start-navigation path.
     */
    private static android.content.Intent sResultData = null;

    /**
     * Read-once: returns the current outcome and clears it, so a second call returns null until
     * this activity sets a value again.
     */
    public static Boolean consumePendingResult() {
        Boolean result = sPendingResult;
        sPendingResult = null;
        return result;
    }

    /**
     * Same read-once pattern for the destination intent; it is non-null only after
     * onStartNaviClick and before the caller consumes it.
     */
    public static android.content.Intent consumeResultData() {
        android.content.Intent data = sResultData;
        sResultData = null;
        return data;
    }

    /**
     * Both statics are cleared first so a result left from an earlier session cannot be consumed
     * for this one. startActivity is used, not startActivityForResult, because the result travels
     * through the static fields. Without destLatLng no extras are added, the end row starts empty,
     * and calculateRoute refuses until the user picks a destination.
     */
    public static void launch(Activity activity, XLatLng destLatLng, String destDesc) {
        sPendingResult = null;
        sResultData = null;
        android.content.Intent intent = new android.content.Intent(activity, WaypointNaviActivity.class);
        if (destLatLng != null) {
            intent.putExtra(EXTRA_DEST_LAT, destLatLng.latitude);
            intent.putExtra(EXTRA_DEST_LNG, destLatLng.longitude);
            intent.putExtra(EXTRA_DEST_DESC, destDesc);
        }
        activity.startActivity(intent);
    }

    /**
     * Fill colours handed to createPinMarkerBitmap for map pins.
     */
    private static final int COLOR_MARKER_START = Color.parseColor("#4CAF50");    // 绿色：起点
    private static final int COLOR_MARKER_END = Color.parseColor("#F44336");      // 红色：终点
    private static final int COLOR_MARKER_WAYPOINT = Color.parseColor("#4285F4"); // 蓝色：途经点

    /**
     * Assumed height of one list row; updateListHeight multiplies it by the row count.
     */
    private static final int WAYPOINT_ITEM_HEIGHT_DP = 44; // 每个 item 的高度
    private RecyclerView rvWaypoints;
    private WaypointAdapter waypointAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * The same list instance is handed to the adapter and the drag callback, so reorders done
     * there are seen here without copying. Code in this class treats index 0 as the start row and
     * the last index as the end row.
     */
    private List<WaypointItem> waypointItems = new ArrayList<>();
    /**
     * Row whose location is being picked, or -1 when no pick is pending. It is reset to -1 after
     * each handled pick result.
     */
    private int editingPosition = -1; // 正在编辑的列表位置

    /**
     * Set only when the fragment found in onCreate is a MapFragment; while null, drawRouteOnMap
     * draws no route overlays.
     */
    private AMap mAMap;
    /**
     * Stays null if getInstance threw; calculateRoute then shows the failure toast instead of
     * calculating.
     */
    private AMapNavi mAMapNavi;

    private View layoutCalculateBtn;
    private View btnCalculateRoute;
    private View layoutRouteOptions;
    private LinearLayout layoutRouteCards;
    private TextView tvTrafficLights;
    private View btnStartNavi;

    /** 当前选中的路线ID，-1 表示未选择 */
    private int selectedRouteId = -1;
    /**
     * True after a successful calculation; resetRouteState sets it back to false.
     */
    private boolean routeCalculated = false;
    /** 所有计算出的路线 */
    private HashMap<Integer, AMapNaviPath> routePaths;
    /**
     * Route ids in the order the calculation result returned them. That order drives card order,
     * the default selection and the fallback labels.
     */
    private int[] routeIds;
    /** 当前绘制在地图上的路线覆盖层 */
    private HashMap<Integer, RouteOverLay> routeOverlayMap = new HashMap<>();
    /** 途经点标记列表 */
    private List<XMarker> waypointMarkers = new ArrayList<>();

    /**
     * Set once back, the back key or start navigation has written sPendingResult, so onDestroy
     * does not overwrite that outcome with false.
     */
    private boolean resultDelivered = false;

    /**
     * Turns off the base class title bar and gives it the layout to inflate.
     */
    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mHasTitle = false;
        baseAttribute.mActivityLayoutId = R.layout.activity_waypoint_navi;
    }

    /**
     * Order matters: the views are looked up before applyWaypointTheme touches tvTrafficLights,
     * and the list is filled before setupRecyclerView wraps it in the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering this activity as listener is how calculateDriveRoute results reach the
        // onCalculateRoute callbacks below; onDestroy removes it again.
        try {
            mAMapNavi = AMapNavi.getInstance(this);
            mAMapNavi.addAMapNaviListener(this);
        } catch (AMapException e) {
            e.printStackTrace();
        }

        // The map fragment is looked up under R.id.map first, then under the id the map creator
        // reports.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.map);
        if (fragment == null) {
            fragment = getFragmentManager().findFragmentById(XMap.getMapCreator().getFragmentLayoutMapId());
        }
        if (fragment instanceof MapFragment) {
            mAMap = ((MapFragment) fragment).getMap();
        }

        // The title back button records cancellation the same way onBackPressed does, but finishes
        // directly.
        findViewById(R.id.back).setOnClickListener(v -> {
            resultDelivered = true;
            sPendingResult = false;
            bringTrackRealtimeToFront();
            finish();
        });

        layoutCalculateBtn = findViewById(R.id.layoutCalculateBtn);
        btnCalculateRoute = findViewById(R.id.btnCalculateRoute);
        layoutRouteOptions = findViewById(R.id.layoutRouteOptions);
        layoutRouteCards = findViewById(R.id.layoutRouteCards);
        tvTrafficLights = findViewById(R.id.tvTrafficLights);
        btnStartNavi = findViewById(R.id.btnStartNavi);

        applyWaypointTheme();

        btnCalculateRoute.setOnClickListener(v -> calculateRoute());
        btnStartNavi.setOnClickListener(v -> onStartNaviClick());

        initWaypointList();
        setupRecyclerView();
    }

    // ========== 途经点列表管理 ==========

    private void initWaypointList() {
        // 起点：默认为定位位置
        WaypointItem start = new WaypointItem(WaypointItem.Type.START);
        // If there is no known location, the start keeps empty coordinates but still gets the
        // my-location name; calculateRoute tries the location again before routing.
        XLocation location = XLocationManager.getLastKnownLocation();
        if (location != null) {
            start.setLatitude(location.getLatitude());
            start.setLongitude(location.getLongitude());
        }
        start.setName(getString(R.string.waypoint_my_location));
        waypointItems.add(start);
        // 终点：从 Intent 获取
        WaypointItem end = new WaypointItem(WaypointItem.Type.END);
        // 从 Intent 提取终点信息
        android.content.Intent intent = getIntent();
        // The longitude and description are read only when the latitude extra is present, as
        // launch writes all three together.
        if (intent.hasExtra(EXTRA_DEST_LAT)) {
            double lat = intent.getDoubleExtra(EXTRA_DEST_LAT, 0);
            double lng = intent.getDoubleExtra(EXTRA_DEST_LNG, 0);
            String desc = intent.getStringExtra(EXTRA_DEST_DESC);
            end.setLatitude(lat);
            end.setLongitude(lng);
            end.setName(desc);
        }
        waypointItems.add(end);
    }

    private void setupRecyclerView() {
        rvWaypoints = findViewById(R.id.rvWaypoints);
        rvWaypoints.setLayoutManager(new LinearLayoutManager(this));

        waypointAdapter = new WaypointAdapter(waypointItems);
        waypointAdapter.setListener(this);

        // The callback gets the shared list so it can reorder it directly, and this activity as
        // the listener for onDragFinished.
        WaypointItemTouchCallback callback = new WaypointItemTouchCallback(waypointAdapter, waypointItems, this);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rvWaypoints);
        waypointAdapter.setItemTouchHelper(itemTouchHelper);

        rvWaypoints.setAdapter(waypointAdapter);

        // 监听数据变化，动态更新列表高度
        waypointAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateListHeight();
            }
        });

        // Initial sizing for the start and end rows.
        updateListHeight();
    }

    /**
     * 根据 item 数量动态更新 RecyclerView 高度
     */
    private void updateListHeight() {
        // One item's height in pixels. For example, at 3x density, 44dp
        // gives 132px. Four items give 528px plus padding, capped at half the screen height, after
        // which the list scrolls.
        int itemHeight = SystemUtils.dipToPixel(this, WAYPOINT_ITEM_HEIGHT_DP);
        int padding = rvWaypoints.getPaddingTop() + rvWaypoints.getPaddingBottom();
        int totalHeight = itemHeight * waypointAdapter.getItemCount() + padding;
        // Half the screen height is the cap.
        int maxHeight = getResources().getDisplayMetrics().heightPixels / 2;

        ViewGroup.LayoutParams params = rvWaypoints.getLayoutParams();
        params.height = Math.min(totalHeight, maxHeight);
        rvWaypoints.setLayoutParams(params);
    }

    private void applyWaypointTheme() {
        int color = ContextCompat.getColor(this, R.color.track_waypoint_theme_blue);
        tvTrafficLights.setTextColor(color);
    }

    /**
     * Only WAYPOINT rows are counted, not start or end. With 16 already present a toast is shown
     * and nothing is inserted.
     */
    @Override
    public void onAddWaypoint() {
        // 检查是否已达到16个途经点限制
        int waypointCount = 0;
        for (WaypointItem item : waypointItems) {
            if (item.getType() == WaypointItem.Type.WAYPOINT) {
                waypointCount++;
            }
        }
        if (waypointCount >= 16) {
            ToastManager.getInstance().show(R.string.waypoint_max_reached);
            return;
        }

        // 在终点前插入一个空途经点，打开选址页让用户选点
        int insertPos = waypointItems.size() - 1; // 终点位置
        WaypointItem emptyWaypoint = new WaypointItem(WaypointItem.Type.WAYPOINT);
        // 不填充任何数据，保持空白
        waypointItems.add(insertPos, emptyWaypoint);
        waypointAdapter.notifyDataSetChanged();
        // The route is invalidated here without auto-calculation; the picker result that follows
        // triggers the recalculation.
        onRouteInvalidated();

        // 打开选址页
        editingPosition = insertPos;
        android.content.Intent intent = new android.content.Intent(this, ChooseLocationActivity.class);
        startActivityForResult(intent, REQUEST_CODE_PICK_LOCATION);
    }

    @Override
    public void onRemoveWaypoint(int position) {
        // Out-of-range positions and start or end rows are ignored, so removal can never drop
        // below the two end rows.
        if (position < 0 || position >= waypointItems.size()) return;
        WaypointItem item = waypointItems.get(position);
        if (item.getType() != WaypointItem.Type.WAYPOINT) return;
        waypointItems.remove(position);
        waypointAdapter.notifyDataSetChanged();
        // After removal the route is recalculated if both ends are valid; otherwise the calculate
        // button is shown and the options hidden.
        resetRouteState();
        if (!tryAutoCalculate()) {
            layoutCalculateBtn.setVisibility(View.VISIBLE);
            layoutRouteOptions.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWaypointClick(int position) {
        // Any row can be edited, start and end included. A row that already has valid coordinates
        // passes its place as the "result" DataContext, so the picker gets the current choice.
        if (position < 0 || position >= waypointItems.size()) return;
        WaypointItem item = waypointItems.get(position);
        editingPosition = position;
        android.content.Intent intent = new android.content.Intent(this, ChooseLocationActivity.class);
        if (item.isValid()) {
            SerializableLatLng latLng = new SerializableLatLng(item.getLatitude(), item.getLongitude());
            intent.putExtra("result", new DataContext("", item.getName(), latLng));
        }
        startActivityForResult(intent, REQUEST_CODE_PICK_LOCATION);
    }

    @Override
    public void onSwapStartEnd() {
        // Only latitude, longitude and name move between the first and last items. The item
        // objects and their types stay in place, and middle rows keep their order.
        WaypointItem start = waypointItems.get(0);
        WaypointItem end = waypointItems.get(waypointItems.size() - 1);
        double tmpLat = start.getLatitude();
        double tmpLng = start.getLongitude();
        String tmpName = start.getName();
        start.setLatitude(end.getLatitude());
        start.setLongitude(end.getLongitude());
        start.setName(end.getName());
        end.setLatitude(tmpLat);
        end.setLongitude(tmpLng);
        end.setName(tmpName);
        waypointAdapter.notifyDataSetChanged();
        resetRouteState();
        if (!tryAutoCalculate()) {
            layoutCalculateBtn.setVisibility(View.VISIBLE);
            layoutRouteOptions.setVisibility(View.GONE);
        }
    }

    // ========== 拖拽排序 ==========

    @Override
    public void onDragFinished() {
        // Called by the drag callback after a reorder; the old route no longer matches the stop
        // order, so it is reset and recalculated when possible.
        resetRouteState();
        if (!tryAutoCalculate()) {
            layoutCalculateBtn.setVisibility(View.VISIBLE);
            layoutRouteOptions.setVisibility(View.GONE);
        }
    }

    /**
     * 重置路线状态（不影响 UI 按钮显示）
     */
    private void resetRouteState() {
        // Clears the calculated paths and the selection and removes overlays and markers. Button
        // visibility is left to the caller.
        routeCalculated = false;
        selectedRouteId = -1;
        routePaths = null;
        routeIds = null;
        clearRouteOnMap();
    }

    /**
     * 途经点/起点/终点变化后，重置路线状态并重新显示计算按钮
     */
    private void onRouteInvalidated() {
        // Unlike the other edit paths, this always shows the calculate button and never
        // auto-calculates.
        resetRouteState();
        layoutCalculateBtn.setVisibility(View.VISIBLE);
        layoutRouteOptions.setVisibility(View.GONE);
    }

    /**
     * Validates the ends, strips empty stops, then asks AMapNavi for routes asynchronously. The
     * result arrives in onCalculateRouteSuccess or onCalculateRouteFailure, which close the
     * progress dialog. This assumes the list holds at least the start and end rows.
     */
    private void calculateRoute() {
        if (mAMapNavi == null) {
            ToastManager.getInstance().show(R.string.waypoint_calc_failed);
            return;
        }

        // 终点必须有值
        WaypointItem endItem = waypointItems.get(waypointItems.size() - 1);
        if (!endItem.isValid()) {
            ToastManager.getInstance().show(R.string.waypoint_need_end);
            return;
        }

        // 起点为空时，使用当前定位位置
        WaypointItem startItem = waypointItems.get(0);
        // An empty start is filled from the last known location, and the row is refreshed so the
        // user sees what will be used.
        if (!startItem.isValid()) {
            XLocation location = XLocationManager.getLastKnownLocation();
            if (location == null) {
                ToastManager.getInstance().show(R.string.track_start_nolocate_fail);
                return;
            }
            startItem.setLatitude(location.getLatitude());
            startItem.setLongitude(location.getLongitude());
            startItem.setName(getString(R.string.waypoint_my_location));
            waypointAdapter.notifyDataSetChanged();
        }

        // 校验起点和终点是否相同（距离<100米视为相同）
        float distance = AMapUtils.calculateLineDistance(
                new LatLng(startItem.getLatitude(), startItem.getLongitude()),
                new LatLng(endItem.getLatitude(), endItem.getLongitude()));
        // Straight-line distance only, ignoring stops. For example 80 m blocks with a toast and a
        // warning log, while 150 m proceeds.
        if (distance < 100) {
            ToastManager.getInstance().show(R.string.waypoint_same_location);
            FileLogger.getInstance("Track").warn("WaypointNaviActivity calculateRoute blocked: start≈end, distance=%.1fm", distance);
            return;
        }

        List<NaviLatLng> startList = new ArrayList<>();
        startList.add(startItem.toNaviLatLng());

        List<NaviLatLng> endList = new ArrayList<>();
        endList.add(endItem.toNaviLatLng());

        // 途经点：收集中间项中有效的，跳过无效的空白项
        List<NaviLatLng> wayPoints = new ArrayList<>();
        // Only the middle indices 1 to size-2 are scanned, so the end rows are never sent as
        // stops.
        for (int i = 1; i < waypointItems.size() - 1; i++) {
            WaypointItem item = waypointItems.get(i);
            if (item.getType() == WaypointItem.Type.WAYPOINT && item.isValid()) {
                wayPoints.add(item.toNaviLatLng());
            }
        }

        // 从后往前删除无效的空白途经点
        for (int i = waypointItems.size() - 2; i >= 1; i--) {
            WaypointItem item = waypointItems.get(i);
            if (item.getType() == WaypointItem.Type.WAYPOINT && !item.isValid()) {
                waypointItems.remove(i);
            }
        }
        waypointAdapter.notifyDataSetChanged();

        // With no stops, null is passed instead of an empty list.
        List<NaviLatLng> finalWayPoints = wayPoints.isEmpty() ? null : wayPoints;
        showXProgressDialog();
        FileLogger.getInstance("Track").log("WaypointNaviActivity calculateRoute: from=%s, to=%s, waypoints=%d",
                startList.get(0), endList.get(0), finalWayPoints != null ? finalWayPoints.size() : 0);
        // Only the last strategy flag is set; in the AMapNavi signature that is the multiple-route
        // option, which is why several route ids can come back.
        int strategy = mAMapNavi.strategyConvert(false, false, false, false, true);
        mAMapNavi.calculateDriveRoute(startList, endList, finalWayPoints, strategy);
    }

    /**
     * The cards are rebuilt from scratch on each call, including every selection change, so their
     * styling always follows selectedRouteId. With no routes the card area is emptied and panel
     * visibility is left unchanged.
     */
    private void showRouteOptions() {
        layoutRouteCards.removeAllViews();
        if (routeIds == null || routeIds.length == 0 || routePaths == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < routeIds.length; i++) {
            int routeId = routeIds[i];
            AMapNaviPath path = routePaths.get(routeId);
            // A missing path skips its card, but the index i still counts, so fallback labels keep
            // their original positions.
            if (path == null) continue;

            View card = inflater.inflate(R.layout.item_route_option, layoutRouteCards, false);
            TextView tvLabel = card.findViewById(R.id.tvRouteLabel);
            TextView tvTime = card.findViewById(R.id.tvRouteTime);
            TextView tvDistance = card.findViewById(R.id.tvRouteDistance);

            tvLabel.setText(getRouteLabel(path, i));
            tvTime.setText(formatTime(path.getAllTime()));
            tvDistance.setText(formatDistance(path.getAllLength()));

            updateCardSelectionStyle(card, tvLabel, tvTime, tvDistance, routeId == selectedRouteId);

            // routeId is a fresh local on each iteration, so every card's lambda selects its own
            // route.
            card.setOnClickListener(v -> selectRoute(routeId));
            layoutRouteCards.addView(card);
        }

        updateTrafficLightsText();
        layoutCalculateBtn.setVisibility(View.GONE);
        layoutRouteOptions.setVisibility(View.VISIBLE);
    }

    private void updateCardSelectionStyle(View card, TextView tvLabel, TextView tvTime, TextView tvDistance, boolean selected) {
        // The theme colour marks the selected card; unselected cards use black text with grey
        // distance.
        int themeColor = ContextCompat.getColor(this, R.color.track_waypoint_theme_blue);
        if (selected) {
            card.setBackgroundResource(R.drawable.bg_route_option_selected);
            tvLabel.setTextColor(themeColor);
            tvTime.setTextColor(themeColor);
            tvDistance.setTextColor(themeColor);
        } else {
            card.setBackgroundResource(R.drawable.bg_route_option_normal);
            tvLabel.setTextColor(ContextCompat.getColor(this, R.color.normal_black));
            tvTime.setTextColor(ContextCompat.getColor(this, R.color.normal_black));
            tvDistance.setTextColor(ContextCompat.getColor(this, R.color.gray));
        }
    }

    /**
     * 获取路线标签文字
     * 优先使用服务端返回的 label，没有则根据索引映射
     */
    private String getRouteLabel(AMapNaviPath path, int index) {
        // A label from the path wins. Otherwise, for example, index 2 gives the plain normal
        // label, and index 4 gives the normal label followed by 5.
        String label = path.getLabels();
        if (label != null && !label.isEmpty()) {
            return label;
        }
        // 服务端未返回标签时，根据索引映射
        switch (index) {
            case 0:
                return getString(R.string.waypoint_route_recommend);
            case 1:
                return getString(R.string.waypoint_route_less_congestion);
            case 2:
                return getString(R.string.waypoint_route_normal);
            default:
                return getString(R.string.waypoint_route_normal) + (index + 1);
        }
    }

    /**
     * 选择路线
     */
    private void selectRoute(int routeId) {
        // Tapping the already selected card does nothing. Otherwise the choice is passed to
        // AMapNavi, then the cards and overlays are rebuilt.
        if (routeId == selectedRouteId) return;
        selectedRouteId = routeId;
        if (mAMapNavi != null) {
            mAMapNavi.selectRouteId(routeId);
        }
        showRouteOptions();
        drawRouteOnMap();
    }

    /**
     * 更新红绿灯数量文案
     */
    private void updateTrafficLightsText() {
        // Needs a selection. If the selected id has no path, the previous text stays.
        if (routePaths == null || selectedRouteId < 0) return;
        AMapNaviPath path = routePaths.get(selectedRouteId);
        if (path != null) {
            int count = path.getTrafficLightCount();
            // count is passed twice: once to choose the plural form and once as the format
            // argument.
            tvTrafficLights.setText(WUtils.getQuantityString(R.plurals.waypoint_traffic_lights, count, count));
        }
    }

    // ========== 地图标记与路线绘制 ==========

    /**
     * 创建水滴形标记 Bitmap
     *
     * @param text      标签文字
     * @param fillColor 填充颜色
     * @return 标记 Bitmap
     */
    private Bitmap createPinMarkerBitmap(String text, int fillColor) {
        // All sizes scale with density. At density 3 the bitmap is 108×138 px, the circle radius
        // is 54−6=48 px around (54, 54), and the tip sits at y=132.
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (36 * density); // 标记宽度
        int height = (int) (46 * density); // 标记高度（含尖端）

        Bitmap bitmap = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 绘制水滴形：圆形 + 尖端
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fillColor);

        float cx = size / 2f;
        float cy = size / 2f; // 圆心偏上
        float r = size / 2f - 2 * density;  // 圆半径

        // 绘制圆形
        canvas.drawCircle(cx, cy, r, paint);

        // 绘制尖端（三角形）
        android.graphics.Path triangle = new android.graphics.Path();
        float angle = (float) Math.toRadians(35);
        // The triangle's base points lie on the circle 35° either side of straight down, so the
        // tip blends into the circle's lower edge.
        float dx = r * (float) Math.sin(angle);
        float dy = r * (float) Math.cos(angle);
        triangle.moveTo(cx - dx, cy + dy);
        triangle.lineTo(cx, height - 2 * density);
        triangle.lineTo(cx + dx, cy + dy);
        triangle.close();
        canvas.drawPath(triangle, paint);

        // 绘制文字
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The baseline is offset by the midpoint of the font's top and bottom so the text is
        // centred on the circle's centre rather than sitting above it.
        float textY = cy - (fm.top + fm.bottom) / 2f;
        canvas.drawText(text, cx, textY, textPaint);

        return bitmap;
    }

    /**
     * 在地图上绘制路线（推荐路线突出、备选路线较淡）
     */
    private void drawRouteOnMap() {
        // 先清除之前的路线和标记
        clearRouteOnMap();

        if (routePaths == null || routeIds == null || selectedRouteId < 0) return;

        AMap map = mAMap;
        if (map == null) return;

        // 先渲染备选路线（不选中的），较淡
        for (int i = 0; i < routeIds.length; i++) {
            if (routeIds[i] == selectedRouteId) continue;
            AMapNaviPath path = routePaths.get(routeIds[i]);
            if (path == null) continue;

            // Alternatives are faded and have traffic colouring, lights and start, end and via
            // markers turned off, and they are added before the selected route.
            RouteOverLay overlay = new RouteOverLay(map, path, getApplicationContext());
            overlay.addToMap();
            overlay.setTrafficLine(false);
            overlay.setTransparency(0.75f);
            overlay.setLightsVisible(false);
            overlay.showStartMarker(false);
            overlay.showEndMarker(false);
            overlay.showViaMarker(false);
            routeOverlayMap.put(routeIds[i], overlay);
        }

        // 再渲染选中的路线（突出）
        AMapNaviPath selectedPath = routePaths.get(selectedRouteId);
        if (selectedPath != null) {
            RouteOverLay overlay = new RouteOverLay(map, selectedPath, getApplicationContext());
            overlay.addToMap();
            overlay.setTrafficLine(true);
            // The camera is fitted to the selected route only, with 100 as the padding argument.
            overlay.zoomToSpan(100);
            routeOverlayMap.put(selectedRouteId, overlay);
        }

        // 添加途经点标记（蓝色圆形 + 序号）
        int wpIndex = 1;
        for (int i = 1; i < waypointItems.size() - 1; i++) {
            WaypointItem item = waypointItems.get(i);
            if (item.getType() == WaypointItem.Type.WAYPOINT && item.isValid()) {
                XLatLng latLng = new XLatLng(item.getLatitude(), item.getLongitude());
                // The pin is anchored at bottom centre, so its tip marks the exact coordinate.
                // Markers go through the getMap() wrapper and are tracked for clearRouteOnMap.
                XMarker marker = getMap().addMarker(new XMarkerOptions()
                        .position(latLng)
                        .anchor(0.5f, 1.0f)
                        .icon(XBitmapDescriptorFactory.fromBitmap(
                                createPinMarkerBitmap(String.valueOf(wpIndex), COLOR_MARKER_WAYPOINT))));
                waypointMarkers.add(marker);
                wpIndex++;
            }
        }
    }

    /**
     * 清除地图上所有路线覆盖层和标记
     */
    private void clearRouteOnMap() {
        // Each overlay is removed and destroyed, then both collections are emptied. When nothing
        // is drawn the loops do nothing.
        for (RouteOverLay overlay : routeOverlayMap.values()) {
            overlay.removeFromMap();
            overlay.destroy();
        }
        routeOverlayMap.clear();

        for (XMarker marker : waypointMarkers) {
            marker.remove();
        }
        waypointMarkers.clear();
    }

    /**
     * 格式化距离：不足 1000 米显示米，否则显示公里
     */
    private String formatDistance(int meters) {
        // For example 850 gives the metre string, and 12345 passes 12.345 to the kilometre format,
        // whose resource decides the rounding.
        if (meters < 1000) {
            return WUtils.getString(R.string.unit_distance_meter_suffix, meters);
        } else {
            double km = (double) meters / 1000;
            return WUtils.getString(R.string.unit_distance_kilometer, km);
        }
    }

    /**
     * 格式化耗时：超过 1 小时显示小时和分钟，否则只显示分钟
     */
    private String formatTime(int seconds) {
        // Integer division truncates. For example 3900 s gives 1 h 5 min, and 59 s gives 0
        // minutes.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return WUtils.getString(R.string.unit_duration_hour_minute, hours, minutes);
        } else {
            return WUtils.getString(R.string.unit_duration_minute_suffix, minutes);
        }
    }

    private void bringTrackRealtimeToFront() {
        FileLogger.getInstance("Track").log("WaypointNaviActivity bringTrackRealtimeToFront");
        android.content.Intent intent = new android.content.Intent(this, TrackRealtimeActivity.class);
        // REORDER_TO_FRONT moves an existing TrackRealtimeActivity in the task to the top instead
        // of stacking a new copy.
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void onStartNaviClick() {
        // The result carries only the end row's place; a null name becomes an empty string. The
        // chosen route is recorded only through selectRouteId on AMapNavi. resultDelivered is set
        // first so onDestroy keeps the true outcome.
        resultDelivered = true;
        WaypointItem endItem = waypointItems.get(waypointItems.size() - 1);
        sResultData = new android.content.Intent();
        sResultData.putExtra(EXTRA_DEST_LAT, endItem.getLatitude());
        sResultData.putExtra(EXTRA_DEST_LNG, endItem.getLongitude());
        sResultData.putExtra(EXTRA_DEST_DESC, endItem.getName() != null ? endItem.getName() : "");
        sPendingResult = true;
        bringTrackRealtimeToFront();
        finish();
    }

    @Override
    public void onBackPressed() {
        // The cancellation is recorded before super.onBackPressed finishes the activity.
        resultDelivered = true;
        sPendingResult = false;
        bringTrackRealtimeToFront();
        super.onBackPressed();
    }

    // ========== 选址结果回调 ==========

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_LOCATION && resultCode == Activity.RESULT_OK && data != null) {
            // A missing DataContext just clears the pending position. An empty row added by
            // onAddWaypoint then stays and is dropped by the next calculateRoute.
            DataContext dataContext = (DataContext) data.getSerializableExtra("result");
            if (dataContext == null) {
                editingPosition = -1;
                return;
            }
            // The stored position is checked against the current list size before use.
            if ( editingPosition >= 0 && editingPosition < waypointItems.size()) {
                SerializableLatLng latLng = dataContext.getItem(SerializableLatLng.class);
                if (latLng != null) {
                    // 设置位置，name 统一相同
                    WaypointItem item = waypointItems.get(editingPosition);
                    item.setLatitude(latLng.lat);
                    item.setLongitude(latLng.lng);
                    // The picker's display string becomes the row name whatever the row type.
                    item.setName(dataContext.showString);
                    waypointAdapter.notifyDataSetChanged();
                    resetRouteState();
                    if (!tryAutoCalculate()) {
                        layoutCalculateBtn.setVisibility(View.VISIBLE);
                        layoutRouteOptions.setVisibility(View.GONE);
                    }
                }
            }
            // Cleared even when the result had no coordinates.
            editingPosition = -1;
        }else if (requestCode == REQUEST_CODE_PICK_LOCATION && resultCode == Activity.RESULT_CANCELED) {
            // 用户取消选址，如果是空白途经点则删除
            if (editingPosition >= 0 && editingPosition < waypointItems.size()) {
                WaypointItem item = waypointItems.get(editingPosition);
                if (item.getType() == WaypointItem.Type.WAYPOINT && !item.isValid()) {
                    waypointItems.remove(editingPosition);
                    waypointAdapter.notifyDataSetChanged();
                }
            }
            editingPosition = -1;
        }
    }

    /**
     * 尝试自动计算路线（起点和终点都有值时自动计算）
     *
     * @return true 表示已触发计算
     */
    private boolean tryAutoCalculate() {
        // The calculate button is shown first, so if calculateRoute stops on validation (for
        // example start≈end) the button remains; a successful calculation hides it in
        // showRouteOptions. A true return means calculateRoute was entered, not that routing
        // started.
        WaypointItem start = waypointItems.get(0);
        WaypointItem end = waypointItems.get(waypointItems.size() - 1);
        if (start.isValid() && end.isValid()) {
            layoutCalculateBtn.setVisibility(View.VISIBLE);
            layoutRouteOptions.setVisibility(View.GONE);
            calculateRoute();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // If the activity goes away without back or start navigation, false is recorded so the
        // caller does not read a stale null. Overlays and the listener are released; the AMapNavi
        // singleton itself is not destroyed here.
        super.onDestroy();
        if (!resultDelivered) {
            sPendingResult = false;
        }
        clearRouteOnMap();
        if (mAMapNavi != null) {
            mAMapNavi.removeAMapNaviListener(this);
        }
    }

    // ========== MyNaviListener 回调 ==========

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult res) {
        // Paths come from AMapNavi keyed by route id, and the ids from the result. The first id
        // becomes the default selection. If either is empty, only the dialog is closed and the
        // calculate button stays visible.
        dismissXProgressDialog();
        routeCalculated = true;

        routePaths = mAMapNavi.getNaviPaths();
        routeIds = res.getRouteid();

        if (routeIds != null && routeIds.length > 0 && routePaths != null && !routePaths.isEmpty()) {
            // 默认选中第一条路线
            selectedRouteId = routeIds[0];
            mAMapNavi.selectRouteId(selectedRouteId);
            showRouteOptions();
            // 在地图上绘制路线
            drawRouteOnMap();
        }

        FileLogger.getInstance("Track").log("WaypointNaviActivity onCalculateRouteSuccess, routes=%d",
                routeIds != null ? routeIds.length : 0);
    }

    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult errInfo) {
        // Route state was already reset before the request, so the map and cards stay empty after
        // the toast.
        dismissXProgressDialog();
        ToastManager.getInstance().show(R.string.waypoint_calc_failed);
        FileLogger.getInstance("Track").log("WaypointNaviActivity onCalculateRouteFailure: %s",
                errInfo != null ? errInfo.getErrorCode() : "null");
    }

    /**
     * The int-based overloads are left empty; results are handled by the AMapCalcRouteResult
     * overloads above.
     */
    @Override
    public void onCalculateRouteSuccess(int[] ids) {}

    @Override
    public void onCalculateRouteFailure(int errorCode) {}

    /**
     * The remaining callbacks report events of an active guidance session. This activity only
     * plans routes and hands off on start, so they stay empty.
     */
    @Override
    public void notifyParallelRoad(int i) {}

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {}

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfo) {}

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {}

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {}

    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData aMapNaviRouteNotifyData) {}

    @Override
    public void onGpsSignalWeak(boolean b) {}

    @Override
    public void onArrivedWayPoint(int wayID) {}

    @Override
    public void onGpsOpenStatus(boolean enabled) {}

    @Override
    public void onInitNaviFailure() {}

    @Override
    public void onGetNavigationText(String s) {}

    @Override
    public void onLocationChange(AMapNaviLocation location) {}

    @Override
    public void onGetNavigationText(int i, String s) {}

    @Override
    public void onEndEmulatorNavi() {}

    @Override
    public void onInnerNaviInfoUpdate(InnerNaviInfo naviinfo) {}

    @Override
    public void onInnerNaviInfoUpdate(InnerNaviInfo[] naviInfos) {}

    @Override
    public void onStopNavi() {}

    @Override
    public void onInitNaviSuccess() {}

    @Override
    public void onStartNavi(int type) {}

    @Override
    public void onArriveDestination() {}

    /**
     * Selection is already tracked in selectedRouteId when selectRouteId is called, so this
     * notification adds nothing.
     */
    @Override
    public void onSelectRouteId(int routeID) {}

    @Override
    public void onUpdateGpsSignalStrength(int num) {

    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {
    }

    @Override
    public void hideCross() {
    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {
    }

    @Override
    public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {
    }

    @Override
    public void hideLaneInfo() {
    }

    @Override
    public void onReCalculateRouteForYaw() {
    }

    @Override
    public void onUpdateNaviPath() {

    }

    @Override
    public void onUpdateTmcStatus(NaviCongestionInfo congestionInfo) {

    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {
    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo pre, AMapNaviCameraInfo next, int firstCameraDist) {
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] amapServiceAreaInfos) {
    }

    @Override
    public void showModeCross(AMapModelCross aMapModelCross) {
    }

    @Override
    public void hideModeCross() {
    }

    @Override
    public void updateBackupPath(NaviPath[] naviPaths) {
    }

    @Override
    public void onSuggestChangePath(long currentPathId, long toPathId, int reason, String discription) {
    }

    @Override
    public void onTrafficStatusUpdate() {
    }

    /**
     * Last of the empty guidance callbacks; sound prompts are not played on this planning screen.
     */
    @Override
    public void onPlayRing(int i) {

    }
}
