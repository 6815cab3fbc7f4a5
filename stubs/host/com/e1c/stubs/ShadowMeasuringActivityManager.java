package com.e1c.stubs;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Device stand-in: Robolectric's ActivityManager gives no process memory info. This one gives
 * each process asked for this JVM's own used memory, in kilobytes, as its PSS.
 */
@Implements(ActivityManager.class)
public class ShadowMeasuringActivityManager extends ShadowActivityManager {
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] aPids) {
		Runtime runtime = Runtime.getRuntime();
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[aPids.length];
		for (int i = 0; i < aPids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			// Every pid gets the same figure, and only dalvikPss is set.
			infos[i].dalvikPss = (int)((runtime.totalMemory() - runtime.freeMemory()) / 1024);
		}
		return infos;
	}
}
