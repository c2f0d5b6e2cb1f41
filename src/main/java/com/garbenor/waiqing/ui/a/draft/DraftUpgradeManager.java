/*
 * Moves drafts kept in the old format, one serialized object per row in a table per class, into
 * the newer draft store after a user signs in. The sign-in callback runs the work on a background
 * thread, and only when the running package matches and the stored "DraftUpgrade" version is below
 * 1. Each row's data blob is read through a stream that remaps old class names, flattened by
 * reflection into a string map, saved through DraftSimpleHandler and then deleted from its old
 * table. Store-plan drafts take their own path, which groups their child items into a DraftGroup
 * saved to "store_draft".
 */
package com.garbenor.waiqing.ui.a.draft;

import android.database.Cursor;
import android.text.TextUtils;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.DBVersion;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.ui.clientvisit.ClientVisit;
import com.garbenor.waiqing.ui.photo.Photo;
import com.garbenor.waiqing.ui.promotion.Promotion;
import com.garbenor.waiqing.ui.promotion.promotioninspection.PromotionInspectionRecordActivity;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.ui.report.ReportPhoto;
import com.garbenor.waiqing.ui.report.compete.Compete;
import com.garbenor.waiqing.ui.report.display.Display;
import com.garbenor.waiqing.ui.report.summary.Summary;
import com.garbenor.waiqing.ui.workreport.daily.Daily;
import com.garbenor.waiqing.ui.workreport.monthly.Monthly;
import com.garbenor.waiqing.ui.workreport.weekly.Weekly;
import com.garbenor.waiqing.utils.WUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DraftUpgradeManager implements UserInitialListener{
	
	@Override
	public void onUserInitial(String user, boolean bAutoLogin) {
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				if("com.garbenor.waiqing".equals(XApplication.getApplication().getPackageName())){
					int now = DBVersion.readVersionCode("DraftUpgrade");
					if(now < 1){
						upgrade(Photo.class);
						upgrade(ClientVisit.class);
						upgrade(Daily.class);
						upgrade(Monthly.class);
						upgrade(Weekly.class);
						upgrade(Display.class);
						upgrade(Compete.class);
						// These two types keep drafts in tables named after older draft classes,
						// so the table name is passed in; swapping dots for underscores follows
						// the same naming rule as the one-argument overload.
						upgrade(PromotionInspectionRecordActivity.InspectionRecord.class,
								"com.garbenor.waiqing.ui.promotion.promotioninspection.PromotionInspectionDraft".replace('.', '_'));
						upgrade(Promotion.PromotionSummary.class,
								"com.garbenor.waiqing.ui.promotion.promotionmanage.PromotionSummaryDraft".replace('.', '_'));
						upgradeStorePlanDraft();
						// The version is saved even when some rows threw, so rows left behind are
						// not tried again by this callback once it reads 1.
						DBVersion.saveVersionCode("DraftUpgrade", 1);
					}
				}
			}
		});
	}
	
	private void upgrade(Class<? extends BaseItem> itemClass){
		// For example, com.garbenor.waiqing.ui.photo.Photo gives the table
		// com_garbenor_waiqing_ui_photo_PhotoDraft.
		String tableName = (itemClass.getName() + "Draft").replace('.', '_');
		upgrade(itemClass,tableName);
	}
	
	/**
	 * Each row is saved as a draft of itemClass under the deserialized object's id.
	 */
	private void upgrade(Class<? extends BaseItem> itemClass,String tableName){
		Cursor c = null;
		ObjectInputStream is = null;
		try {
			DraftSimpleHandler handler = new DraftSimpleHandler();
			c = XDB.getInstance().readCursor(new XDB.ReadConfig(tableName));
			if(c != null && c.moveToFirst()){
				do{
					try {
						byte[] datas = c.getBlob(c.getColumnIndex("data"));
						is = new MyObjectInputStream(new ByteArrayInputStream(datas));
						// Every stored object must be an IDObject; any other type throws
						// ClassCastException and that row stays in the table.
						IDObject d = (IDObject) is.readObject();
						final String id = d.getId();
						HashMap<String, String> values = itemToValues(d);
						handler.saveDraft(itemClass,id, values);
						// Deleting only after saveDraft returns means the old row is removed once
						// the new draft has been written.
						XDB.getInstance().delete(tableName, id);
					} catch (Exception e) {
						// A row that cannot be read or converted is kept and the rest go on.
						e.printStackTrace();
					}
				}while(c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure outside the per-row handling drops every row still left in the table.
			// Rows already migrated were deleted one by one, so they are kept.
			XDB.getInstance().deleteAll(tableName, true);
		}finally{
			if(c != null){
				c.close();
			}
			// closeSilently keeps a failure while closing from escaping the finally block.
			IoUtils.closeSilently(is);
		}
	}
	
	/**
	 * Walks the object's class and each superclass, taking every declared field, private and
	 * static ones included, and turns it into a string value; because subclasses come first, a
	 * non-null superclass field that maps to the same key overwrites the subclass entry.
	 */
	private HashMap<String, String> itemToValues(IDObject d) throws Exception{
		HashMap<String, String> values = new HashMap<String, String>();
		String id = d.getId();
		values.put("id", id);
		// The id also serves as the time value, and a field whose key is id or time, met later in
		// the walk, replaces these entries.
		values.put("time", id);
		for(Class<?> cls = d.getClass();cls != null;cls = cls.getSuperclass()){
			Field[] fs = cls.getDeclaredFields();
			for(Field f : fs){
				f.setAccessible(true);
				String key;
				JsonAnnotation annotation = f.getAnnotation(JsonAnnotation.class);
				if(annotation == null){
					key = f.getName();
				}else{
					// jsonKey may list several names separated by commas, and only the first is
					// used: "name,title" gives the key name.
					String jsonKeys = annotation.jsonKey();
					if(TextUtils.isEmpty(jsonKeys)){
						key = f.getName();
					}else{
						String[] keys = jsonKeys.split(",");
						if(keys != null && keys.length > 0){
							key = keys[0];
						}else{
							key = f.getName();
						}
					}
				}
				// A key can still be empty, e.g. jsonKey ",x" splits into ["", "x"], and then the
				// field is skipped.
				if(!TextUtils.isEmpty(key)){
					// Only fields declared exactly as List take this branch; a field typed as a
					// concrete list class goes to toString below. A null list is stored as "[]".
					if(f.getType() == List.class){
						JSONArray ja = new JSONArray();
						List list = (List)f.get(d);
						if(list != null){
							for(Object item : list){
								if(item instanceof String){
									ja.put(item);
								}else{
									ja.put(WUtils.itemToJsonObject(item));
								}
							}
						}
						values.put(key, ja.toString());
					}else{
						Object value = f.get(d);
						// Null non-list fields are left out of the map instead of being stored as
						// text.
						if(value != null){
							values.put(key,value.toString());
						}
					}
				}
			}
		}
		return values;
	}
	
	/**
	 * Maps class names found in old serialized drafts to the current classes
	 * by renaming the stream class descriptor before it is resolved.
	 */
	private static class MyObjectInputStream extends ObjectInputStream{

		public MyObjectInputStream(InputStream input)
				throws StreamCorruptedException, IOException {
			super(input);
		}
		
		/**
		 * Matching names either get their descriptor renamed, so the default lookup finds the
		 * current class, or, for the old BaseItem name, return BaseItem directly; any other name
		 * is resolved as it stands.
		 */
		@Override
		protected Class<?> resolveClass(ObjectStreamClass osClass)
				throws IOException, ClassNotFoundException {
			if(osClass.getName().equals("com.garbenor.waiqing.ui.clientvisit.ClientVisitActivity$ClientVisit")){
				setClassName(osClass, ClientVisit.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.BaseItem")){
				return BaseItem.class;
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.clientvisit.ClientVisitDraft")){
				setClassName(osClass, ClientVisit.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.report.ReportFillActivity$Report")){
				setClassName(osClass, Report.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.photo.PhotoDraft")){
				setClassName(osClass, PhotoDraft.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.report.compete.CompeteDraft")){
				setClassName(osClass, CompeteDraft.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.report.display.DisplayDraft")){
				setClassName(osClass, DisplayDraft.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.workreport.daily.DailyDraft")){
				setClassName(osClass, Daily.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.workreport.monthly.MonthlyDraft")){
				setClassName(osClass, Monthly.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.workreport.weekly.WeeklyDraft")){
				setClassName(osClass, Weekly.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.workreport.daily.DailyItem")){
				setClassName(osClass, Daily.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.workreport.monthly.MonthlyItem")){
				setClassName(osClass, Monthly.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.workreport.weekly.WeeklyItem")){
				setClassName(osClass, Weekly.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.promotion.promotioninspection.PromotionInspectionDraft")){
				setClassName(osClass, PromotionInspectionRecordActivity.InspectionRecord.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.promotion.promotionmanage.PromotionSummaryDraft")){
				setClassName(osClass, Promotion.PromotionSummary.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.LocationDraft")){
				setClassName(osClass, LocationDraft.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.storeplan.StorePlanDraft")){
				setClassName(osClass, StorePlanDraft.class);
			}else if(osClass.getName().equals("com.garbenor.waiqing.ui.report.summary.SummaryDraft")){
				setClassName(osClass, SummaryDraft.class);
			}
			return super.resolveClass(osClass);
		}
		
		/**
		 * Calls the private setName of ObjectStreamClass by reflection; if that call fails, the
		 * error is printed and the descriptor keeps its old name, which is then resolved as is.
		 */
		private void setClassName(ObjectStreamClass osClass,Class<?> cls){
			try {
				final Method m = osClass.getClass().getDeclaredMethod("setName", String.class);
				m.setAccessible(true);
				m.invoke(osClass, cls.getName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Local classes like this one give old serialized draft classes a type to read into; default
	 * deserialization fills fields by name, so a field name must match the stream's field name for
	 * its value to be kept.
	 */
	private static class LocationDraft implements Serializable{
        private static final long serialVersionUID = 1L;
        
        HashMap<String, String> mMapLocationValues = new HashMap<String, String>();
	}
	
	private static class PhotoDraft extends Photo{
		/**
		 * Deserialization compares this serialVersionUID with the one in the stream, so changing
		 * it makes every matching row fail with InvalidClassException.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * Declared so that an mLocationDraft field in the stream has a matching field in this
		 * class.
		 */
		LocationDraft mLocationDraft = new LocationDraft();
		public PhotoDraft(String id) {
			super(id);
		}
	}
	
	private static class CompeteDraft extends Compete{
		private static final long serialVersionUID = 1L;
		LocationDraft mLocationDraft = new LocationDraft();
		public CompeteDraft(String id) {
			super(id);
		}
	}
	
	private static class DisplayDraft extends Display{
		private static final long serialVersionUID = 1L;
		LocationDraft mLocationDraft = new LocationDraft();
		public DisplayDraft(String id) {
			super(id);
		}
	}
	
	private static class SummaryDraft extends Summary{
		private static final long serialVersionUID = 1L;
		LocationDraft mLocationDraft = new LocationDraft();
		public SummaryDraft(String id) {
			super(id);
		}
	}
	
	private static class StorePlanDraft extends IDObject{
		/**
		 * This class uses 2L, unlike the other local classes, and must match the streams it reads.
		 */
		private static final long serialVersionUID = 2L;
		
		/**
		 * Keys and values are untyped because a ReportPhoto may sit on either side of an entry.
		 */
		private HashMap<Object, Object> mMapIdToDraft = new HashMap<Object, Object>();

		public StorePlanDraft(String id) {
			super(id);
		}
		
		private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException{
			// Only the default field reading is needed to fill mMapIdToDraft; the print just shows
			// what was read.
			stream.defaultReadObject();
			System.out.println("cap:"+mMapIdToDraft);
		}
	}
	
	/**
	 * Each store-plan row becomes one DraftGroup with the plan's id, holding a child draft for
	 * every ReportPhoto in the plan's map, under a slot chosen from its concrete type.
	 */
	private void upgradeStorePlanDraft(){
		final String tableName = "com.garbenor.waiqing.ui.storeplan.StorePlanDraft".replace('.', '_');
		Cursor c = null;
		ObjectInputStream is = null;
		try {
			c = XDB.getInstance().readCursor(new XDB.ReadConfig(tableName));
			if(c != null && c.moveToFirst()){
				do{
					try {
						byte[] datas = c.getBlob(c.getColumnIndex("data"));
						is = new MyObjectInputStream(new ByteArrayInputStream(datas));
						final StorePlanDraft d = (StorePlanDraft) is.readObject();
						// A plan whose map is null gets no group, yet its old row is still deleted
						// below.
						if(d.mMapIdToDraft != null){
							DraftGroup dg = new DraftGroup(d.getId());
							for(Map.Entry<Object, Object> entry : d.mMapIdToDraft.entrySet()){
								ReportPhoto rp = null;
								String childDraftId = null;
								// The key is checked first, so when both key and value are
								// ReportPhoto the value is ignored.
								if(entry.getKey() instanceof ReportPhoto){
									rp = (ReportPhoto) entry.getKey();
								}else if(entry.getValue() instanceof ReportPhoto){
									rp = (ReportPhoto) entry.getValue();
								}
								if(rp != null){
									// The first matching instanceof picks the slot, and a
									// ReportPhoto of none of these four types gets no child id and
									// is dropped.
									if(rp instanceof Photo){
										childDraftId = DraftGroup.getChildDraftId(Photo.class);
									}else if(rp instanceof Compete){
										childDraftId = DraftGroup.getChildDraftId(Compete.class);
									}else if(rp instanceof Display){
										childDraftId = DraftGroup.getChildDraftId(Display.class);
									}else if(rp instanceof Summary){
										childDraftId = DraftGroup.getChildDraftId(Summary.class);
									}
									if(!TextUtils.isEmpty(childDraftId)){
										// Child drafts are built with itemToValues, so they carry
										// the same id and time entries as simple drafts.
										dg.addDraft(childDraftId, new Draft(rp.getId(), itemToValues(rp)));
									}
								}
							}
							// The group is written before the old row is deleted, so a failure
							// while saving leaves the row in place.
							XDB.getInstance().updateOrInsert("store_draft", dg);
						}
						XDB.getInstance().delete(tableName, d.getId());
					} catch (Exception e) {
						// A row that cannot be read or converted is kept and the rest go on.
						e.printStackTrace();
					}
				}while(c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			XDB.getInstance().deleteAll(tableName, true);
		}finally{
			if(c != null){
				c.close();
			}
			IoUtils.closeSilently(is);
		}
	}
}
