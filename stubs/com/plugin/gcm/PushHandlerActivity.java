/*
 * Stand-in for the push plugin's PushHandlerActivity, which no registry serves as a Java
 * package. It does what the app's notification asks of it: opens the app's launch activity,
 * handing on the "pushBundle" extra, and finishes.
 */
package com.plugin.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			launch.putExtra("pushBundle", getIntent().getBundleExtra("pushBundle"));
			startActivity(launch);
		}
		finish();
	}
}
