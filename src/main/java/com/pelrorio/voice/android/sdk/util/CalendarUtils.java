/*
 * Takes a VASTCalendar whose begin and end are "yyyy-MM-dd HH:mm:ss" strings and uses it with the
 * device calendar. It can insert an event straight through the content provider, open the calendar
 * app's insert screen, or count matching events. Each entry point parses both dates with
 * stringToDate and catches every exception. A failure is reported as false or -1, never thrown.
 */
package com.pelrorio.voice.android.sdk.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;

import com.pelrorio.vast.model.VASTCalendar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * VAST Calendar Events
 */
public class CalendarUtils {
    /**
     * Writes through the Calendar provider, which needs calendar write permission; a
     * SecurityException, a ParseException or a null field is caught and returns false.
     */
    public static boolean addEvent(Context context, VASTCalendar calendar) {

        try {

            Date dateStart = stringToDate(calendar.begin);
            Date dateEnd   = stringToDate(calendar.end);

            ContentValues event = new ContentValues();

            event.put(CalendarContract.Events.TITLE,        calendar.name);
            event.put(CalendarContract.Events.DESCRIPTION,  calendar.description);
            // The calendar ID is hard-coded by API level, not looked up among the device's
            // calendars.
            event.put(CalendarContract.Events.CALENDAR_ID,  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 3 : 1 );

            event.put(CalendarContract.Events.DTSTART, dateStart.getTime());
            event.put(CalendarContract.Events.DTEND, dateEnd.getTime());

            // An empty timezone falls back to the device default ID; a null one throws and the
            // method returns false.
            if(calendar.timezone.isEmpty())
                event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            else
                event.put(CalendarContract.Events.EVENT_TIMEZONE, calendar.timezone);

            // The returned row Uri is ignored, so true means no exception was thrown, not that a
            // row was confirmed.
            context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands the event to the calendar app, so the user confirms it there. True only means
     * startActivity returned without throwing, and the timezone is passed as given, even if empty.
     */
    public static boolean addEvent2(Context context, VASTCalendar calendar) {

        boolean result = false;

        try {
            Date dateStart = stringToDate(calendar.begin);
            Date dateEnd   = stringToDate(calendar.end);

            context.startActivity(
                    new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dateStart.getTime())
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dateEnd.getTime())
                            .putExtra(CalendarContract.Events.EVENT_TIMEZONE, calendar.timezone)
                            .putExtra(CalendarContract.Events.TITLE, calendar.name)
                            .putExtra(CalendarContract.Events.DESCRIPTION, calendar.description)
                            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
            );

            result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns how many events have this exact title and a start time from begin to end inclusive,
     * 0 if the query gives no cursor, and -1 on any exception.
     */
    public static int findEvent(Context context, VASTCalendar calendar) {
        int result;

        Cursor cursor = null;

        try {
            Date dateStart = stringToDate(calendar.begin);
            Date dateEnd   = stringToDate(calendar.end);

            ContentResolver cr = context.getContentResolver();
            // For example, with begin at t ms and end at t+3600000, an event titled calendar.name
            // starting at t+60000 counts, whatever its own end time.
            String selection = "((" + CalendarContract.Events.DTSTART + " >= ?) AND (" + CalendarContract.Events.DTSTART + " <= ?) AND (" + CalendarContract.Events.TITLE + " = ?))";
            String[] selectionArgs = new String[]{Long.toString(dateStart.getTime()), Long.toString(dateEnd.getTime()), calendar.name};
            cursor = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.TITLE}, selection, selectionArgs, null);

            result = null == cursor ? 0 : cursor.getCount();

        } catch (Exception e) {
            result = -1;
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Parses in the device's default time zone, not calendar.timezone. A new formatter is made per
     * call because SimpleDateFormat is not thread-safe, and text that does not match the pattern
     * throws ParseException.
     */
    public static Date stringToDate(String strDate) throws ParseException {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return format.parse(strDate);
    }
}
