package com.e1c.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Device stand-ins: the phone's contacts, calendar and call-log providers, which Robolectric does
 * not have. Each keeps its tables in an SQLite database, with the columns the app uses, and runs
 * the selections it is given as SQL. A URI names a table by its first path segment, and a row by
 * an id after it.
 */
public class PhoneProviders {
	/** The databases of the run's providers; the next run closes them. */
	static final List<SQLiteDatabase> sDatabases = new ArrayList<SQLiteDatabase>();

	/** Registers the three providers for this run, empty. */
	public static void register() {
		for (SQLiteDatabase db : sDatabases)
			db.close();
		sDatabases.clear();
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		Robolectric.buildContentProvider(Calendar.class).create("com.android.calendar");
		Robolectric.buildContentProvider(CallLog.class).create("call_log");
	}

	/** A provider over SQLite tables. */
	public abstract static class Tables extends ContentProvider {
		SQLiteDatabase mDb;

		/** The statements that make the tables. */
		abstract String[] schema();

		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			sDatabases.add(mDb);
			for (String sql : schema())
				mDb.execSQL(sql);
			return true;
		}

		String table(Uri aUri) {
			return aUri.getPathSegments().get(0);
		}

		/** The selection, narrowed to the row whose id the URI names. */
		String where(Uri aUri, String aSelection) {
			if (aUri.getPathSegments().size() < 2)
				return aSelection;
			String id = "_id=" + ContentUris.parseId(aUri);
			return aSelection == null ? id : "(" + aSelection + ") AND " + id;
		}

		@Override
		public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aArgs, String aSortOrder) {
			// No permission is checked here, while the phone's providers throw SecurityException
			// to a caller without the read or write permission.
			return mDb.query(table(aUri), aProjection, where(aUri, aSelection), aArgs, null, null, aSortOrder);
		}

		@Override
		public Uri insert(Uri aUri, ContentValues aValues) {
			long id = mDb.insertOrThrow(table(aUri), null, aValues);
			return ContentUris.withAppendedId(aUri.buildUpon().clearQuery().build(), id);
		}

		@Override
		public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArgs) {
			return mDb.update(table(aUri), aValues, where(aUri, aSelection), aArgs);
		}

		@Override
		public int delete(Uri aUri, String aSelection, String[] aArgs) {
			return mDb.delete(table(aUri), where(aUri, aSelection), aArgs);
		}

		@Override
		public String getType(Uri aUri) {
			// The phone's providers give each URI's MIME type here; this stub gives null for every
			// URI.
			return null;
		}
	}

	/**
	 * Raw contacts and their data rows; a raw contact's display photo is its photo row's bytes.
	 * There are no aggregate contacts, so none has a photo.
	 */
	public static class Contacts extends Tables {
		@Override
		String[] schema() {
			StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, photo_id INTEGER");
			for (int i = 1; i <= 15; i++)
				data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
			return new String[] {
				"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, "
					+ "aggregation_mode INTEGER, deleted INTEGER NOT NULL DEFAULT 0)",
				data.append(")").toString(),
			};
		}

		@Override
		public int delete(Uri aUri, String aSelection, String[] aArgs) {
			// The phone's contacts provider only marks a raw contact deleted unless a sync adapter
			// asks; this stub removes its row and its data rows.
			if (table(aUri).equals("raw_contacts"))
				mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + aSelection + ")", aArgs);
			return super.delete(aUri, aSelection, aArgs);
		}

		@Override
		public AssetFileDescriptor openAssetFile(Uri aUri, String aMode) throws FileNotFoundException {
			if (!table(aUri).equals("raw_contacts"))
				throw new FileNotFoundException(aUri.toString());
			String id = aUri.getPathSegments().get(1);
			try (Cursor cursor = mDb.query("data", new String[] {"data15"},
					"raw_contact_id=? AND mimetype='vnd.android.cursor.item/photo'", new String[] {id}, null, null, null)) {
				if (!cursor.moveToFirst() || cursor.isNull(0))
					throw new FileNotFoundException(aUri.toString());
				File file = File.createTempFile("photo", ".jpg");
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(cursor.getBlob(0));
				}
				return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
		}
	}

	/** Calendars, their events, and the events' reminders and attendees. */
	public static class Calendar extends Tables {
		@Override
		String[] schema() {
			return new String[] {
				"CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, name TEXT, "
					+ "calendar_displayName TEXT, calendar_color INTEGER)",
				"CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, "
					+ "eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventTimezone TEXT, rrule TEXT, "
					+ "organizer TEXT, duration TEXT)",
				"CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER)",
				"CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeEmail TEXT)",
			};
		}
	}

	/** The calls the phone made, took and missed. */
	public static class CallLog extends Tables {
		@Override
		String[] schema() {
			return new String[] {
				"CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, duration INTEGER, "
					+ "logtype INTEGER)",
			};
		}
	}
}
