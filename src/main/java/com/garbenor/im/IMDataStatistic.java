/*
 * Counts the characters read and written through wrapped IM readers and writers, totalled per
 * calendar day, and stores the totals in XDB. The plugin hooks wrap each stream, and every read or
 * write adds its count to the record for the current day key. That record is loaded from XDB on
 * first use or created empty. Only the current day's record stays in memory. Each change schedules
 * a delayed save on a lazily started background thread, and the map's lock orders counting against
 * saving.
 */
package com.garbenor.im;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garbenor.core.IDObject;
import com.garbenor.core.db.XDB;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class IMDataStatistic extends IMDataPlugin{

	private static IMDataStatistic instance = new IMDataStatistic();
	
	public static IMDataStatistic getInstance(){
		return instance;
	}
	
	/**
	 * Holds at most one entry, the current day's record, because a miss clears the map before
	 * inserting.
	 */
	private HashMap<String, IMData> mMapDayToIMData = new HashMap<String, IMDataStatistic.IMData>();
	
	/**
	 * SimpleDateFormat is not thread-safe, which is why every format call synchronizes on this
	 * instance; the pattern yields one key per calendar day.
	 */
	private SimpleDateFormat mDf =new SimpleDateFormat("yMMdd");
	
	private Handler mSaveHandler;
	
	private IMDataStatistic(){}
	
	@Override
	public Reader onCreateReaderWrapper(Reader reader) {
		return new WrapperReader(reader);
	}

	@Override
	public Writer onCreateWriterWrapper(Writer writer) {
		return new WrapperWriter(writer);
	}
	
	/**
	 * Counts are characters returned by the wrapped Reader, added to today's record under the map
	 * lock.
	 */
	private void addReadBytes(int count){
		String key = null;
		synchronized (mDf) {
			key = mDf.format(new Date());
		}
		synchronized (mMapDayToIMData) {
			IMData data = mMapDayToIMData.get(key);
			if(data == null){
				// A new day key drops the previous day's record; any pending save message still
				// holds it, so it is written anyway.
				mMapDayToIMData.clear();
				data = XDB.getInstance().readById(key, IMData.class, false);
				if(data == null){
					data = new IMData(key);
				}
				mMapDayToIMData.put(key, data);
			}
			data.readBytes += count;
			requestSave(data);
		}
	}
	
	private void addWriteBytes(int count){
		String key = null;
		synchronized (mDf) {
			key = mDf.format(new Date());
		}
		synchronized (mMapDayToIMData) {
			IMData data = mMapDayToIMData.get(key);
			if(data == null){
				mMapDayToIMData.clear();
				data = XDB.getInstance().readById(key, IMData.class, false);
				if(data == null){
					data = new IMData(key);
				}
				mMapDayToIMData.put(key, data);
			}
			data.writeBytes += count;
			requestSave(data);
		}
	}
	
	/**
	 * The handler thread is created once, under the lock, on the first count. Removing pending
	 * messages for this same record before reposting collapses a burst of updates into one save,
	 * 2000 ms after the last.
	 */
	private void requestSave(IMData data){
		synchronized (mMapDayToIMData) {
			if(mSaveHandler == null){
				HandlerThread ht = new HandlerThread("imdata");
				ht.start();
				mSaveHandler = new Handler(ht.getLooper()){

					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch (msg.what) {
						case 1:
							IMData data = (IMData)msg.obj;
							// Taking the map lock keeps counters from changing while the record is
							// written.
							synchronized (mMapDayToIMData) {
								XDB.getInstance().updateOrInsert(data, false);
							}
							break;
						}
					}
					
				};
			}
		}
		mSaveHandler.removeMessages(1, data);
		mSaveHandler.sendMessageDelayed(mSaveHandler.obtainMessage(1, data), 2000);
	}
	
	private class WrapperReader extends Reader{

		private Reader mWrapper;
		
		public WrapperReader(Reader read){
			mWrapper = read;
		}
		
		@Override
		public void close() throws IOException {
			mWrapper.close();
		}

		@Override
		public int read(char[] buffer, int offset, int count)throws IOException {
			int read = mWrapper.read(buffer, offset, count);
			// -1 marks end of stream and is not a byte count
			if(read > 0){
				addReadBytes(read);
			}
			return read;
		}
	}
	
	private class WrapperWriter extends Writer{

		private Writer mWrapper;
		
		public WrapperWriter(Writer write){
			mWrapper = write;
		}
		
		@Override
		public void close() throws IOException {
			mWrapper.close();
		}

		@Override
		public void flush() throws IOException {
			mWrapper.flush();
		}

		@Override
		public void write(char[] buffer, int offset, int count)throws IOException {
			mWrapper.write(buffer, offset, count);
			// Counted only after the underlying write returns, so a write that throws adds
			// nothing.
			addWriteBytes(count);
		}
		
	}
	
	/**
	 * Persisted per-day totals, whose id is the day key; the counters are changed only inside the
	 * map lock.
	 */
	public static class IMData extends IDObject{

		private static final long serialVersionUID = 1L;
		
		private long readBytes;
		private long writeBytes;
		
		public IMData(String id) {
			super(id);
		}
		
		public long getReadBytes(){
			return readBytes;
		}
		
		public long getWriteBytes(){
			return writeBytes;
		}
		
	}
}
