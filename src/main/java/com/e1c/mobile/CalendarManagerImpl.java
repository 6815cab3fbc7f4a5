/*
 * Connects native code to the Android calendar content provider. Reads query calendars, events,
 * reminders and attendees through a ContentResolver and push each value into native objects,
 * through the native setters declared at the end of the class and through EventImpl. Writes go the
 * other way: they read an EventImpl object and insert or update provider rows. Every method except
 * getCalendarColumns shares one ContentResolver, cached on first use from the current activity.
 * Times of non-all-day events are kept in UTC in the provider and in the default zone on the
 * native side. Callers size the array for getCalendarAccounts with getCalendarAccountsNum.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.TimeZone;

public class CalendarManagerImpl
{
	private static final int PRIMARY_CALENDAR_ID = 1;
	/**
	 * API level that gates creating, updating and deleting calendars, and the answer of
	 * calendarEditingSupported.
	 */
	private static final int MIN_SDK_VERSION_CALENDAR = 16;
	/**
	 * Serves as account name, account type and calendar name of the device-local account;
	 * comparisons with it ignore case.
	 */
	private static final String ACCOUNT_LOCAL = "LOCAL";
	/**
	 * addEvent compares the parsed id of an inserted event with this value to detect a failed
	 * insert.
	 */
	public static final int ERROR_VALUE = -1;
	
	/**
	 * Filled on the first call to getContentResolver and never cleared here, so later calls reuse
	 * the resolver of whichever activity was current at that first call.
	 */
	static ContentResolver sContentResolver;
	
	/**
	 * The lazy lookup needs UIThread to have a current activity at the first call.
	 */
	public static ContentResolver getContentResolver()
	{
		if (sContentResolver == null)
			sContentResolver = UIThread.getCurActivity().getContentResolver();
		
		return sContentResolver;
	}

    /**
     * Returns the id of the calendar to use by default, as a string. The first pass picks the
     * lowest-id non-local calendar, or the lowest-id calendar if all are local. The second pass
     * can replace that pick with a calendar that has more events. If the provider has no
     * calendars, a black LOCAL calendar is created and its id returned. addCalendar gives null
     * below the minimum API level, so the result can then be null.
     */
    public static String getDefaultCalendar()
    {
    	ContentResolver contentResolver = getContentResolver();
        Cursor calendarCursor = contentResolver.query(
        	CalendarFields.CONTENT_URI,
            new String[] { CalendarFields._ID, CalendarFields.ACCOUNT_TYPE },
            null, null, 
            CalendarFields._ID + " ASC"
        );

        long    calendarID = 0;
        boolean localCalendarSelected = true;

        // Maps each calendar id to whether its account is local; the event pass uses it to skip
        // local calendars.
        HashMap<Long, Boolean> calendarsId = new HashMap<Long, Boolean>();

        if (calendarCursor != null && calendarCursor.getCount() > 0)
        {
	        int idIndex = calendarCursor.getColumnIndex(CalendarFields._ID);
	        int accountTypeIndex = calendarCursor.getColumnIndex(CalendarFields.ACCOUNT_TYPE);

	        calendarCursor.moveToFirst();
            do 
            {
                long    id = calendarCursor.getLong(idIndex);
                // A calendar counts as local when its account type equals LOCAL, ignoring case.
                boolean isLocal = calendarCursor.getString(accountTypeIndex).equalsIgnoreCase(ACCOUNT_LOCAL); 
                calendarsId.put(id, isLocal);
                // Only the first non-local calendar can displace a local pick. The else branch
                // fills the pick only while it is still empty, which makes the lowest id win among
                // local calendars.
                if (!isLocal && localCalendarSelected)
                {
                    localCalendarSelected = false;
                    calendarID = id;
                }
                else if (calendarID == 0)
                    calendarID = id;
            }
            while (calendarCursor.moveToNext());
            calendarCursor.close();
        }
        else if (calendarCursor != null)
            calendarCursor.close();

        // The event pass runs only when at least one calendar was seen; with none, calendarID
        // stays 0 and a calendar is created below.
        if (!calendarsId.isEmpty())
        {
        	Cursor eventCursor = contentResolver.query(
            	EventFields.CONTENT_URI,
            	new String[] { EventFields.CALENDAR_ID },
        		null, null, 
        		EventFields.CALENDAR_ID + " ASC"
        	);
        	
        	if (eventCursor != null)
        	{
        		// Events come sorted by calendar id, so each calendar's events arrive as one
        		// contiguous run. Example: the pick is non-local calendar 5, with events in
        		// calendar 3 (two) then calendar 5 (one). The first event of 3 gives a count of 1,
        		// which is above 0, so 3 becomes the pick with a max of 1. The second event of 3
        		// raises the max to 2. The event of 5 counts 1, not above 2, so 3 is returned.
        		if (eventCursor.getCount() > 0)
                {
                	// eventsCount counts the events of the calendar now passing, eventsCalendarId;
                	// maxEventsCount those of the chosen one.
                	long    eventsCount = 0;
                	long    eventsCalendarId = 0;
                	long    maxEventsCount = 0;
                	int calendarIdIndex = eventCursor.getColumnIndex(EventFields.CALENDAR_ID);

                	eventCursor.moveToFirst();
                    do {
                        long    calendarId = eventCursor.getLong(calendarIdIndex);
                        boolean isLocal = calendarsId.get(calendarId);

                    	// After a non-local calendar has been picked, events of local calendars
                    	// are skipped, so a local calendar cannot take the pick back.
                    	if (localCalendarSelected || !isLocal)
                    	{
                    		// Events of the current pick grow its count directly. A rival wins
                    		// only with strictly more events, so on a tie the earlier pick stays.
                    		if (calendarId == calendarID)
                    			maxEventsCount++;
                    		else
                    		{
                    			// Each calendar's count starts anew at its first event.
                    			eventsCount = (calendarId == eventsCalendarId) ? eventsCount + 1 : 1;
                    			eventsCalendarId = calendarId;
		                    	if (eventsCount > maxEventsCount)
		                        {
		                            calendarID = calendarId;
		                            localCalendarSelected = isLocal;
		                            maxEventsCount = eventsCount;
		                        }
                    		}
                    	}
                    } while (eventCursor.moveToNext());
                }
        		eventCursor.close();
        	}
        }

        // An id of 0 means no calendar rows were found.
        return (calendarID != 0 ? String.valueOf(calendarID) : addCalendar(ACCOUNT_LOCAL, ACCOUNT_LOCAL, ACCOUNT_LOCAL, Color.BLACK));
    }

    /**
     * Fills the native account with the LOCAL name and type.
     */
    public static void getLocalCalendarAccount(long aNativeAccount)
    {
    	initAccount(aNativeAccount, ACCOUNT_LOCAL, ACCOUNT_LOCAL);
    }
    
    /**
     * Returns the number of device accounts, plus one when no account has both name and type equal
     * to LOCAL (ignoring case). The extra slot is for the local account that getCalendarAccounts
     * adds. Example: two accounts, neither local, gives 3. The loop stops at the first local
     * match.
     */
    public static int getCalendarAccountsNum()
    {
    	AccountManager am = AccountManager.get(UIThread.getCurActivity());
    	Account[] accounts = am.getAccounts();
    	boolean localAccountExists = false;
    	for (int i = 0; (i < accounts.length) && !localAccountExists; i++)
    	{
    		localAccountExists = accounts[i].name.equalsIgnoreCase(ACCOUNT_LOCAL) &&
    							 accounts[i].type.equalsIgnoreCase(ACCOUNT_LOCAL);
    	}
    	
    	return localAccountExists ? accounts.length : accounts.length + 1;
    }
    
    /**
     * aNativeAccounts must hold at least as many handles as getCalendarAccountsNum returned.
     * Account i fills slot i. When no local account exists, the LOCAL account fills the slot just
     * past the last device account.
     */
    public static void getCalendarAccounts(long[] aNativeAccounts)
    {
    	AccountManager am = AccountManager.get(UIThread.getCurActivity());

    	Account[] accounts = am.getAccounts();
    	boolean localAccountExists = false;
    	for (int i = 0; i < accounts.length; i++)
    	{
    		final String name = accounts[i].name;
    		final String type = accounts[i].type;

    		// The |= keeps the flag set once any account matched, while the loop still visits
    		// every account.
    		localAccountExists |= name.equalsIgnoreCase(ACCOUNT_LOCAL) && type.equalsIgnoreCase(ACCOUNT_LOCAL);

    		Utils.trace(i + ": name = " + name + "; type = " + type + "; acc = " + Long.toHexString(aNativeAccounts[i]));

    		initAccount(aNativeAccounts[i], name, type);
    	}
    	
    	// This write relies on the array having the extra slot counted by getCalendarAccountsNum.
    	if (!localAccountExists)
    		initAccount(aNativeAccounts[accounts.length], ACCOUNT_LOCAL, ACCOUNT_LOCAL);
    }

    /**
     * Looks up the calendar with the given id. If the row exists, it fills the native calendar's
     * name and color and the native account from the calendar's account name and type. Returns
     * whether the row exists. Each setter gets the provider column name as its key.
     */
    public static boolean getCalendar(String id, long aNativeAccount, long aNativeCalendar)
    {
    	ContentResolver contentResolver = getContentResolver();
    	Cursor cursor = contentResolver.query(
    		CalendarFields.CONTENT_URI,
    		new String[] {
    			CalendarFields.ACCOUNT_NAME,
    			CalendarFields.ACCOUNT_TYPE,
    			CalendarFields.CALENDAR_DISPLAY_NAME,
    			CalendarFields.CALENDAR_COLOR,
    		},
    		CalendarFields._ID + "=?", 
    		new String[] { id }, null
    	);

    	boolean existing = false;
    	if (cursor != null)
    	{
    		// moveToFirst is false on an empty result, so a missing id leaves the native objects
    		// untouched.
    		existing = cursor.moveToFirst();
    		if (existing)
    		{
    			setCalendarName(aNativeCalendar, cursor.getString(cursor.getColumnIndex(CalendarFields.CALENDAR_DISPLAY_NAME)), CalendarFields.CALENDAR_DISPLAY_NAME);
    			setCalendarColor(aNativeCalendar, cursor.getInt(cursor.getColumnIndex(CalendarFields.CALENDAR_COLOR)), CalendarFields.CALENDAR_COLOR);

    			initAccount(aNativeAccount, 
    				cursor.getString(cursor.getColumnIndex(CalendarFields.ACCOUNT_NAME)), 
    				cursor.getString(cursor.getColumnIndex(CalendarFields.ACCOUNT_TYPE))
    			);
    		}
    		cursor.close();
    	}
    	return existing;
    }
    
    /**
     * Returns the ids of calendars whose display name equals aName exactly. A null name drops the
     * selection and so returns all calendars. Returns null, not an empty array, when nothing
     * matches or the query yields no cursor.
     */
    public static String[] findCalendarsByName(String aName)
    {
    	Utils.trace("CalendarManagerImpl.findCalendarsByName( " + aName + " )");
    	
    	ContentResolver contentResolver = getContentResolver();
    	Cursor cursor = contentResolver.query(
    		CalendarFields.CONTENT_URI,
    		new String[] {
    			CalendarFields._ID,
    		},
    		aName != null ? CalendarFields.CALENDAR_DISPLAY_NAME + "=?"
    					  : null, 
    		aName != null ? new String[] { aName } : null,
					  null
    	);

    	String[] calendarsArray = null;
    	
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			final int idIndex = cursor.getColumnIndex(CalendarFields._ID);

    			// The array is sized from the cursor count and then filled row by row.
    			calendarsArray = new String[cursor.getCount()];

    			int i = 0;
    			do
    			{
    				calendarsArray[i++] = String.valueOf(cursor.getLong(idIndex));
    			}
    			while (cursor.moveToNext());        
    		}
    		cursor.close();
    	}

    	return calendarsArray;
    }

    /**
     * aSelection is used as a raw where clause with no arguments; null selects every calendar.
     * Returns null when no row matches.
     */
    public static String[] findCalendarsByQuery(String aSelection)
    {
    	ContentResolver contentResolver = getContentResolver();
    	Cursor cursor = contentResolver.query(
    		CalendarFields.CONTENT_URI,
    		new String[] {
    			CalendarFields._ID,
    		},
    		aSelection, null, null
    	);

    	String[] calendarsArray = null;
    	
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			final int idIndex = cursor.getColumnIndex(CalendarFields._ID);

    			calendarsArray = new String[cursor.getCount()];

    			int i = 0;
    			do
    			{
    				calendarsArray[i++] = String.valueOf(cursor.getLong(idIndex));
    			}
    			while (cursor.moveToNext());        
    		}
    		cursor.close();
    	}

    	return calendarsArray;
    }

    /**
     * Marks a provider URI as a call from a sync adapter for the given account by adding three
     * query parameters. The calendar provider accepts new calendar rows only from such callers,
     * which is why addCalendar inserts through this URI.
     */
    static Uri asSyncAdapter(Uri uri, String account, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarFields.CALLER_IS_SYNCADAPTER,"true")
                .appendQueryParameter(CalendarFields.ACCOUNT_NAME, account)
                .appendQueryParameter(CalendarFields.ACCOUNT_TYPE,accountType).build();
    }

    /**
     * Inserts a calendar owned by the given account, with name used both as internal name and as
     * display name. Returns the new row id as a string. Below the minimum API level it does
     * nothing and returns null.
     */
    public static String addCalendar(String account, String accountType, String name, int aColor)
    {
    	String calendarId = null;
        if (Build.VERSION.SDK_INT >= MIN_SDK_VERSION_CALENDAR)
        {
    		ContentValues values = new ContentValues();
    		values.put(CalendarFields.ACCOUNT_NAME, account);
    		values.put(CalendarFields.ACCOUNT_TYPE, accountType);
    		values.put(CalendarFields.NAME, name);
    		values.put(CalendarFields.CALENDAR_DISPLAY_NAME, name);
    		values.put(CalendarFields.CALENDAR_COLOR, aColor);

    		ContentResolver contentResolver = getContentResolver();
    		long	id = ContentUris.parseId(contentResolver.insert(asSyncAdapter(CalendarFields.CONTENT_URI, account, accountType), values));
    		calendarId = String.valueOf(id);
        }
        return calendarId;
    }
    
    /**
     * Sets the display name and color of the calendar with the given id; below the minimum API
     * level nothing happens. An id that matches no row updates nothing.
     */
    public static void updateCalendar(String id, String aName, int aColor)
    {
        if (Build.VERSION.SDK_INT >= MIN_SDK_VERSION_CALENDAR)
        {
        	ContentValues values = new ContentValues();
        	values.put(CalendarFields.CALENDAR_DISPLAY_NAME, aName);
        	values.put(CalendarFields.CALENDAR_COLOR, aColor);

        	try
        	{
	        	ContentResolver contentResolver = getContentResolver();
	        	contentResolver.update(
	        		CalendarFields.CONTENT_URI,
	        		values,
	        		CalendarFields._ID + "=?", new String[] { id }
	        	);
        	}
        	catch (NullPointerException e)
        	{
        		e.printStackTrace();
        	}
        }
    }

    /**
     * Deletes the calendar row with the given id; below the minimum API level nothing happens. A
     * NullPointerException inside the try is printed and not rethrown.
     */
    public static void deleteCalendar(String id)
    {
        if (Build.VERSION.SDK_INT >= MIN_SDK_VERSION_CALENDAR)
        {
        	try
        	{
        		ContentResolver contentResolver = getContentResolver();
        		contentResolver.delete(
        			CalendarFields.CONTENT_URI,
        			CalendarFields._ID + "=?",
        			new String[] { id }
        		);
        	}
        	catch (NullPointerException e)
        	{
        		e.printStackTrace();
        	}
        }
    }

	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Work with event
	/////////////////////////////////////////////////////////////////////////////////////////////
	
	public static class CalendarFields
	{
		/**
		 * The nested URI is private, yet the outer class reads it, since Java lets an enclosing
		 * class reach private members of its nested classes.
		 */
		private static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/calendars"); 

		public static final String _ID = "_id";
		public static final String ACCOUNT_NAME = "account_name"; 
		public static final String ACCOUNT_TYPE = "account_type";
		public static final String CALENDAR_DISPLAY_NAME = "calendar_displayName";
		public static final String NAME = "name";
		public static final String CALENDAR_COLOR = "calendar_color";
		/**
		 * Query parameter name that asSyncAdapter sets to true.
		 */
		public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
	}

	public static class EventFields
	{
	    /**
	     * Events provider table; DTSTART and DTEND hold epoch milliseconds, and DURATION holds a
	     * duration string that parseDuration reads.
	     */
	    private static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/events"); 
	    
		public static final String _ID = "_id";
		public static final String CALENDAR_ID = "calendar_id";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String EVENT_LOCATION = "eventLocation";
		public static final String DTSTART = "dtstart";
		public static final String DTEND = "dtend";
		public static final String ALL_DAY = "allDay";
		public static final String EVENT_TIMEZONE = "eventTimezone";
		public static final String RRULE = "rrule";
		public static final String ORGANIZER = "organizer";
		public static final String DURATION = "duration";
	}

	public static class ReminderFields
	{
	    /**
	     * Reminders table; each row ties a number of minutes to an event id.
	     */
	    private static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/reminders"); 
	    
		public static final String _ID = "_id";
		public static final String MINUTES = "minutes";
		public static final String EVENT_ID = "event_id";
	}

	public static class AttendeeFields
	{
	    private static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/attendees"); 
	    
		public static final String _ID = "_id";
		public static final String EVENT_ID = "event_id";
		/**
		 * Attendees are named by their email column.
		 */
		public static final String ATTENDEE_NAME = "attendeeEmail";
	}

	/**
	 * Fills the native event and account from the event with the given id and returns whether that
	 * event exists. Reminders, the owning calendar's account and attendees are then read with
	 * further queries, in that order. The account name has to be known before attendees are read,
	 * because it is excluded from them.
	 */
	public static boolean getEvent(String id, long aNativeAccount, long aNativeEvent)
	{
    	ContentResolver	contentResolver = getContentResolver();

    	Cursor	eventCursor = contentResolver.query(
    		EventFields.CONTENT_URI,
    		new String[] {
    			EventFields.CALENDAR_ID,
    			EventFields.TITLE,
    			EventFields.DTSTART,
    			EventFields.DTEND,
    			EventFields.EVENT_LOCATION,
    			EventFields.DESCRIPTION,
    			EventFields.ALL_DAY,
    			EventFields.RRULE,
    			EventFields.ORGANIZER,
    			EventFields.EVENT_TIMEZONE,
    			EventFields.DURATION
    		},
    		EventFields._ID + "=?", new String[] { id }, null);

    	boolean	existing = false;

    	if ((eventCursor != null) && eventCursor.moveToFirst())
    	{
    		existing = true;

    		long calendarId = eventCursor.getLong(eventCursor.getColumnIndex(EventFields.CALENDAR_ID));
  		   
    		EventImpl.setSubject(aNativeEvent, eventCursor.getString(eventCursor.getColumnIndex(EventFields.TITLE)), EventFields.TITLE);

    		boolean	allDay = eventCursor.getInt(eventCursor.getColumnIndex(EventFields.ALL_DAY)) != 0;

    		long start = eventCursor.getLong(eventCursor.getColumnIndex(EventFields.DTSTART));
    		long end   = eventCursor.getLong(eventCursor.getColumnIndex(EventFields.DTEND));
    		String duration = eventCursor.getString(eventCursor.getColumnIndex(EventFields.DURATION));

    		// Rows with a duration (recurring events) get their end from the start plus the
    		// duration. Example: a start of 0 with "P3600S" gives an end of 3,600,000.
    		if (duration != null)
    			end = start + parseDuration(duration);

    		// Non-all-day times are stored in UTC and shown in the device's default zone; all-day
    		// times are passed through unchanged.
    		if (!allDay)
    		{
    			start = convertFromOneTimeZoneToOhter(start, "UTC", TimeZone.getDefault().getID());
    			end   = convertFromOneTimeZoneToOhter(end,   "UTC", TimeZone.getDefault().getID());
    		}

			EventImpl.setStartDate(aNativeEvent, start, EventFields.DTSTART);
    		EventImpl.setEndDate(aNativeEvent, end, EventFields.DTEND);

    		EventImpl.setLocation(aNativeEvent, eventCursor.getString(eventCursor.getColumnIndex(EventFields.EVENT_LOCATION)), EventFields.EVENT_LOCATION);
    		EventImpl.setDescription(aNativeEvent, eventCursor.getString(eventCursor.getColumnIndex(EventFields.DESCRIPTION)), EventFields.DESCRIPTION);
    		EventImpl.setAllDay(aNativeEvent, (eventCursor.getInt(eventCursor.getColumnIndex(EventFields.ALL_DAY)) != 0), EventFields.ALL_DAY);

    		EventImpl.setRecurrence(aNativeEvent, eventCursor.getString(eventCursor.getColumnIndex(EventFields.RRULE)));
    		EventImpl.setOrganizer(aNativeEvent, eventCursor.getString(eventCursor.getColumnIndex(EventFields.ORGANIZER)), EventFields.ORGANIZER);
    		String timezone = eventCursor.getString(eventCursor.getColumnIndex(EventFields.EVENT_TIMEZONE));
    		EventImpl.setTimeZone(aNativeEvent, timezone, EventFields.EVENT_TIMEZONE);

    		// The event cursor is closed here on the found path; the else branch at the bottom
    		// closes it when no row was found.
    		eventCursor.close();
    		
    		Cursor	reminderCursor = contentResolver.query(
    			ReminderFields.CONTENT_URI,
    			new String[] { ReminderFields.MINUTES },
    			ReminderFields.EVENT_ID + "=?", new String[] { id }, null);
    		
    		if (reminderCursor != null)
    		{        
        		if (reminderCursor.moveToFirst())
        		{
	    	    	// Only events with at least one reminder reach setReminders; with none, the
	    	    	// native reminder list is left as it was.
	    	    	int[] reminders = new int[reminderCursor.getCount()];
	    			final int minutesIndex = reminderCursor.getColumnIndex(ReminderFields.MINUTES);
	    			int i = 0;
	    			do
	    			{
	    				reminders[i++] = reminderCursor.getInt(minutesIndex);
	    			}
	    			while (reminderCursor.moveToNext());        
	    			EventImpl.setReminders(aNativeEvent, reminders, ReminderFields.MINUTES);
        		}

    			reminderCursor.close();
    		}
			
			// Starts as an empty string, so the attendee filter below still has a bound argument
			// when the calendar row is missing.
			String accountName = "";
    		Cursor calendarCursor = contentResolver.query(
    			CalendarFields.CONTENT_URI,
    			new String[] { CalendarFields.ACCOUNT_NAME, CalendarFields.ACCOUNT_TYPE },
    			CalendarFields._ID + "=?", 
    			new String[] { String.valueOf(calendarId) }, null
    		);

    		if (calendarCursor != null)
    		{
    			if (calendarCursor.moveToFirst())
    			{
	    			accountName = calendarCursor.getString(calendarCursor.getColumnIndex(CalendarFields.ACCOUNT_NAME));
	    			
	    			initAccount(aNativeAccount, 
	    				accountName, 
	    				calendarCursor.getString(calendarCursor.getColumnIndex(CalendarFields.ACCOUNT_TYPE)));
	       		}
	       		
	    		calendarCursor.close();
    		}
    		
    		{
	    		// Rows whose email equals the calendar's account name are left out, so the account
	    		// owner does not appear among the attendees.
	    		Cursor	attendeeCursor = contentResolver.query(
	    			AttendeeFields.CONTENT_URI,
	    			new String[] { AttendeeFields.ATTENDEE_NAME },
	    			AttendeeFields.EVENT_ID + "=? AND " + AttendeeFields.ATTENDEE_NAME + "<>?", new String[] { id, accountName }, null);

	    		if (attendeeCursor != null)
	    		{
		    		if (attendeeCursor.moveToFirst())
		    		{
		    	    	String[] attendees = new String[attendeeCursor.getCount()];
		    			final int attendeeNameIndex = attendeeCursor.getColumnIndex(AttendeeFields.ATTENDEE_NAME);
		    			int i = 0;
		    			do
		    			{
		    				attendees[i++] = attendeeCursor.getString(attendeeNameIndex);
		    			}
		    			while (attendeeCursor.moveToNext());        
		    			EventImpl.setAttendees(aNativeEvent, attendees, AttendeeFields.ATTENDEE_NAME);
		    		}
	    			attendeeCursor.close();
	    		}
    		}
    	} 
    	else if (eventCursor != null)
    	{
    		eventCursor.close();
    	}

    	return existing;
	}
	
	/**
	 * Parses a duration like "-P1DT2H" into milliseconds, with an optional sign, a P, and
	 * number-letter pairs. Letters W, D, H, M and S set weeks, days, hours, minutes and seconds; T
	 * is skipped. Trace for "-P1DT2H": the factor is -1, days=1, hours=2, and (86400+7200)*-1000 =
	 * -93,600,000. Any other character returns 0, and so does a string without P. Digits left
	 * after the last letter are dropped.
	 */
	private static long parseDuration(String duration) 
	{
		long timeInMillis = 0L;
		int factor = 1;
		int weeks = 0;
		int days = 0;
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		int end = duration.length();
		int start = 0;

		if (end >= 1)
		{
			char c = duration.charAt(start);
			if (c == '-')
			{
				factor = -1;
				start++;
			}
			else if (c == '+')
				start++;

			if (end >= start && duration.charAt(start) == 'P')
			{
				start++;
				int value = 0;
				for (; start < end; start++)
				{
					c = duration.charAt(start);
					// Digits build up a decimal value, which the next unit letter takes and then
					// resets.
					if (c >= '0' && c <= '9')
					{
						value *= 10;
						value += c - '0';
					}
					else if (c == 'W')
					{
						weeks = value;
						value = 0;
					}
					else if (c == 'H')
					{
						hours = value;
						value = 0;
					}
					else if (c == 'M')
					{
						minutes = value;
						value = 0;
					}
					else if (c == 'S')
					{
						seconds = value;
						value = 0;
					}
					else if (c == 'D')
					{
						days = value;
						value = 0;
					}
					else if (c != 'T')
						return timeInMillis;
				}

				// Units are summed as seconds, then scaled by 1000 and the sign.
				long multiplier = factor * 1000;
				timeInMillis = (604800 * weeks + 86400 * days + hours * 3600 + minutes * 60 + seconds) * multiplier;
			}
		}

		return timeInMillis;
	}

    /**
     * Returns the ids of events matching the raw where clause aSelection (null means all), or null
     * when none match.
     */
    public static String[] findEvents(String aSelection)
    {
    	ContentResolver contentResolver = getContentResolver();
    	Cursor cursor = contentResolver.query(
    			EventFields.CONTENT_URI,
    		new String[] {
    			EventFields._ID,
    		},
    		aSelection, null, null
    	);

    	String[] eventsArray = null;
    	
    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    		{
    			final int idIndex = cursor.getColumnIndex(EventFields._ID);

    			eventsArray = new String[cursor.getCount()];

    			int i = 0;
    			do
    			{
    				eventsArray[i++] = String.valueOf(cursor.getLong(idIndex));
    			}
    			while (cursor.moveToNext());        
    		}
    		cursor.close();
    	}

    	return eventsArray;
    }

    /**
     * Falls back to the default zone's id when the event has no zone set.
     */
    public static String getEventTimeZone(long aNativeEvent)
    {
		String timezone = EventImpl.getTimeZone(aNativeEvent);

		// An empty string counts as unset, the same as null.
		if (timezone == null || timezone.length() == 0) 
			timezone = TimeZone.getDefault().getID();

		return timezone;
    }

    public static String getEventRecurrence(long aNativeEvent)
    {
    	// The native side keeps recurrence as an int that EventImpl turns into a rule string;
    	// addEvent and updateEvent treat a null result as a non-recurring event.
    	int recurrenceType = EventImpl.getRecurrence(aNativeEvent);

    	return EventImpl.getRecurrenceFromInt(recurrenceType);
    }

    /**
     * Shifts an instant by the difference of the two zones' offsets, both taken at the source
     * instant. Example: with a default zone of UTC+3, UTC to default gives source -= (0 - 3h),
     * adding 3h; default to UTC subtracts 3h. Java's TimeZone.getTimeZone gives GMT for an unknown
     * id.
     */
    public static long convertFromOneTimeZoneToOhter(long source, String sourceTimeZoneStr, String destTimeZoneStr)
    {
		TimeZone sourceTimeZone = TimeZone.getTimeZone(sourceTimeZoneStr);
		TimeZone destTimeZone = TimeZone.getTimeZone(destTimeZoneStr);

		final long sourceOffset = sourceTimeZone.getOffset(source);
		final long destOffset = destTimeZone.getOffset(source);
		source -= sourceOffset - destOffset;
		return source;
    }

    /**
     * Inserts the native event into calendar aCalendarId, which must parse as a long. Then it
     * inserts one reminder row per reminder value and one attendee row per attendee. Returns the
     * new event id as a string, or null when the insert gave no id.
     */
    public static String addEvent(String aCalendarId, long aNativeEvent)
    {
    	Utils.trace("CalendarManagerImpl.addEvent( " + aCalendarId + " )");
    	
    	ContentResolver	contentResolver = getContentResolver();
    	long			start = EventImpl.getStartDate(aNativeEvent);
    	long			end = EventImpl.getEndDate(aNativeEvent);
    	boolean			allDay= EventImpl.getAllDay(aNativeEvent);

    	// The conversion is the reverse of getEvent's, so a round trip keeps the native times.
    	if (!allDay)
    	{
			end   = convertFromOneTimeZoneToOhter(end,   TimeZone.getDefault().getID(), "UTC");	
			start = convertFromOneTimeZoneToOhter(start, TimeZone.getDefault().getID(), "UTC");
    	}

    	ContentValues	values = new ContentValues();

    	values.put(EventFields.CALENDAR_ID, Long.valueOf(aCalendarId));
    	values.put(EventFields.TITLE, EventImpl.getSubject(aNativeEvent));
    	values.put(EventFields.DTSTART, start);

    	String recurrence = getEventRecurrence(aNativeEvent);
    	// The provider expects a recurring event to have a DURATION and no DTEND, and a single
    	// event the other way round. Example: a 90-minute recurring event is stored as "P5400S".
    	if (recurrence != null)
    	{
    		values.putNull(EventFields.DTEND);
    		long duration = (end - start) / 1000; 
    		values.put(EventFields.DURATION, "P" + duration + "S");
    	}
    	else
    	{
    		values.putNull(EventFields.DURATION);
    		values.put(EventFields.DTEND, end);
    	}

    	values.put(EventFields.EVENT_LOCATION, EventImpl.getLocation(aNativeEvent));
    	values.put(EventFields.DESCRIPTION, EventImpl.getDescription(aNativeEvent));
    	values.put(EventFields.ALL_DAY, EventImpl.GetInt(allDay));
    	values.put(EventFields.RRULE, recurrence);
    	values.put(EventFields.ORGANIZER, EventImpl.getOrganizer(aNativeEvent));

    	String timezone = getEventTimeZone(aNativeEvent);
    	values.put(EventFields.EVENT_TIMEZONE, timezone);

    	long	id = ContentUris.parseId(contentResolver.insert(EventFields.CONTENT_URI, values)); 
    	String eventId;
    	
    	// ContentUris.parseId yields -1 when the returned URI has no last path segment; in that
    	// case no reminders or attendees are written.
    	if (id != ERROR_VALUE)
    	{
    		int[] reminders = EventImpl.getReminders(aNativeEvent);
    		for (int reminderValue : reminders)
    		{
    			// The same ContentValues object is reused, so it is cleared before each child row.
    			values.clear();

    			values.put(ReminderFields.EVENT_ID, id);
    			values.put(ReminderFields.MINUTES, reminderValue);
    			
    			contentResolver.insert(ReminderFields.CONTENT_URI, values); 
    		}

    		String[] attendees = EventImpl.getAttendees(aNativeEvent);
    		for (String attendeeName : attendees)
    		{
    			values.clear();

    			values.put(AttendeeFields.EVENT_ID, id);
    			values.put(AttendeeFields.ATTENDEE_NAME, attendeeName);
    			
    			contentResolver.insert(AttendeeFields.CONTENT_URI, values); 
    		}

    		eventId = String.valueOf(id);
    	}
    	else
    		eventId = null;
    	
    	return eventId;
    }

    /**
     * Rewrites the event with the given id from the native event, using the same field mapping as
     * addEvent; the calendar id is not changed. Reminders and attendees are replaced only when the
     * update touched a row. If the id matches no event, nothing else is written.
     */
    public static void updateEvent(String id, long aNativeEvent)
    {

    	ContentResolver contentResolver = getContentResolver();
   	
    	long start = EventImpl.getStartDate(aNativeEvent);
    	long end   = EventImpl.getEndDate(aNativeEvent);
    	boolean allDay = EventImpl.getAllDay(aNativeEvent);
    	
    	if (!allDay)
    	{
			start = convertFromOneTimeZoneToOhter(start, TimeZone.getDefault().getID(), "UTC");
			end   = convertFromOneTimeZoneToOhter(end,	 TimeZone.getDefault().getID(), "UTC");
    	}
    	
    	ContentValues values = new ContentValues();

    	values.put(EventFields.TITLE, EventImpl.getSubject(aNativeEvent));
    	values.put(EventFields.DTSTART, start);

    	String recurrence = getEventRecurrence(aNativeEvent);
    	if (recurrence != null)
    	{
    		values.putNull(EventFields.DTEND);
    		long duration = (end - start) / 1000; 
    		values.put(EventFields.DURATION, "P" + duration + "S");
    	}
    	else
    	{
    		values.putNull(EventFields.DURATION);
        	values.put(EventFields.DTEND, end);
    	}

    	values.put(EventFields.EVENT_LOCATION, EventImpl.getLocation(aNativeEvent));
    	values.put(EventFields.DESCRIPTION, EventImpl.getDescription(aNativeEvent));
    	values.put(EventFields.ALL_DAY, EventImpl.GetInt(EventImpl.getAllDay(aNativeEvent)));
    	values.put(EventFields.RRULE, getEventRecurrence(aNativeEvent));
    	values.put(EventFields.ORGANIZER, EventImpl.getOrganizer(aNativeEvent));

    	String timezone = getEventTimeZone(aNativeEvent);
       	values.put(EventFields.EVENT_TIMEZONE, timezone);

    	boolean eventExists = (contentResolver.update(
    		EventFields.CONTENT_URI, 
    		values,
			EventFields._ID +"=?", new String[]{ id }) != 0);
    	
    	if (eventExists)
    	{
    		// The old reminders are deleted first, so the reinserted set matches the native list
    		// exactly without duplicates.
    		contentResolver.delete(
        		ReminderFields.CONTENT_URI,
        		ReminderFields.EVENT_ID + "=?", new String[] { id });

    		int[] reminders = EventImpl.getReminders(aNativeEvent);
    		for (int reminderValue : reminders)
    		{
    			values.clear();

    			values.put(ReminderFields.EVENT_ID, Long.valueOf(id));
    			values.put(ReminderFields.MINUTES, reminderValue);
    			
    			contentResolver.insert(ReminderFields.CONTENT_URI, values);
    		}
    		
    		// Attendees are replaced the same way, by delete and then insert.
    		contentResolver.delete(
        		AttendeeFields.CONTENT_URI,
        		AttendeeFields.EVENT_ID + "=?", new String[] { id });

    		String[] attendees = EventImpl.getAttendees(aNativeEvent);
    		for (String attendeeName : attendees)
    		{
    			values.clear();

    			values.put(AttendeeFields.EVENT_ID, Long.valueOf(id));
    			values.put(AttendeeFields.ATTENDEE_NAME, attendeeName);
    			
    			contentResolver.insert(AttendeeFields.CONTENT_URI, values);
    		}
    	}
    }
    
    /**
     * Deletes the event and then its reminders and attendees; the three deletes share one argument
     * array holding the id.
     */
    public static void deleteEvent(String id)
    {
        String[] selArgs = new String[] { id };
        
        ContentResolver contentResolver = getContentResolver();
        contentResolver.delete(
        	EventFields.CONTENT_URI,
        	EventFields._ID + "=?",
        	selArgs
        );
        contentResolver.delete(
        	ReminderFields.CONTENT_URI,
        	ReminderFields.EVENT_ID + "=?",
        	selArgs
        );
        contentResolver.delete(
        	AttendeeFields.CONTENT_URI,
        	AttendeeFields.EVENT_ID + "=?",
        	selArgs
        );
    }
    
    /**
     * Returns the id of the calendar that holds the event, as a string, or null when the event is
     * not found.
     */
    public static String getEventCalendar(String aId)
    {
    	String calendarId = null;

    	ContentResolver contentResolver = getContentResolver();
    	Cursor cursor = contentResolver.query(
    			EventFields.CONTENT_URI,
    		new String[] {
    			EventFields.CALENDAR_ID,
    		},
    		EventFields._ID + "=?", new String[] { aId }, null
    	);

    	if (cursor != null)
    	{
    		if (cursor.moveToFirst())
    					calendarId = String.valueOf(cursor.getLong(cursor.getColumnIndex(EventFields.CALENDAR_ID)));
    		
    	    cursor.close();
    	}

    	return calendarId;
    }

    /**
     * Same API gate that addCalendar, updateCalendar and deleteCalendar check.
     */
    public static boolean calendarEditingSupported()
    {
		return Build.VERSION.SDK_INT >= MIN_SDK_VERSION_CALENDAR;
    }

    /**
     * Native setters fill the native object named by the handle. The callers here pass the
     * provider column name as the key.
     */
    public static native void  initAccount(long account, String name, String type); 
    public static native void  setCalendarName(long calendar, String name, String key); 
    public static native void  setCalendarColor(long calendar, int color, String key); 

    /**
     * Writes every column of every calendar row to the trace, as name and value pairs. It uses the
     * given context rather than the cached resolver.
     */
    public static void getCalendarColumns(Context context)
    {
      	ContentResolver contentResolver = context.getContentResolver();
    	Cursor calendarCursor = contentResolver.query(CalendarFields.CONTENT_URI, null, null, null, null);
    	
    	if (calendarCursor != null)
    	{
    		if (calendarCursor.moveToFirst())
        	do 
        	{
                // The header is printed once per calendar row, separating the rows in the trace.
                Utils.trace("===== Calendar Columns =====");
            	for(int i = 0; i < calendarCursor.getColumnCount(); i++)
            	{
                    String s = String.format("%s: %s", calendarCursor.getColumnName(i), calendarCursor.getString(i));
                    Utils.trace(s);
            	}
            }
            while (calendarCursor.moveToNext());
        	calendarCursor.close();
    	}
    }
}
