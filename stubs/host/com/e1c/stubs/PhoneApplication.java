package com.e1c.stubs;

import android.app.Application;

/**
 * Host stand-in: the app's process. Robolectric makes one for each run, and with it the engine's
 * records and the app's statics start anew, as in a new process on a phone, and the phone's
 * contacts, calendar and call log are empty.
 */
public class PhoneApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NativeEngine.reset();
		PhoneProviders.register();
		ShadowPhotoCamera.show(null);
	}
}
