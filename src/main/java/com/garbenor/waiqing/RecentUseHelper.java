/*
 * Keeps recently used IDObject records in XDB tables whose names start with "recent_", capping
 * each table at a maximum row count. Writes and deletes are queued with
 * XApplication.runOnBackground, while readAll runs on the caller's thread and returns rows
 * reversed from the order XDB reads them. A reference-counted read/write lock per table name
 * guards the bulk save and readAll. Each getLock must be paired with exactly one recycleLock.
 */
package com.garbenor.waiqing;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RecentUseHelper {
	
	/**
	 * Filter for the bulk save; with a null callback nothing in the collection is saved.
	 */
	public static interface SaveCallback<T> {
		public boolean isSave(T t);
	}
	/**
	 * Lock per table name, dropped once no caller holds a count for it; both maps are created
	 * lazily inside the synchronized getLock.
	 */
	private static HashMap<String, ReentrantReadWriteLock> mapLock;
	private static HashMap<String, Integer> mapLockCount;
	public static void save(IDObject obj){
		save(obj, 50);
	}
	
	public static void save(String tableName,IDObject obj){
		save(tableName, obj, 50);
	}
	
	public static void save(IDObject obj,int maxSize){
		save(getTableName(obj.getClass()), obj, maxSize);
	}
	
	public static void save(final String tableName,final IDObject obj,final int maxSize){
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				// Deleting by id before inserting turns a repeat save into a fresh row rather than
				// a duplicate.
				XDB.getInstance().delete(tableName, obj.getId());
				XDB.getInstance().updateOrInsert(tableName, obj, true);
				
				int count = XDB.getInstance().readCount(tableName, true);
				// Only one row is trimmed per save: with maxSize 50, a 51st row causes the row
				// readFirst returns to be deleted, bringing the count back to 50.
				if(count > maxSize){
					IDObject first = (IDObject) XDB.getInstance().readFirst(tableName, true);
					if(first != null){
						XDB.getInstance().delete(tableName, first.getId());
					}
				}
			}
		});
	}
	
	public static <T extends IDObject> void save(final Collection<T> collection,Class<T> itemClass,
			final SaveCallback<T> callback){
		save(collection,getTableName(itemClass),callback);
	}
	public static <T extends IDObject> void save(final Collection<T> collection,final String tableName,
			final SaveCallback<T> callback){
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				ReentrantReadWriteLock lock = getLock(tableName);
				lock.writeLock().lock();
				try{
					for(T t : collection){
						if(callback != null && callback.isSave(t)){
							// Each item goes through the single-object save with the default cap
							// of 50 and is queued as its own background task.
							save(tableName, t);
						}
					}
				}finally{
					lock.writeLock().unlock();
					recycleLock(tableName);
				}
			}
		});
	}
	
	public static void delete(Class<?> tClass,String objId){
		delete(getTableName(tClass), objId);
	}
	
	public static void delete(final String tableName,final String objId){
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {					
				XDB.getInstance().delete(tableName, objId);
			}
		});
	}
	
	public static void deleteAll(Class<?> tClass){
		deleteAll(getTableName(tClass));
	}
	
	public static void deleteAll(final String tableName){
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {					
				XDB.getInstance().deleteAll(tableName, true);
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	public static <T> List<T> readAll(Class<T> tClass){
		return (List<T>) readAll(getTableName(tClass));
	}
	
	public static <T> List<T> readAll(String tableName){
		ReentrantReadWriteLock lock = getLock(tableName);
		lock.readLock().lock();
		try{
			List<T> list = XDB.getInstance().readAll(tableName, true);
			Collections.reverse(list);
			return list;
		}finally{
			lock.readLock().unlock();
			recycleLock(tableName);
		}
	}
	
	public static String getTableName(Class<?> tClass){
		return "recent_" + XDB.getTableName(tClass);
	}
	
	private synchronized static ReentrantReadWriteLock getLock(String tableName){
		if(mapLock == null){
			mapLock = new HashMap<String, ReentrantReadWriteLock>();
			mapLockCount = new HashMap<String, Integer>();
		}
		ReentrantReadWriteLock lock = mapLock.get(tableName);
		if(lock == null){
			lock = new ReentrantReadWriteLock();
			mapLock.put(tableName, lock);
		}
		Integer count = mapLockCount.get(tableName);
		// Counts current users of this table's lock; e.g. two overlapping readAll calls raise it
		// to 2, and the first recycleLock lowers it to 1 without dropping the lock.
		mapLockCount.put(tableName, count == null ? 1 : count + 1);
		return lock;
	}
	
	private synchronized static void recycleLock(String tableName){
		if(mapLock != null){
			Integer count = mapLockCount.get(tableName);
			// At a count of 1 or less the last user is leaving, so both entries are removed and
			// the next getLock creates a fresh lock.
			if(count == null || count <= 1){
				mapLockCount.remove(tableName);
				mapLock.remove(tableName);
			}else{
				mapLockCount.put(tableName, count - 1);
			}
		}
	}
}
