/*
 * An activity whose onCreate only runs the base Activity setup and sets no content view of its
 * own.
 */
package com.evmedex.streetbee.screens.social.vk;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
	private static final String TAG = "Kate.LoginActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	} 
}
