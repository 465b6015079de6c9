/*
 * Robolectric tests that start AppActivity through the manifest's launcher intent and check its
 * behaviour on a simulated device. The behaviours covered are: finishing when a permission,
 * location or Bluetooth prompt is refused; releasing its USB receiver and rotation observer on
 * destroy; a requested orientation that follows the auto-rotate setting; the static CH34x serial
 * calls over a simulated CH340; and its storage and location queries. The CH34x port lives in
 * AppActivity statics, so closePort runs after every test to keep an open port from carrying into
 * the next one.
 */
package com.ralmezo.K001OVERSEAS;

import static com.ralmezo.K001OVERSEAS.AppLauncher.app;
import static com.ralmezo.K001OVERSEAS.AppLauncher.launch;
import static com.ralmezo.K001OVERSEAS.AppLauncher.readyDevice;
import static com.ralmezo.K001OVERSEAS.AppLauncher.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication.Wrapper;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @After
    public void closePort() {
        AppActivity.closeCH34xDeviceImmo();
    }

    /** The start: what AppActivity did when launched on a ready device. */
    @Test
    public void startsFromTheLauncher() throws Exception {
        // launch readies the device first, granting both permissions, USB host and Bluetooth, so
        // no prompt is expected.
        AppActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // The same path that deviceFacts expects from getDynamicLibraryPath.
        File libscan = new File(activity.getFilesDir(), "libscan.so");
        System.out.println("AppActivity started from " + activity.getIntent());
        System.out.println("  permission requests: " + (shadow.getLastRequestedPermission() == null ? "none" : "asked"));
        System.out.println("  activities started: " + (shadow.peekNextStartedActivity() == null ? "none" : "some"));
        System.out.println("  requested orientation: " + activity.getRequestedOrientation());
        System.out.println("  USB attach receiver registered: " + hasUsbReceiver());
        System.out.println("  " + libscan + " exists: " + libscan.exists());
        System.out.println("  state: " + (activity.isFinishing() ? "finished" : "running"));
        assertNull(shadow.getLastRequestedPermission());
        // getNextStartedActivity consumes the entry, unlike the peek above; null means no settings
        // screen or Bluetooth prompt was opened.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(hasUsbReceiver());
        // File.length is 0 both for a missing file and for an empty one, so this accepts either.
        assertEquals(0, libscan.length());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eachRefusalFinishes() throws Exception {
        readyDevice();
        // readyDevice grants both permissions and this call then revokes them, so startup has to
        // ask.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppActivity activity = start().get();
        // This request is kept and replayed on later activities, because answer needs only its
        // code and permission names.
        PermissionsRequest location = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, location.requestedPermissions[0]);
        answer(activity, location, PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());

        activity = start().get();
        // Granting location moves the activity on to ask for storage, one permission per request.
        answer(activity, location, PackageManager.PERMISSION_GRANTED);
        PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        assertFalse(activity.isFinishing());
        answer(activity, storage, PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());
        // An empty answer, as the framework delivers when the dialog is interrupted, finishes the
        // activity for either request code.
        for (PermissionsRequest interrupted : new PermissionsRequest[] {location, storage}) {
            activity = start().get();
            activity.onRequestPermissionsResult(interrupted.requestCode, new String[0], new int[0]);
            assertTrue(activity.isFinishing());
        }

        // Both permissions are granted again so that startup gets past the permission step and
        // reaches the location-services check.
        readyDevice();
        // With the GPS provider off, the activity opens the location settings screen for a result.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFinishesOnlyOnRefusal(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity = start().get();
        // GPS is turned on before the cancelled result arrives and the activity keeps running, so
        // the outcome depends on the provider's state when the result comes back, not on the
        // result code alone.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        // GPS stays on from above, so only the Bluetooth prompt is left to trigger.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFinishesOnlyOnRefusal(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }

    /** The user's answer to a permission dialog, delivered as the framework delivers it. */
    private static void answer(Activity activity, PermissionsRequest request, int result) {
        // Only one result is supplied, matching the single permission each request in this test
        // asks for.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Activity.dispatchActivityResult sends results carrying this prefix to
        // onRequestPermissionsResult, taking the names and results from the two extras.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    /**
     * The prompting condition must still hold, because each pass starts a fresh activity that has
     * to ask again: RESULT_OK leaves it running and RESULT_CANCELED finishes it.
     */
    private void assertFinishesOnlyOnRefusal(String action) throws Exception {
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            AppActivity activity = start().get();
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(action, request.getAction());
            shadowOf(activity).receiveResult(request, result, null);
            assertEquals(result == Activity.RESULT_CANCELED, activity.isFinishing());
        }
    }

    @Test
    public void onDestroyReleasesObserverAndReceiver() throws Exception {
        readyDevice();
        ActivityController<? extends AppActivity> controller = start();
        // The full lifecycle down to destroy, after which neither the USB attach receiver nor the
        // auto-rotate observer may remain.
        controller.pause().stop().destroy();
        assertFalse(hasUsbReceiver());
        assertTrue(shadowOf(app().getContentResolver())
                .getContentObservers(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).isEmpty());
    }

    @Test
    public void orientationFollowsAutoRotate() throws Exception {
        // Auto-rotate off gives a fixed landscape; readyDevice inside launch writes 0 as well.
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        AppActivity activity = launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // Idling the main looper delivers the content-observer change, so the running activity
        // switches to sensor landscape without a restart.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // With auto-rotate off, a display already turned 270 degrees makes a new launch hold
        // reverse landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, launch().getRequestedOrientation());
    }

    @Test
    public void immoKeyOverCh34x() throws Exception {
        // The device is registered with permission granted before launch, so startup finds it
        // without an attach broadcast.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(ch340(), true);
        launch();
        assertTrue(AppActivity.isCH34xDeviceImmoConnected());
        assertTrue(AppActivity.openCH34xDeviceImmo(9600));
        // The expected chip type equals the product id given in ch340().
        assertEquals(0x7523, AppActivity.GetChipType());
        AppActivity.escapeCH34xDeviceImmo((byte) 1);

        // The static interface's connection is reached by reflection; its shadow's buffers stand
        // in for the wire in both directions.
        UsbDeviceConnection connection = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AppActivity.class, "uartImmoInterface"), "mConnection");
        assertTrue(AppActivity.sendCH34xDeviceImmoData(new byte[] {0x55, (byte) 0xAA}));
        byte[] sent = new byte[2];
        shadowOf(connection).readOutgoingData(sent);
        assertArrayEquals(new byte[] {0x55, (byte) 0xAA}, sent);

        // 32 bytes is the max packet size of the IN endpoint in ch340(); only the first three
        // bytes differ from zero.
        byte[] packet = new byte[32];
        packet[1] = (byte) 0xFF;
        packet[2] = (byte) 0x80;
        shadowOf(connection).writeIncomingData(packet);
        // Each call returns one byte as an unsigned value, so 0xFF reads as 255 and 0x80 as 128,
        // with no sign extension.
        assertEquals(0, AppActivity.getCH34xDeviceImmoData());
        assertEquals(255, AppActivity.getCH34xDeviceImmoData());
        assertEquals(128, AppActivity.getCH34xDeviceImmoData());
        AppActivity.clearCH34xDeviceImmoBuffer();
        // After the remaining 29 zero bytes are cleared, an empty buffer reads as 0xFFFF, a value
        // no single byte can take.
        assertEquals(0xFFFF, AppActivity.getCH34xDeviceImmoData());

        AppActivity.closeCH34xDeviceImmo();
        assertFalse(AppActivity.isCH34xDeviceImmoConnected());
        assertFalse(AppActivity.sendCH34xDeviceImmoData(new byte[] {1}));
        AppActivity.quitApp();
        // quitApp leaves the chip type at 0.
        assertEquals(0, AppActivity.GetChipType());
    }

    @Test
    public void usbDeviceOpensOnlyWithUsbHost() throws Exception {
        // The app starts with no device present; the device then appears and the attach broadcast
        // announces it.
        launch();
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(ch340(), true);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Waits up to 50 passes of 100 ms, about 5 s, idling the main looper each pass so work
        // posted to it can run.
        for (int i = 0; i < 50 && !AppActivity.isCH34xDeviceImmoConnected(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AppActivity.isCH34xDeviceImmoConnected());

        AppActivity.closeCH34xDeviceImmo();
        // With USB host off, a new start does not open the device even though it is still
        // registered and the port was closed just before.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        start();
        assertFalse(AppActivity.isCH34xDeviceImmoConnected());
    }

    @Test
    public void deviceFacts() throws Exception {
        AppActivity activity = launch();
        File storage = new File(AppActivity.getStorageDirectory());
        // The storage directory is named after the package under external storage, and the call
        // creates it.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "com.ralmezo.K001OVERSEAS"), storage);
        assertTrue(storage.isDirectory());
        assertEquals(new File(activity.getFilesDir(), "libscan.so").getPath(), AppActivity.getDynamicLibraryPath());
        // registerStats takes total, free and available block counts (100, 20 and 10); the
        // expected size uses the 10 available blocks, not the 20 free ones.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, AppActivity.getAvailableStorageSize());

        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With no provider fix at all, the location string is empty.
        assertEquals("", AppActivity.getLocation());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 12.5, 41.9));
        // The format is the longitude line, a newline, then the latitude line, with each number
        // printed as a double.
        assertEquals("Longitude: 12.5\nLatitude: 41.9", AppActivity.getLocation());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 2.25, 48.75));
        // Once a GPS fix exists it is reported instead of the network one.
        assertEquals("Longitude: 2.25\nLatitude: 48.75", AppActivity.getLocation());
    }

    private static Location location(String provider, double longitude, double latitude) {
        Location location = new Location(provider);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        return location;
    }

    /**
     * True if any receiver registered with the application listens for USB device attachment.
     */
    private static boolean hasUsbReceiver() {
        for (Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                return true;
            }
        }
        return false;
    }

    /** A CH340 as it enumerates: one interface with bulk IN 0x82 and bulk OUT 0x02. */
    static UsbDevice ch340() {
        // Interface class 0xFF with one interface; in each endpoint below, bit 7 of the address
        // marks IN, type 2 is bulk and 32 is the max packet size.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xFF, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x82, 2, 32, 0), new UsbEndpoint(0x02, 2, 32, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 49);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        // The vendor and product ids set here are what the app matches and what GetChipType is
        // expected to echo.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0xFF, 0, 0, null, "USB Serial", "2.64",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }
}
