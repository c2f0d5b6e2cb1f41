/*
 * Finds the first calendar row, inserts an event into it, then inserts a reminder tied to that
 * event's id. Each step returns false if the step before it gave nothing. Any exception from the
 * content provider also ends in false. The result is true only when the reminder row was inserted.
 */
package com.garbenor.waiqing.ui.daka;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import java.util.TimeZone;

/**
 * Puts a reminder into the phone's calendar: an event with the title and description at the time
 * (milliseconds), on the first calendar of the phone, with an alert previousDate minutes before.
 * Nothing is written without the calendar permissions or a calendar.
 */
public class CalendarReminderUtils {

	public static boolean addCalendarEvent(Context context, String title, String description, long reminderTime, int previousDate) {
		// Both permissions are needed, because the calendar list is read before anything is
		// written.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		try {
			// The value stays -1 when the query returns null or no rows, and the check below then
			// returns false.
			long calendarId = -1;
			Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
					new String[] { CalendarContract.Calendars._ID }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						calendarId = cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
			if (calendarId < 0) {
				return false;
			}
			ContentValues event = new ContentValues();
			event.put(CalendarContract.Events.TITLE, title);
			event.put(CalendarContract.Events.DESCRIPTION, description);
			event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			event.put(CalendarContract.Events.DTSTART, reminderTime);
			// The event lasts ten minutes: a reminderTime of 9:00 gives an end of 9:10.
			event.put(CalendarContract.Events.DTEND, reminderTime + 10 * 60 * 1000);
			event.put(CalendarContract.Events.HAS_ALARM, 1);
			// Start and end are absolute milliseconds, and the event's time zone is the device's
			// default.
			event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			Uri eventUri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
			if (eventUri == null) {
				return false;
			}
			ContentValues reminder = new ContentValues();
			// The new event's id is the last segment of the returned URI; a non-numeric segment
			// throws and is caught below.
			reminder.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(eventUri.getLastPathSegment()));
			// previousDate is the number of minutes before the start: 15 with a 9:00 event alerts
			// at 8:45.
			reminder.put(CalendarContract.Reminders.MINUTES, previousDate);
			reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
			return context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder) != null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
