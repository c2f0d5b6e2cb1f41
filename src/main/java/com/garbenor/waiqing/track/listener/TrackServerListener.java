/*
 * Base callback class whose hooks all do nothing by default, so a subclass overrides only the
 * events it cares about. Every hook receives the TrackService that raised it. The hooks cover
 * service start, valid location fixes, GPS and status changes, updates to the point, sign and
 * pause location lists, sign reports and the start of recording.
 */
package com.garbenor.waiqing.track.listener;

import com.garbenor.map.XLocation;
import com.garbenor.waiqing.track.TrackService;
import com.garbenor.waiqing.track.entity.TrackDetailDTO;
import com.garbenor.waiqing.track.entity.TrackLocationInfoPO;
import com.garbenor.waiqing.track.entity.TrackSignPO;
import com.garbenor.waiqing.track.ui.BaseTrackUi;

import java.util.List;

public abstract class TrackServerListener {

    /*** 轨迹服务开启 */
    public void onServerInit(TrackService trackService) {
    }

    /*** 地图定位数据出现(有效定位) */
    public void onLocateChange(TrackService trackService, XLocation xLocation) {
    }


    /*** gps状态开启或关闭*/
    public void onGpsChanged(TrackService trackService) {
    }

    /*** 状态出现变化 */
    public void onStatusChanged(TrackService trackService) {
    }

    /*** track点变化*/
    public void onTrackChanged(TrackService trackService,
                               List<TrackDetailDTO.Points> trackPointList, List<TrackLocationInfoPO> signLocationInfoList, List<TrackLocationInfoPO> pauseLocationInfoList) {
    }

    /*** 拜访，巡店或者任务上报*/
    public void onSignChanged(TrackService trackService, List<TrackSignPO> trackSignPoList) {
    }

    /*** 开始轨迹记录 */
    public void onStartTrackRecord(TrackService trackService) {
    }

    /**
     * Returns null unless overridden. The id is a boxed Integer, so it may arrive as null.
     */
    public BaseTrackUi createFloatUi(TrackService trackService,Integer id){
        return null;
    }
}
