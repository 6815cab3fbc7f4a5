/*
 * Converts calendar event recurrence between integer codes used by native code and RRULE strings
 * with a FREQ value, and declares native getters and setters for event fields, each keyed by a
 * native handle. Conversion looks only at the start of a rule, so further parts such as INTERVAL
 * or COUNT are dropped.
 */
package com.e1c.mobile;

public class EventImpl {
	/**
	 * Rule prefixes matched by setRecurrence and produced by getRecurrenceFromInt.
	 */
	private static final String FREQ_EVERY_DAY = "FREQ=DAILY";
	private static final String FREQ_EVERY_WEEK = "FREQ=WEEKLY";
	private static final String FREQ_EVERY_MONTH = "FREQ=MONTHLY";
	private static final String FREQ_EVERY_YEAR = "FREQ=YEARLY";
	
	/**
	 * Integer recurrence codes exchanged with the native getRecurrence and setRecurrence.
	 */
	private static final int ONE_TIME = 0;
	private static final int EVERY_DAY = 1;
	private static final int EVERY_WEEK = 2;
	private static final int EVERY_MONTH = 3;
	private static final int EVERY_YEAR = 4;
	
	/**
	 * Maps true to 1 and false to 0.
	 */
	public static int GetInt(boolean b) {
		return b ? 1 : 0;
	}
	
	/**
	 * ONE_TIME and any unknown code yield null, meaning no rule.
	 */
	public static String getRecurrenceFromInt(int recurrence) {
		String result = null;
		
		switch (recurrence) {
		case EVERY_DAY:
			result = FREQ_EVERY_DAY;
			break;
		case EVERY_WEEK:
			result = FREQ_EVERY_WEEK;
			break;
		case EVERY_MONTH:
			result = FREQ_EVERY_MONTH;
			break;
		case EVERY_YEAR:
			result = FREQ_EVERY_YEAR;
			break;
		}
		
		return result;
	}
	
	/**
	 * Maps an RRULE string to its code by prefix, for example "FREQ=WEEKLY;INTERVAL=2" gives
	 * EVERY_WEEK; null or an unrecognised rule gives ONE_TIME. The code is then passed to the
	 * native overload with the template "rrule".
	 */
	public static void setRecurrence(long native_class, String recurrence) {
		Utils.trace("EventImpl.setRecurrence( " + recurrence + " )");
		
		int intRecurrence = ONE_TIME;
		
		if (recurrence != null) {
			if (recurrence.startsWith(FREQ_EVERY_DAY))
				intRecurrence = EVERY_DAY;
			else if (recurrence.startsWith(FREQ_EVERY_WEEK))
				intRecurrence = EVERY_WEEK;
			else if (recurrence.startsWith(FREQ_EVERY_MONTH))
				intRecurrence = EVERY_MONTH;
			else if (recurrence.startsWith(FREQ_EVERY_YEAR))
				intRecurrence = EVERY_YEAR;
		}
		
		setRecurrence(native_class, intRecurrence, "rrule");
	}
	
	// Methods for getting Event internal attributes
	public static native String getSubject(long native_class);
	public static native String getLocation(long native_class);
	public static native int getRecurrence(long native_class);
	public static native long getStartDate(long native_class);
	public static native long getEndDate(long native_class);
	public static native String getTimeZone(long native_class);
	public static native String getDescription(long native_class);
	public static native String getOrganizer(long native_class);
	public static native int[] getReminders(long native_class);
	public static native String[] getAttendees(long native_class);
	public static native boolean getAllDay(long native_class);		
	
	// Methods for setting Event attributes
	public static native void setSubject(long native_class, String subject, String reccurenceTmpl);
	public static native void setLocation(long native_class, String location, String reccurenceTmpl);
	public static native void setRecurrence(long native_class, int recurrence, String reccurenceTmpl);
	public static native void setStartDate(long native_class, long millis, String reccurenceTmpl);
	public static native void setEndDate(long native_class, long millis, String reccurenceTmpl);
	public static native void setTimeZone(long native_class, String timezone, String reccurenceTmpl);
	public static native void setDescription(long native_class, String description, String reccurenceTmpl);
	public static native void setOrganizer(long native_class, String organizer, String reccurenceTmpl);
	public static native void setReminders(long native_class, int[] reminders, String reccurenceTmpl);
	public static native void setAttendees(long native_class, String[] attendees, String reccurenceTmpl);
	public static native void setAllDay(long native_class, boolean isAllDay, String reccurenceTmpl);
	
}
