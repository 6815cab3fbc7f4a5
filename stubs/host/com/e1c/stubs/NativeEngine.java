package com.e1c.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.e1c.mobile.FormImpl;
import com.e1c.mobile.IView;
import com.e1c.mobile.UIText;
import com.e1c.mobile.UIThread;
import com.e1c.mobile.UIView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native engine, which is not rebuilt here. Its shadows (EngineShadows,
 * ControlShadows, ListShadows, DataShadows, ServiceShadows) answer the project's native methods: each callback is recorded in order in calls as
 * "Class.method(arg, arg)"; what only the engine would know is given to it by the run or test
 * through the fields below. On appInit it shows a first form that tells the template path.
 */
public class NativeEngine {
	/** Every callback received, in order. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** The thread each callback of calls arrived on. */
	public static final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
	/** The run says the engine's libraries are missing: every native throws, as on a phone. */
	public static boolean libsMissing;
	/** Natives, as "Class.method", that throw UnsatisfiedLinkError as if the engine failed there. */
	public static final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
	/** A form's button names by view handle: {positive, negative}. */
	public static final Map<Long, String[]> buttonNames = Collections.synchronizedMap(new HashMap<Long, String[]>());
	/** The rectangle of an edit's in-field button by its id; -1 is the text area. */
	public static final Map<Integer, Rect> buttonRects = Collections.synchronizedMap(new HashMap<Integer, Rect>());
	/** The controls the run created for the engine, by handle, for the engine's calls back. */
	public static final Map<Long, IView> controls = Collections.synchronizedMap(new HashMap<Long, IView>());
	/** A list's groups and rows by view handle, as the engine answers a UIList. */
	public static final Map<Long, List<Group>> lists = Collections.synchronizedMap(new HashMap<Long, List<Group>>());
	/**
	 * The engine-side records the Java code fills and reads (a contact and its elements, an
	 * event, a calendar, an account), by handle: what a setter stores, the matching getter answers.
	 */
	public static final Map<Long, Map<String, Object>> records = Collections.synchronizedMap(new HashMap<Long, Map<String, Object>>());
	static long sNextHandle = 1 << 20;
	/** Texts that loadString answers, by key. */
	public static final Map<String, String> strings = new HashMap<String, String>();

	public static final long START_MS = 3000;
	public static final long FIRST_FORM = 1;
	public static final long FIRST_FORM_VIEW = 2;
	public static final long FIRST_FORM_TEXT = 3;
	static String sTemplatePath;
	static UIText sFirstText;

	static {
		strings.put("IDS_MAINFRAME", "Mobile platform");
		strings.put("IDS_DLGRETCODE_OK", "OK");
		strings.put("IDS_DLGRETCODE_CANCEL", "Cancel");
	}

	/**
	 * Records a callback; throws as a phone would when the engine's libraries are missing.
	 */
	public static void record(String aName, Object... aArgs) {
		if (libsMissing || failing.contains(aName))
			throw new UnsatisfiedLinkError(aName);
		StringBuilder s = new StringBuilder(aName).append('(');
		for (int i = 0; i < aArgs.length; i++) {
			if (i > 0)
				s.append(", ");
			s.append(format(aArgs[i]));
		}
		threads.add(Thread.currentThread());
		calls.add(s.append(')').toString());
	}

	static String format(Object aArg) {
		if (aArg instanceof Object[])
			return Arrays.deepToString((Object[])aArg);
		if (aArg != null && aArg.getClass().isArray()) {
			try {
				Method m = Arrays.class.getMethod("toString", aArg.getClass());
				return (String)m.invoke(null, aArg);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		if (aArg instanceof Activity || aArg instanceof View || aArg instanceof Canvas)
			return aArg.getClass().getSimpleName();
		return String.valueOf(aArg);
	}

	/** A new, empty engine record; its handle. */
	public static synchronized long newRecord() {
		records.put(++sNextHandle, Collections.synchronizedMap(new HashMap<String, Object>()));
		return sNextHandle;
	}

	/** The record of aHandle, made empty if the engine had none. */
	public static synchronized Map<String, Object> record(long aHandle) {
		if (!records.containsKey(aHandle))
			records.put(aHandle, Collections.synchronizedMap(new HashMap<String, Object>()));
		return records.get(aHandle);
	}

	/** A group of a list: its text and rows. */
	public static class Group {
		public final String text;
		public final List<Row> rows = new ArrayList<Row>();
		public Group(String aText, Row... aRows) {
			text = aText;
			rows.addAll(Arrays.asList(aRows));
		}
	}

	/** A row of a list, as the engine describes it. */
	public static class Row {
		public final String text;
		public String description;
		public boolean enabled = true;
		public Bitmap icon;
		public Typeface font;
		public Row(String aText) {
			text = aText;
		}
	}

	static Row row(long aNativeView, int aGroup, int aRow) {
		return lists.get(aNativeView).get(aGroup).rows.get(aRow);
	}

	static String buttonName(long aNativeView, boolean aPositive) {
		String[] names = buttonNames.get(aNativeView);
		return names == null ? null : names[aPositive ? 0 : 1];
	}

	/** The calls received so far whose text starts with aPrefix. */
	public static List<String> callsTo(String aPrefix) {
		List<String> result = new ArrayList<String>();
		synchronized (calls) {
			for (String call : calls)
				if (call.startsWith(aPrefix))
					result.add(call);
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Like the engine, loads its configuration in the background and shows the first form when it
	 * is ready, START_MS later, while the splash fades in its banners.
	 */
	static void appInit(String aTemplatePath) {
		sTemplatePath = aTemplatePath;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				FormImpl.show(FIRST_FORM);
			}
		}, START_MS);
	}

	static void show(FormImpl aActivity, long aForm) {
		if (aForm != FIRST_FORM)
			return;
		IView root = UIView.create(FIRST_FORM_VIEW);
		sFirstText = (UIText)UIText.create(FIRST_FORM_TEXT);
		sFirstText.setTypeface(Typeface.DEFAULT, 24f);
		sFirstText.setText(sTemplatePath != null ? "Template: " + sTemplatePath : "No template was given");
		root.addView(sFirstText);
		sFirstText.setVisible(true);
		root.setVisible(true);
		FormImpl.setTitleStatic(strings.get("IDS_MAINFRAME"));
		FormImpl.setContentStatic(root, false);
	}

	static void configurationChanged(long aForm, int aWidth, int aHeight) {
		if (aForm == FIRST_FORM && sFirstText != null) {
			sFirstText.measure(View.MeasureSpec.makeMeasureSpec(aWidth - 32, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(aHeight, View.MeasureSpec.AT_MOST));
			sFirstText.layout(16, 16, 16 + sFirstText.getMeasuredWidth(), 16 + sFirstText.getMeasuredHeight());
		}
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Ends the app's process between runs: the engine's records and the app's statics start anew.
	 */
	static void reset() {
		calls.clear();
		threads.clear();
		libsMissing = false;
		failing.clear();
		buttonNames.clear();
		buttonRects.clear();
		controls.clear();
		lists.clear();
		records.clear();
		sTemplatePath = null;
		sFirstText = null;
		try {
			Object executor = get(UIThread.class, "sExecutor");
			if (executor != null)
				((java.util.concurrent.ExecutorService)executor).shutdownNow();
			Class<?> timer = Class.forName("com.e1c.mobile.TimerImpl");
			timer.getMethod("free").invoke(null);
			Class<?> hourglass = Class.forName("com.e1c.mobile.Hourglass");
			Method free = hourglass.getDeclaredMethod("free");
			free.setAccessible(true);
			free.invoke(null);
			clear(UIThread.class, "sActivity", "sSystemCall", "sExecutor", "sForceRestart", "sInitApp");
			clear(FormImpl.class, "sActivity", "sTitle", "sContentView", "sSnapshotView", "sEnableOptionsMenu",
					"sIntent", "sNativeCurrentActivity");
			clear(Class.forName("com.e1c.mobile.Starter"), "sTemplatePath");
			clear(Class.forName("com.e1c.mobile.ContactManagerImpl"), "sContentResolver");
			clear(Class.forName("com.e1c.mobile.Utils"), "sDeviceID", "sMinScreenDimention", "sMaxScreenDimention", "sFontScale");
			clear(Class.forName("com.e1c.mobile.CalendarManagerImpl"), "sContentResolver");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Class<?> aClass, String aName) throws ReflectiveOperationException {
		Field f = aClass.getDeclaredField(aName);
		f.setAccessible(true);
		return f.get(null);
	}

	static void clear(Class<?> aClass, String... aNames) throws ReflectiveOperationException {
		for (String name : aNames) {
			Field f = aClass.getDeclaredField(name);
			f.setAccessible(true);
			Class<?> t = f.getType();
			f.set(null, t == boolean.class ? (Object)false : t == long.class ? (Object)0L : t == int.class ? (Object)0
					: t == float.class ? (Object)0f : null);
		}
	}
}
