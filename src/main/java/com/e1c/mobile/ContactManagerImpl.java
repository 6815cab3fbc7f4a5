/*
 * Bridges a native contact object, reached through long handles, and the Android contacts
 * provider. On read, getContactData queries every supported data row of one raw contact, sorted by
 * MIME type, and hands each row to the handler registered for that type in fillDataMethods. The
 * handler turns provider type codes into table indexes through ConvertTypeFromDB and pushes values
 * into the native object through the Set and Add natives. On write, addContact creates a raw
 * contact and updateContact deletes its supported rows, and then both call SaveContactData.
 * SaveContactData pulls values back through the Get natives, turns indexes into provider codes
 * with ConvertTypeToDB and inserts them all in one batch. The type tables, MIME_TYPES and
 * CONTACT_DATA_FIELDS serve both directions, so an index names the same slot when read and when
 * written.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Silences the lint warning about SimpleDateFormat built without an explicit locale, which the
 * date helpers below do.
 */
@SuppressLint("SimpleDateFormat")
public class ContactManagerImpl {
    /**
     * Filled by getContentResolver on first use and then reused by every query and batch;
     * openDisplayPhoto asks the current activity directly instead.
     */
    private static ContentResolver sContentResolver;
    
    /**
     * Returned by ConvertTypeFromDB for a row stored under the provider's custom type with a
     * free-form label; readers then pass the label text instead of an index.
     */
    private static final int TYPE_CUSTOM = -1;
    /**
     * Index of the iPhone slot in phoneNumbersTypes. That slot holds Phone.TYPE_CUSTOM, so only
     * the label below tells it apart on read.
     */
    private static final int PHONE_NUMBER_TYPE_IPHONE = 5;
    /**
     * Written as the label of the iPhone slot and matched case-sensitively by ConvertTypeFromDB.
     */
    private static final String PHONE_NUMBER_LABEL_IPHONE = "IPhone";
    /**
     * Returned by ConvertTypeFromDB when a non-custom provider type has no slot in the table; the
     * phone and relation readers give it their own branches.
     */
    private static final int TYPE_UNREGISTERED = -111;
    /**
     * Index 0 of every type table. Its value 0 is also the provider's custom type code, so an
     * undefined type is stored as custom plus the marker label below.
     */
    private static final int TYPE_UNDEFINED_INTEGER = 0;
    /**
     * Label that marks a custom-typed row as the undefined slot; ConvertTypeFromDB maps it back to
     * index 0.
     */
    private static final String TYPE_UNDEFINED_STRING = "TypeUndefined";

    /**
     * Pseudo-account that getContactAccounts appends after the device accounts and that
     * getLocalContactAccount reports on its own.
     */
    private static final String ACCOUNT_LOCAL_NAME = "localNameAccount";
    private static final String ACCOUNT_LOCAL_TYPE = "localTypeAccount";
    
    /**
     * Group codes from 6 upward are repeating lists such as phones and emails; codes 0 to 5 are
     * single-valued parts of the contact.
     */
    private static final int FIRST_LIST = 6;
    /**
     * Number of groups, matching the 13 entries of MIME_TYPES; createFindQuery sizes its array
     * from it.
     */
    private static final int GROUPS_COUNT = 13;
    
    /**
     * Pairs a provider data column with the group code of the MIME type it belongs to; a field
     * code is the position of a ContactField in CONTACT_DATA_FIELDS.
     */
    static class ContactField
    {
        public ContactField(String name, int groupCode)
        {
            this.name = name;
            this.groupCode = groupCode;
        }
        public String name;
        public int groupCode;
    }

    // groupCode is the index of the field's MIME type in MIME_TYPES
    private static final ContactField[] CONTACT_DATA_FIELDS = new ContactField[]{
        new ContactField(StructuredName.GIVEN_NAME, 0),
        new ContactField(StructuredName.MIDDLE_NAME, 0),
        new ContactField(StructuredName.FAMILY_NAME, 0),
        new ContactField(StructuredName.PHONETIC_GIVEN_NAME, 0),
        new ContactField(StructuredName.PHONETIC_MIDDLE_NAME, 0),
        new ContactField(StructuredName.PHONETIC_FAMILY_NAME, 0),
        new ContactField(Nickname.NAME, 1),
        new ContactField(StructuredName.PREFIX, 0),
        new ContactField(StructuredName.SUFFIX, 0),
        new ContactField(Organization.COMPANY, 2),
        new ContactField(Organization.DEPARTMENT, 2),
        new ContactField(Organization.TITLE, 2),
        new ContactField(Note.NOTE, 3),
        new ContactField(Event.START_DATE, 4),
        new ContactField(Phone.NUMBER, FIRST_LIST),
        new ContactField(Email.DATA, FIRST_LIST + 1),
        new ContactField(StructuredPostal.FORMATTED_ADDRESS, FIRST_LIST + 2),
        new ContactField(Im.DATA, FIRST_LIST + 3),
        new ContactField(Website.URL, FIRST_LIST + 4),
        new ContactField(Event.START_DATE, FIRST_LIST + 5),
        new ContactField(Relation.NAME, FIRST_LIST + 6),
        new ContactField(Photo.PHOTO, 5),
    };
    /**
     * Selects the rows of one raw contact, given as the single ? argument, that belong to the 12
     * supported kinds. getContactData reads with it and updateContact deletes with it, so rows of
     * any other kind survive an update.
     */
    private static final String DATA_SELECTION = 
        Data.RAW_CONTACT_ID + "=? AND "
        + "("
        + Data.MIMETYPE   + "='" + StructuredName.CONTENT_ITEM_TYPE + "' OR "
        + Data.MIMETYPE   + "='" + Nickname.CONTENT_ITEM_TYPE + "' OR "
        + Data.MIMETYPE   + "='" + Organization.CONTENT_ITEM_TYPE + "' OR "
        + Data.MIMETYPE   + "='" + Note.CONTENT_ITEM_TYPE + "' OR "
        + Data.MIMETYPE   + "='" + Photo.CONTENT_ITEM_TYPE + "' OR "
        + Data.MIMETYPE   + "='" + Phone.CONTENT_ITEM_TYPE + "' OR "
        + Data.MIMETYPE   + "='" + Email.CONTENT_ITEM_TYPE + "' OR "
        + Data.MIMETYPE   + "='" + StructuredPostal.CONTENT_ITEM_TYPE + "' OR "
        + Data.MIMETYPE   + "='" + Im.CONTENT_ITEM_TYPE + "' OR "
        + Data.MIMETYPE   + "='" + Website.CONTENT_ITEM_TYPE + "' OR "
        + Data.MIMETYPE   + "='" + Event.CONTENT_ITEM_TYPE + "' OR "
        + Data.MIMETYPE   + "='" + Relation.CONTENT_ITEM_TYPE + "'"
        + ")";
    /**
     * Keeps rows of the same kind next to each other in the cursor.
     */
    private static final String DATA_SORTORDER =  Data.MIMETYPE + " ASC";

    /**
     * Indexed by group code. Event appears twice, at 4 for the single birthday and at 11 for the
     * event list, matching the two Event.START_DATE fields in CONTACT_DATA_FIELDS.
     */
    private static final String[] MIME_TYPES = new String[] {
        StructuredName.CONTENT_ITEM_TYPE,
        Nickname.CONTENT_ITEM_TYPE,
        Organization.CONTENT_ITEM_TYPE,
        Note.CONTENT_ITEM_TYPE,
        Event.CONTENT_ITEM_TYPE,
        Photo.CONTENT_ITEM_TYPE,
        Phone.CONTENT_ITEM_TYPE,      // New(First) List
        Email.CONTENT_ITEM_TYPE,      // New(First) List
        StructuredPostal.CONTENT_ITEM_TYPE,  // New(First) List
        Im.CONTENT_ITEM_TYPE,         // New(First) List
        Website.CONTENT_ITEM_TYPE,    // New(First) List
        Event.CONTENT_ITEM_TYPE,      // New(First) List
        Relation.CONTENT_ITEM_TYPE    // New(First) List
    };

    /**
     * Each type table maps the index the native side uses to a provider type code, and index 0 is
     * the undefined slot in every table. For example, phone index 4 stores Phone.TYPE_MOBILE, and
     * reading Phone.TYPE_MOBILE back finds index 4 again.
     */
    private static final int[] phoneNumbersTypes = new int[] {
        TYPE_UNDEFINED_INTEGER,
        Phone.TYPE_WORK,
        Phone.TYPE_HOME,
        Phone.TYPE_OTHER,
        Phone.TYPE_MOBILE,
        Phone.TYPE_CUSTOM, // iPhone, stored as a custom type with its own label
        Phone.TYPE_MAIN,
        Phone.TYPE_FAX_HOME,
        Phone.TYPE_FAX_WORK,
        Phone.TYPE_OTHER_FAX,
        Phone.TYPE_WORK_MOBILE,
    };
    /**
     * Email index 2 is home: an Email.TYPE_HOME row reads back as 2, and index 2 saves as
     * Email.TYPE_HOME.
     */
    private static final int[] emailsTypes = new int[] {
        TYPE_UNDEFINED_INTEGER,
        Email.TYPE_WORK,
        Email.TYPE_HOME,
        Email.TYPE_MOBILE,
        Email.TYPE_OTHER
    };
    private static final int[] addressesTypes = new int[] {
        TYPE_UNDEFINED_INTEGER,
        StructuredPostal.TYPE_WORK,
        StructuredPostal.TYPE_HOME,
        StructuredPostal.TYPE_OTHER
    };
    private static final int[] imsTypes = new int[] {
        TYPE_UNDEFINED_INTEGER,
        Im.TYPE_WORK,
        Im.TYPE_HOME,
        Im.TYPE_OTHER
    };
    /**
     * Eight slots, so website indexes run 0 to 7; any other index saves as the custom code 0.
     */
    private static final int[] urlsTypes = new int[] {
        TYPE_UNDEFINED_INTEGER,
        Website.TYPE_WORK,
        Website.TYPE_HOME,
        Website.TYPE_HOMEPAGE,
        Website.TYPE_OTHER,
        Website.TYPE_BLOG,
        Website.TYPE_PROFILE,
        Website.TYPE_FTP
    };
    /**
     * One past the last relation index, 13. The reader uses it for "Other" labels. ConvertTypeToDB
     * maps an out-of-range index to 0, so SaveRelation writes it back as a custom type with the
     * localized "Other" label.
     */
    private static final int relationTypeOtherCode = 14;
    /**
     * Both spellings are accepted on read, ignoring case; SaveRelation picks one through
     * isRussianLanguage.
     */
    private static final String relationTypeOtherRu = "Другой";
    private static final String relationTypeOtherEn = "Other";
    /**
     * Relation indexes run 0 to 13; index 1 is Relation.TYPE_MOTHER.
     */
    private static final int[] relationsTypes = new int[] {
        TYPE_UNDEFINED_INTEGER,
        Relation.TYPE_MOTHER,
        Relation.TYPE_FATHER,
        Relation.TYPE_PARENT,
        Relation.TYPE_SISTER,
        Relation.TYPE_BROTHER,
        Relation.TYPE_CHILD,
        Relation.TYPE_FRIEND,
        Relation.TYPE_SPOUSE,
        Relation.TYPE_PARTNER,
        Relation.TYPE_MANAGER,
        Relation.TYPE_ASSISTANT,
        Relation.TYPE_DOMESTIC_PARTNER,
        Relation.TYPE_RELATIVE,
    };
    /**
     * Ordered so each name's index equals the provider's Im protocol code, AIM being 0 and
     * NETMEETING 8. The custom protocol code -1 has no entry.
     */
    private static final String[] imProtocols = new String[] {
         "AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE TALK", "ICQ", "JABBER", "NETMEETING"
    };
    
    /**
     * The provider's form for a date without a year, as in "--05-17".
     */
    private final static String DATE_FORMAT_ANDROID_EMPTY_YEAR = "--MM-dd";
    private final static String DATE_FORMAT_ANDROID = "yyyy-MM-dd";
    private final static String DATE_FORMAT_ANDROID_HOURS = " HH:mm:ss";
    private final static String DATE_FORMAT_1C_FIRST_YEAR = "1600MMddHHmmss";
    private final static String DATE_FORMAT_1C = "yyyyMMddHHmmss";
    /**
     * Tried in this order by ConvertAndroidDateTo1C. DateFormat.parse(String) accepts a match that
     * stops before the end of the text, so the forms with a time come first. Otherwise "2001-05-17
     * 10:30:00" would match the date-only pattern and lose its time.
     */
    static final String[] sPatterns = new String[]{
        DATE_FORMAT_ANDROID + DATE_FORMAT_ANDROID_HOURS,
        DATE_FORMAT_ANDROID,
        DATE_FORMAT_ANDROID_EMPTY_YEAR + DATE_FORMAT_ANDROID_HOURS,
        DATE_FORMAT_ANDROID_EMPTY_YEAR };


    /**
     * Column list for getContactData, built once in the static block below.
     */
    private static String[] DATA_PROJECTION;
    /**
     * MIME type to row handler; getContactData skips rows whose type has no entry.
     */
    private static HashMap<String, FillDataMethod> fillDataMethods;
    
    static {
        // Many CommonDataKinds constants alias the same generic data columns; Phone.NUMBER and
        // Email.DATA are both DATA1. AddUniqueToArray drops the repeats, so each column appears
        // once in the projection.
        ArrayList<String> array = new ArrayList<String>();
        
        // getContactData dispatches every row on this column.
        AddUniqueToArray(Data.MIMETYPE, array);
        
        AddUniqueToArray(StructuredName.GIVEN_NAME, array);
        AddUniqueToArray(StructuredName.MIDDLE_NAME, array);
        AddUniqueToArray(StructuredName.FAMILY_NAME, array);
        AddUniqueToArray(StructuredName.PHONETIC_GIVEN_NAME, array);
        AddUniqueToArray(StructuredName.PHONETIC_MIDDLE_NAME, array);
        AddUniqueToArray(StructuredName.PHONETIC_FAMILY_NAME, array);
        AddUniqueToArray(StructuredName.SUFFIX, array);
        AddUniqueToArray(StructuredName.PREFIX, array);

        AddUniqueToArray(Nickname.NAME, array);
        
        AddUniqueToArray(Organization.COMPANY, array);
        AddUniqueToArray(Organization.DEPARTMENT, array);
        AddUniqueToArray(Organization.TITLE, array);
        
        AddUniqueToArray(Note.NOTE, array);

        AddUniqueToArray(Photo.PHOTO, array);
        
        AddUniqueToArray(Phone.NUMBER, array);
        AddUniqueToArray(Phone.TYPE, array);
        AddUniqueToArray(Phone.LABEL, array);

        AddUniqueToArray(Email.DATA, array);
        AddUniqueToArray(Email.TYPE, array);
        AddUniqueToArray(Email.LABEL, array);

        AddUniqueToArray(StructuredPostal.CITY, array);
        AddUniqueToArray(StructuredPostal.REGION, array);
        AddUniqueToArray(StructuredPostal.POSTCODE, array);
        AddUniqueToArray(StructuredPostal.COUNTRY, array);
        AddUniqueToArray(StructuredPostal.STREET, array);
        AddUniqueToArray(StructuredPostal.TYPE, array);
        AddUniqueToArray(StructuredPostal.LABEL, array);

        AddUniqueToArray(Im.DATA, array);
        AddUniqueToArray(Im.PROTOCOL, array);
        AddUniqueToArray(Im.TYPE, array);
        AddUniqueToArray(Im.LABEL, array);

        AddUniqueToArray(Website.URL, array);
        AddUniqueToArray(Website.TYPE, array);
        AddUniqueToArray(Website.LABEL, array);

        AddUniqueToArray(Event.TYPE, array);
        AddUniqueToArray(Event.START_DATE, array);
        AddUniqueToArray(Event.LABEL, array);
        
        AddUniqueToArray(Relation.NAME, array);
        AddUniqueToArray(Relation.TYPE, array);
        AddUniqueToArray(Relation.LABEL, array);

        AddUniqueToArray(Photo.PHOTO_FILE_ID, array);
        AddUniqueToArray(Data.PHOTO_ID, array);

        DATA_PROJECTION = new String[array.size()];
        DATA_PROJECTION = array.toArray(DATA_PROJECTION);
        
        fillDataMethods = new HashMap<String, FillDataMethod>();

        // Each handler reads one cursor row of its kind and passes the values into the native
        // contact object. The last string argument names the source column.
        fillDataMethods.put(StructuredName.CONTENT_ITEM_TYPE, new FillDataMethod()
        {
            @Override
            public void call(Cursor dataCursor, long contactData, long contactId)
            {
                // getColumnIndex is resolved per call, so the handlers do not depend on the order
                // of DATA_PROJECTION.
                SetFirstName(contactData, dataCursor.getString(dataCursor.getColumnIndex(StructuredName.GIVEN_NAME)), "StructuredName.GIVEN_NAME");
                SetMiddleName(contactData, dataCursor.getString(dataCursor.getColumnIndex(StructuredName.MIDDLE_NAME)), "StructuredName.MIDDLE_NAME");
                SetLastName(contactData, dataCursor.getString(dataCursor.getColumnIndex(StructuredName.FAMILY_NAME)), "StructuredName.FAMILY_NAME");
                SetPhoneticFirstName(contactData, dataCursor.getString(dataCursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME)), "StructuredName.PHONETIC_GIVEN_NAME");
                SetPhoneticMiddleName(contactData, dataCursor.getString(dataCursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME)), "StructuredName.PHONETIC_MIDDLE_NAME");
                SetPhoneticLastName(contactData, dataCursor.getString(dataCursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME)), "StructuredName.PHONETIC_FAMILY_NAME");
                SetSuffix(contactData, dataCursor.getString(dataCursor.getColumnIndex(StructuredName.SUFFIX)), "StructuredName.SUFFIX");
                SetPrefix(contactData, dataCursor.getString(dataCursor.getColumnIndex(StructuredName.PREFIX)), "StructuredName.PREFIX");
            }
        });
        fillDataMethods.put(Nickname.CONTENT_ITEM_TYPE, new FillDataMethod()
        {
            @Override
            public void call(Cursor dataCursor, long contactData, long contactId)
            {
                SetNickName(contactData, dataCursor.getString(dataCursor.getColumnIndex(Nickname.NAME)), "Nickname.NAME");
            }
        });
        fillDataMethods.put(Organization.CONTENT_ITEM_TYPE, new FillDataMethod()
        {
            @Override
            public void call(Cursor dataCursor, long contactData, long contactId)
            {
                // A company-less organization row still passes nulls for all three parts.
                SetOrganization(contactData, dataCursor.getString(dataCursor.getColumnIndex(Organization.COMPANY)), "Organization.COMPANY");
                SetDepartment(contactData, dataCursor.getString(dataCursor.getColumnIndex(Organization.DEPARTMENT)), "Organization.DEPARTMENT");
                SetJobTitle(contactData, dataCursor.getString(dataCursor.getColumnIndex(Organization.TITLE)), "Organization.TITLE");
            }
        });
        fillDataMethods.put(Note.CONTENT_ITEM_TYPE, new FillDataMethod()
        {
            @Override
            public void call(Cursor dataCursor, long contactData, long contactId)
            {
                SetNote(contactData, dataCursor.getString(dataCursor.getColumnIndex(Note.NOTE)), "Note.NOTE");
            }
        });
        // The photo comes from the raw contact's full-size display photo, opened by id, not from
        // the row's Photo.PHOTO column. If it cannot be opened, null is passed on.
        fillDataMethods.put(Photo.CONTENT_ITEM_TYPE, new FillDataMethod()
        {
            @Override
            public void call(Cursor dataCursor, long contactData, long contactId)
            {
                SetPhoto(contactData, openDisplayPhoto(contactId), "Phone.PHOTO");        
            }
        });
        fillDataMethods.put(Phone.CONTENT_ITEM_TYPE, new FillDataMethod()
        {
            @Override
            public void call(Cursor dataCursor, long contactData, long contactId)
            {
                // Three outcomes. A known type becomes its index through AddPhoneNumberI. A type
                // with no table slot is recorded as the "other" slot plus the raw provider code
                // through AddPhoneNumberSpec. A custom type with a free-form label passes that
                // label through AddPhoneNumberS.
                String label = dataCursor.getString(dataCursor.getColumnIndex(Phone.LABEL));
                int typeValue = dataCursor.getInt(dataCursor.getColumnIndex(Phone.TYPE));
                
                // For example, Phone.TYPE_MOBILE gives 4, and type 0 with the label "IPhone" gives
                // 5.
                int type = ConvertTypeFromDB(typeValue, label, TYPE_UNDEFINED_INTEGER, phoneNumbersTypes);

                if (type != TYPE_CUSTOM)
                {
                    if (type == TYPE_UNREGISTERED)
                    {
                        // Looks up the index of Phone.TYPE_OTHER, which is 3, so the row reads as
                        // "other" while typeValue keeps the original code. SavePhoneNumber writes
                        // that code back while the slot is still 3.
                        type = ConvertTypeFromDB(Phone.TYPE_OTHER, label, TYPE_UNDEFINED_INTEGER, phoneNumbersTypes);
                        AddPhoneNumberSpec(contactData, type, dataCursor.getString(dataCursor.getColumnIndex(Phone.NUMBER)), "Phone.NUMBER", typeValue);
                    }
                    else
                    {
                        AddPhoneNumberI(contactData, type, dataCursor.getString(dataCursor.getColumnIndex(Phone.NUMBER)), "Phone.NUMBER");
                    }
                }
                else 
                {
                    // label is whatever the row holds, and may be null when a custom-typed row has
                    // no label.
                    AddPhoneNumberS(contactData, label, dataCursor.getString(dataCursor.getColumnIndex(Phone.NUMBER)), "Phone.NUMBER");
                }
            }
        });
        fillDataMethods.put(Email.CONTENT_ITEM_TYPE, new FillDataMethod()
        {
            @Override
            public void call(Cursor dataCursor, long contactData, long contactId)
            {
                String label = dataCursor.getString(dataCursor.getColumnIndex(Email.LABEL));
                // Same mapping as phones, without the iPhone and unregistered branches, so an
                // email type with no table slot reaches AddEmailI as TYPE_UNREGISTERED, -111.
                int type = ConvertTypeFromDB(dataCursor.getInt(dataCursor.getColumnIndex(Email.TYPE)), label, TYPE_UNDEFINED_INTEGER, emailsTypes);

                if (type != TYPE_CUSTOM)
                {
                    AddEmailI(contactData, type, dataCursor.getString(dataCursor.getColumnIndex(Email.DATA)), "Email.DATA");
                }
                else 
                {
                    AddEmailS(contactData, label, dataCursor.getString(dataCursor.getColumnIndex(Email.DATA)), "Email.DATA");
                }
            }
        });
        fillDataMethods.put(StructuredPostal.CONTENT_ITEM_TYPE, new FillDataMethod()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void call(Cursor dataCursor, long contactData, long contactId)
            {
                // The provider's split address columns map onto an Address: CITY to locality,
                // REGION to admin area, POSTCODE to postal code, COUNTRY to country name and
                // STREET to thoroughfare. SaveAddress reverses this mapping.
                Address address = new Address(null);
                String str = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.CITY));
                address.setLocality(str);

                str = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.REGION));
                address.setAdminArea(str);
                
                str = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.POSTCODE));
                address.setPostalCode(str);
                
                str = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.COUNTRY));
                address.setCountryName(str);
                
                str = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.STREET));
                address.setThoroughfare(str);
                
                String label = dataCursor.getString(dataCursor.getColumnIndex(StructuredPostal.LABEL));
                int type = ConvertTypeFromDB(dataCursor.getInt(dataCursor.getColumnIndex(StructuredPostal.TYPE)), label, TYPE_UNDEFINED_INTEGER, addressesTypes);

                if (type != TYPE_CUSTOM)
                {
                    AddAddressI(contactData, type, address, "StructuredPostal.FORMATTED_ADDRESS");
                }
                else
                {
                    AddAddressS(contactData, label, address, "StructuredPostal.FORMATTED_ADDRESS");
                }
            }
        });
        fillDataMethods.put(Im.CONTENT_ITEM_TYPE, new FillDataMethod()
        {
            @Override
            public void call(Cursor dataCursor, long contactData, long contactId)
            {
                // PROTOCOL holds a decimal code as text. Code -1 is the custom protocol, whose
                // name lives in CUSTOM_PROTOCOL; any other code is turned into its name from
                // imProtocols, so "3" becomes "SKYPE".
                String imType = dataCursor.getString(dataCursor.getColumnIndex(Im.PROTOCOL));
                int idIm = Integer.parseInt(imType);
                if(idIm == -1)
                {
                    imType = dataCursor.getString(dataCursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
                }
                else
                {
                    imType = imProtocols[idIm];
                }
                
                String label = dataCursor.getString(dataCursor.getColumnIndex(Im.LABEL));
                // The type goes through the same custom, label and index rules as email.
                int type = ConvertTypeFromDB(dataCursor.getInt(dataCursor.getColumnIndex(Im.TYPE)), label, TYPE_UNDEFINED_INTEGER, imsTypes);

                if (type != TYPE_CUSTOM)
                {
                    AddIMI(contactData, type, imType, dataCursor.getString(dataCursor.getColumnIndex(Im.DATA)), "Im.DATA");
                }
                else 
                {
                    AddIMS(contactData, label, imType, dataCursor.getString(dataCursor.getColumnIndex(Im.DATA)), "Im.DATA");
                }
            }
        });
        fillDataMethods.put(Website.CONTENT_ITEM_TYPE, new FillDataMethod()
        {
            @Override
            public void call(Cursor dataCursor, long contactData, long contactId)
            {
                String label = dataCursor.getString(dataCursor.getColumnIndex(Website.LABEL));
                // An unregistered website type likewise reaches AddURLI as -111.
                int type = ConvertTypeFromDB(dataCursor.getInt(dataCursor.getColumnIndex(Website.TYPE)), label, TYPE_UNDEFINED_INTEGER, urlsTypes);

                if (type != TYPE_CUSTOM)
                {
                    AddURLI(contactData, type, dataCursor.getString(dataCursor.getColumnIndex(Website.URL)), "Website.URL");
                }
                else 
                {
                    AddURLS(contactData, label, dataCursor.getString(dataCursor.getColumnIndex(Website.URL)), "Website.URL");
                }
            }
        });
        fillDataMethods.put(Event.CONTENT_ITEM_TYPE, new FillDataMethod()
        {
            @Override
            public void call(Cursor dataCursor, long contactData, long contactId)
            {
                // Parsed as UTC. A string that no pattern accepts gives null, and then the row is
                // skipped.
                Date date = ConvertAndroidDateTo1C(dataCursor.getString(dataCursor.getColumnIndex(Event.START_DATE)));

                if (date != null)
                {
                    long ticks = date.getTime();
                    // Birthday rows fill the single birthday field; every other event type goes to
                    // the event list under a type name.
                    if (dataCursor.getInt(dataCursor.getColumnIndex(Event.TYPE)) == Event.TYPE_BIRTHDAY)
                    {
                        SetBirthday(contactData, ticks, "Event.START_DATE");
                    }
                    else
                    {
                        
                    	String eventTypeStr;
                    	int eventType = dataCursor.getInt(dataCursor.getColumnIndex(Event.TYPE));
                    	// Custom events keep their own label. Event.TYPE_ANNIVERSARY (1) and
                    	// Event.TYPE_OTHER (2) become localized names, "Anniversary" and "Other"
                    	// in English.
                    	if(eventType == Event.TYPE_CUSTOM)
                    		eventTypeStr = dataCursor.getString(dataCursor.getColumnIndex(Event.LABEL)); 
                    	else
                    		eventTypeStr = eventTypeToString(eventType);
                    	
                        AddEvent(contactData, eventTypeStr, ticks, "Event.START_DATE");
                    }
                }
            }
        });
        // Unregistered provider types and custom labels both take the label path. A label equal to
        // "Other" in either language, ignoring case, is folded into relationTypeOtherCode so it
        // round-trips with SaveRelation, and so is a missing label, as a referred-by relation has.
        fillDataMethods.put(Relation.CONTENT_ITEM_TYPE, new FillDataMethod() {
			@Override
			public void call(Cursor dataCursor, long contactData,
					long contactId) {
				
				String label = dataCursor.getString(dataCursor.getColumnIndex(Relation.LABEL));
                int type = ConvertTypeFromDB(dataCursor.getInt(dataCursor.getColumnIndex(Relation.TYPE)), label, TYPE_UNDEFINED_INTEGER, relationsTypes);

                // Only a type with a table slot passes an index directly; for example,
                // Relation.TYPE_MOTHER reads as index 1.
                if (type != TYPE_CUSTOM && type != TYPE_UNREGISTERED)
                {
                    AddRelationI(contactData, type, dataCursor.getString(dataCursor.getColumnIndex(Relation.NAME)), "Relation.NAME");
                }
                else 
                {
                	if(label == null || label.equalsIgnoreCase(relationTypeOtherRu) || label.equalsIgnoreCase(relationTypeOtherEn))
                	{
                		AddRelationI(contactData, relationTypeOtherCode, dataCursor.getString(dataCursor.getColumnIndex(Relation.NAME)), "Relation.NAME");
                	}
                	else
                	{
                		AddRelationS(contactData, label, dataCursor.getString(dataCursor.getColumnIndex(Relation.NAME)), "Relation.NAME");
                	}
                }
			}
        	
        });
    }
    
    /**
     * Handler for one data row. The cursor is positioned on the row, contactData is the native
     * object being filled, and contactId is the raw contact, which only the photo handler uses.
     */
    interface FillDataMethod
    {
    	public void call(Cursor dataCursor, long contactData, long contactId);    	
    }
    
    /**
     * Looks up the account name and type of the raw contact whose id is contactId and passes them
     * to the native account object. If no such raw contact exists, or the query gives no cursor,
     * contactAccount is left untouched.
     */
    public static void getContactAccount(long contactAccount, long contactId)
    {
        Cursor contactCursor = getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE}, RawContacts._ID + "=?",
            new String[]{String.valueOf(contactId)}, null);

        if (contactCursor != null)
        {
            if (contactCursor.moveToFirst())
            {
                String accountName = contactCursor.getString(contactCursor.getColumnIndex(RawContacts.ACCOUNT_NAME));
                String accountType = contactCursor.getString(contactCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
                SetContactAccount(contactAccount, accountName, accountType);
            }
            contactCursor.close();
        }
    }
    
    /**
     * Fills the native object from every supported data row of the raw contact. Returns true when
     * at least one row was found, and false when there were none or the query gave no cursor.
     */
    public static boolean getContactData(long contactData, long contactId)
    {
        boolean result = false;
        Cursor dataCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, DATA_PROJECTION, DATA_SELECTION,
            new String[]{String.valueOf(contactId)}, DATA_SORTORDER);
        
        if (dataCursor != null)
        {
            try
            {
                if (dataCursor.moveToFirst())
                {
                    int indexMIMETYPE = dataCursor.getColumnIndex(Data.MIMETYPE);

                    do 
                    {
                    	// Each of the 12 kinds DATA_SELECTION admits has an entry; the null check
                    	// skips anything else.
                    	FillDataMethod method = fillDataMethods.get(dataCursor.getString(indexMIMETYPE));
                    	if(method != null)
                    		method.call(dataCursor, contactData, contactId);
                    } 
                    while (dataCursor.moveToNext());
                    
                    result = true;
                }
            }
            finally
            {
                // Runs even if a handler throws, so the cursor is closed on every path.
                dataCursor.close();
            }
        }
        return result;
    }
    
    /**
     * Creates a raw contact in the given account with aggregation disabled, so the provider does
     * not merge it with other raw contacts, and then writes all the data from contactData. Returns
     * the new raw contact id parsed from the URI the insert returns.
     */
    public static long addContact(long contactData, String accountName, String accountType)
    {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_TYPE, accountType);
        values.put(RawContacts.ACCOUNT_NAME, accountName);
        values.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED );        
        long contactId = ContentUris.parseId(getContentResolver().insert(RawContacts.CONTENT_URI, values));
        SaveContactData(contactData, contactId);
        return contactId;
    }

    /**
     * Replaces the supported data rows of an existing raw contact. If the id is found, one batch
     * deletes every row that DATA_SELECTION matches, and SaveContactData then inserts fresh ones.
     * The delete must run first, because SaveContactData only inserts and would otherwise leave
     * the old rows beside the new ones. An unknown id does nothing.
     */
    public static void updateContact(long contactData, long contactId)
    {
        Cursor contactCursor = getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID}, RawContacts._ID + "=?",
            new String[]{String.valueOf(contactId)}, null);

        if (contactCursor != null)
        {
            if (contactCursor.moveToFirst())
            {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

                operations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI).withSelection(DATA_SELECTION, new String[]{String.valueOf(contactId)}).build());
                try
                {
                    // A failed delete is only printed; the save below still runs.
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
                
                // Closed before the save so the cursor is not held open during the insert batch.
                contactCursor.close();
                SaveContactData(contactData, contactId);
            }
            else
            {
                contactCursor.close();
            }
        }
    }
    
    /**
     * Deletes the raw contact whose _id equals contactId; the provider handles its data rows.
     */
    public static void deleteContact(long contactId)
    {
        getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts.Data._ID + "=?", new String[]{String.valueOf(contactId)});
    }
    
    /**
     * Counts raw contacts not marked deleted; returns 0 if the query gives no cursor.
     */
    public static int getContactsCount()
    {
        Cursor contactCursor = getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID}, RawContacts.DELETED + "='0'",
                null, null);

        int result = 0;
        if (contactCursor != null)
        {
            result = contactCursor.getCount();
            contactCursor.close();
        }
        
        return result;
    }
    
    /**
     * Fills the native array with each device account at indexes 0 to n-1 and the local
     * pseudo-account at index n, so it receives n + 1 entries. With no accounts it gets only the
     * local one, at index 0.
     */
    public static void getContactAccounts(long accountArray)
    {
        AccountManager manager = AccountManager.get(UIThread.getCurActivity());
        Account[] accounts = manager.getAccounts();
        
        for (int i = 0; i < accounts.length; i++)
        {
            InsertAccountToArray(accountArray, i, accounts[i].name, accounts[i].type);
        }        
        InsertAccountToArray(accountArray, accounts.length, ACCOUNT_LOCAL_NAME, ACCOUNT_LOCAL_TYPE);
    }
    
    /**
     * Reports the local pseudo-account, the same pair getContactAccounts puts last.
     */
    public static void getLocalContactAccount(long accountData)
    {
        SetAccountData(accountData, ACCOUNT_LOCAL_NAME, ACCOUNT_LOCAL_TYPE);
    }
    
    /**
     * Returns one empty slot per group code, 13 in all, for the caller to fill.
     */
    public static String[] createFindQuery()
    {
        return new String[GROUPS_COUNT];
    }
    
    /**
     * Maps a field code, the index into CONTACT_DATA_FIELDS, to its provider column name. Codes
     * outside 0 to 21 fall back to field 0, StructuredName.GIVEN_NAME. For example, code 14 gives
     * Phone.NUMBER.
     */
    public static String getFieldName(int fieldCode)
    {
        return fieldCode >= 0 && fieldCode < CONTACT_DATA_FIELDS.length ? CONTACT_DATA_FIELDS[fieldCode].name : CONTACT_DATA_FIELDS[0].name;
    }

    /**
     * Same lookup and fallback as getFieldName, returning the group code instead; code 13 gives 4,
     * the birthday, and code 19 gives 11, the event list.
     */
    public static int getGroupCode(int fieldCode)
    {
        return fieldCode >= 0 && fieldCode < CONTACT_DATA_FIELDS.length ? 
            CONTACT_DATA_FIELDS[fieldCode].groupCode : CONTACT_DATA_FIELDS[0].groupCode;
    }
    
    /**
     * Returns 7, the number of list groups (13 minus FIRST_LIST), for a field whose group is a
     * list, and FIRST_LIST, 6, for any other field. For example, field 14 (phone, group 6) gives
     * 7, and field 0 (given name, group 0) gives 6.
     */
    public static int getListCode(int fieldCode)
    {
        int result = FIRST_LIST;
        int code = getGroupCode(fieldCode);
        
        if(code >= FIRST_LIST && code < MIME_TYPES.length)
        {
            result = MIME_TYPES.length - FIRST_LIST;            
        }
        
        return result;
    }
    
    /**
     * Converts a type index to its provider code as decimal text. listId counts lists from 0
     * (phone) to 6 (relation); 5 and any unknown id give "0". For example, listId 1 with key 2
     * gives Email.TYPE_HOME, "1".
     */
    public static String convertTypeToDB(int key, int listId)
    {
        int resultInt = 0;
        
        switch (listId) 
        {
            case 0: //Phone
                resultInt = ConvertTypeToDB(key, 0, phoneNumbersTypes);
                break;

            case 1: //Email
                resultInt = ConvertTypeToDB(key, 0, emailsTypes);
                break;
                
            case 2: //Address
                resultInt = ConvertTypeToDB(key, 0, addressesTypes);
                break;
                
            case 3: //Im
                resultInt = ConvertTypeToDB(key, 0, imsTypes);
                break;
                
            case 4: //Website
                resultInt = ConvertTypeToDB(key, 0, urlsTypes);
                break;

            case 6: //Relation
                resultInt = ConvertTypeToDB(key, 0, relationsTypes);
                break;
                
            default:
                break;
        }
        
        return String.valueOf(resultInt);
    }
    
    /**
     * Runs likeQuery as a raw selection on the data table and collects the distinct raw contact
     * ids it matches, in cursor order. Then, when notLikeQuery is non-empty, it removes every id
     * that query matches. Any exception, such as a selection the provider rejects, gives null; no
     * match gives an empty array.
     */
    public static long[] doFindQuery(String likeQuery, String notLikeQuery)
    {
        long[] result = null;
        
        try
        {
        	ArrayList<Long> array = new ArrayList<Long>();
        
            Cursor dataCursor = getContentResolver().query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID}, likeQuery, null, null);
            if(dataCursor != null)
            {
                if (dataCursor.moveToFirst())
                {
                    int indexRAW_CONTACT_ID = dataCursor.getColumnIndex(Data.RAW_CONTACT_ID);

                    do
                    {
                        long contactId = dataCursor.getLong(indexRAW_CONTACT_ID);
                    
                        // Several data rows of one contact can match, so each id is kept once;
                        // contains is a linear scan.
                        if(!array.contains(contactId))
                          array.add(Long.valueOf(contactId));
                    }
                    while (dataCursor.moveToNext());
                }
                
                dataCursor.close();
            }
            
            // A null or empty exclusion query skips the second pass entirely.
            if (notLikeQuery != null && !notLikeQuery.isEmpty())
            {
                dataCursor = getContentResolver().query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID}, notLikeQuery, null, null);
            
                if(dataCursor != null)
                {
                    if (dataCursor.moveToFirst())
                    {
                        int indexRAW_CONTACT_ID = dataCursor.getColumnIndex(Data.RAW_CONTACT_ID);

                        do
                        {
                            long rawContactId = dataCursor.getLong(indexRAW_CONTACT_ID);
                        
                            if(array.contains(rawContactId))
                            {
                                // Removes by value, not by position.
                                array.remove(Long.valueOf(rawContactId));
                            }
                        }
                        while (dataCursor.moveToNext());
                    }
                    dataCursor.close();
                }
            }
            
            result = new long[array.size()];
            
            for (int i = 0; i < result.length; i++) 
            {
                result[i] = array.get(i).longValue();
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            result = null;
        }
        
        return result;
    }
    
    /**
     * Builds one batch for the raw contact and applies it. Name, organization, nickname and note
     * rows are inserted even with empty values; photo and birthday rows only when present; then
     * one row per list element. A failure of the batch is only printed.
     */
    public static void SaveContactData(long contactData, long contactId)
    {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        operations.add(SaveName(contactData, contactId));
        operations.add(SaveOrganization(contactData, contactId));
        operations.add(SaveNickname(contactData, contactId));
        operations.add(SaveNote(contactData, contactId));
        SavePhoto(operations, contactData, contactId);
        SaveBirthday(operations, contactData, contactId);
        // Each long returned by a list getter is passed to the element getters in the matching
        // Save method.
        long[] array = GetPhoneNumbers(contactData);
        
        for (long contactDataElement : array)
        {
            operations.add(SavePhoneNumber(contactDataElement, contactId));
        }
        
        array = GetEmails(contactData);
        for (long contactDataElement : array)
        {
            operations.add(SaveEmail(contactDataElement, contactId));
        }

        array = GetAddresses(contactData);
        for (long contactDataElement : array)
        {
            operations.add(SaveAddress(contactDataElement, contactId));
        }

        array = GetIMs(contactData);
        for (long contactDataElement : array)
        {
            operations.add(SaveIm(contactDataElement, contactId));
        }

        array = GetURLs(contactData);
        for (long contactDataElement : array)
        {
            operations.add(SaveURL(contactDataElement, contactId));
        }
        
        array = GetRelations(contactData);
        for (long contactDataElement : array)
        {
            operations.add(SaveRelation(contactDataElement, contactId));
        }

        array = GetEvents(contactData);
        for (long contactDataElement : array)
        {
        	// Events may add nothing, so SaveEvent appends to the list itself instead of returning
        	// an operation.
        	SaveEvent(operations, contactDataElement, contactId);
        }

        try
        {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Every insert starts here, so each new row is tied to the raw contact by id; callers add the
     * MIME type and values.
     */
    private static ContentProviderOperation.Builder CreateInsertBuilder(long contactId)
    {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.RAW_CONTACT_ID, contactId);
    }
    
    private static ContentProviderOperation SaveName(long contactData, long contactId)
    {
        return CreateInsertBuilder(contactId).
                withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).
                
                withValue(StructuredName.GIVEN_NAME, GetFirstName(contactData)).
                withValue(StructuredName.MIDDLE_NAME, GetMiddleName(contactData)).
                withValue(StructuredName.FAMILY_NAME, GetLastName(contactData)).
                withValue(StructuredName.PHONETIC_GIVEN_NAME, GetPhoneticFirstName(contactData)).
                withValue(StructuredName.PHONETIC_MIDDLE_NAME, GetPhoneticMiddleName(contactData)).
                withValue(StructuredName.PHONETIC_FAMILY_NAME, GetPhoneticLastName(contactData)).
                withValue(StructuredName.SUFFIX, GetSuffix(contactData)).
                withValue(StructuredName.PREFIX, GetPrefix(contactData)).
                build();
    }

    private static ContentProviderOperation SaveOrganization(long contactData, long contactId)
    {
        return CreateInsertBuilder(contactId).
                withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE).
                
                withValue(Organization.COMPANY, GetOrganization(contactData)).
                withValue(Organization.DEPARTMENT, GetDepartment(contactData)).
                withValue(Organization.TITLE, GetJobTitle(contactData)).
                build();
    }
    
    private static ContentProviderOperation SaveNickname(long contactData, long contactId)
    {
        return CreateInsertBuilder(contactId).
                withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE).
                
                withValue(Nickname.NAME, GetNickName(contactData)).
                build();
    }

    private static ContentProviderOperation SaveNote(long contactData, long contactId)
    {
        return CreateInsertBuilder(contactId).
                withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE).

                withValue(Note.NOTE, GetNote(contactData)).
                build();
    }

    /**
     * Adds no row when the native object returns no photo, so after updateContact's delete the
     * contact then has none.
     */
    private static void SavePhoto(ArrayList<ContentProviderOperation> operations, long contactData, long contactId)
    {
        byte[] photo = GetPhoto(contactData);

        if (photo != null)
        {
            operations.add(CreateInsertBuilder(contactId).withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE).
                    withValue(Photo.PHOTO, photo).
                    build());
        }
    }
    
    /**
     * Reuses one formatter by switching its pattern; returns null instead of throwing when the
     * text does not match.
     */
    private static Date parseDate(String value, SimpleDateFormat dateformat, String pattern)
    {
    	Date result = null;
    	try
    	{
            dateformat.applyPattern(pattern);
            result = dateformat.parse(value);
    	}
    	catch (ParseException e)
    	{
    	}
    	return result;
    }
    
    /**
     * Parses a provider event date in UTC, trying sPatterns in order and then the locale's short
     * date format. For example, "2001-05-17" matches the second pattern and "--05-17" gives 17 May
     * 1970. Returns null if nothing matches.
     */
    private static Date ConvertAndroidDateTo1C(String value)
    {
    	// A pattern-less formatter whose pattern parseDate replaces on each try.
    	SimpleDateFormat dateformat = new SimpleDateFormat();
        dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        Date result = null;
        int i = 0;
        do
        {
        	result = parseDate(value, dateformat, sPatterns[i]);
        	i++;
        }
    	while (i < sPatterns.length && result == null);
    	
    	// Last resort, for text in the device's own short date format.
    	if(result == null)
    	{
            dateformat = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
            dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try 
            {
                result = dateformat.parse(value);
            }
            catch (ParseException e) 
            {
            }
    	}
    	
    	return result;
    }
    
    /**
     * Writes the single birthday as an Event row of type birthday; Long.MIN_VALUE from the native
     * side means no birthday. Year 1600 marks a date without a year and gives "--MM-dd", and a
     * time other than UTC midnight adds " HH:mm:ss". For example, 17 May 1985 at 00:00 UTC is
     * written "1985-05-17".
     */
    private static void SaveBirthday(ArrayList<ContentProviderOperation> operations, long contactData, long contactId)
    {
        long ticks = GetBirthday(contactData);
            
        if (ticks != Long.MIN_VALUE)
        {
            Date date = new Date(ticks);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            
            // The formatter first holds only the time pattern, to test for midnight, and is then
            // switched to the full pattern.
            SimpleDateFormat dateformat = new SimpleDateFormat(DATE_FORMAT_ANDROID_HOURS);
            dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String patternCurrent = DATE_FORMAT_ANDROID;
            if(cal.get(Calendar.YEAR) == 1600)
            	patternCurrent = DATE_FORMAT_ANDROID_EMPTY_YEAR;
            if(!dateformat.format(cal.getTime()).equalsIgnoreCase(" 00:00:00"))
            	patternCurrent = patternCurrent + DATE_FORMAT_ANDROID_HOURS;
            
            dateformat.applyPattern(patternCurrent);
            
        	operations.add(CreateInsertBuilder(contactId).
                    withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE).
                    
                    withValue(Event.START_DATE, dateformat.format(date)).
                    withValue(Event.TYPE, Event.TYPE_BIRTHDAY).
                    build());
        }
    }
    
    /**
     * Writes one phone row. A free-form type is stored as custom with its label. Otherwise the
     * index goes through phoneNumbersTypes, and the iPhone and undefined slots, both stored as the
     * custom code 0, get their marker labels so ConvertTypeFromDB can tell them apart on read.
     */
    private static ContentProviderOperation SavePhoneNumber(long contactDataElement, long contactId)
    {
        Builder builder = CreateInsertBuilder(contactId).
                withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).
                
                withValue(Phone.NUMBER, GetElementValue(contactDataElement));

        if (isElementStringType(contactDataElement))
        {
            builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
            builder.withValue(Phone.LABEL, GetElementTypeString(contactDataElement));
        }
        else
        {
            int type = GetElementTypeSpec(contactDataElement);
            int key = GetElementTypeInteger(contactDataElement);
            int dbKey = ConvertTypeToDB(key, 0, phoneNumbersTypes);
            int resKey = dbKey;
            
            // The spec code replaces the table value only when it is set (not -1) and the slot
            // maps to Phone.TYPE_OTHER, mirroring the reader's AddPhoneNumberSpec branch. For
            // example, index 3 with spec 9 writes 9, and index 4 writes Phone.TYPE_MOBILE whatever
            // the spec.
            if (!(type == -1 || dbKey != Phone.TYPE_OTHER))
            {
            	resKey = type;
            }
            builder.withValue(Phone.TYPE, resKey);
            
            if (key == PHONE_NUMBER_TYPE_IPHONE)
            {
                builder.withValue(Phone.LABEL, PHONE_NUMBER_LABEL_IPHONE);
            }
            else if (key == TYPE_UNDEFINED_INTEGER)
            {
                builder.withValue(Phone.LABEL, TYPE_UNDEFINED_STRING);
            }
        }

        return builder.build();
    }
    
    /**
     * Same scheme as phones: a free-form label is stored under the custom type, otherwise the
     * index is converted, and index 0 gets the undefined marker label.
     */
    private static ContentProviderOperation SaveEmail(long contactDataElement, long contactId)
    {
        Builder builder = CreateInsertBuilder(contactId).
                withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).
                
                withValue(Email.DATA, GetElementValue(contactDataElement));

        if (isElementStringType(contactDataElement))
        {
            builder.withValue(Email.TYPE, Email.TYPE_CUSTOM);
            builder.withValue(Email.LABEL, GetElementTypeString(contactDataElement));
        }
        else
        {
            int key = GetElementTypeInteger(contactDataElement);
            builder.withValue(Email.TYPE, ConvertTypeToDB(key, 0, emailsTypes));

            if (key == TYPE_UNDEFINED_INTEGER)
            {
                builder.withValue(Email.LABEL, TYPE_UNDEFINED_STRING);
            }
        }

        return builder.build();
    }

    /**
     * Splits the native Address into the provider's structured columns, the reverse of the
     * reader's mapping. Type handling matches SaveEmail.
     */
    private static ContentProviderOperation SaveAddress(long contactDataElement, long contactId)
    {
        Builder builder = CreateInsertBuilder(contactId).withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);

        Address address = GetAddressElementValue(contactDataElement);
        
        builder.withValue(StructuredPostal.CITY, address.getLocality());
        builder.withValue(StructuredPostal.REGION, address.getAdminArea());
        builder.withValue(StructuredPostal.POSTCODE, address.getPostalCode());
        builder.withValue(StructuredPostal.COUNTRY, address.getCountryName());
        builder.withValue(StructuredPostal.STREET, address.getThoroughfare());

        if (isElementStringType(contactDataElement))
        {
            builder.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_CUSTOM);
            builder.withValue(StructuredPostal.LABEL, GetElementTypeString(contactDataElement));
        }
        else
        {
            int key = GetElementTypeInteger(contactDataElement);
            builder.withValue(StructuredPostal.TYPE, ConvertTypeToDB(key, 0, addressesTypes));

            if (key == TYPE_UNDEFINED_INTEGER)
            {
                builder.withValue(StructuredPostal.LABEL, TYPE_UNDEFINED_STRING);
            }
        }

        return builder.build();
    }

    /**
     * Case-insensitive lookup of a protocol name in imProtocols. Returns its index, which is the
     * provider's protocol code, or -1, the custom code, when nothing matches. For example, "skype"
     * gives 3.
     */
    private static int getProtocolFromString(String protocolName)
    {
    	int result = -1;
    	for(int i = 0; i < imProtocols.length; ++i)
    	{
    		if(imProtocols[i].equalsIgnoreCase(protocolName))
    		{
    			result = i;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * Writes one IM row. A known protocol is stored only as its code. An unknown one is stored as
     * code -1 with its name in CUSTOM_PROTOCOL, which the reader uses to restore the name.
     */
    private static ContentProviderOperation SaveIm(long contactDataElement, long contactId)
    {
    	String imProtocol = GetImElementImType(contactDataElement);
    	
    	/* Work with protocols
    	 * Андроид хранит протоколы в таблице как в поле пользовательского протокола так и в поле протокола.
    	 * При этом поле с пользовательским протоколом стоит для сохранения в нем только не стандартных протоколов, 
    	 * хотя предусмотрено что они сохраняются в поле протокол.
    	 * В приложении они называются только протоколами, при этом все стандартные протоколы сохраняются в поле протокола,
    	 * а не стандартные, как в поле протокола так и пользовательского протокола
    	 * 
    	 */
    	int idIm = getProtocolFromString(imProtocol);
    	
        Builder builder = CreateInsertBuilder(contactId).
                withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE).

                withValue(Im.DATA, GetImElementId(contactDataElement)).
                withValue(Im.PROTOCOL, String.valueOf(idIm));
        if(idIm == -1)
        {
            builder.withValue(Im.CUSTOM_PROTOCOL, imProtocol);
        }

        // IM elements have their own natives for the type, but the type rules match SaveEmail.
        if (isImElementStringType(contactDataElement))
        {
            builder.withValue(Im.TYPE, Im.TYPE_CUSTOM);
            builder.withValue(Im.LABEL, GetImElementTypeString(contactDataElement));
        }
        else
        {
            int key = GetImElementTypeInteger(contactDataElement);
            builder.withValue(Im.TYPE, ConvertTypeToDB(key, 0, imsTypes));

            if (key == TYPE_UNDEFINED_INTEGER)
            {
                builder.withValue(Im.LABEL, TYPE_UNDEFINED_STRING);
            }
        }

        return builder.build();
    }
    
    /**
     * Same type scheme as SaveEmail with the website table; indexes above 7 fall back to the
     * custom code 0.
     */
    private static ContentProviderOperation SaveURL(long contactDataElement, long contactId)
    {
        Builder builder = CreateInsertBuilder(contactId).withValue(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE).
                
                withValue(Website.URL, GetElementValue(contactDataElement));

        if (isElementStringType(contactDataElement))
        {
            builder.withValue(Website.TYPE, Website.TYPE_CUSTOM);
            builder.withValue(Website.LABEL, GetElementTypeString(contactDataElement));
        }
        else
        {
            int key = GetElementTypeInteger(contactDataElement);
            builder.withValue(Website.TYPE, ConvertTypeToDB(key, 0, urlsTypes));

            if (key == TYPE_UNDEFINED_INTEGER)
            {
                builder.withValue(Website.LABEL, TYPE_UNDEFINED_STRING);
            }
        }

        return builder.build();
    }
    
    /**
     * Writes one relation row. An index whose table value is 0 is stored as custom with the
     * localized "Other" label rather than "TypeUndefined". That covers index 0 and any index
     * outside 0 to 13, such as relationTypeOtherCode.
     */
    private static ContentProviderOperation SaveRelation(long contactDataElement, long contactId)
    {
        Builder builder = CreateInsertBuilder(contactId).
                withValue(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE).
                
                withValue(Relation.NAME, GetElementValue(contactDataElement));

        if (isElementStringType(contactDataElement))
        {
            builder.withValue(Relation.TYPE, Relation.TYPE_CUSTOM);
            builder.withValue(Relation.LABEL, GetElementTypeString(contactDataElement));
        }
        else
        {
            int key = GetElementTypeInteger(contactDataElement);
           
            key = ConvertTypeToDB(key, 0, relationsTypes);
            if (key == TYPE_UNDEFINED_INTEGER)
            {
            	builder.withValue(Relation.TYPE, Relation.TYPE_CUSTOM);
            	
            	String labelValue = relationTypeOtherEn;
            	if(isRussianLanguage())
            		labelValue = relationTypeOtherRu;
            	
                builder.withValue(Relation.LABEL, labelValue);
            }
            else
            {
            	builder.withValue(Relation.TYPE, key);
            }
        }

        return builder.build();
    }

    /**
     * Writes one event row unless the native value is Long.MIN_VALUE, or the date is 1 January of
     * year 1 with zero hour, minute and second. The type name becomes a provider code through
     * eventTypeToInt, and an unmatched name is stored as code 0, the custom type, with the name as
     * its label.
     */
    private static void SaveEvent(ArrayList<ContentProviderOperation> operations, long contactDataElement, long contactId)
    {
        long startDate = GetEventElementValue(contactDataElement);
        
        if (startDate != Long.MIN_VALUE)
        {
            Date date = new Date(startDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            if(cal.get(Calendar.YEAR) != 1 || cal.get(Calendar.MONTH) != 0 || cal.get(Calendar.DAY_OF_MONTH) != 1 || cal.get(Calendar.HOUR) != 0 || cal.get(Calendar.MINUTE) != 0 || cal.get(Calendar.SECOND) != 0)
            {
	        	SimpleDateFormat dateformat = new SimpleDateFormat(DATE_FORMAT_ANDROID_HOURS);
	            dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
	            String pattern = DATE_FORMAT_ANDROID;
	            // Unlike SaveBirthday, any year up to 1600, not only 1600 itself, drops the year.
	            if(cal.get(Calendar.YEAR) <= 1600)
	            	pattern = DATE_FORMAT_ANDROID_EMPTY_YEAR;
	            // The formatter holds only the time pattern here, so this tests for UTC midnight
	            // before the full pattern is applied.
	            if(!dateformat.format(cal.getTime()).equalsIgnoreCase(" 00:00:00"))
	            	pattern = pattern + DATE_FORMAT_ANDROID_HOURS;
	            
	            dateformat.applyPattern(pattern);

	            Builder builder = CreateInsertBuilder(contactId).withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE).
                        
	                    withValue(Event.START_DATE, dateformat.format(date));

	            String eventType = GetElementTypeString(contactDataElement);
                int type = eventTypeToInt(eventType);

                builder.withValue(Event.TYPE, type);

                if (type == TYPE_UNDEFINED_INTEGER)
                {
                    builder.withValue(Event.LABEL, eventType);
                }
                
                operations.add(builder.build());
            }
        }
    }
    
    /**
     * List getters: SaveContactData passes each long they return to the element getters below.
     */
    public static native long[] GetPhoneNumbers(long contactData);
    public static native long[] GetEmails(long contactData);
    public static native long[] GetAddresses(long contactData);
    public static native long[] GetIMs(long contactData);
    public static native long[] GetURLs(long contactData);
    public static native long[] GetRelations(long contactData);
    public static native long[] GetEvents(long contactData);

    public static native String GetElementValue(long contactDataElement);
    public static native String GetElementTypeString(long contactDataElement);
    public static native int GetElementTypeInteger(long contactDataElement);
    public static native int GetElementTypeSpec(long contactDataElement);
    public static native boolean isElementStringType(long contactDataElement);
    
    public static native String GetImElementId(long contactDataElement);
    public static native String GetImElementImType(long contactDataElement);
    public static native int GetImElementTypeInteger(long contactDataElement);
    public static native String GetImElementTypeString(long contactDataElement);
    public static native boolean isImElementStringType(long contactDataElement);

    public static native Address GetAddressElementValue(long contactDataElement);
    
    public static native long GetEventElementValue(long contactDataElement);

    /**
     * Setters take the source column name as their last string argument, such as
     * "StructuredName.GIVEN_NAME"; getters feed the Save methods.
     */
    public static native void SetFirstName(long contactData, String firstName, String classPart);
    public static native String GetFirstName(long contactData);
    public static native void SetMiddleName(long contactData, String middleName, String classPart);
    public static native String GetMiddleName(long contactData);
    public static native void SetLastName(long contactData, String lastName, String classPart);
    public static native String GetLastName(long contactData);
    public static native void SetPhoneticFirstName(long contactData, String phoneticFirstName, String classPart);
    public static native String GetPhoneticFirstName(long contactData);
    public static native void SetPhoneticMiddleName(long contactData, String phoneticMiddleName, String classPart);
    public static native String GetPhoneticMiddleName(long contactData);
    public static native void SetPhoneticLastName(long contactData, String phoneticLastName, String classPart);
    public static native String GetPhoneticLastName(long contactData);
    public static native void SetSuffix(long contactData, String suffix, String classPart);
    public static native String GetSuffix(long contactData);
    public static native void SetPrefix(long contactData, String prefix, String classPart);
    public static native String GetPrefix(long contactData);

    public static native void SetNickName(long contactData, String nickName, String classPart);
    public static native String GetNickName(long contactData);
    
    public static native void SetOrganization(long contactData, String organization, String classPart);
    public static native String GetOrganization(long contactData);
    public static native void SetDepartment(long contactData, String department, String classPart);
    public static native String GetDepartment(long contactData);
    public static native void SetJobTitle(long contactData, String jobTitle, String classPart);
    public static native String GetJobTitle(long contactData);

    public static native void SetNote(long contactData, String note, String classPart);
    public static native String  GetNote(long contactData);

    public static native void SetPhoto(long contactData, byte[] photo, String classPart);
    public static native byte[] GetPhoto(long contactData);
    
    public static native void SetBirthday(long contactData, long birthday, String classPart);
    public static native long GetBirthday(long contactData);
    
    public static native void AddPhoneNumberI(long contactData, int key, String number, String classPart);
    public static native void AddPhoneNumberS(long contactData,String key, String number, String classPart);
    /**
     * Takes the slot index and, as its last argument, the raw provider type code kept for
     * SavePhoneNumber.
     */
    public static native void AddPhoneNumberSpec(long contactData, int key, String number, String classPart, int type);

    public static native void AddEmailI(long contactData, int key, String email, String classPart);
    public static native void AddEmailS(long contactData, String key, String email, String classPart);

    public static native void AddAddressI(long contactData, int key, Address address, String classPart);
    public static native void AddAddressS(long contactData, String key, Address address, String classPart);

    public static native void AddIMI(long contactData, int key, String imType, String accountData, String classPart);
    public static native void AddIMS(long contactData, String key, String imType, String accountData, String classPart);
    
    public static native void AddURLI(long contactData, int key, String url, String classPart);
    public static native void AddURLS(long contactData, String key, String url, String classPart);

    public static native void AddRelationI(long contactData, int key, String relation, String classPart);
    public static native void AddRelationS(long contactData, String key, String relation, String classPart);
    
    public static native void AddEvent(long contactData, String key, long date, String classPart);
    
    public static native void SetContactAccount(long contactAccount, String accountName, String accountType);
    
    public static native void InsertAccountToArray(long accountArray, int index, String name, String type);
    
    public static native void SetAccountData(long accountData, String name, String type);


    /**
     * Maps a provider type to a table index. A non-custom key found at index 1 or above returns
     * that index, and one not found returns TYPE_UNREGISTERED. The custom type (defValue) returns 5
     * for a phone labelled "IPhone", 0 for the label "TypeUndefined", and TYPE_CUSTOM otherwise.
     */
    private static int ConvertTypeFromDB(int key, String label, int defValue, int[] array)
    {
        int result = TYPE_CUSTOM;
        
        // Provider code 0 is the custom type, so only then is the label consulted.
        if (key != defValue)
        {
            for (int i = 1; i < array.length; i++) 
            {
                if (key == array[i])
                {
                    result = i;
                    break;
                }
            }
            
            if (result == TYPE_CUSTOM)
            {
                result = TYPE_UNREGISTERED;
            }
        }
        else if (array == phoneNumbersTypes && PHONE_NUMBER_LABEL_IPHONE.equals(label))
        {
            result = PHONE_NUMBER_TYPE_IPHONE;
        }
        else if(TYPE_UNDEFINED_STRING.equals(label))
        {
            result = TYPE_UNDEFINED_INTEGER;
        }
        
        return result;
    }

    /**
     * Index to provider code: an index within the table returns its entry, and anything else
     * returns defKey, which every caller passes as 0, the custom code. For example, email index 2
     * gives Email.TYPE_HOME, and email index 9 gives 0.
     */
    private static int ConvertTypeToDB(int key, int defKey, int[] array)
    {
    	if((key >= 0) && (key < array.length))
            return array[key];
        else
            return defKey;
    }
    
    /**
     * A linear check that keeps the first occurrence and the insertion order.
     */
    private static void AddUniqueToArray(String elementName, ArrayList<String> array)
    {
        if(!array.contains(elementName))
        {
            array.add(elementName);
        }        
    }
    
    /**
     * Caches the resolver of the activity that is current at the first call; later calls return
     * the cached one even if the current activity changes.
     */
    public static ContentResolver getContentResolver()
    {
        if(sContentResolver == null)
        {
            sContentResolver = UIThread.getCurActivity().getContentResolver();
        }
        return sContentResolver;
    }
    
    /**
     * Opens the raw contact's full-size display photo as a stream. Returns null when it cannot be
     * opened. A single read fills at most the descriptor's reported length.
     */
    public static byte[] openDisplayPhoto(long contactId)
    {
        Uri contactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, contactId);
        // The raw contact's display_photo sub-URI, which the provider serves as a file.
        Uri photoUri = Uri.withAppendedPath(contactUri, RawContacts.DisplayPhoto.CONTENT_DIRECTORY);

        AssetFileDescriptor fd;
        FileInputStream fr = null;
        byte[] result = null;
        
        try
        {
            fd = UIThread.getCurActivity().getContentResolver().openAssetFileDescriptor(photoUri, "r");
            fr = fd.createInputStream();
            // The buffer is sized from the descriptor's reported length.
            int size = (int)fd.getLength();
            result = new byte[size];
            fr.read(result);
        } 
        catch (IOException e) 
        {
            result = null;
        }
        finally
        {
            if(fr != null)
            {
                try 
                {
                    fr.close();
                }
                catch (IOException e) 
                {
                }
            }
        }

        return result;
    }
    
    /**
     * True when the default locale's language code is "ru"; it chooses the label set for relations
     * and events.
     */
    private static boolean isRussianLanguage()
    {
        return Locale.getDefault().getLanguage().equalsIgnoreCase("ru");
    }
    
    /**
     * Position plus one is the provider event type: 1 is Event.TYPE_ANNIVERSARY and 2 is
     * Event.TYPE_OTHER.
     */
    private static final String[] eventsTypesEn = {"Anniversary", "Other"};
    private static final String[] eventsTypesRu = {"Юбилей", "Другой"};
    
    /**
     * Turns Event type 1 or 2 into its localized name. The Event reader passes only non-birthday,
     * non-custom types.
     */
    private static String eventTypeToString(int type)
    {
    	String[] types;
    	
        if(isRussianLanguage())
        {
        	types = eventsTypesRu;
        }
        else
        {
        	types = eventsTypesEn;
        }
        return types[type - 1];
    }
    
	/**
	 * Inverse of eventTypeToString, ignoring case and using only the current language:
	 * "anniversary" gives 1. A name from the other language, or any unknown name, gives 0, the
	 * custom type.
	 */
	private static int eventTypeToInt(String typeStr)
	{
    	String[] types;
    	
        if(isRussianLanguage())
        {
        	types = eventsTypesRu;
        }
        else
        {
        	types = eventsTypesEn;
        }

    	int resultInt = 0;
    	
    	for(int i = 0; i < types.length; ++i)
    	{
    		if(types[i].equalsIgnoreCase(typeStr))
    		{
    			resultInt = i + 1;
    			break;
    		}
    	}
    	
    	return resultInt;
	}
}
