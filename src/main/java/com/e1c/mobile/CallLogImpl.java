package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import java.util.TimeZone;

/**
 * Класс <code>CallLogImpl</code> передает внутренним классам Java 
 * инкапуслированные запросы к нативной части CallLog-а. 
 * Вызывает методы аналогов из Java проекта.
 */
public class CallLogImpl{

	/**
	 * Restricts results to incoming, outgoing and missed calls. Values are quoted as strings in
	 * the SQL.
	 */
	static String FILTER_BY_TYPE = "(" + CallLog.Calls.TYPE + "='"
			+ CallLog.Calls.INCOMING_TYPE + "'" + " OR "
			+ CallLog.Calls.TYPE + "='" + CallLog.Calls.OUTGOING_TYPE
			+ "'" + " OR " + CallLog.Calls.TYPE + "='"
			+ CallLog.Calls.MISSED_TYPE + "'" + ")";

	static String LOGTYPE100 = "logtype='100'";
	
	/**
	 * Выполняет фильтрацию записей журнала звонков.
	 * Выполняет виполняет конвертацию каждой выбранной записи и
	 * передает ее в нативную часть.
	 * 
	 * @param  aSqlSelection фильтр записей.
	 * @param  aNativeObject указатель на нативный объект CallLogManager.
	 */ 
	public static void doFindQuery(String aSqlSelection, long aNativeObject) {

		// The caller's filter is ANDed with the type filter. A null filter means only the type
		// filter applies.
		if (aSqlSelection == null)
			aSqlSelection = FILTER_BY_TYPE;
		else
			aSqlSelection = "(" + aSqlSelection + ") AND " + FILTER_BY_TYPE;

		// На устройствах Samsung дополнительно отбираем только записи с logtype=100
		if ((Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH))
			aSqlSelection += " AND " + LOGTYPE100;
		
		String[] queryBy = new String[] { CallLog.Calls.NUMBER,
				CallLog.Calls.DATE, CallLog.Calls.TYPE,
				CallLog.Calls.DURATION };

		ContentResolver cr = UIThread.getCurActivity().getContentResolver();

		Cursor cur = cr.query(CallLog.Calls.CONTENT_URI, queryBy,
				aSqlSelection, null, CallLog.Calls.DATE + " DESC");

		addResultFields(cur, aNativeObject);

	}
	/**
	 * Перибегает все выбранные фильтрацией записи.
	 * выполняет конвертацию каждой записи и передает ее в
	 * нативную часть.
	 * 
	 * @param  aCursor курсор результатов.
	 * @param  aNativeObject указатель на нативный объект CallLogManager.
	 */ 
	private static void addResultFields(Cursor aCursor, long aNativeObject) {

		if (aCursor != null) {
			if (aCursor.moveToFirst()) {
				// Walks exactly getCount() rows, advancing with moveToNext() at the end of each
				// iteration.
				for (int i = 0; i < aCursor.getCount(); i++) {					
					
					String number = aCursor.getString(aCursor
							.getColumnIndex(Calls.NUMBER));					
					
					long date = aCursor.getLong(aCursor.
							getColumnIndex(Calls.DATE));
					//преобразуем время из UTC в текущий часовой пояс.
					date = CallLogImpl.convertFromOneTimeZoneToOhter(date, 
							"UTC", TimeZone.getDefault().getID());
					
					int type = aCursor.getInt(aCursor.getColumnIndex(
							Calls.TYPE));
					
					int duration = aCursor.getInt(aCursor.getColumnIndex(
							Calls.DURATION));
					
					addRecordToResult(aNativeObject, number, date, 
							get1cCallType(type), duration);					

					aCursor.moveToNext();
				}
			}
			aCursor.close();
		}
	}
	
	/**
	 * Maps Android call types to 1C codes: incoming 1, outgoing 0, missed 2. Unknown types also
	 * give 0.
	 */
	private static int get1cCallType(int aAndroidCallType){
		
		// 1, 2, 3
		int result = 0;
		switch (aAndroidCallType){
		case Calls.INCOMING_TYPE:			
			result = 1;
			break;
		case Calls.OUTGOING_TYPE:			
			result = 0;
			break;
		case Calls.MISSED_TYPE:			
			result = 2;
			break;
		}
		return result;
	}
	
	/**
	 * Inverse mapping. Unknown 1C codes give type 3 as a string.
	 */
	private static String getAndroidCallType(int a1CCallType){
		
		// 1, 2, 3
		int result = 3;
		switch (a1CCallType){
		case 1:			
			result = Calls.INCOMING_TYPE;
			break;
		case 0:			
			result = Calls.OUTGOING_TYPE;
			break;
		case 2:			
			result = Calls.MISSED_TYPE;
			break;
		}
		return String.valueOf(result);
	}
	
	public static long convertFromOneTimeZoneToOhter(long aTime, String aZone1,
			String aZone2){
		TimeZone tz1 = TimeZone.getTimeZone(aZone1);
		TimeZone tz2 = TimeZone.getTimeZone(aZone2);
		
		long offset1 = tz1.getOffset(aTime);
		long offset2 = tz2.getOffset(aTime);
		
		// For example, with a local zone at UTC+3 going to UTC: dif = +3h, so the result is
		// aTime+3h.
		long dif = offset1 - offset2;
		
		return aTime - dif;
	}
	
	public static String convertFrom1CTicksToAndroid(long a1CTicks){
			
		long timeInDefaultTimeZone = CallLogImpl.
				convertFromOneTimeZoneToOhter(a1CTicks, 
						TimeZone.getDefault().getID(),
						"UTC");		
		return String.valueOf(timeInDefaultTimeZone);
	}	
	
	public static native void addRecordToResult(long aNativeObject, 
			String cachedNumberLabel, long time,
			int type, int duration);
	
}
