/*
 * Tests ContactManagerImpl over the contacts provider that Robolectric supplies. It covers listing
 * accounts, adding a contact built through the engine's setters, reading it back field by field,
 * reading a raw relation row, updating, the engine's like and not-like searches, and deleting. The
 * contact helper builds the engine record through the same static setters the engine calls. list
 * flattens a record's list of element records into "value/type" text. Each test starts the app
 * before it runs and stops the phone after.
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
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Address;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.Data;

import com.e1c.stubs.NativeEngine;
import com.e1c.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactManagerImplTest {
	Phone mPhone = new Phone();

	@Before
	public void start() {
		mPhone.startApp();
	}

	@After
	public void stop() {
		mPhone.stop();
	}

	static Map<String, Object> fields(long aHandle) {
		return NativeEngine.record(aHandle);
	}

	/** The values of a contact record's list aList, each as value/type. */
	@SuppressWarnings("unchecked")
	static String list(long aContact, String aList) {
		StringBuilder s = new StringBuilder();
		// Each list entry is the handle of another engine record, so that record's fields are
		// looked up in turn.
		for (long element : (List<Long>)fields(aContact).get(aList)) {
			Map<String, Object> e = fields(element);
			// A custom label wins: typeString is used when it is present, otherwise typeInteger,
			// giving "Dacha" in one case and 1 in the other.
			Object type = e.containsKey("typeString") ? e.get("typeString") : e.get("typeInteger");
			s.append(e.get("value")).append('/').append(type).append(' ');
		}
		return s.toString().trim();
	}

	/** An engine record for Ivan, filled through the engine's natives as the engine does. */
	static long ivan() {
		long c = NativeEngine.newRecord();
		ContactManagerImpl.SetFirstName(c, "Ivan", "");
		ContactManagerImpl.SetLastName(c, "Petrov", "");
		ContactManagerImpl.SetNickName(c, "Vanya", "");
		ContactManagerImpl.SetOrganization(c, "Firm", "");
		ContactManagerImpl.SetJobTitle(c, "Engineer", "");
		ContactManagerImpl.SetNote(c, "met at work", "");
		ContactManagerImpl.SetPhoto(c, new byte[] {1, 2, 3, 4}, "");
		ContactManagerImpl.SetBirthday(c, 421977600000L, "");
		ContactManagerImpl.AddPhoneNumberI(c, 1, "+7 900 100", "");
		ContactManagerImpl.AddPhoneNumberS(c, "Dacha", "+7 900 200", "");
		ContactManagerImpl.AddEmailI(c, 1, "ivan@home.example", "");
		Address address = new Address(Locale.getDefault());
		address.setLocality("Moscow");
		address.setThoroughfare("Tverskaya 1");
		ContactManagerImpl.AddAddressI(c, 1, address, "");
		ContactManagerImpl.AddIMI(c, 1, "Skype", "ivan.p", "");
		ContactManagerImpl.AddURLI(c, 1, "https://ivan.example", "");
		ContactManagerImpl.AddRelationS(c, "Mentor", "Sergey", "");
		// Two events: the query in the test later shows that one date is stored without a time and
		// the other keeps its time.
		ContactManagerImpl.AddEvent(c, "Anniversary", 1119052800000L, "");
		ContactManagerImpl.AddEvent(c, "Exam", 1283344200000L, "");
		return c;
	}

	@Test
	public void accountsAddReadUpdateFindAndDelete() {
		AccountManager accounts = AccountManager.get(mPhone.running(FormImpl.class));
		shadowOf(accounts).addAccount(new Account("ivan@mail.example", "com.example"));
		long array = NativeEngine.newRecord();
		ContactManagerImpl.getContactAccounts(array);
		assertEquals("ivan@mail.example/com.example", fields(array).get("account0"));
		// The local account comes after the ones in the account manager, under the names account0
		// and account1 in the array record.
		assertEquals("localNameAccount/localTypeAccount", fields(array).get("account1"));

		assertEquals(0, ContactManagerImpl.getContactsCount());
		// addContact returns the new raw contact id, which every later read, update and delete
		// uses.
		long id = ContactManagerImpl.addContact(ivan(), "localNameAccount", "localTypeAccount");
		assertEquals(1, ContactManagerImpl.getContactsCount());
		long account = NativeEngine.newRecord();
		ContactManagerImpl.getContactAccount(account, id);
		assertEquals("localNameAccount/localTypeAccount", fields(account).get("account"));

		long read = NativeEngine.newRecord();
		assertTrue(ContactManagerImpl.getContactData(read, id));
		assertEquals("Ivan", fields(read).get("FirstName"));
		assertEquals("Petrov", fields(read).get("LastName"));
		assertEquals("Vanya", fields(read).get("NickName"));
		assertEquals("Firm", fields(read).get("Organization"));
		assertEquals("Engineer", fields(read).get("JobTitle"));
		assertEquals("met at work", fields(read).get("Note"));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[])fields(read).get("Photo"));
		assertEquals(421977600000L, fields(read).get("Birthday"));
		assertEquals("+7 900 100/1 +7 900 200/Dacha", list(read, "phones"));
		assertEquals("ivan@home.example/1", list(read, "emails"));
		assertEquals("ivan.p/1", list(read, "ims"));
		// The IM protocol given as "Skype" reads back as "SKYPE".
		assertEquals("SKYPE", fields((Long)((List<?>)fields(read).get("ims")).get(0)).get("imType"));
		assertEquals("https://ivan.example/1", list(read, "urls"));
		assertEquals("Sergey/Mentor", list(read, "relations"));
		Address address = (Address)fields((Long)((List<?>)fields(read).get("addresses")).get(0)).get("value");
		assertEquals("Moscow", address.getLocality());
		assertEquals("Tverskaya 1", address.getThoroughfare());
		// Dates at midnight are stored without a time.
		StringBuilder dates = new StringBuilder();
		// Event rows are read straight from the Data table for this raw contact, ordered by row
		// id, so the dates come back in the order they were added.
		try (Cursor events = mPhone.running(FormImpl.class).getContentResolver().query(Data.CONTENT_URI, new String[] {Event.START_DATE},
				Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", new String[] {"" + id, Event.CONTENT_ITEM_TYPE}, Data._ID)) {
			while (events.moveToNext())
				dates.append(events.getString(0)).append(';');
		}
		// The birthday is stored as an event row too, so three dates appear; only the second added
		// event keeps a time, 12:30:00.
		assertEquals("1983-05-17;2005-06-18;2010-09-01 12:30:00;", dates.toString());

		// A referred-by relation, which has no label, reads as "Other".
		ContentValues referrer = new ContentValues();
		referrer.put(Data.RAW_CONTACT_ID, id);
		referrer.put(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
		referrer.put(Relation.NAME, "Oleg");
		referrer.put(Relation.TYPE, Relation.TYPE_REFERRED_BY);
		// The row is written directly through the content resolver, not through
		// ContactManagerImpl, to test how a type that ContactManagerImpl never writes is read.
		mPhone.running(FormImpl.class).getContentResolver().insert(Data.CONTENT_URI, referrer);
		long referred = NativeEngine.newRecord();
		assertTrue(ContactManagerImpl.getContactData(referred, id));
		// The relation with no label shows its raw type, 14, instead of a label.
		assertEquals("Sergey/Mentor Oleg/14", list(referred, "relations"));

		// An update replaces the contact's old data.
		long update = NativeEngine.newRecord();
		ContactManagerImpl.SetFirstName(update, "Pyotr", "");
		ContactManagerImpl.AddPhoneNumberI(update, 2, "+7 900 300", "");
		// The update record sets only a first name and one phone; everything else, the photo
		// included, is gone afterwards.
		ContactManagerImpl.updateContact(update, id);
		long again = NativeEngine.newRecord();
		assertTrue(ContactManagerImpl.getContactData(again, id));
		assertEquals("Pyotr", fields(again).get("FirstName"));
		assertNull(fields(again).get("Photo"));
		assertEquals("+7 900 300/2", list(again, "phones"));

		// The engine's like and not-like selections, built from the field codes.
		long other = ContactManagerImpl.addContact(ivan(), "localNameAccount", "localTypeAccount");
		// getFieldName(14) gives the column that the engine's field code 14 maps to, combined here
		// with the phone MIME type.
		String phone = "mimetype='vnd.android.cursor.item/phone_v2' AND " + ContactManagerImpl.getFieldName(14);
		assertEquals(6, ContactManagerImpl.getGroupCode(14));
		assertEquals(7, ContactManagerImpl.getListCode(14));
		assertEquals(6, ContactManagerImpl.getListCode(0));
		assertArrayEquals(new long[] {id, other}, ContactManagerImpl.doFindQuery(phone + " LIKE '+7 900%'", null));
		// The second selection excludes matches. Both contacts have numbers starting with "+7
		// 900", but after the update id's only phone is "+7 900 300", which ends in 300, so only
		// other remains.
		assertArrayEquals(new long[] {other}, ContactManagerImpl.doFindQuery(phone + " LIKE '+7 900%'", phone + " LIKE '%300'"));
		// Custom-labelled phones are stored with the provider's custom type.
		String custom = "mimetype='vnd.android.cursor.item/phone_v2' AND data2=" + ContactManagerImpl.convertTypeToDB(5, 0);
		// Only other has a custom-labelled phone, the one labelled Dacha, since id's updated phone
		// has type 2. convertTypeToDB(5, 0) gives the stored type value to match.
		assertArrayEquals(new long[] {other}, ContactManagerImpl.doFindQuery(custom, null));
		// A selection the provider rejects yields null instead of an exception.
		assertNull(ContactManagerImpl.doFindQuery("no_such_column=1", null));

		ContactManagerImpl.deleteContact(id);
		// Deleting leaves only other, so the count drops from 2 to 1.
		assertEquals(1, ContactManagerImpl.getContactsCount());
		assertFalse(ContactManagerImpl.getContactData(NativeEngine.newRecord(), id));
	}
}
