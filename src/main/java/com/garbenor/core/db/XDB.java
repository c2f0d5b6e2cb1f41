/*
 * Keeps IDObjects in SQLite through a single lazily made instance. A write serializes the object
 * into the data column, copies any marked field values into their own text columns, and inserts
 * with replace so a row with the same id is replaced. Reads go through query, which returns empty
 * when the table is absent, selects only data and deserializes each row. tableExists and
 * ensureTable share mMapTableToColumns, a cache of known tables and their columns. Each public
 * method that reaches the database holds the instance's lock, either itself or through the
 * overload it calls, and that lock also guards the cache.
 */
package com.garbenor.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's local store of IDObjects, on SQLite. Each table (by default one a class, named by
 * getTableName) has the columns id (the object's id, unique), data (the object, serialized) and,
 * for XDBImplementation classes, one column for each field marked XDBAnnotation(extField = true),
 * which where clauses may use. Rows are read in the order they were last written. Tables are made
 * when first written. The isSync argument of the callers: all work is done on the calling thread,
 * before the call returns.
 */
public class XDB {

	/**
	 * What readCursor reads: the rows of a table, all or those of a where clause.
	 */
	public static class ReadConfig {
		final String	mTableName;
		/**
		 * Raw SQL with no bound arguments; null reads every row.
		 */
		String			mWhere;

		public ReadConfig(String tableName) {
			mTableName = tableName;
		}

		public ReadConfig setWhere(String where) {
			mWhere = where;
			return this;
		}
	}

	/**
	 * Made on the first getInstance call, under the class lock.
	 */
	private static XDB sInstance;

	public static synchronized XDB getInstance() {
		if (sInstance == null) {
			sInstance = new XDB();
		}
		return sInstance;
	}

	/**
	 * Dots and dollar signs become underscores, so com.example.Outer$Inner maps to
	 * com_example_Outer_Inner.
	 */
	public static String getTableName(Class<?> cls) {
		return cls.getName().replace('.', '_').replace('$', '_');
	}

	/**
	 * The table of an object's class.
	 */
	public static String getTableName(IDObject obj) {
		return getTableName(obj.getClass());
	}

	private final SQLiteOpenHelper	mHelper;
	/**
	 * Table name to its column names; a key being present means the table is known to exist, so
	 * tableExists skips the sqlite_master lookup.
	 */
	private final HashMap<String, Set<String>> mMapTableToColumns = new HashMap<String, Set<String>>();

	private XDB() {
		// Version 1 with empty hooks, because tables are not made here but by ensureTable on the
		// first write to each one.
		mHelper = new SQLiteOpenHelper(XApplication.getApplication(), "xdb.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	// write

	public boolean updateOrInsert(IDObject obj, boolean isSync) {
		return updateOrInsert(getTableName(obj.getClass()), obj, isSync);
	}

	public boolean updateOrInsert(String tableName, IDObject obj) {
		// Overloads without isSync pass true; the flag changes nothing here.
		return updateOrInsert(tableName, obj, true);
	}

	public synchronized boolean updateOrInsert(String tableName, IDObject obj, boolean isSync) {
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			List<Field> extFields = getExtFields(obj.getClass());
			// Must come before the insert, so that every field column named in cv already exists
			// in the table.
			ensureTable(db, tableName, extFields);
			ContentValues cv = new ContentValues();
			cv.put("id", obj.getId());
			cv.put("data", toBytes(obj));
			for (Field f : extFields) {
				Object v = f.get(obj);
				// Field values are stored as their String.valueOf text, so an int 5 becomes "5"; a
				// null field leaves the column NULL.
				cv.put(f.getName(), v == null ? null : String.valueOf(v));
			}
			// With id as the primary key, REPLACE deletes the old row and inserts a new one with a
			// new rowid, which is why reads ordered by rowid follow the last write. Only an insert
			// result of -1 gives false.
			return db.insertWithOnConflict(quote(tableName), null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
		} catch (Exception e) {
			// Errors such as an object that can't be serialized are logged and reported as false
			// instead of thrown.
			XApplication.getLogger().warning("XDB write " + tableName + " fail:" + e);
			return false;
		}
	}

	// read

	public <T> T readById(String id, Class<T> cls, boolean isSync) {
		return readById(getTableName(cls), id, isSync);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T readById(String tableName, String id, boolean isSync) {
		List<Object> list = query(tableName, "id=?", new String[]{id}, null, null);
		// id is the primary key, so at most one row matches.
		return list.isEmpty() ? null : (T) list.get(0);
	}

	public <T> List<T> readAll(Class<T> cls, boolean isSync) {
		return readAll(getTableName(cls), null, isSync);
	}

	public <T> List<T> readAll(Class<T> cls, String where, boolean isSync) {
		return readAll(getTableName(cls), where, isSync);
	}

	public <T> List<T> readAll(String tableName, boolean isSync) {
		return readAll(tableName, null, isSync);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> readAll(String tableName, String where, boolean isSync) {
		return (List<T>) query(tableName, where, null, null, null);
	}

	public <T> List<T> readAllOrderById(Class<T> cls, String where, boolean desc, boolean isSync) {
		return readAllOrderById(getTableName(cls), where, desc, isSync);
	}

	/**
	 * The rows of where ordered by id (descending when desc).
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> readAllOrderById(String tableName, String where, boolean desc, boolean isSync) {
		// id is TEXT, so the order is by text and not by number: "10" comes before "9" in
		// ascending order.
		return (List<T>) query(tableName, where, null, desc ? "id DESC" : "id ASC", null);
	}

	/**
	 * The objects whose id is LIKE the pattern, by id.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> HashMap<String, T> readAllToMapIdLike(String tableName, String idLike, boolean isSync) {
		HashMap<String, T> map = new HashMap<String, T>();
		// A LIKE pattern, such as "msg%", matches "msg1" and "msg22". Each result is cast to
		// IDObject to get its map key.
		for (Object o : query(tableName, "id LIKE ?", new String[]{idLike}, null, null)) {
			map.put(((IDObject) o).getId(), (T) o);
		}
		return map;
	}

	/**
	 * The first object written (of those still there), or null.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T readFirst(String tableName, boolean isSync) {
		// Limit "1" with the default rowid order gives the row with the oldest remaining write.
		List<Object> list = query(tableName, null, null, null, "1");
		return list.isEmpty() ? null : (T) list.get(0);
	}

	public <T> T readFirst(Class<T> cls, boolean isSync) {
		return readFirst(getTableName(cls), isSync);
	}

	public int readCount(String tableName, boolean isSync) {
		return readCount(tableName, null, isSync);
	}

	public synchronized int readCount(String tableName, String where, boolean isSync) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// A missing table counts 0 and is not created.
		if (!tableExists(db, tableName)) {
			return 0;
		}
		Cursor c = db.query(quote(tableName), new String[]{"count(*)"}, where, null, null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * The rows themselves (columns id, data...), or null when the table doesn't exist. The caller
	 * closes the cursor.
	 */
	public synchronized Cursor readCursor(ReadConfig config) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		if (!tableExists(db, config.mTableName)) {
			return null;
		}
		// Unlike query, this returns every column and leaves deserialization of data to the
		// caller.
		return db.query(quote(config.mTableName), null, config.mWhere, null, null, null, "rowid");
	}

	// delete

	public void delete(String id, Class<?> cls, boolean isSync) {
		delete(getTableName(cls), id, isSync);
	}

	public void delete(String tableName, String id) {
		delete(tableName, id, true);
	}

	public synchronized void delete(String tableName, String id, boolean isSync) {
		deleteRows(tableName, "id=?", new String[]{id});
	}

	public void deleteAll(Class<?> cls, boolean isSync) {
		deleteAll(getTableName(cls), isSync);
	}

	public synchronized void deleteAll(String tableName, boolean isSync) {
		deleteRows(tableName, null, null);
	}

	public synchronized void deleteIn(Collection<String> ids, Class<?> cls, boolean isSync) {
		// For null or empty ids, no SQL is run.
		if (ids == null || ids.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder("id IN (");
		String[] args = new String[ids.size()];
		int i = 0;
		// For ids {a, b, c}, this builds "id IN (?,?,?)" with args [a, b, c], so the ids are bound
		// rather than spliced into the SQL.
		for (String id : ids) {
			sb.append(i == 0 ? "?" : ",?");
			args[i++] = id;
		}
		sb.append(')');
		deleteRows(getTableName(cls), sb.toString(), args);
	}

	public synchronized void deleteWhere(Class<?> cls, String where, boolean isSync) {
		deleteRows(getTableName(cls), where, null);
	}

	// inner

	private void deleteRows(String tableName, String where, String[] args) {
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			// A table that was never written is skipped, so deleting from it is not an error.
			if (tableExists(db, tableName)) {
				db.delete(quote(tableName), where, args);
			}
		} catch (Exception e) {
			// Failures are only logged; the callers return nothing, so they can't tell a delete
			// failed.
			XApplication.getLogger().warning("XDB delete " + tableName + " fail:" + e);
		}
	}

	/**
	 * Gives an empty list when the table is missing or the read fails. Rows whose bytes don't
	 * deserialize are left out, so the list can be shorter than readCount.
	 */
	private List<Object> query(String tableName, String where, String[] args, String orderBy, String limit) {
		List<Object> list = new ArrayList<Object>();
		try {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			if (!tableExists(db, tableName)) {
				return list;
			}
			Cursor c = db.query(quote(tableName), new String[]{"data"}, where, args, null, null,
					orderBy == null ? "rowid" : orderBy, limit);
			try {
				while (c.moveToNext()) {
					Object o = fromBytes(c.getBlob(0));
					if (o != null) {
						list.add(o);
					}
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			XApplication.getLogger().warning("XDB read " + tableName + " fail:" + e);
		}
		return list;
	}

	private boolean tableExists(SQLiteDatabase db, String tableName) {
		if (mMapTableToColumns.containsKey(tableName)) {
			return true;
		}
		// The unquoted table name is matched exactly against the names in sqlite_master.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
		try {
			if (!c.moveToFirst()) {
				return false;
			}
		} finally {
			c.close();
		}
		Set<String> columns = new HashSet<String>();
		// Loads the column names of an existing table into the cache, so ensureTable can tell
		// which field columns it still needs to add.
		c = db.rawQuery("PRAGMA table_info(" + quote(tableName) + ")", null);
		try {
			while (c.moveToNext()) {
				columns.add(c.getString(c.getColumnIndex("name")));
			}
		} finally {
			c.close();
		}
		mMapTableToColumns.put(tableName, columns);
		return true;
	}

	private void ensureTable(SQLiteDatabase db, String tableName, List<Field> extFields) {
		if (!tableExists(db, tableName)) {
			// Only the id and data columns are fixed; field columns are added after them as TEXT.
			StringBuilder sb = new StringBuilder("CREATE TABLE " + quote(tableName) + " (id TEXT PRIMARY KEY, data BLOB");
			Set<String> columns = new HashSet<String>();
			columns.add("id");
			columns.add("data");
			for (Field f : extFields) {
				sb.append(", ").append(quote(f.getName())).append(" TEXT");
				columns.add(f.getName());
			}
			sb.append(')');
			db.execSQL(sb.toString());
			mMapTableToColumns.put(tableName, columns);
			return;
		}
		Set<String> columns = mMapTableToColumns.get(tableName);
		for (Field f : extFields) {
			if (!columns.contains(f.getName())) {
				// Columns are only ever added, never dropped. Rows written before the field gained
				// a column hold NULL in it.
				db.execSQL("ALTER TABLE " + quote(tableName) + " ADD COLUMN " + quote(f.getName()) + " TEXT");
				columns.add(f.getName());
			}
		}
	}

	private static List<Field> getExtFields(Class<?> cls) {
		List<Field> fields = new ArrayList<Field>();
		// Without XDBImplementation on the class, annotated fields get no columns.
		if (!cls.isAnnotationPresent(XDBImplementation.class)) {
			return fields;
		}
		// Walks up the superclasses, so inherited annotated fields get columns too; static fields
		// are skipped.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				XDBAnnotation a = f.getAnnotation(XDBAnnotation.class);
				if (a != null && a.extField() && !Modifier.isStatic(f.getModifiers())) {
					// Lets f.get read private fields during a write.
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static String quote(String name) {
		// Wraps the name in double quotes and doubles any quote inside it, so my"t becomes "my""t"
		// and can be used as an SQL identifier.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Uses Java serialization, so the object and everything it references must be Serializable, or
	 * the write fails.
	 */
	private static byte[] toBytes(Object o) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(o);
		oos.close();
		return bos.toByteArray();
	}

	private static Object fromBytes(byte[] data) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			// An unreadable blob, such as one whose class has changed or can no longer be loaded,
			// becomes null and is logged.
			XApplication.getLogger().warning("XDB read object fail:" + e);
			return null;
		}
	}
}
