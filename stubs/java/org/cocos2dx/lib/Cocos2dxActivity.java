/*
 * Stand-in for the Cocos2d-x engine's activity: the engine, its GL view and its renderer are not
 * part of this project. It keeps only what the app's Java code uses: the activity that was created
 * last is the current one, reachable through getContext().
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}
}
