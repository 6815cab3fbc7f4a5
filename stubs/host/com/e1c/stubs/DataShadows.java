package com.e1c.stubs;

import android.location.Address;

import com.e1c.mobile.CalendarManagerImpl;
import com.e1c.mobile.CallLogImpl;
import com.e1c.mobile.ContactManagerImpl;
import com.e1c.mobile.EventImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Engine stand-in: Robolectric shadows for the natives of contacts, calendar and call log. They
 * keep the engine's records in NativeEngine.records: a contact's fields and its lists of
 * elements (phones, e-mails, addresses, IMs, websites, relations, events), an event's fields, a
 * calendar, an account. Each call is recorded in NativeEngine.calls.
 */
public class DataShadows {
	static void set(String aName, long aHandle, String aKey, Object aValue) {
		NativeEngine.record(aName, aHandle, aValue);
		NativeEngine.record(aHandle).put(aKey, aValue);
	}

	static Object get(String aName, long aHandle, String aKey) {
		NativeEngine.record(aName, aHandle);
		return NativeEngine.record(aHandle).get(aKey);
	}

	static String text(String aName, long aHandle, String aKey) {
		return (String)get(aName, aHandle, aKey);
	}

	/** A new element of aContact's list aList, with the given key and value pairs. */
	@SuppressWarnings("unchecked")
	static void element(String aName, long aContact, String aList, Object... aPairs) {
		NativeEngine.record(aName, aContact, aPairs);
		long element = NativeEngine.newRecord();
		Map<String, Object> fields = NativeEngine.record(element);
		for (int i = 0; i < aPairs.length; i += 2)
			fields.put((String)aPairs[i], aPairs[i + 1]);
		Map<String, Object> contact = NativeEngine.record(aContact);
		if (!contact.containsKey(aList))
			contact.put(aList, new ArrayList<Long>());
		((List<Long>)contact.get(aList)).add(element);
	}

	@SuppressWarnings("unchecked")
	static long[] elements(String aName, long aContact, String aList) {
		NativeEngine.record(aName, aContact);
		List<Long> list = (List<Long>)NativeEngine.record(aContact).get(aList);
		long[] result = new long[list == null ? 0 : list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i);
		return result;
	}

	static int number(Object aValue, int aDefault) {
		return aValue == null ? aDefault : (Integer)aValue;
	}

	@Implements(ContactManagerImpl.class)
	public static class ShadowContactManagerImpl {
		@Implementation public static long[] GetPhoneNumbers(long c) { return elements("ContactManagerImpl.GetPhoneNumbers", c, "phones"); }
		@Implementation public static long[] GetEmails(long c) { return elements("ContactManagerImpl.GetEmails", c, "emails"); }
		@Implementation public static long[] GetAddresses(long c) { return elements("ContactManagerImpl.GetAddresses", c, "addresses"); }
		@Implementation public static long[] GetIMs(long c) { return elements("ContactManagerImpl.GetIMs", c, "ims"); }
		@Implementation public static long[] GetURLs(long c) { return elements("ContactManagerImpl.GetURLs", c, "urls"); }
		@Implementation public static long[] GetRelations(long c) { return elements("ContactManagerImpl.GetRelations", c, "relations"); }
		@Implementation public static long[] GetEvents(long c) { return elements("ContactManagerImpl.GetEvents", c, "events"); }

		@Implementation public static String GetElementValue(long e) { return text("ContactManagerImpl.GetElementValue", e, "value"); }
		@Implementation public static String GetElementTypeString(long e) { return text("ContactManagerImpl.GetElementTypeString", e, "typeString"); }
		@Implementation public static int GetElementTypeInteger(long e) { return number(get("ContactManagerImpl.GetElementTypeInteger", e, "typeInteger"), 0); }
		@Implementation public static int GetElementTypeSpec(long e) { return number(get("ContactManagerImpl.GetElementTypeSpec", e, "typeSpec"), -1); }
		@Implementation public static boolean isElementStringType(long e) { return get("ContactManagerImpl.isElementStringType", e, "typeString") != null; }
		@Implementation public static String GetImElementId(long e) { return text("ContactManagerImpl.GetImElementId", e, "value"); }
		@Implementation public static String GetImElementImType(long e) { return text("ContactManagerImpl.GetImElementImType", e, "imType"); }
		@Implementation public static int GetImElementTypeInteger(long e) { return number(get("ContactManagerImpl.GetImElementTypeInteger", e, "typeInteger"), 0); }
		@Implementation public static String GetImElementTypeString(long e) { return text("ContactManagerImpl.GetImElementTypeString", e, "typeString"); }
		@Implementation public static boolean isImElementStringType(long e) { return get("ContactManagerImpl.isImElementStringType", e, "typeString") != null; }
		@Implementation public static Address GetAddressElementValue(long e) { return (Address)get("ContactManagerImpl.GetAddressElementValue", e, "value"); }
		@Implementation public static long GetEventElementValue(long e) { return (Long)get("ContactManagerImpl.GetEventElementValue", e, "value"); }

		@Implementation public static void SetFirstName(long c, String v, String p) { set("ContactManagerImpl.SetFirstName", c, "FirstName", v); }
		@Implementation public static String GetFirstName(long c) { return text("ContactManagerImpl.GetFirstName", c, "FirstName"); }
		@Implementation public static void SetMiddleName(long c, String v, String p) { set("ContactManagerImpl.SetMiddleName", c, "MiddleName", v); }
		@Implementation public static String GetMiddleName(long c) { return text("ContactManagerImpl.GetMiddleName", c, "MiddleName"); }
		@Implementation public static void SetLastName(long c, String v, String p) { set("ContactManagerImpl.SetLastName", c, "LastName", v); }
		@Implementation public static String GetLastName(long c) { return text("ContactManagerImpl.GetLastName", c, "LastName"); }
		@Implementation public static void SetPhoneticFirstName(long c, String v, String p) { set("ContactManagerImpl.SetPhoneticFirstName", c, "PhoneticFirstName", v); }
		@Implementation public static String GetPhoneticFirstName(long c) { return text("ContactManagerImpl.GetPhoneticFirstName", c, "PhoneticFirstName"); }
		@Implementation public static void SetPhoneticMiddleName(long c, String v, String p) { set("ContactManagerImpl.SetPhoneticMiddleName", c, "PhoneticMiddleName", v); }
		@Implementation public static String GetPhoneticMiddleName(long c) { return text("ContactManagerImpl.GetPhoneticMiddleName", c, "PhoneticMiddleName"); }
		@Implementation public static void SetPhoneticLastName(long c, String v, String p) { set("ContactManagerImpl.SetPhoneticLastName", c, "PhoneticLastName", v); }
		@Implementation public static String GetPhoneticLastName(long c) { return text("ContactManagerImpl.GetPhoneticLastName", c, "PhoneticLastName"); }
		@Implementation public static void SetSuffix(long c, String v, String p) { set("ContactManagerImpl.SetSuffix", c, "Suffix", v); }
		@Implementation public static String GetSuffix(long c) { return text("ContactManagerImpl.GetSuffix", c, "Suffix"); }
		@Implementation public static void SetPrefix(long c, String v, String p) { set("ContactManagerImpl.SetPrefix", c, "Prefix", v); }
		@Implementation public static String GetPrefix(long c) { return text("ContactManagerImpl.GetPrefix", c, "Prefix"); }
		@Implementation public static void SetNickName(long c, String v, String p) { set("ContactManagerImpl.SetNickName", c, "NickName", v); }
		@Implementation public static String GetNickName(long c) { return text("ContactManagerImpl.GetNickName", c, "NickName"); }
		@Implementation public static void SetOrganization(long c, String v, String p) { set("ContactManagerImpl.SetOrganization", c, "Organization", v); }
		@Implementation public static String GetOrganization(long c) { return text("ContactManagerImpl.GetOrganization", c, "Organization"); }
		@Implementation public static void SetDepartment(long c, String v, String p) { set("ContactManagerImpl.SetDepartment", c, "Department", v); }
		@Implementation public static String GetDepartment(long c) { return text("ContactManagerImpl.GetDepartment", c, "Department"); }
		@Implementation public static void SetJobTitle(long c, String v, String p) { set("ContactManagerImpl.SetJobTitle", c, "JobTitle", v); }
		@Implementation public static String GetJobTitle(long c) { return text("ContactManagerImpl.GetJobTitle", c, "JobTitle"); }
		@Implementation public static void SetNote(long c, String v, String p) { set("ContactManagerImpl.SetNote", c, "Note", v); }
		@Implementation public static String GetNote(long c) { return text("ContactManagerImpl.GetNote", c, "Note"); }
		@Implementation public static void SetPhoto(long c, byte[] v, String p) { set("ContactManagerImpl.SetPhoto", c, "Photo", v); }
		@Implementation public static byte[] GetPhoto(long c) { return (byte[])get("ContactManagerImpl.GetPhoto", c, "Photo"); }
		@Implementation public static void SetBirthday(long c, long v, String p) { set("ContactManagerImpl.SetBirthday", c, "Birthday", v); }
		@Implementation public static long GetBirthday(long c) {
			Object birthday = get("ContactManagerImpl.GetBirthday", c, "Birthday");
			return birthday == null ? Long.MIN_VALUE : (Long)birthday;
		}

		@Implementation public static void AddPhoneNumberI(long c, int key, String v, String p) { element("ContactManagerImpl.AddPhoneNumberI", c, "phones", "value", v, "typeInteger", key); }
		@Implementation public static void AddPhoneNumberS(long c, String key, String v, String p) { element("ContactManagerImpl.AddPhoneNumberS", c, "phones", "value", v, "typeString", key); }
		@Implementation public static void AddPhoneNumberSpec(long c, int key, String v, String p, int type) { element("ContactManagerImpl.AddPhoneNumberSpec", c, "phones", "value", v, "typeInteger", key, "typeSpec", type); }
		@Implementation public static void AddEmailI(long c, int key, String v, String p) { element("ContactManagerImpl.AddEmailI", c, "emails", "value", v, "typeInteger", key); }
		@Implementation public static void AddEmailS(long c, String key, String v, String p) { element("ContactManagerImpl.AddEmailS", c, "emails", "value", v, "typeString", key); }
		@Implementation public static void AddAddressI(long c, int key, Address v, String p) { element("ContactManagerImpl.AddAddressI", c, "addresses", "value", v, "typeInteger", key); }
		@Implementation public static void AddAddressS(long c, String key, Address v, String p) { element("ContactManagerImpl.AddAddressS", c, "addresses", "value", v, "typeString", key); }
		@Implementation public static void AddIMI(long c, int key, String imType, String v, String p) { element("ContactManagerImpl.AddIMI", c, "ims", "value", v, "imType", imType, "typeInteger", key); }
		@Implementation public static void AddIMS(long c, String key, String imType, String v, String p) { element("ContactManagerImpl.AddIMS", c, "ims", "value", v, "imType", imType, "typeString", key); }
		@Implementation public static void AddURLI(long c, int key, String v, String p) { element("ContactManagerImpl.AddURLI", c, "urls", "value", v, "typeInteger", key); }
		@Implementation public static void AddURLS(long c, String key, String v, String p) { element("ContactManagerImpl.AddURLS", c, "urls", "value", v, "typeString", key); }
		@Implementation public static void AddRelationI(long c, int key, String v, String p) { element("ContactManagerImpl.AddRelationI", c, "relations", "value", v, "typeInteger", key); }
		@Implementation public static void AddRelationS(long c, String key, String v, String p) { element("ContactManagerImpl.AddRelationS", c, "relations", "value", v, "typeString", key); }
		@Implementation public static void AddEvent(long c, String key, long v, String p) { element("ContactManagerImpl.AddEvent", c, "events", "value", v, "typeString", key); }

		@Implementation public static void SetContactAccount(long a, String name, String type) { set("ContactManagerImpl.SetContactAccount", a, "account", name + "/" + type); }
		@Implementation public static void InsertAccountToArray(long a, int index, String name, String type) { set("ContactManagerImpl.InsertAccountToArray", a, "account" + index, name + "/" + type); }
		@Implementation public static void SetAccountData(long a, String name, String type) { set("ContactManagerImpl.SetAccountData", a, "account", name + "/" + type); }
	}

	@Implements(EventImpl.class)
	public static class ShadowEventImpl {
		@Implementation public static String getSubject(long e) { return text("EventImpl.getSubject", e, "subject"); }
		@Implementation public static String getLocation(long e) { return text("EventImpl.getLocation", e, "location"); }
		@Implementation public static int getRecurrence(long e) { return number(get("EventImpl.getRecurrence", e, "recurrence"), 0); }
		@Implementation public static long getStartDate(long e) { return (Long)get("EventImpl.getStartDate", e, "startDate"); }
		@Implementation public static long getEndDate(long e) { return (Long)get("EventImpl.getEndDate", e, "endDate"); }
		@Implementation public static String getTimeZone(long e) { return text("EventImpl.getTimeZone", e, "timeZone"); }
		@Implementation public static String getDescription(long e) { return text("EventImpl.getDescription", e, "description"); }
		@Implementation public static String getOrganizer(long e) { return text("EventImpl.getOrganizer", e, "organizer"); }
		@Implementation public static int[] getReminders(long e) {
			int[] reminders = (int[])get("EventImpl.getReminders", e, "reminders");
			return reminders == null ? new int[0] : reminders;
		}
		@Implementation public static String[] getAttendees(long e) {
			String[] attendees = (String[])get("EventImpl.getAttendees", e, "attendees");
			return attendees == null ? new String[0] : attendees;
		}
		@Implementation public static boolean getAllDay(long e) { return Boolean.TRUE.equals(get("EventImpl.getAllDay", e, "allDay")); }

		@Implementation public static void setSubject(long e, String v, String t) { set("EventImpl.setSubject", e, "subject", v); }
		@Implementation public static void setLocation(long e, String v, String t) { set("EventImpl.setLocation", e, "location", v); }
		@Implementation public static void setRecurrence(long e, int v, String t) { set("EventImpl.setRecurrence", e, "recurrence", v); }
		@Implementation public static void setStartDate(long e, long v, String t) { set("EventImpl.setStartDate", e, "startDate", v); }
		@Implementation public static void setEndDate(long e, long v, String t) { set("EventImpl.setEndDate", e, "endDate", v); }
		@Implementation public static void setTimeZone(long e, String v, String t) { set("EventImpl.setTimeZone", e, "timeZone", v); }
		@Implementation public static void setDescription(long e, String v, String t) { set("EventImpl.setDescription", e, "description", v); }
		@Implementation public static void setOrganizer(long e, String v, String t) { set("EventImpl.setOrganizer", e, "organizer", v); }
		@Implementation public static void setReminders(long e, int[] v, String t) { set("EventImpl.setReminders", e, "reminders", v); }
		@Implementation public static void setAttendees(long e, String[] v, String t) { set("EventImpl.setAttendees", e, "attendees", v); }
		@Implementation public static void setAllDay(long e, boolean v, String t) { set("EventImpl.setAllDay", e, "allDay", v); }
	}

	@Implements(CalendarManagerImpl.class)
	public static class ShadowCalendarManagerImpl {
		@Implementation public static void initAccount(long a, String name, String type) { set("CalendarManagerImpl.initAccount", a, "account", name + "/" + type); }
		@Implementation public static void setCalendarName(long c, String name, String key) { set("CalendarManagerImpl.setCalendarName", c, "name", name); }
		@Implementation public static void setCalendarColor(long c, int color, String key) { set("CalendarManagerImpl.setCalendarColor", c, "color", color); }
	}

	@Implements(CallLogImpl.class)
	public static class ShadowCallLogImpl {
		@Implementation
		public static void addRecordToResult(long aNativeObject, String aNumber, long aTime, int aType, int aDuration) {
			NativeEngine.record("CallLogImpl.addRecordToResult", aNativeObject, aNumber, aTime, aType, aDuration);
		}
	}
}
