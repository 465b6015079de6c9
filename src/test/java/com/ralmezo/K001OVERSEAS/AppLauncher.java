/*
 * Test helpers that prepare a simulated device and start the app's launcher activity under
 * Robolectric, shared by the app's test classes. start() leaves device state alone, so callers run
 * readyDevice() first (launch() does both) or change the shadows in between to drive a particular
 * startup path.
 */
package com.ralmezo.K001OVERSEAS;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does: the manifest's launcher intent names the activity. */
public final class AppLauncher {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device with USB host, location and storage granted, and Bluetooth on. */
    public static void readyDevice() {
        // These are the two permissions AppActivity asks for at startup; an auto-rotate value of 0
        // gives a fixed landscape orientation.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    public static ActivityController<? extends AppActivity> start() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The class comes from the component the manifest resolves; it fails with
        // ClassCastException if that component is not an AppActivity.
        Class<? extends AppActivity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(AppActivity.class);
        // setup drives the activity through create, start, resume and visible, so the returned
        // controller holds a running activity.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    public static AppActivity launch() throws Exception {
        readyDevice();
        return start().get();
    }
}
