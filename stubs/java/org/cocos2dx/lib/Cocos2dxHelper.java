/*
 * Stand-in for the Cocos2d-x engine's helper: the current activity, the engine's writable path
 * (the app's files dir) and the GL thread. With no renderer here, a task for the GL thread runs at
 * once on the calling thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
	public static Activity getActivity() {
		return (Activity) Cocos2dxActivity.getContext();
	}

	public static String getCocos2dxWritablePath() {
		return getActivity().getFilesDir().getAbsolutePath();
	}

	public static void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
