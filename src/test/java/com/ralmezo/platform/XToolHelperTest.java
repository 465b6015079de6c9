/*
 * Robolectric tests for the static XToolHelper calls. The areas covered are: app facts; handing an
 * APK, image or PDF to a viewer through a FileProvider copy in external cache; the
 * paired-Bluetooth list; launching other apps; file copy and unzip helpers; the VINCode asset
 * data; shared-preference strings; network facts; and shell commands, broadcasts and system
 * settings. setUp launches the app, and intents XToolHelper starts are read back from that
 * activity's shadow, so each test starts from a launched app.
 */
package com.ralmezo.platform;

import static com.ralmezo.K001OVERSEAS.AppLauncher.app;
import static com.ralmezo.K001OVERSEAS.AppLauncher.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XToolHelperTest {
    private ShadowActivity activity;
    private File files;

    @Before
    public void setUp() throws Exception {
        // Intents XToolHelper starts are recorded on this activity's shadow and read back with
        // getNextStartedActivity.
        activity = shadowOf(launch());
        files = app().getFilesDir();
        // FileProvider keeps each authority's roots, and every test has its own directories.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void appFacts() {
        assertEquals("K001OVERSEAS", XToolHelper.getAppName());
        assertEquals("1.0", XToolHelper.getVersionName());
        assertEquals(1, XToolHelper.getVersionCode());
        assertEquals(35, XToolHelper.GetAndroidSdkVersion());
        // An unset system property reads as N/A.
        assertEquals("N/A", XToolHelper.getProductProperty("ro.product.unset"));
        assertFalse(XToolHelper.isContainVci());
    }

    @Test
    public void installApkHandsTheCopyToTheInstaller() throws Exception {
        File apk = write(new File(Cocos2dxHelper.getCocos2dxWritablePath(), "update.apk"), "apk");
        // The APK is moved, not copied: the original is gone and the file now sits in external
        // cache, where the file provider can serve it.
        XToolHelper.installApk(apk.getPath());
        assertFalse(apk.exists());
        assertTrue(new File(app().getExternalCacheDir(), "update.apk").exists());
        Intent viewer = activity.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("com.ralmezo.K001OVERSEAS.fileprovider", viewer.getData().getAuthority());
        // The source path no longer exists, so a second call starts no installer.
        XToolHelper.installApk(apk.getPath());
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void bluetoothPairing() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice named = adapter.getRemoteDevice("00:00:00:00:00:01");
        shadowOf(named).setName("OBD");
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        bonded.add(named);
        bonded.add(adapter.getRemoteDevice("00:00:00:00:00:02"));
        shadowOf(adapter).setBondedDevices(bonded);
        // Pairs of name and address in the bonded set's order; a device with no name is listed
        // under its address.
        assertArrayEquals(new String[] {"OBD", "00:00:00:00:00:01", "00:00:00:00:00:02", "00:00:00:00:00:02"}, XToolHelper.getPairedBluetooth());
        XToolHelper.jumpToBluetoothSettings();
        assertEquals("android.settings.BLUETOOTH_SETTINGS", activity.getNextStartedActivity().getAction());
    }

    @Test
    public void otherApps() {
        // With activity checking on, starting an intent that no installed activity resolves fails,
        // so the calls before installation return false.
        shadowOf(app()).checkActivities(true);
        assertFalse(XToolHelper.openRemoteControlMaster());
        assertFalse(XToolHelper.openAppByPkgName("com.oray.sunlogin"));
        assertFalse(XToolHelper.isAppInstalled("com.oray.sunlogin"));
        // openRepairManual returns 7 here and 6 once the two packages are installed.
        assertEquals(7, XToolHelper.openRepairManual("SN1"));
        install("com.oray.sunlogin", "com.oray.sunlogin.Main");
        install("com.example.starthaitun", "com.example.starthaitun.MainActivity");
        assertTrue(XToolHelper.isAppInstalled("com.oray.sunlogin"));
        assertTrue(XToolHelper.openRemoteControlMaster());
        assertEquals("com.oray.sunlogin.Main", activity.getNextStartedActivity().getComponent().getClassName());
        assertTrue(XToolHelper.openAppByPkgName("com.oray.sunlogin"));
        assertEquals("com.oray.sunlogin.Main", activity.getNextStartedActivity().getComponent().getClassName());
        assertEquals(6, XToolHelper.openRepairManual("SN1"));

        shadowOf(app()).checkActivities(false);
        // With checking off, an explicit component that was never registered can still be started.
        assertTrue(XToolHelper.openAppByActivityName("com.oray.sunlogin", "com.oray.sunlogin.Remote"));
        assertEquals("com.oray.sunlogin.Remote", activity.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Registers a package with one activity matching MAIN/LAUNCHER, which is what a launch-intent
     * lookup for the package resolves.
     */
    private static void install(String packageName, String launcher) {
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        ComponentName component = new ComponentName(packageName, launcher);
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void viewersOpenACopy() throws Exception {
        // What Android 7 and later apply to an app that targets them.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        XToolHelper.openPicBrowser(write(new File(files, "shot.png"), "png").getPath());
        assertViewerOn("shot.png", "image/*");
        XToolHelper.openPdfReader(write(new File(files, "manual.pdf"), "pdf").getPath());
        assertViewerOn("manual.pdf", "application/pdf");
        // An asset path is also copied into external cache, and openPdfReader sets the PDF type
        // whatever the extension.
        XToolHelper.openPdfReader("assets/VINCode.version");
        assertViewerOn("VINCode.version", "application/pdf");
        // StrictMode's setting is process-wide, so it is turned back off before other tests run.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
    }

    private void assertViewerOn(String name, String type) {
        Intent viewer = activity.getNextStartedActivity();
        File copy = new File(app().getExternalCacheDir(), name);
        assertTrue(copy.exists());
        // The intent must carry exactly the content URI the app's file provider issues for the
        // cache copy.
        assertEquals(FileProvider.getUriForFile(app(), "com.ralmezo.K001OVERSEAS.fileprovider", copy), viewer.getData());
        assertEquals(type, viewer.getType());
    }

    @Test
    public void files() throws Exception {
        File source = new File(files, "tree");
        write(new File(source, "a/b/deep.txt"), "deep");
        write(new File(source, "top.txt"), "top");
        // The copy is recursive: nested folders and top-level files both arrive.
        XToolHelper.CopyFolders(source.getPath(), new File(files, "copy").getPath());
        assertEquals("deep", read(new File(files, "copy/a/b/deep.txt")));
        assertEquals("top", read(new File(files, "copy/top.txt")));
        XToolHelper.copyFile(new File(source, "top.txt").getPath(), new File(files, "top2.txt").getPath());
        assertEquals("top", read(new File(files, "top2.txt")));

        File zip = new File(files, "made.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The archive lists a directory entry before the file inside it.
        out.putNextEntry(new ZipEntry("dir/"));
        out.putNextEntry(new ZipEntry("dir/in.txt"));
        out.write("zipped".getBytes());
        out.close();
        assertTrue(XToolHelper.unCompressZipFile(zip.getPath(), new File(files, "out").getPath()));
        assertEquals("zipped", read(new File(files, "out/dir/in.txt")));
        // An empty archive path makes the call return false instead of throwing.
        assertFalse(XToolHelper.unCompressZipFile("", files.getPath()));
        assertTrue(XToolHelper.UnzipFile(zip.getPath(), new File(files, "out2").getPath()));
        assertEquals("zipped", read(new File(files, "out2/dir/in.txt")));

        assertTrue(XToolHelper.copyDataFile("VINCode.version"));
        // The VINCode.version asset holds 1.0.0, which is copied into the files directory.
        assertEquals("1.0.0", read(new File(files, "VINCode.version")));
        assertTrue(XToolHelper.getFreeStorageSize(files.getPath()) > 0);
        // A path that does not exist reports 0 free bytes.
        assertEquals(0, XToolHelper.getFreeStorageSize(new File(files, "missing").getPath()));
    }

    @Test
    public void vinCodeData() throws Exception {
        File data = new File(files, "VINCode/VINCode.txt");
        File stale = new File(files, "VINCode/stale");
        // The first copy extracts the VINCode folder and records the asset's version.
        assertTrue(XToolHelper.copyVinCodeDB());
        assertTrue(data.exists());
        assertEquals("1.0.0", read(new File(files, "VINCode.version")));

        write(stale, "old");
        // With the recorded version equal to the asset's, nothing is copied, the call returns
        // false and the stray file survives.
        assertFalse(XToolHelper.copyVinCodeDB());
        assertTrue(stale.exists());

        write(new File(files, "VINCode.version"), "0.9.0");
        // An older recorded version triggers a fresh copy that first empties the folder, removing
        // the stray file, then records 1.0.0 again.
        assertTrue(XToolHelper.copyVinCodeDB());
        assertFalse(stale.exists());
        assertTrue(data.exists());
        assertEquals("1.0.0", read(new File(files, "VINCode.version")));
    }

    @Test
    public void sharedStrings() {
        // A key that was never set reads as an empty string.
        assertEquals("", XToolHelper.getSharedString("prefs", "key"));
        XToolHelper.setSharedString("prefs", "key", "value");
        assertEquals("value", XToolHelper.getSharedString("prefs", "key"));
    }

    @Test
    public void network() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(XToolHelper.isWiFiNetwork());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(XToolHelper.isWiFiNetwork());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the call still returns true.
        assertTrue(XToolHelper.isWiFiNetwork());

        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        info.setInetAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 2}));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo stores the address with its first octet in the low byte, so 127 | 3 << 24 reads
        // as 127.0.0.3.
        dhcp.ipAddress = 127 | 3 << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The JSON array lists the Wi-Fi interface address first, then the DHCP address.
        assertEquals("[\"127.0.0.2\",\"127.0.0.3\"]", XToolHelper.getIPAddressListJson());

        // Card 1 is announced as a switch to eth0 by broadcast.
        XToolHelper.ChangeWorknetCard(1);
        Intent change = lastBroadcast();
        assertEquals("com.xtool.action.IFACECHANGE", change.getAction());
        assertEquals("eth0", change.getStringExtra("to"));
    }

    @Test
    public void system() throws Exception {
        File made = new File(files, "made-by-sh");
        // The redirect works, so the command runs through a shell, and echo adds the trailing
        // newline.
        XToolHelper.ExecuteSystemCmd("echo done > '" + made.getPath() + "'");
        assertEquals("done\n", read(made));

        // The package list is passed through unchanged as the repeltask extra.
        assertTrue(XToolHelper.KillAppByBroadcast("a.b;c.d"));
        assertEquals("com.ralmezo.repeltask", lastBroadcast().getAction());
        assertEquals("a.b;c.d", lastBroadcast().getStringExtra("repeltask"));
        XToolHelper.showStatusBar();
        assertEquals("com.android.systembar.show", lastBroadcast().getAction());
        assertFalse(XToolHelper.fixFileData("dev", "src", "dst"));

        // Clearing resets activation, activation time and device id, sets the sync period to 3650
        // and stamps the last sync time with a positive value.
        XToolHelper.clearActiveInfo();
        assertEquals(0, Settings.System.getInt(app().getContentResolver(), "xtool_isactivated"));
        assertEquals(0L, Settings.System.getLong(app().getContentResolver(), "xtool_activetime"));
        assertEquals(3650, Settings.System.getInt(app().getContentResolver(), "xtool_syncperiod"));
        assertEquals("", Settings.System.getString(app().getContentResolver(), "xtool_deviceid"));
        assertTrue(Settings.System.getLong(app().getContentResolver(), "xtool_lastsynctime") > 0);
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private static File write(File file, String text) throws Exception {
        // Parent folders are created so tests can write nested paths in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static String read(File file) throws Exception {
        // Decoded with the platform default charset, like getBytes in write.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
