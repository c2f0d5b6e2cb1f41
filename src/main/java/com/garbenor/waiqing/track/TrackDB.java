package com.garbenor.waiqing.track;

import com.garbenor.core.db.XDB;
import com.garbenor.waiqing.track.entity.TrackEventRecordPO;
import com.garbenor.waiqing.track.entity.TrackLocationInfoPO;
import com.garbenor.waiqing.track.entity.TrackRecordPO;
import com.garbenor.waiqing.track.entity.TrackSignPO;

import java.util.LinkedList;
import java.util.List;

public class TrackDB {

	/**
	 * 添加轨迹坐标点。
	 *
	 * @param trackPoint 坐标点
	 * @return 返回true添加成功
	 */
	public static boolean addTrackLocation(TrackLocationInfoPO trackPoint){
		return XDB.getInstance().updateOrInsert(trackPoint, true);
	}
	
	/**
	 * 获取轨迹坐标点列表。
	 *
	 * @param trackId 轨迹Id
	 * @return 返回坐标点列表
	 */
	public static List<TrackLocationInfoPO> getTrackLocations(int trackId){
		// The int id is placed in the clause as is, since an int holds no quote character.
		return XDB.getInstance().readAllOrderById(TrackLocationInfoPO.class,"track_id='"+trackId+"'",false,true);
	}

	/**
	 * 删除轨迹点列表。
	 *
	 * @param locations 坐标点列表
	 */
	public static void deleteTrackLocation(List<TrackLocationInfoPO> locations){
		// An empty list gives deleteIn an empty id list.
		List<String> ids = new LinkedList<>();
		for(TrackLocationInfoPO tracklocation:locations){
			ids.add(tracklocation.getId());
		}
		XDB.getInstance().deleteIn(ids, TrackLocationInfoPO.class, true);
	}
	
	/**
	 * 删除坐标点列表。
	 *
	 * @param trackId 轨迹Id
	 */
	public static void deleteTrackLocation(String trackId){
		// Removes every point belonging to the track, not just one.
		XDB.getInstance().deleteWhere(TrackLocationInfoPO.class, "track_id='"+escape(trackId)+"'", true);
	}

	/**
	 * 删除坐标点。
	 *
	 * @param location 坐标点
	 */
	public static void deleteTrackLocation(TrackLocationInfoPO location){
		XDB.getInstance().delete(location.getId(),TrackLocationInfoPO.class, true);
	}

	
	/**
	 * 添加事件。
	 *
	 * @param event 事件
	 * @return 如果添加成功则返回true，否则返回false。
	 */
	public static boolean addTrackEvent(TrackEventRecordPO event){
		return XDB.getInstance().updateOrInsert(event, true);
	}

	/**
	 * 查询轨迹事件列表。
	 *
	 * @param trackRecordId 轨迹的Id
	 * @return 返回轨迹事件列表
	 */
	public static List<TrackEventRecordPO> getTrackEventRecord(int trackRecordId){
		// The int id goes in unescaped for the same reason as in getTrackLocations.
		return XDB.getInstance().readAllOrderById(TrackEventRecordPO.class,"trackRecordId='"+trackRecordId+"'",false,true);
	}
	

	/**
	 * 删除轨迹事件记录。
	 *
	 * @param event 事件
	 */
	public static void deleteTrackEvent(TrackEventRecordPO event){
		XDB.getInstance().delete(event.getId(),TrackEventRecordPO.class, true);
	}
	/**
	 * 删除轨迹事件记录。
	 *
	 * @param trackRecordId 根据trackRecordId删除事件
	 */
	public static void deleteTrackEvent(String trackRecordId){
		XDB.getInstance().deleteWhere(TrackEventRecordPO.class, "trackRecordId='"+escape(trackRecordId)+"'", true);
	}
	
	/**
	 * 添加轨迹记录。
	 *
	 * @param trackRecord 操作记录
	 */
	public static boolean addTrackRecord(TrackRecordPO trackRecord){
		return XDB.getInstance().updateOrInsert(trackRecord, true);
	}

	/**
	 * 更新轨迹记录。
	 *
	 * @param trackRecord 轨迹操作记录
	 */
	public static boolean updateTrackRecord(TrackRecordPO trackRecord){
		// This is the same updateOrInsert call as addTrackRecord, so a record not yet stored is
		// inserted.
		return XDB.getInstance().updateOrInsert(trackRecord, true);
	}
	
	/**
	 * 查询轨迹记录。
	 *
	 * @return 返回轨迹列表
	 */
	public static List<TrackRecordPO> getTrackRecord(){
		return XDB.getInstance().readAll(TrackRecordPO.class, true);
	}

	/**
	 * 删除轨迹记录。
	 *
	 * @param trackRecord 轨迹操作记录
	 */
	public static void deleteTrackRecord(TrackRecordPO trackRecord){
		XDB.getInstance().delete(trackRecord.getId(),TrackRecordPO.class, true);
	}
	
	/**
	 * 添加轨迹签到。
	 *
	 * @param sign 签到
	 */
	public static boolean addTrackSign(TrackSignPO sign){
		return XDB.getInstance().updateOrInsert(sign, true);
	}

	/**
	 * 删除轨迹签到。
	 *
	 * @param trackRecordId 轨迹记录Id
	 */
	public static void deleteTrackSign(String trackRecordId){
		// Removes all sign entries of the record, matched on trackRecordId.
		XDB.getInstance().deleteWhere(TrackSignPO.class, "trackRecordId='"+escape(trackRecordId)+"'", true);
	}

	 /**
	  * 查询轨迹签到列表。
	  *
	  * @param trackRecordId 轨迹记录Id
	  * @return 返回记录结果
	  */
	 public static List<TrackSignPO> getTrackSigns(String trackRecordId){
		 return XDB.getInstance().readAll(TrackSignPO.class, "trackRecordId='"+escape(trackRecordId)+"'", true);
	 }

	/**
	 * 转义SQL字符串字面量中的单引号。
	 */
	private static String escape(String value){
		// Doubles single quotes so the value stays inside one quoted literal, for example a'b
		// becomes a''b. String.valueOf turns null into the text "null", which then matches only
		// rows holding that text.
		return String.valueOf(value).replace("'", "''");
	}
}
