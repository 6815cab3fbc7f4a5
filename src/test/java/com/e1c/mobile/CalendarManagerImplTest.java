/*
 * Checks CalendarManagerImpl against the calendar and account providers that Robolectric supplies.
 * It covers accounts, the choice of default calendar, adding, reading, finding, updating and
 * deleting calendars, and event round trips. Engine records are made by NativeEngine.newRecord and
 * filled by the Impl's static calls, and fields reads back what was stored under each name. A test
 * therefore writes through the EventImpl setters and reads through the getters into fresh records.
 * Each test starts the app before it runs and stops the phone after.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Color;

import com.e1c.stubs.NativeEngine;
import com.e1c.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarManagerImplTest {
	Phone mPhone = new Phone();

	@Before
	public void start() {
		mPhone.startApp();
	}

	@After
	public void stop() {
		mPhone.stop();
	}

	/**
	 * The map of values written into the engine record with this handle, keyed by field name.
	 */
	static Map<String, Object> fields(long aHandle) {
		return NativeEngine.record(aHandle);
	}

	@Test
	public void accountsDefaultCalendarAndCalendars() {
		shadowOf(AccountManager.get(mPhone.running(FormImpl.class))).addAccount(new Account("ivan@mail.example", "com.example"));
		// Two accounts: the one just added plus the local one, which comes last in the list below.
		assertEquals(2, CalendarManagerImpl.getCalendarAccountsNum());
		long[] accounts = {NativeEngine.newRecord(), NativeEngine.newRecord()};
		CalendarManagerImpl.getCalendarAccounts(accounts);
		assertEquals("ivan@mail.example/com.example", fields(accounts[0]).get("account"));
		assertEquals("LOCAL/LOCAL", fields(accounts[1]).get("account"));

		// With no calendar on the phone, the default one is made in the local account.
		String local = CalendarManagerImpl.getDefaultCalendar();
		// getCalendar fills both the account record and the calendar record, and it returns true
		// when the id is found.
		long account = NativeEngine.newRecord();
		long calendar = NativeEngine.newRecord();
		assertTrue(CalendarManagerImpl.getCalendar(local, account, calendar));
		assertEquals("LOCAL/LOCAL", fields(account).get("account"));

		// An account's calendar is preferred to the local one.
		String work = CalendarManagerImpl.addCalendar("ivan@mail.example", "com.example", "Work", Color.BLUE);
		// Once a calendar exists in the added account, getDefaultCalendar returns it instead of
		// the local one.
		assertEquals(work, CalendarManagerImpl.getDefaultCalendar());
		assertTrue(CalendarManagerImpl.getCalendar(work, account, calendar));
		assertEquals("Work", fields(calendar).get("name"));
		assertEquals(Color.BLUE, fields(calendar).get("color"));
		assertEquals("ivan@mail.example/com.example", fields(account).get("account"));
		assertArrayEquals(new String[] {work}, CalendarManagerImpl.findCalendarsByName("Work"));
		// A null name matches every calendar, in the order the calendars were added.
		assertArrayEquals(new String[] {local, work}, CalendarManagerImpl.findCalendarsByName(null));
		assertArrayEquals(new String[] {local}, CalendarManagerImpl.findCalendarsByQuery("account_type='LOCAL'"));
		// No match gives null rather than an empty array.
		assertNull(CalendarManagerImpl.findCalendarsByName("Nothing"));

		CalendarManagerImpl.updateCalendar(work, "Job", Color.RED);
		CalendarManagerImpl.getCalendar(work, account, calendar);
		assertEquals("Job", fields(calendar).get("name"));
		assertEquals(Color.RED, fields(calendar).get("color"));
		CalendarManagerImpl.deleteCalendar(work);
		// After the delete, getCalendar returns false for the old id.
		assertFalse(CalendarManagerImpl.getCalendar(work, account, calendar));

		// The calendar with the most events is the default, however many the others hold together.
		String[] calendars = {
			CalendarManagerImpl.addCalendar("ivan@mail.example", "com.example", "Home", Color.GREEN),
			CalendarManagerImpl.addCalendar("ivan@mail.example", "com.example", "Trips", Color.YELLOW),
			CalendarManagerImpl.addCalendar("ivan@mail.example", "com.example", "Sport", Color.CYAN)};
		// Events per calendar: Home gets 3, while Trips and Sport get 2 each. Home wins with 3
		// even though the other two hold 4 together.
		int[] events = {3, 2, 2};
		for (int c = 0; c < calendars.length; c++) {
			for (int i = 0; i < events[c]; i++) {
				long event = NativeEngine.newRecord();
				// Each event lasts one hour: 1700003600000 - 1700000000000 = 3600000 ms.
				EventImpl.setStartDate(event, 1700000000000L, "");
				EventImpl.setEndDate(event, 1700003600000L, "");
				CalendarManagerImpl.addEvent(calendars[c], event);
			}
		}
		assertEquals(calendars[0], CalendarManagerImpl.getDefaultCalendar());
	}

	@Test
	public void eventsAddReadFindUpdateAndDelete() {
		// On a fresh phone the default calendar is the local one, as the account assertion below
		// confirms.
		String calendar = CalendarManagerImpl.getDefaultCalendar();
		long event = NativeEngine.newRecord();
		EventImpl.setSubject(event, "Planning", "");
		EventImpl.setLocation(event, "Room 5", "");
		EventImpl.setDescription(event, "Quarter plan", "");
		EventImpl.setStartDate(event, 1700000000000L, "");
		EventImpl.setEndDate(event, 1700003600000L, "");
		EventImpl.setTimeZone(event, "Europe/Moscow", "");
		EventImpl.setAllDay(event, false, "");
		EventImpl.setReminders(event, new int[] {15, 60}, "");
		EventImpl.setAttendees(event, new String[] {"anna@mail.example"}, "");
		// addEvent returns the new event's id, which every later read, find and delete uses.
		String id = CalendarManagerImpl.addEvent(calendar, event);

		long read = NativeEngine.newRecord();
		long account = NativeEngine.newRecord();
		// getEvent fills read with the event's fields and fills account with the account of the
		// event's calendar.
		assertTrue(CalendarManagerImpl.getEvent(id, account, read));
		assertEquals("Planning", fields(read).get("subject"));
		assertEquals("Room 5", fields(read).get("location"));
		assertEquals("Quarter plan", fields(read).get("description"));
		assertEquals(1700000000000L, fields(read).get("startDate"));
		assertEquals(1700003600000L, fields(read).get("endDate"));
		assertEquals("Europe/Moscow", fields(read).get("timeZone"));
		assertEquals(false, fields(read).get("allDay"));
		assertArrayEquals(new int[] {15, 60}, (int[])fields(read).get("reminders"));
		assertArrayEquals(new String[] {"anna@mail.example"}, (String[])fields(read).get("attendees"));
		assertEquals("LOCAL/LOCAL", fields(account).get("account"));
		assertEquals(calendar, CalendarManagerImpl.getEventCalendar(id));
		// findEvents takes a raw selection over the provider's event columns, here the title
		// column.
		assertArrayEquals(new String[] {id}, CalendarManagerImpl.findEvents("title='Planning'"));

		// A repeating all-day event keeps its rule and its duration.
		long update = NativeEngine.newRecord();
		EventImpl.setSubject(update, "Standup", "");
		EventImpl.setStartDate(update, 1700000000000L, "");
		// End minus start is 86400000 ms, which is one day; the all-day event must keep this span
		// after the update.
		EventImpl.setEndDate(update, 1700086400000L, "");
		EventImpl.setAllDay(update, true, "");
		EventImpl.setRecurrence(update, "FREQ=DAILY");
		EventImpl.setReminders(update, new int[] {5}, "");
		// The update record holds no location, description or zone, so the reads below check only
		// what the update sets and what fills the gaps.
		CalendarManagerImpl.updateEvent(id, update);
		long again = NativeEngine.newRecord();
		assertTrue(CalendarManagerImpl.getEvent(id, account, again));
		assertEquals("Standup", fields(again).get("subject"));
		assertEquals(true, fields(again).get("allDay"));
		assertEquals(1700000000000L, fields(again).get("startDate"));
		assertEquals(1700086400000L, fields(again).get("endDate"));
		// The recurrence read back must equal the one stored in the update record; it is compared
		// against that stored value, not against the literal rule.
		assertEquals(fields(update).get("recurrence"), fields(again).get("recurrence"));
		// With no zone given, the event is kept in the phone's zone, by its id.
		assertEquals(TimeZone.getDefault().getID(), fields(again).get("timeZone"));
		// The update replaces the reminders: of 15 and 60, only 5 is left.
		assertArrayEquals(new int[] {5}, (int[])fields(again).get("reminders"));

		CalendarManagerImpl.deleteEvent(id);
		// After the delete, the lookup fails and returns false.
		assertFalse(CalendarManagerImpl.getEvent(id, account, NativeEngine.newRecord()));
	}
}
