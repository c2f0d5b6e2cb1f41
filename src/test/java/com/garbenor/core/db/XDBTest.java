/*
 * Tests XDB storage of a Point class annotated with XDBImplementation. The test writes and
 * rewrites rows by id, then reads them by id, in full and first-row order, and by the track_id
 * column. It then deletes by where clause and by id.
 */
package com.garbenor.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class XDBTest {

	/**
	 * track_id is marked extField, which the where clauses on "track_id" below rely on.
	 */
	@XDBImplementation
	static class Point extends IDObject {
		private static final long serialVersionUID = 1L;
		@XDBAnnotation(extField = true)
		long track_id;
		String name;

		Point(String id, long trackId, String name) {
			super(id);
			this.track_id = trackId;
			this.name = name;
		}
	}

	@Test
	public void storesReadsAndDeletesByIdAndByExtraColumn() {
		XDB db = XDB.getInstance();
		db.updateOrInsert(new Point("1", 10, "a"), true);
		db.updateOrInsert(new Point("2", 10, "b"), true);
		db.updateOrInsert(new Point("3", 20, "c"), true);
		// writing again replaces and moves the row to the end
		db.updateOrInsert(new Point("1", 10, "a2"), true);

		assertEquals("a2", db.readById("1", Point.class, true).name);
		List<Point> all = db.readAll(Point.class, true);
		assertEquals(3, all.size());
		// Rewriting id "1" moved it to the end, so the order is 2, 3, 1 and readFirst gives "2".
		assertEquals("2", all.get(0).getId());
		assertEquals("1", all.get(2).getId());
		assertEquals("2", db.readFirst(Point.class, true).getId());
		// Ids "1" and "2" have track 10; "3" has track 20.
		assertEquals(2, db.readAll(Point.class, "track_id='10'", true).size());

		// Removes ids "1" and "2", leaving only "3", hence the count of one.
		db.deleteWhere(Point.class, "track_id='10'", true);
		assertNull(db.readById("1", Point.class, true));
		assertEquals(1, db.readCount(XDB.getTableName(Point.class), true));
		db.delete("3", Point.class, true);
		assertEquals(0, db.readAll(Point.class, true).size());
	}
}
