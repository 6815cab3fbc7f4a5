/*
 * Static helper functions that the rest of the app, including its native code, calls for Android
 * services: reading assets and embedded resources, building bitmaps and paths, finding
 * directories, logging, reading screen and memory metrics, formatting locale patterns and creating
 * a device identifier. Most methods get their Context or Activity from UIThread.getCurContext() or
 * UIThread.getCurActivity(), so they depend on that holder being set first. Several results are
 * cached in static fields on first use (screen sizes, font scale, device ID), and some return
 * shared static objects (the GUID array, the rounded-rect Path) that the next call overwrites.
 */
package com.e1c.mobile;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {
	
    /**
     * Name of the private SharedPreferences file; getDeviceID stores its generated ID there under
     * PREFS_DEVICE_ID so the value survives restarts.
     */
    static final String PREFS_FILE = "prefs.dat";
    static final String PREFS_DEVICE_ID = "deviceID";
	
	/**
	 * In-memory cache of the device ID; null means getDeviceID has not yet read or built it in
	 * this process.
	 */
	static String sDeviceID;
	
	/**
	 * Gate for saveLogString and the trace, warning and error helpers; with false, messages go
	 * only to logcat.
	 */
	private static boolean LOG_TO_FILE = false;
	
	/**
	 * One shared buffer filled by generateGUID; every call overwrites it and returns this same
	 * array.
	 */
	private static byte[] sGUID = new byte[16];
	
	/**
	 * Zero means the value has not been measured yet; minScreenDimention and maxScreenDimention
	 * fill these on first call and then keep them for the process.
	 */
	private static int sMinScreenDimention;
	private static int sMaxScreenDimention;
	private static float sFontScale;
	
	/**
	 * Opens the asset and returns InputStream.available() as its size; a missing asset throws
	 * IOException rather than returning a sentinel, so callers can use the exception as the "not
	 * found" answer.
	 */
	static public int findAsset(String aFileName) throws IOException  {
		AssetManager assman = UIThread.getCurContext().getAssets();
		InputStream is = assman.open(aFileName);
		int res = is.available();
		is.close();
		return res;
	}

	/**
	 * Reads the whole asset into an array sized by available(); any failure, including a missing
	 * file, yields null, and the stream is closed in every path.
	 */
	static public byte[] loadAsset(String aFileName) {
		byte[] data = null;
		InputStream is = null;
		try {
			AssetManager assman = UIThread.getCurContext().getAssets();
			is = assman.open(aFileName);
			int len = is.available();
			data = new byte[len];
			is.read(data);
		} catch (Exception e) {
			data = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignoring
				}
			}
		}
		return data;
	}
	
	/**
	 * Implemented in native code; loadEmbededBitmap treats a null return as "not embedded" and
	 * falls back to the asset folder.
	 */
	static public native byte[] loadEmbededResource(String aFileName);
	
	/**
	 * Returns true only when an asset named "developer" exists and can be opened; any exception
	 * leaves the result false.
	 */
	static boolean isDeveloperPlatform(Context context) {
		boolean res = false;
		try {
			InputStream is = context.getAssets().open("developer");
			res = (is != null);
			is.close();
		} catch (Exception e) {
		}
		return res;
	}
	
    /**
     * A listing error gives an empty array instead of null, so callers can iterate the result
     * without a check.
     */
    static public String[] getAssetList(String aDir) {
    	String[] ss;
		try {
			ss = UIThread.getCurContext().getAssets().list(aDir);
		} catch (IOException e) {
		    ss = new String[0];
		}
    	return ss;
    }
    
    static public Bitmap createBitmap(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    
	/**
	 * Tries the native embedded resource first and decodes it; only if that returns null is the
	 * file looked up in the app's assets under the same name.
	 */
	static public Bitmap loadEmbededBitmap(Context context, String aFileName) {
		byte[] res = loadEmbededResource(aFileName);
		if (res != null) {
			return createBitmap(res);
		}
		
		return loadBitmap(context, aFileName);
	}
	
    /**
     * Returns null when the asset is missing or cannot be decoded, and logs the file name through
     * error().
     */
    static public Bitmap loadBitmap(Context context, String aFileName) {
        Bitmap bmp = null;
        try {
            AssetManager assman = context.getAssets();
            InputStream is = assman.open(aFileName);
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
        	error("loadBitmap(), cannot load bitmap: '" + aFileName + "'");
        }
        return bmp;
    }

    static public native String loadString(String aText);

    /**
     * Splits a random UUID into 16 bytes, low-order byte first within each half: bytes 0..7 come
     * from the most significant long, 8..15 from the least. For example a high half of
     * 0x0102030405060708 fills bytes 0..7 with 08, 07, ... 01.
     */
    static public byte[] generateGUID() {
    	UUID uuid = UUID.randomUUID();
    	long high = uuid.getMostSignificantBits();
    	long low = uuid.getLeastSignificantBits();
    	int i = 0;
    	while(i < 8) {
    		sGUID[i] = (byte)(high & 255L);
    		high >>= 8;
    		++i;
    	}
    	while(i < 16) {
    		sGUID[i] = (byte)(low & 255L);
    		low >>= 8;
    		++i;
    	}
    	// The returned array is the shared sGUID field, so a caller that keeps the bytes past the
    	// next call must copy them.
    	return sGUID;
    }
    
    /**
     * Builds the path next to the app's files directory (its parent plus /lib/lib1cem.so); returns
     * null when no current context is set.
     */
    static public String getLibraryPath() {
        Context curAct = UIThread.getCurContext();
        if (curAct == null) return null;
        return curAct.getFilesDir().getParent() + "/lib/lib1cem.so";
    } 

    static public String getCashDirectory() {
        Context curAct = UIThread.getCurContext();
        if (curAct == null) return null;
        return curAct.getCacheDir().getAbsolutePath();
    }
    
    static public String getDataDirectory() {
        Context curAct = UIThread.getCurContext();
        if (curAct == null) return null;
        return curAct.getFilesDir().getAbsolutePath();
    } 
    
    /**
     * Prefers the app-specific external files directory and falls back to internal storage when
     * getExternalFilesDir returns null, e.g. when external storage is not mounted.
     */
    static public String getExchangeDirectory() {
        Context context = UIThread.getCurContext();
        if (context == null) return null;
        File file = context.getExternalFilesDir(null);
        if (file == null) {
        	file = context.getFilesDir();
        }
        return file.getAbsolutePath();
    } 

    /**
     * Creates (or reuses) a file named after the current local time inside a subfolder of the
     * cache directory. Returns null if the folder or file cannot be created or an IOException
     * occurs.
     */
    static public File openFileFromTimeTemplate(String relativePath, String suffix) {
		
		try {
            File path = new File(Utils.getCashDirectory()+"/"+relativePath);
            // The permission setters are looked up by reflection and any failure is swallowed, so
            // on platforms without them the folder keeps its default permissions; the second
            // argument false applies each flag to all users, not just the owner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            	try {
            		Method meth = File.class.getMethod("setReadable", boolean.class, boolean.class);
            		meth.invoke(path, true, false);
            		meth = File.class.getMethod("setExecutable", boolean.class, boolean.class);
            		meth.invoke(path, true, false);
            		meth = File.class.getMethod("setWritable", boolean.class, boolean.class);
            		meth.invoke(path, true, false);
            	} catch (Throwable e) {
            	}
            }
            // Proceeds only if the folder already exists or could be created, including missing
            // parents.
            if(path.exists() || path.mkdirs()) {
	    		// Name layout is year, month, day, "_", hour, minute, second, then the suffix.
	    		// Calendar months are zero-based, hence the +1; at 14:05:09 the time part reads
	    		// "140509".
	    		Calendar cal = Calendar.getInstance();
	    		String filename = String.format("%02d", cal.get(Calendar.YEAR)) +
	    			String.format("%02d", cal.get(Calendar.MONTH)+1) +
	    			String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)) + "_" +
	    			String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) +
	    			String.format("%02d", cal.get(Calendar.MINUTE)) +
	    			String.format("%02d", cal.get(Calendar.SECOND)) +
	    			suffix;
	    		File file = new File(path, filename);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                	try {
                		Method meth = File.class.getMethod("setReadable", boolean.class, boolean.class);
                		meth.invoke(file, true, false);
                		meth = File.class.getMethod("setExecutable", boolean.class, boolean.class);
                		meth.invoke(file, true, false);
                		meth = File.class.getMethod("setWritable", boolean.class, boolean.class);
                		meth.invoke(file, true, false);
                	} catch (Throwable e) {
                	}
                }
	    		// Two calls within the same second produce the same name, so an existing file is
	    		// returned as is instead of failing.
	    		if(file.exists()) {
	    			return file;
	    		}
	    		else if(file.createNewFile()) {
	    			return file;
	    		}
	    	}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
    }
    
    static public String generateFileFromTimeTemplate(String relativePath, String suffix) {
		File file = openFileFromTimeTemplate(relativePath, suffix);
		return file != null ? file.getAbsolutePath() : null;
    }
    
    static File sLogFile;
    static BufferedWriter sWriter;
    /**
     * Appends one line to log.txt in the exchange directory. The file and its writer are created
     * lazily on first use and kept in static fields; FileWriter without the append flag truncates
     * any earlier log when the writer is first opened in a process.
     */
    static public void saveLogString(String str) {
    	if (!LOG_TO_FILE) return;
    	
    	if(sLogFile == null) {
    		sLogFile = new File(Utils.getExchangeDirectory()+"/log.txt");
    		try {
        		Method meth = File.class.getMethod("setReadable", boolean.class, boolean.class);
        		meth.invoke(sLogFile, true, false);
        		meth = File.class.getMethod("setExecutable", boolean.class, boolean.class);
        		meth.invoke(sLogFile, true, false);
        		meth = File.class.getMethod("setWritable", boolean.class, boolean.class);
        		meth.invoke(sLogFile, true, false);
            } catch (Throwable e) {
            }
		    try
		    {
		        if(!sLogFile.exists())
		        {
		        	sLogFile.createNewFile();
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
    	}
        try {
            if(sWriter==null)
            	sWriter = new BufferedWriter(new FileWriter(sLogFile));
            // Lines end with CRLF and are flushed each time so the file is complete even if the
            // process dies.
            sWriter.append(str + "\r\n");
            sWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Logs to logcat at debug level under the "1C" tag and, when file logging is on, also to
     * log.txt; warning and error differ only in the logcat level.
     */
    static public void trace(String aStr) {
    	Log.d("1C", aStr);
    	if(LOG_TO_FILE) saveLogString(aStr);
    }

    static public void warning(String aStr) {
    	Log.w("1C", aStr);
    	if(LOG_TO_FILE) saveLogString(aStr);
    }
    
    static public void error(String aStr) {
    	Log.e("1C", aStr);
    	if(LOG_TO_FILE) saveLogString(aStr);
    }

    /**
     * Width and height here follow the current orientation, unlike getAbsScreenWidth/Height.
     */
    static public int getScreenWidth() {
    	return UIThread.getCurActivity().getWindowManager().getDefaultDisplay().getWidth();
    }

    static public int getScreenHeight() {
    	return UIThread.getCurActivity().getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * Measured once; the smaller side stays the same when the device rotates, so caching it is
     * sound for a fixed display.
     */
    static public int minScreenDimention() {
    	if (sMinScreenDimention == 0) {
    		Display display = UIThread.getCurActivity().getWindowManager().getDefaultDisplay();
    		sMinScreenDimention = Math.min(display.getWidth(), display.getHeight());
    	}
    	
    	return sMinScreenDimention;
    }
    
    static public int maxScreenDimention() {
    	if (sMaxScreenDimention == 0) {
    		Display display = UIThread.getCurActivity().getWindowManager().getDefaultDisplay();
    		sMaxScreenDimention = Math.max(display.getWidth(), display.getHeight());
    	}
    	
    	return sMaxScreenDimention;
    }
    
    static public int getRotation() {
        return UIThread.getCurActivity().getWindowManager().getDefaultDisplay().getRotation();
    }
    
    static public boolean isLandscape() {
    	Display display = UIThread.getCurActivity().getWindowManager().getDefaultDisplay();
    	return display.getWidth() > display.getHeight();
    }
    
    /**
     * At 90 or 270 degrees the display's reported sides are swapped, so this returns the width in
     * the device's natural orientation whatever the current rotation.
     */
    static public int getAbsScreenWidth() {
    	int width;
        Display display = UIThread.getCurActivity().getWindowManager().getDefaultDisplay();
    	switch (display.getRotation()) {
    	case Surface.ROTATION_270:
    	case Surface.ROTATION_90:
    		width = display.getHeight();
    		break;
    	default:
    		width = display.getWidth();
    	}
    	return width;
    }
    
    static public int getAbsScreenHeight() {
    	int height;
    	Display display = UIThread.getCurActivity().getWindowManager().getDefaultDisplay();
    	switch (display.getRotation()) {
    	case Surface.ROTATION_270:
    	case Surface.ROTATION_90:
    		height = display.getWidth();
    		break;
    	default:
    		height = display.getHeight();
    	}
    	return height;
    }

    /**
     * Moves the view to child index 0 of its parent, keeping its layout params, so it is drawn
     * first and ends up behind its siblings. Only parents implementing IView are handled; any
     * other parent leaves the view untouched.
     */
    static public void sendToBack(View view) {
    	ViewParent p = view.getParent();
    	if (p instanceof IView) {
    		IView parent = (IView)p;
    		ViewGroup.LayoutParams lp = view.getLayoutParams();
    		parent.detachViewFromParent(view);
    		parent.attachViewToParent(view, 0, lp);
    	}
    }
    
    /**
     * Multiplies by the display density and rounds: at density 1.5, 10 dp gives 15 px and 11 dp
     * gives 17 px (16.5 rounded up).
     */
    static public int dp2px(Context context, int dp) {
    	float scale = context.getResources().getDisplayMetrics().density;
    	return Math.round(scale * dp);
    }
    
    static public float dp2px(Context context, float dp) {
    	float scale = context.getResources().getDisplayMetrics().density;
    	return scale * dp;
    }
    
    static public float px2dp(Context context, float px) {
    	float scale = context.getResources().getDisplayMetrics().density;
    	return px / scale;
    }

    /**
     * Uses the reported xdpi unless the average of xdpi and ydpi differs from densityDpi by more
     * than 30. Example: xdpi 100, ydpi 100, densityDpi 240 gives |100-240| = 140, so 240 is
     * returned.
     */
    static public float getScreenXdpi() {
    	DisplayMetrics metrics = UIThread.getCurContext().getResources().getDisplayMetrics();
    	return Math.abs((metrics.xdpi + metrics.ydpi)/2 - metrics.densityDpi) > 30 ? metrics.densityDpi : metrics.xdpi;
    }

    static public float getScreenYdpi() {
    	DisplayMetrics metrics = UIThread.getCurContext().getResources().getDisplayMetrics();
    	return Math.abs((metrics.xdpi + metrics.ydpi)/2 - metrics.densityDpi) > 30 ? metrics.densityDpi : metrics.ydpi;
    }
    
    /**
     * The average is rounded by adding 0.5 before truncating: xdpi 160.2 and ydpi 160.6 average
     * 160.4 and give 160.
     */
    static public int getScreenDPI() {
    	DisplayMetrics metrics = UIThread.getCurContext().getResources().getDisplayMetrics();
    	int averageDPI = (int)((metrics.xdpi + metrics.ydpi)/2+0.5f);
    	if (Math.abs(averageDPI - metrics.densityDpi) > 30) {
    		averageDPI = metrics.densityDpi; //better not to trust runtime metrics
    	}
    	return averageDPI;
    }
    
    /**
     * Computed once and cached; zero means not yet computed. The physical diagonal in inches is
     * compared with a 3 x 2 inch reference (diagonal sqrt(13) about 3.61).
     */
    static public float getFontScale() {
    	if (sFontScale == 0) {
	    	DisplayMetrics metrics = UIThread.getCurContext().getResources().getDisplayMetrics();
	    	float averageRuntimeDPI = (metrics.xdpi + metrics.ydpi)/2f;
	    	float xdpi = metrics.xdpi;
	    	float ydpi = metrics.ydpi;
	    	if (Math.abs(averageRuntimeDPI - metrics.densityDpi) > 30) {
	    		averageRuntimeDPI = metrics.densityDpi; //better not to trust runtime metrics
	    		xdpi = averageRuntimeDPI;
	    		ydpi = averageRuntimeDPI;
	    	}
	    	
	    	double realW = (double)metrics.widthPixels/xdpi;
	    	double realH = (double)metrics.heightPixels/ydpi;
	    	double realLen = Math.sqrt(realW*realW+realH*realH);
	    	double referenceLen = Math.sqrt(13);
	    	//the bigger the screen, the bigger the icons, but only by a third of the relative size increase
	    	double coef = 1 + (realLen-referenceLen)/(referenceLen*3); 
	    	sFontScale = averageRuntimeDPI/160f*(float)coef;
    	}
    	return sFontScale;
    }
    
    /**
     * Shared between both getRoundRect overloads; the returned Path is this same object, so each
     * call resets the shape a previous caller received.
     */
    static Path sPath = new Path();
    static RectF sRect = new RectF();
    /**
     * Starts on the top edge just right of the top-left corner and goes counterclockwise: each
     * arcTo sweeps -90 degrees through one corner (top-left, bottom-left, bottom-right,
     * top-right), with straight lines between them, then closes the top edge. sRect is moved to
     * each corner's d x d box in turn, changing only the sides that differ from the previous
     * corner.
     */
    static public Path getRoundRect(int left, int top, int right, int bottom, int radius){
        final float d = radius * 2;
        sPath.reset();
        sPath.moveTo(left + radius, top);

        sRect.set(left, top, left + d, top + d);
        sPath.arcTo(sRect, 270, -90);
        sPath.lineTo(left, bottom - radius);

        sRect.top = bottom - d;
        sRect.bottom = bottom;
        sPath.arcTo(sRect, 180, -90);
        sPath.lineTo(right - radius, bottom);

        sRect.left = right - d;
        sRect.right = right;
        sPath.arcTo(sRect, 90, -90);
        sPath.lineTo(right, top + radius);

        sRect.top = top;
        sRect.bottom = top + d;
        sPath.arcTo(sRect, 0, -90);
        
        sPath.close();
        return sPath;
    }
    
    /**
     * Float version of the integer overload above, with the same corner order and shared Path.
     */
    static public Path getRoundRect(float left, float top, float right, float bottom, float radius){
        final float d = radius * 2;
        sPath.reset();
        sPath.moveTo(left + radius, top);

        sRect.set(left, top, left + d, top + d);
        sPath.arcTo(sRect, 270, -90);
        sPath.lineTo(left, bottom - radius);

        sRect.top = bottom - d;
        sRect.bottom = bottom;
        sPath.arcTo(sRect, 180, -90);
        sPath.lineTo(right - radius, bottom);

        sRect.left = right - d;
        sRect.right = right;
        sPath.arcTo(sRect, 90, -90);
        sPath.lineTo(right, top + radius);

        sRect.top = top;
        sRect.bottom = top + d;
        sPath.arcTo(sRect, 0, -90);
        
        sPath.close();
        return sPath;
    }

    /**
     * Free system memory in bytes as reported by ActivityManager.
     */
    static public long getAvailableMemory() {
    	ActivityManager activityManager = (ActivityManager)UIThread.getCurContext().getSystemService(Context.ACTIVITY_SERVICE);
    	ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    	activityManager.getMemoryInfo(memoryInfo);
    	return memoryInfo.availMem;//in bytes
    }
    
    /**
     * getTotalPss() reports kilobytes, so it is multiplied by 1024 to return bytes for this
     * process.
     */
    static public long getUsedMemory() {
    	ActivityManager activityManager = (ActivityManager)UIThread.getCurContext().getSystemService(Context.ACTIVITY_SERVICE);
        int id = android.os.Process.myPid();
        Debug.MemoryInfo[] processMemoryInfo = activityManager.getProcessMemoryInfo(new int[]{id});
        return (long)processMemoryInfo[0].getTotalPss()*1024;
    }
    
    /**
     * Parses the first line of /proc/meminfo, e.g. "MemTotal:  1024000 kB": the text before " kB"
     * is split on spaces and the last field, 1024000, times 1024 gives bytes. If the file cannot
     * be read, 64,000,000 bytes is returned.
     */
    static public long getTotalMemory() {
    	long result = 64*1000*1000;
    	RandomAccessFile reader;
		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");
	    	String[] fields = reader.readLine().split(" kB")[0].split(" ");
	    	result = Long.parseLong(fields[fields.length-1])*1024;
			reader.close();
		} catch (IOException e) {
			
		}
    	return result;
    }

    /**
     * Starts a VIEW intent for the URL only when at least one activity can handle it, so an
     * unhandled link returns false instead of throwing.
     */
    static public boolean openBrowser(String url) {
    	Uri uri = Uri.parse(url);
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	PackageManager pManager = UIThread.getCurActivity().getPackageManager();
    	List<ResolveInfo> browseList = pManager.queryIntentActivities(intent, 0);
    	if (browseList.size() > 0) {
        	UIThread.getCurActivity().startActivity(intent);
        	return true;
    	}
    	return false;
    }

    /**
     * Subtracts percent of 255 (integer math) from each channel and clamps at 0; alpha is always
     * forced to 255. With percent 10 the step is 25, so red 200 becomes 175 and red 20 becomes 0.
     */
    static public int darken(int source, int percent){
    	return Color.argb(255, Math.max(0, Math.min(255, Color.red(source) - percent*255/100)),
			       	     Math.max(0, Math.min(255, Color.green(source) - percent*255/100)),
                         Math.max(0, Math.min(255, Color.blue(source) - percent*255/100))
                );
    }
    
    /**
     * Same as darken but adds the step and clamps at 255.
     */
    static public int lighten(int source, int percent){
    	return Color.argb(255, Math.max(0, Math.min(255, Color.red(source) + percent*255/100)),
			       	     Math.max(0, Math.min(255, Color.green(source) + percent*255/100)),
                         Math.max(0, Math.min(255, Color.blue(source) + percent*255/100))
                );
    }
    
    // NB! result must hold at least 16 bytes
    public static void getMD5(byte[] data1, byte[] data2, byte[] result) {
		// Hashes data1 followed by data2 as one stream; if result is shorter than 16 bytes digest
		// throws, the exception is logged and result is left unchanged.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data1);
			md.update(data2);
			md.digest(result, 0, result.length);
		} catch (Exception e) {
        	error(e.toString());
        }
    }

    /**
     * Returns null when the extension is unknown to the platform's MIME map.
     */
    public static String getMimeTypeByFileExt(String ext){
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

	static int getTimeZoneRawOffset() {
		return TimeZone.getDefault().getRawOffset();
	}

	/**
	 * Unlike the raw offset, this includes daylight saving time at the current moment, in
	 * milliseconds.
	 */
	static int getTimeZoneCurrentOffset() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}
	
	static int getTimeZoneDSTSavings() {
		return TimeZone.getDefault().getDSTSavings();
	}

	static boolean isDaylightTime() {
		return TimeZone.getDefault().inDaylightTime(new Date());
	}
	
	static String getDefaultTimeZoneID() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * Silently does nothing when there is no current activity.
	 */
	static void showToast(final String aText){
		Context activity = UIThread.getCurActivity();
		if (activity != null) {
			Toast.makeText(activity, aText, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * For EXACTLY and AT_MOST the spec's size replaces the given size outright, even when the
     * given size is smaller (AT_MOST 300 with size 100 gives 300); only UNSPECIFIED keeps size.
     */
    static int applySpec(int size, int spec) {
        int mode = View.MeasureSpec.getMode(spec);
        int result = View.MeasureSpec.getSize(spec);
        switch (mode) {
            case View.MeasureSpec.EXACTLY: 
            case View.MeasureSpec.AT_MOST:
                size = result;
                break;
        }
        return size;
    }
    
    static Bitmap decompressBitmap(byte[] aData) {
    	return BitmapFactory.decodeByteArray(aData, 0, aData.length);
    }
    
    /**
     * Quality 100 is passed for both formats; PNG is lossless and ignores it. Returns null if
     * compress reports failure.
     */
    static byte[] compressBitmap(Bitmap aBmp, boolean aIsJPG) {
    	Bitmap.CompressFormat format;
    	if (aIsJPG) {
    		format = Bitmap.CompressFormat.JPEG;    		
    	} else {
    		format = Bitmap.CompressFormat.PNG;    		
    	}
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();  
    	return aBmp.compress(format, 100, stream) ? stream.toByteArray() : null;
    }

	/**
	 * Implemented in native code.
	 */
	static public native void NativeDispatchInit();
	
	static public native void NativeDispatchTerm();
	
	/**
	 * Pixels are read as ARGB_8888, row by row, and the array must hold at least aW * aH values.
	 */
	static public Bitmap createBitmap(int[] pixels, int aW, int aH) {
		return Bitmap.createBitmap(pixels, aW, aH, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Uses the default locale for the Address; the two street strings go to thoroughfare and
	 * sub-thoroughfare.
	 */
	static public Address createAddressData(String city, String state, String zipCode, String country, 
    		String primaryAddressString, String additionalAddressString) {
		
		Address address = new Address(Locale.getDefault());
		address.setLocality(city);
		address.setAdminArea(state);
		address.setPostalCode(zipCode);
		address.setCountryName(country);
		address.setThoroughfare(primaryAddressString);
		address.setSubThoroughfare(additionalAddressString);
		return address;
	}
	
	/**
	 * The passive provider name only labels the Location; all values come from the arguments, with
	 * date in milliseconds.
	 */
	static public Location createLocation(long date, double lat, double lon, double alt, float heading, float speed, 
			float horAccuracy) {
		
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setTime(date);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setAltitude(alt);
		location.setBearing(heading);
		location.setSpeed(speed);
		location.setAccuracy(horAccuracy);
		return location;
	}
	
	static public Uri createUri(String uriString) {		
		return Uri.parse(uriString);
	}
	
	static public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	static public String getDefaultLocale() {
		return Locale.getDefault().toString();
	}
	
	/**
	 * Returns exactly the same string as getDefaultLocale, e.g. "en_US", not just the language
	 * code.
	 */
	static public String getLanguage() {
    	return Locale.getDefault().toString();
	}
	
	/**
	 * aLocale is used as the language code for new Locale; the cast relies on the platform
	 * returning a SimpleDateFormat so toPattern can be called.
	 */
	static public String getFullDatePattern(String aLocale) {
		SimpleDateFormat format = (SimpleDateFormat)SimpleDateFormat.getDateInstance(
				SimpleDateFormat.FULL, new Locale(aLocale));
		return format.toPattern();
	}
	
	static public String getLongDatePattern(String aLocale) {
		SimpleDateFormat format = (SimpleDateFormat)SimpleDateFormat.getDateInstance(
				SimpleDateFormat.LONG, new Locale(aLocale));
		return format.toPattern();
	}
	
	static public String getShortDatePattern(String aLocale) {
		SimpleDateFormat format = (SimpleDateFormat)SimpleDateFormat.getDateInstance(
				SimpleDateFormat.SHORT, new Locale(aLocale));
		return format.toPattern();
	}
	
	static public String getTimePattern(String aLocale) {
		SimpleDateFormat format = (SimpleDateFormat)SimpleDateFormat.getTimeInstance(
				SimpleDateFormat.MEDIUM, new Locale(aLocale));
		return format.toPattern();
	}
	
	static public String getShortTimePattern(String aLocale) {
		SimpleDateFormat format = (SimpleDateFormat)SimpleDateFormat.getTimeInstance(
				SimpleDateFormat.SHORT, new Locale(aLocale));
		return format.toPattern();
	}

	/**
	 * Resolved once per process: first the cached field, then the value saved in preferences, and
	 * only if both are missing a new ID is built and saved.
	 */
	static public String getDeviceID() {
		if (sDeviceID == null) {
			SharedPreferences prefs = UIThread.getCurContext().getSharedPreferences(
					PREFS_FILE, Context.MODE_PRIVATE);
			sDeviceID = prefs.getString(PREFS_DEVICE_ID, null);
			
			if (sDeviceID == null) {
				Context context = UIThread.getCurContext();
				
				//first method of retrieving deviceID
				String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// An ANDROID_ID that is null or equal to this fixed value (compared
				// case-insensitively) is not used, and the telephony device ID is tried instead.
				if (deviceId == null ||
						deviceId.compareToIgnoreCase("9774d56d682e549c") == 0) {
					//another method for autoquisition of deviceID
					TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
					deviceId = telephonyManager.getDeviceId();
				}
				// When neither source gives an ID, a random UUID is written as 32 hex digits,
				// low-order byte first within each half as in generateGUID.
				if (deviceId == null) {
					//using a random guid in hex
					StringBuilder sb = new StringBuilder();
					UUID uuid = UUID.randomUUID();
					long high = uuid.getMostSignificantBits();
					long low = uuid.getLeastSignificantBits();
					int i = 0;
					while(i < 8) {
						sb.append(String.format("%02x", (byte)(high & 255L)));
						high >>= 8;
						++i;
					}
					while(i < 16) {
						sb.append(String.format("%02x", (byte)(low & 255L)));
						low >>= 8;
						++i;
					}
					// The model name with spaces turned into underscores is always prefixed, e.g.
					// model "Model One" gives "Model_One_" followed by the ID.
					sDeviceID = Build.MODEL.replace(" ", "_") + "_" + sb;
				} else {
					sDeviceID = Build.MODEL.replace(" ", "_")+ "_"+ deviceId;
				}
				
				// commit() writes synchronously, so the same ID is read back from preferences on
				// later launches.
				prefs.edit().putString(PREFS_DEVICE_ID, sDeviceID).commit();
			}
		}

		return sDeviceID;
	}
    
}
