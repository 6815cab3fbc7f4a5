package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Starts the app with a template: keeps the path of the file in the VIEW intent for the engine's
 * appInit, starts App and finishes.
 */
public class Starter extends Activity {
	/**
	 * Handed to appInit once by UIThread.create, then cleared.
	 */
	static String sTemplatePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = getIntent().getData();
		// Without data, as on a plain launch, the path is not set here, and App still starts.
		if (data != null)
			sTemplatePath = data.getPath();
		startActivity(new Intent(this, App.class));
		// Finished at once, so Back from App does not come back here.
		finish();
	}
}
