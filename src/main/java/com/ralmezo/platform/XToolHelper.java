/*
 * Gathers static helpers that give the Cocos2d-x side of the program access to Android features:
 * package and version queries, installing APKs, launching other apps and settings screens, showing
 * PDFs and pictures, Bluetooth and network queries, preference storage, file and folder copying,
 * unzipping, shell commands and system broadcasts. Methods that need a Context take the current
 * activity from Cocos2dxHelper.getActivity(), so that activity must be set before they are called.
 * The class keeps no fields; state that outlives a call lives on disk, in SharedPreferences or in
 * system settings. Files that a viewer or the installer must read are first copied into the
 * external cache directory, then handed out as file URIs or, from Android 7, through
 * getProviderUri. Many methods print failures and return false, 0, an empty string or null instead
 * of throwing.
 */
package com.ralmezo.platform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;

/**
 * TargetApi only quiets lint checks for calls up to API 18; it changes nothing at run time, so
 * methods still test Build.VERSION.SDK_INT before using newer calls.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class XToolHelper
{
    // 根据包名获取程序名称
    public static String getAppName()
    {
        String StrName = null;
        Activity activity = Cocos2dxHelper.getActivity();
        PackageManager pm = null;
        ApplicationInfo pi = null;
        try
        {
            // The label is looked up through the application context's PackageManager for this
            // app's own package name; flags 0 ask for no extra metadata.
            pm = activity.getApplicationContext().getPackageManager();
            pi = pm.getApplicationInfo(activity.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        // getApplicationLabel returns a CharSequence, which is cast to String here.
        StrName = (String) pm.getApplicationLabel(pi);
        return StrName;
    }

    // 获取本地应用的版本名称
    public static String getVersionName()
    {
        // Starts as "" and stays so when the lookup of this app's own package throws; otherwise
        // versionName comes from the package info.
        String version = "";
        Activity activity = Cocos2dxHelper.getActivity();
        try
        {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            version = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }

    // 获取本地应用的版本号
    public static int getVersionCode()
    {
        // Stays 0 when the lookup of this app's own package throws.
        int version = 0;
        Activity activity = Cocos2dxHelper.getActivity();
        try
        {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            version = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }

    // 安装apk程序
    public static void installApk(String filepath)
    {
        // Only an existing regular file is acted on; a missing path or a directory makes the call
        // return without doing anything.
        Activity activity = Cocos2dxHelper.getActivity();
        File apkfile = new File(filepath);
        if (apkfile.exists() && apkfile.isFile())
        {
            String path = null;
            // Files under the Cocos2d-x writable path are copied into the external cache directory
            // first, and the installer is pointed at the copy; any other path is handed over
            // unchanged.
            if (filepath.startsWith(Cocos2dxHelper.getCocos2dxWritablePath()))
            {
                try
                {
                    InputStream in = new FileInputStream(filepath);
                    String tmp = "android.apk";
                    // The cache copy keeps the source's file name: for /data/x/game/update.apk,
                    // idx points at the last slash and tmp becomes update.apk; a path without a
                    // slash keeps the default name.
                    int idx = filepath.lastIndexOf("/");
                    if (idx >= 0)
                    {
                        tmp = filepath.substring(idx + 1);
                    }
                    File outFile = new File(activity.getExternalCacheDir(), tmp);
                    // An earlier copy with the same name is removed so the new bytes replace it.
                    if (outFile.exists())
                    {
                        outFile.delete();
                    }
                    OutputStream out = new FileOutputStream(outFile);
                    byte buf[] = new byte[4086];
                    int readLength = 0;
                    // read returns -1 at end of stream; each pass writes exactly the bytes read,
                    // so a short final chunk is not padded.
                    while ((readLength = in.read(buf)) != -1)
                    {
                        out.write(buf, 0, readLength);
                    }
                    out.flush();
                    in.close();
                    out.close();
                    // path is set only after the copy has finished, and the source file is deleted
                    // only then; an IOException leaves path null, so no install is attempted.
                    path = outFile.getAbsolutePath();
                    apkfile.delete();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                path = filepath;
            }
            if (path != null)
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // From Android 7 a content URI with a read grant is used; NEW_TASK is added
                    // only in this branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri uri = getProviderUri(activity, new File(path));
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    }
                    else
                    {
                        intent.setDataAndType(Uri.parse("file://" + path),
                                "application/vnd.android.package-archive");
                    }
                    // Exceptions from building the URI or starting the installer are printed and
                    // swallowed, so the caller is never told whether installation started.
                    activity.startActivity(intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // From Android 7 a file URI may not leave the app: other apps get this content URI instead.
    private static Uri getProviderUri(Activity activity, File file)
    {
        // The authority is this app's package name plus .fileprovider; FileProvider.getUriForFile
        // throws IllegalArgumentException if the file lies outside the paths configured for that
        // authority.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    // 获取配对过的蓝牙设备
    public static String[] getPairedBluetooth()
    {
        // Returns null when the device has no Bluetooth adapter, and an empty array when nothing
        // is paired.
        String[] ret = null;
        // 通过调用静态的方法getDefaultAdapter，就可以获取本地蓝牙适配器
        BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (myBluetoothAdapter != null)
        {
            // 获得远程蓝牙设备
            Set<BluetoothDevice> devices = myBluetoothAdapter.getBondedDevices();
            // Two slots per bonded device, name first and address right after, e.g. {"Headset",
            // "00:11:22:33:44:55"}.
            ret = new String[devices.size() * 2];// 对应数组，其中key=名字，value=蓝牙地址
            int i = 0;
            for (BluetoothDevice bluetoothDevice : devices)
            {
                // Devices without an address are skipped, which leaves their two slots null at the
                // end of the array.
                if (bluetoothDevice.getAddress() != null)
                {
                    // A device without a name contributes its address twice, so a listed device
                    // never has a null name slot.
                    if (bluetoothDevice.getName() == null)
                    {
                        ret[i++] = bluetoothDevice.getAddress();
                    }
                    else
                    // 蓝牙设备名称不为空
                    {
                        ret[i++] = bluetoothDevice.getName();
                    }
                    ret[i++] = bluetoothDevice.getAddress();
                }
            }
        }
        return ret;
    }

    // 跳转到蓝牙配置项目
    public static void jumpToBluetoothSettings()
    {
        // Opens the system Bluetooth settings screen; startActivity throws if no activity handles
        // that action, and nothing here catches it.
        Activity activity = Cocos2dxHelper.getActivity();
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        activity.startActivity(intent);
    }

    // 打开远程诊断 被控端软件
    // 返回值表示是否有相应的程序
    public static boolean openRemoteControl()
    {
        // Launches the package named below through its launcher intent; getLaunchIntentForPackage
        // returns null when the package is absent or has no launcher activity, and then false is
        // returned without starting anything.
        boolean ret = true;
        Activity activity = Cocos2dxHelper.getActivity();
        PackageManager pm = activity.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.teamviewer.quicksupport.market");
        if (intent != null)
        {
            activity.startActivity(intent);
        }
        else
        {
            ret = false;
        }
        return ret;
    }

    // 打开远程诊断 控制端软件
    // 返回值表示是否有相应的程序
    public static boolean openRemoteControlMaster()
    {
        // Same pattern as openRemoteControl with another package: true only when a launcher intent
        // was found and started.
        boolean ret = true;
        Activity activity = Cocos2dxHelper.getActivity();
        PackageManager pm = activity.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.oray.sunlogin");
        if (intent != null)
        {
            activity.startActivity(intent);
        }
        else
        {
            ret = false;
        }
        return ret;
    }

    // 打开远程诊断 被控端软件
    // 返回值表示是否有相应的程序
    public static boolean openRemoteControlSlave()
    {
        // Same pattern again for a third package; the result tells whether its launcher intent
        // exists.
        boolean ret = true;
        Activity activity = Cocos2dxHelper.getActivity();
        PackageManager pm = activity.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.oray.sunlogin.service");
        if (intent != null)
        {
            activity.startActivity(intent);
        }
        else
        {
            ret = false;
        }
        return ret;
    }

    // 打开维修手册
    // 返回0表示启动成功
    // 返回1表示没有starthaitun.apk
    // 返回2表示没有com.dolphin.browser.xf.apk
    // 返回4表示没有com.adobe.flashplayer.apk所以这里将三个标志位加起来
    public static int openRepairManual(String serialNo)
    {
        // ret collects one bit per missing package, e.g. when the first and third are absent ret
        // is 0x01 | 0x04 = 5; the viewer is started only when ret stays 0.
        int ret = 0;
        Activity activity = Cocos2dxHelper.getActivity();
        PackageManager pm = activity.getPackageManager();
        PackageInfo pi = null;

        try
        {
            // getPackageInfo throws NameNotFoundException for an absent package, which leaves pi
            // null so the bit below is set.
            pi = pm.getPackageInfo("com.example.starthaitun", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        if (pi == null)
        {
            ret |= 0x01;
        }

        // pi is reset before each lookup so a hit on the previous package cannot hide a miss on
        // this one.
        pi = null;
        try
        {
            pi = pm.getPackageInfo("com.dolphin.browser.xf", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        if (pi == null)
        {
            ret |= 0x02;
        }

        pi = null;
        try
        {
            pi = pm.getPackageInfo("com.adobe.flashplayer", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        if (pi == null)
        {
            ret |= 0x04;
        }

        if (ret == 0)
        {
            Intent intent = new Intent();
            // The activity is addressed by explicit package and class name, and the serial number
            // travels as the extra "ma".
            intent.setClassName("com.example.starthaitun", "com.example.starthaitun.MainActivity");
            intent.putExtra("ma", serialNo);
            activity.startActivity(intent);
        }
        return ret;
    }

    // 打开海豚浏览器
    // 返回值表示是否成功
    public static boolean openDolphinBrowser(String url)
    {
        // Returns false only on ActivityNotFoundException, that is when the named browser activity
        // cannot be resolved.
        boolean ret = true;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));// 打开网址的view动作，这里相当于打开一个地址，所以需要用url来绑定data
        intent.setClassName("com.dolphin.browser.xf",
                "com.dolphin.browser.xf.BrowserLaunchActivity");// 直接设置class可以跳过选择器
        // setFlags replaces any earlier flags with NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            Activity activity = Cocos2dxHelper.getActivity();
            activity.startActivity(intent);
        }
        catch (android.content.ActivityNotFoundException nfe)
        {
            ret = false;
        }
        return ret;
    }

    // 打开图片浏览器
    public static boolean openPicBrowser(String filename)
    {
        // Returns false when the copy fails with an IOException or when no activity can show
        // images.
        boolean ret = true;
        Activity activity = Cocos2dxHelper.getActivity();
        try
        {
            String filepath = null;
            // As in installApk, a file under the writable path is copied into the external cache
            // directory under its own name and other paths are used directly; unlike installApk,
            // the source file is kept.
            if (filename.startsWith(Cocos2dxHelper.getCocos2dxWritablePath()))
            {
                InputStream in = new FileInputStream(filename);
                String tmp = "pic";
                int idx = filename.lastIndexOf("/");
                if (idx >= 0)
                {
                    tmp = filename.substring(idx + 1);
                }
                File outFile = new File(activity.getExternalCacheDir(), tmp);
                if (outFile.exists())
                {
                    outFile.delete();
                }
                OutputStream out = new FileOutputStream(outFile);
                byte buf[] = new byte[4086];
                int readLength = 0;
                while ((readLength = in.read(buf)) != -1)
                {
                    out.write(buf, 0, readLength);
                }
                out.flush();
                in.close();
                out.close();
                filepath = outFile.getAbsolutePath();
            }
            else
            {
                filepath = filename;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The file URI is built first and replaced by a content URI on Android 7 and later.
            Uri uri = Uri.parse("file://" + filepath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                uri = getProviderUri(activity, new File(filepath));
            }
            intent.setDataAndType(uri, "image/*");
            // The read grant lets the viewer open the content URI; setFlags overwrites any earlier
            // flags.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try
            {
                activity.startActivity(intent);
            }
            catch (android.content.ActivityNotFoundException nfe)
            {
                ret = false;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    // 打开pdf文件
    // 返回值表示是否成功
    public static boolean openPdfReader(String filename)
    {
        boolean ret = true;
        Activity activity = Cocos2dxHelper.getActivity();
        try
        {
            File f = null;
            // Three sources are handled: packaged assets, files under the writable path, and any
            // other path opened as it is.
            if (filename.startsWith("assets/"))
            {
                // substring(7) strips the "assets/" prefix for AssetManager:
                // assets/docs/manual.pdf opens docs/manual.pdf and is cached as manual.pdf.
                InputStream in = activity.getAssets().open(filename.substring(7));
                String tmp = "tmp.pdf";
                int idx = filename.lastIndexOf("/");
                if (idx >= 0)
                {
                    tmp = filename.substring(idx + 1);
                }
                File outFile = new File(activity.getExternalCacheDir(), tmp);
                if (outFile.exists())
                {
                    outFile.delete();
                }
                OutputStream out = new FileOutputStream(outFile);
                byte buf[] = new byte[2048];
                int readLength = 0;
                while ((readLength = in.read(buf)) != -1)
                {
                    out.write(buf, 0, readLength);
                }
                out.flush();
                in.close();
                out.close();
                f = outFile;
            }
            else if (filename.startsWith(Cocos2dxHelper.getCocos2dxWritablePath()))
            {
                // Writable-path files get the same cache copy as in openPicBrowser; func.pdf is
                // only the name used when the path has no slash.
                InputStream in = new FileInputStream(filename);
                String tmp = "func.pdf";
                int idx = filename.lastIndexOf("/");
                if (idx >= 0)
                {
                    tmp = filename.substring(idx + 1);
                }
                File outFile = new File(activity.getExternalCacheDir(), tmp);
                if (outFile.exists())
                {
                    outFile.delete();
                }
                OutputStream out = new FileOutputStream(outFile);
                byte buf[] = new byte[4086];
                int readLength = 0;
                while ((readLength = in.read(buf)) != -1)
                {
                    out.write(buf, 0, readLength);
                }
                out.flush();
                in.close();
                out.close();
                f = outFile;
            }
            else
            {
                f = new File(filename);
            }

            // Uri.fromFile is the form used before Android 7; newer releases get a content URI for
            // the same file.
            Uri path = Uri.fromFile(f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                path = getProviderUri(activity, f);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try
            {
                activity.startActivity(intent);
            }
            catch (android.content.ActivityNotFoundException nfe)
            {
                ret = false;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public static boolean copyDataFile(String filename)
    {
        // Copies one asset into the internal files directory under its last path segment, e.g.
        // data/cfg/a.db becomes a.db there, overwriting any file of that name; true means the
        // whole copy finished without an IOException.
        boolean ret = false;
        AssetManager assets = Cocos2dxHelper.getActivity().getAssets();
        try
        {
            // The asset name is relative to the assets root, so it carries no assets/ prefix here.
            InputStream in = assets.open(filename);
            String[] ss = filename.split("/");
            File outFile = new File(Cocos2dxHelper.getActivity().getFilesDir(),
                    ss[ss.length - 1]);
            OutputStream out = new FileOutputStream(outFile);
            byte buf[] = new byte[4096];
            int readLength = 0;
            while ((readLength = in.read(buf)) != -1)
            {
                out.write(buf, 0, readLength);
            }
            out.flush();
            out.close();
            in.close();
            ret = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    // 获取共享的键值对
    public static String getSharedString(String filename, String key)
    {
        // Each filename selects a separate private preference file; a missing key yields "" rather
        // than null.
        Activity activity = Cocos2dxHelper.getActivity();
        SharedPreferences sp = activity.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    // 设置共享的键值对
    public static void setSharedString(String filename, String key, String value)
    {
        Activity activity = Cocos2dxHelper.getActivity();
        SharedPreferences sp = activity.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored when this returns; its boolean
        // result is ignored.
        editor.commit();
    }

    // 判断当前活动网络是否为WiFi（没有活动网络时返回true）
    public static boolean isWiFiNetwork()
    {
        // ret starts true so that a null active network keeps it; any active type other than
        // TYPE_WIFI, such as mobile or Ethernet, gives false.
        boolean ret = true;

        ConnectivityManager connectivityManager = (ConnectivityManager)
                Cocos2dxHelper.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null)
        {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                ret = true;
            }
            else
            {
                ret = false;
            }
        }

        return ret;
    }

    /*
     * 得到磁盘可用存储空间
     */
    public static long getAvailableStorageSize()
    {
        // Measures free space on the primary external storage, not on the internal data partition.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = 0;
        // The Long getters exist from API 18; older releases fall back to the int versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            blockSize = stat.getBlockSizeLong();
        }
        else
        {
            blockSize = stat.getBlockSize();
        }
        long availableBlocks = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            availableBlocks = stat.getAvailableBlocksLong();
        }
        else
        {
            availableBlocks = stat.getAvailableBlocks();
        }
        // Free bytes are available blocks times block size, e.g. 250000 blocks of 4096 bytes give
        // 1,024,000,000; both values are long, so the product does not overflow int.
        return availableBlocks * blockSize;
    }

    public static boolean isAppInstalled(String strPackageName)
    {
        // Null or empty names give false at once; otherwise true is set only after getPackageInfo
        // returns, and a NameNotFoundException means the package is not installed.
        boolean bIsInstalled = false;

        if (strPackageName == null || "".equals(strPackageName))
        {
            bIsInstalled = false;
        }
        else
        {

            try
            {
                PackageManager packageManager;
                Activity activity = Cocos2dxHelper.getActivity();
                packageManager = activity.getApplicationContext().getPackageManager();

                // GET_ACTIVITIES makes the returned info carry the activity list, which is
                // discarded; only whether the call throws matters.
                packageManager.getPackageInfo(strPackageName,
                        PackageManager.GET_ACTIVITIES);

                bIsInstalled = true;

            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (Exception ee)
            {
                ee.printStackTrace();
            }
        }

        return bIsInstalled;
    }

    private static String readStringFromApk(InputStream input)
    {
        // Makes a single read call into a 40960-byte buffer, so the result holds at most that many
        // bytes and may hold fewer if the stream delivers less at once; an empty stream or an
        // IOException gives null.
        String strContent = null;
        InputStream inputStream = null;
        try
        {
            // Closing the buffered wrapper in finally also closes the stream passed in.
            inputStream = new BufferedInputStream(input);
            byte[] buffer = new byte[40960];
            int readoutNum = inputStream.read(buffer);
            if (readoutNum > 0)
            {
                strContent = new String(buffer, 0, readoutNum, "UTF-8");
            }
        }
        catch (IOException e2)
        {
            e2.printStackTrace();
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e3)
                {
                    e3.printStackTrace();
                }
            }
        }
        return strContent;
    }

    private static String readStringFromFile(String strFile)
    {
        // A null path gives null; otherwise the file is read with one read call of up to 40960
        // bytes and decoded as UTF-8, and an empty, missing or unreadable file gives null.
        String strContent = null;

        if (strFile != null)
        {
            FileInputStream fis = null;
            byte buffer[] = new byte[40960];
            try
            {
                fis = new FileInputStream(new File(strFile));
                int readoutNum = fis.read(buffer, 0, buffer.length);
                if (readoutNum > 0)
                {
                    strContent = new String(buffer, 0, readoutNum, "UTF-8");
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return strContent;
    }

    private static boolean writeStringToFile(String strFile, String strContent)
    {
        // Overwrites the file with the string encoded in the platform default charset; true only
        // when write, flush and close all succeed, and a null content throws inside the try and
        // gives false.
        boolean bFlag = false;

        try
        {
            FileOutputStream fos = new FileOutputStream(new File(strFile));
            fos.write(strContent.getBytes());
            fos.flush();
            fos.close();
            bFlag = true;
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }

        return bFlag;
    }

    private static boolean recursiveDeleteDir(String strPath)
    {
        // Deletes a file, or a directory after its children depth first; a path that does not
        // exist is left alone. true means no exception was thrown, since the results of delete are
        // not checked.
        boolean bFlag = false;
        try
        {
            File file = new File(strPath);
            if (file.exists() && file.isFile())
            {
                file.delete();
            }
            else if (file.exists() && file.isDirectory())
            {
                // file.list() returns null for a directory that cannot be listed; the exception
                // that follows is caught and gives false.
                String[] childs = file.list();
                for (int index = 0; index < childs.length; index++)
                {
                    // 子项名称是相对路径，需要拼上父目录
                    recursiveDeleteDir(new File(file, childs[index]).getPath());
                }
                file.delete();
            }

            bFlag = true;
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }

        return bFlag;
    }

    public static boolean copyVinCodeDB()
    {
        // Keeps the unpacked VINCode folder in the internal files directory in step with the copy
        // in the assets, using a VINCode.version file in each place as the version marker.
        boolean bIsOk = false;

        boolean bNeedUpdate = false;
        try
        {
            String strRoot = Cocos2dxHelper.getActivity().getFilesDir().getAbsolutePath();
            String strVinDir = Cocos2dxHelper.getActivity().getFilesDir().getAbsolutePath()
                    + "/VINCode";
            File dirExist = new File(strVinDir);
            // When the folder is missing an update is always done; when it exists, the packaged
            // and installed version strings decide.
            if (dirExist.exists() && dirExist.isDirectory())
            {
                String strApkVinVersion = readStringFromApk(Cocos2dxHelper.getActivity().getAssets().open("VINCode.version"));
                String strVinVersion = readStringFromFile(strRoot + "/VINCode.version");
                if (strApkVinVersion != null && strVinVersion != null)
                {
                    // compareTo orders the strings lexicographically, so an asset version "3"
                    // beats an installed "2" and the old folder and marker are deleted before the
                    // update.
                    if (strApkVinVersion.compareTo(strVinVersion) > 0)
                    {
                        recursiveDeleteDir(strRoot + "/VINCode.version");
                        recursiveDeleteDir(strVinDir);
                        bNeedUpdate = true;
                    }
                }
                else if (strVinVersion == null)
                {
                    // A missing or empty installed marker also forces a fresh install; when only
                    // the packaged marker cannot be read, nothing changes.
                    recursiveDeleteDir(strRoot + "/VINCode.version");
                    recursiveDeleteDir(strVinDir);
                    bNeedUpdate = true;
                }
            }
            else
            {
                bNeedUpdate = true;
            }
        }
        catch (Exception ex)
        {
            // A failure during the check is only printed; bNeedUpdate keeps whatever value it had
            // reached.
            ex.printStackTrace();
        }

        if (bNeedUpdate)
        {
            try
            {
                String strRoot = Cocos2dxHelper.getActivity().getFilesDir().getAbsolutePath();
                // The archive is copied out of the assets first because ZipUtils.UnZipFolder takes
                // a file path.
                InputStream in = new BufferedInputStream(Cocos2dxHelper.getActivity().getAssets().open("VINCode.zip"));
                OutputStream out = new BufferedOutputStream(
                        new FileOutputStream(strRoot + "/VINCode.zip"));

                byte buf[] = new byte[1024 * 400];
                int readLength = 0;
                while ((readLength = in.read(buf)) != -1)
                {
                    out.write(buf, 0, readLength);
                }
                in.close();
                out.close();

                File fileZip = new File(strRoot + "/VINCode.zip");
                if (fileZip.exists() && fileZip.isFile())
                {
                    // The archive is unpacked into the files directory itself, and the zip is
                    // removed afterwards.
                    ZipUtils.UnZipFolder(strRoot + "/VINCode.zip", strRoot);
                    fileZip.delete();
                }

                // The marker is written only after unpacking, so a failure before this line does
                // not store the packaged version in the marker.
                String strApkVinVersion = readStringFromApk(Cocos2dxHelper.getActivity().getAssets().open("VINCode.version"));
                writeStringToFile(strRoot + "/VINCode.version", strApkVinVersion);

                // bIsOk reports only that an update ran to its end; when no update was needed the
                // method returns false.
                bIsOk = true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return bIsOk;
    }

    public static boolean UnzipFile(String strZipFile, String strUnZipFolder)
    {
        // Wraps ZipUtils.UnZipFolder and turns any exception into false.
        try
        {
            ZipUtils.UnZipFolder(strZipFile, strUnZipFolder);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static String intToIp(int iIp)
    {
        // Unpacks an IPv4 address stored lowest byte first: 0x0101A8C0 gives 192.168.1.1. Each
        // byte is masked with 0xFF, so the sign bits spread by >> do not reach the top octet.
        return (iIp & 0xFF) + "." + ((iIp >> 8) & 0xFF) + "."
                + ((iIp >> 16) & 0xFF) + "." + (iIp >> 24 & 0xFF);
    }

    public static String getIPAddressListJson()
    {
        // Never returns null: the result is either [] or a JSON array of dotted addresses.
        String strIPAddressList = "";

        WifiManager wifiManager = (WifiManager) Cocos2dxHelper.getActivity().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
        {
            // Without a WifiManager the result is the JSON text [].
            strIPAddressList = "[]";
        }
        else
        {
            List<String> lstIp = new ArrayList<String>();

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null)
            {
                lstIp.add(intToIp(wifiInfo.getIpAddress()));
            }

            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null)
            {
                lstIp.add(intToIp(dhcpInfo.ipAddress));
            }

            JSONArray jsonArr = new JSONArray(lstIp);
            strIPAddressList = jsonArr.toString();
        }

        return strIPAddressList;
    }

    public static void ExecuteSystemCmd(String strCmd)
    {
        // Runs one command in a new sh process, waits for it and logs its exit code; -1 is logged
        // when starting or writing to the shell throws.
        int result = -1;
        DataOutputStream out = null;
        try
        {
            Process process = Runtime.getRuntime().exec("sh");
            out = new DataOutputStream(process.getOutputStream());
            System.out.println("ExecuteSystemCmd:" + strCmd);
            // The command is sent on stdin followed by exit so the shell ends after it; without
            // exit, waitFor would block while sh waits for more input.
            out.writeBytes(strCmd + "\n");
            out.flush();
            // 提交命令
            out.writeBytes("exit\n");
            out.flush();
            out.close();
            process.waitFor();
            // 获取返回结果
            result = process.exitValue();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // out may already be closed above; closing it again here covers the path where an
            // exception skipped that close.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        System.out.println("ExecuteSystemCmd:result=" + result);
    }

    // 文件拷贝
    public static void copyFile(String oldPath, String newPath)
    {
        // Copies bytes in 1 KB chunks and overwrites newPath; errors are printed, not reported,
        // and both streams are closed in finally whatever happens.
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            // 输入流 对象
            fis = new FileInputStream(new File(oldPath));
            // 输出流 对象
            fos = new FileOutputStream(new File(newPath));
            // 创建搬运工具
            byte datas[] = new byte[1024]; // 1KB
            // 创建长度
            int len = 0;
            // 循环读取数据
            while ((len = fis.read(datas)) != -1)
            {
                // 写出数据
                fos.write(datas, 0, len);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    // 关闭资源
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (fos != null)
            {
                try
                {
                    // 关闭资源
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // 文件夹拷贝
    public static void CopyFolders(String strSrcPath, String strDestPath)
    {
        // Does nothing for null or empty paths; the null checks can come after equals because
        // "".equals(null) returns false.
        if (!"".equals(strSrcPath) && strSrcPath != null && !"".equals(strDestPath)
                && strDestPath != null)
        {
            try
            {
                // Destination paths are built by joining strings, so dest needs a trailing slash.
                if (strDestPath.length() > 0 && strDestPath.endsWith("/") == false)
                {
                    strDestPath = strDestPath + "/";
                }

                if (strSrcPath.length() > 0 && strSrcPath.endsWith("/") == false)
                {
                    strDestPath = strDestPath + "/";
                }

                File dest = new File(strDestPath);
                if (dest.exists() == false)
                {
                    dest.mkdirs();
                }

                // fileList works as a queue: directories are taken from the front and their
                // subdirectories appended, giving a breadth-first walk of the source tree.
                List<File> fileList = new ArrayList<File>();
                File sourceFile = new File(strSrcPath);
                fileList.add(sourceFile);
                File file;
                while (!fileList.isEmpty())
                {
                    file = fileList.remove(0);
                    File[] files = file.listFiles();
                    if (files == null)
                    {
                        break;
                    }
                    for (int i = 0; i < files.length; i++)
                    {
                        if (files[i].isDirectory())
                        {
                            fileList.add(files[i]);
                            String strTmp = files[i].getAbsolutePath();
                            // The relative part is cut from the absolute path by the length of
                            // strSrcPath, so strSrcPath must be given in the same absolute form:
                            // with source /a/b/ and destination /c/, directory /a/b/x maps to
                            // /c/x.
                            String strDir = strDestPath
                                    + strTmp.substring(strSrcPath.length());

                            File newDir = new File(strDir);
                            if (newDir.exists() == false)
                            {
                                newDir.mkdirs();
                            }
                        }
                        else
                        {
                            String strSrcFile = files[i].getAbsolutePath();
                            // Files are mapped the same way once strSrcPath is found in their
                            // path: /a/b/x/y.txt becomes /c/x/y.txt.
                            int iPos = strSrcFile.indexOf(strSrcPath);
                            if (iPos >= 0)
                            {
                                String strNewFile = strDestPath
                                        + strSrcFile.substring(iPos + strSrcPath.length());
                                // Each file goes through copyFile, so a failed file is printed and
                                // the walk goes on.
                                copyFile(strSrcFile, strNewFile);
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }



    public static void ChangeWorknetCard(int iType)
    {
        // Sends the interface-change broadcast with the target in the extra "to": 0 wifi, 1 eth0,
        // 2 TurnonEth0, 3 TurnonWifi; any other value sends the broadcast with no "to" extra.
        System.out.println("ChangeWorknetCard:iType=" + iType);
        Activity activity = Cocos2dxHelper.getActivity();
        Intent intent = new Intent();
        intent.setAction("com.xtool.action.IFACECHANGE");
        if (iType == 0)
        {
            intent.putExtra("to", "wifi");
        }
        else if (1 == iType)
        {
            intent.putExtra("to", "eth0");
        }
        else if (2 == iType)
        {
            intent.putExtra("to", "TurnonEth0");
        }
        else if (3 == iType)
        {
            intent.putExtra("to", "TurnonWifi");
        }
        activity.sendBroadcast(intent);
    }

    // 获取指定目录可用空间的大小
    public static long getFreeStorageSize(String strDir)
    {
        // getUsableSpace counts the bytes this app may write on the volume holding strDir; a
        // missing path gives 0.
        long lSize = 0;

        File path = new File(strDir);
        if (path.exists())
        {
            lSize = path.getUsableSpace();
        }

        return lSize;
    }

    public static boolean openThirdpartApp(String strAppPkg)
    {
        // The string is used as an intent action, not a package name; false means startActivity
        // threw, e.g. ActivityNotFoundException when nothing handles the action.
        boolean ret = true;

        try
        {
            Activity activity = Cocos2dxHelper.getActivity();
            Intent intent = new Intent();
            intent.setAction(strAppPkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent != null)
            {
                // dependPackage passes this app's own package name to the started activity.
                intent.putExtra("dependPackage", activity.getPackageName());
                activity.startActivity(intent);
            }
            else
            {
                ret = false;
            }
        }
        catch (Exception ex)
        {
            ret = false;
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * 通过应用包名打开对应 app
     *
     * @param packagename
     */
    public static boolean openAppByPkgName(String packagename)
    {
        // Prefers the package's launcher activity: only its class name is taken from the launcher
        // intent, and a fresh MAIN/LAUNCHER intent is built around it.
        boolean ret = false;

        try
        {
            Activity activity = Cocos2dxHelper.getActivity();
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packagename);

            if (intent != null)
            {
                ComponentName cn = intent.getComponent();
                String classNameString = cn.getClassName();

                intent = new Intent();
                // 设置 Action
                intent.setAction(Intent.ACTION_MAIN);
                // 设置 Category 为 LAUNCHER
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Together with NEW_TASK, RESET_TASK_IF_NEEDED lets an app that is already running
                // be brought forward the way a launcher tap would.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(new ComponentName(packagename, classNameString));
                intent.putExtra("dependPackage", activity.getPackageName());
                activity.startActivity(intent);
            }
            else
            {
                // With no launcher intent the argument is tried as an action name instead, as in
                // openThirdpartApp.
                intent = new Intent();
                intent.setAction(packagename);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("dependPackage", activity.getPackageName());
                activity.startActivity(intent);
            }

            // true means startActivity returned; any exception, such as a missing activity, leaves
            // false.
            ret = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    public static boolean openAppByActivityName(String packagename, String activityName)
    {
        // The launcher intent only serves as a check that the package has a launcher; either way
        // the given activity is started by explicit class name.
        boolean ret = false;

        try
        {
            Activity activity = Cocos2dxHelper.getActivity();
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packagename);

            if (intent != null)
            {
                intent = new Intent();
                // 设置 Action
                intent.setAction(Intent.ACTION_MAIN);
                intent.setClassName(packagename, activityName);

                // 设置 Category 为 LAUNCHER
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra("dependPackage", activity.getPackageName());
                activity.startActivity(intent);
            }
            else
            {
                intent = new Intent();
                // Here the package name is also set as the action; the explicit class still
                // decides which activity starts.
                intent.setAction(packagename);
                intent.setClassName(packagename, activityName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("dependPackage", activity.getPackageName());
                activity.startActivity(intent);
            }

            ret = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    public static boolean KillAppByBroadcast(String strAppPackNameList)
    {
        // Broadcasts the package list in the extra "repeltask", with null sent as ""; the receiver
        // decides how to read the list, and true is returned once the broadcast is sent.
        boolean bIsOk = false;
        Activity activity = Cocos2dxHelper.getActivity();
        Intent intent = new Intent();
        if (intent != null)
        {
            intent.setAction("com.ralmezo.repeltask");

            if (strAppPackNameList == null)
            {
                intent.putExtra("repeltask", "");
            }
            else
            {
                intent.putExtra("repeltask", strAppPackNameList);
            }
            activity.sendBroadcast(intent);
            bIsOk = true;
        }

        return bIsOk;
    }


    public static void showStatusBar()
    {
        try
        {
            {
                // Asks the system bar to show itself by broadcast; any exception is swallowed, so
                // the caller gets no feedback.
                String strAction = "com.android.systembar.show";
                Intent intentKill = new Intent();
                intentKill.setAction(strAction);
                Activity activity = Cocos2dxHelper.getActivity();
                activity.sendBroadcast(intentKill);
            }
        }
        catch (Exception e)
        {

        }
    }

    public static boolean unCompressZipFile(String strZipFile, String strDestDir)
    {
        // Null or empty arguments return false without touching the disk; otherwise true means
        // UnZipFolder returned without throwing.
        boolean ret = false;

        if (strZipFile == null || strDestDir == null ||
                strZipFile.isEmpty() || strDestDir.isEmpty())
        {
            ;
        }
        else
        {
            try
            {
                ZipUtils.UnZipFolder(strZipFile, strDestDir);
                ret = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public static boolean fixFileData(String devId, String srcFile, String desFile)
    {
        boolean ret = false;

        try
        {
            // Loads a class from another installed package's code through createPackageContext,
            // then calls its fixPro method by reflection with a null Context, this app's package
            // name, the device id and both file paths.
            Class<?> proGuard = Class.forName("com.xtool.pad.ProGuard", true,
                    Cocos2dxHelper.getActivity().createPackageContext("com.android.providers.settings", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY).getClassLoader());

            // getMethod finds only a public method with exactly these five parameter types.
            java.lang.reflect.Method fixPro = proGuard.getMethod("fixPro", Context.class, String.class, String.class, String.class, String.class);

            Object[] params =
                    {null, new String(Cocos2dxHelper.getActivity().getPackageName()),
                            new String(devId), new String(srcFile), new String(desFile)};

            // The Class object is passed as receiver, which works for a static method; the
            // result's text is parsed, so only a value printing as true, in any case, gives true.
            // Any exception, including a missing package, class or method, returns false silently.
            ret = Boolean.parseBoolean(fixPro.invoke(proGuard, params).toString());
        }
        catch (Exception e)
        {

        }

        return ret;
    }

    public static String getProductProperty(String property)
    {
        // Reads a system property through android.os.SystemProperties.get(key, default) by
        // reflection; an unset property and a failed lookup both give "N/A".
        String ret = "N/A";

        try
        {
            Class<?> SystemProperties = Cocos2dxHelper.getActivity().getClassLoader().loadClass("android.os.SystemProperties");
            java.lang.reflect.Method get = SystemProperties.getMethod("get", String.class, String.class);
            Object[] params =
                    {property, "N/A"};
            ret = (String) get.invoke(SystemProperties, params);
        }
        catch (Exception e)
        {

        }

        return ret;
    }

    public static String getStorageDirectory()
    {
        // Returns the primary external storage path with a trailing slash, e.g.
        // /storage/emulated/0/.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    public static boolean isContainVci()
    {
        boolean ret = false;

        // The property is read as a comma-separated list; any item equal to vci, ignoring case,
        // gives true.
        String prodProp = getProductProperty("ro.product.characters");
        if(!prodProp.equals("N/A"))
        {
            String ss[] = prodProp.split(",");
            for (String s : ss)
            {
                if (s.equalsIgnoreCase("vci"))
                {
                    ret = true;
                    break;
                }
            }
        }
        else
        {
            // Without the property, Build.DISPLAY is searched for -v and the rest is read as a
            // number: a display string ending -v1.5 gives 1.5 < 1.999, so true, while -v2.0 gives
            // false. pos must be above 0, so a string that begins with -v is not used.
            int pos = Build.DISPLAY.indexOf("-v");
            if(pos > 0)
            {
                String strVersion = Build.DISPLAY.substring(pos + 2);
                try
                {
                    if (Float.valueOf(strVersion) < 1.999f)
                    {
                        ret = true;
                    }
                }
                catch (NumberFormatException e)
                {
                    // A version such as 1.2.3 is no number, and ret stays false.
                }
            }
        }

        return ret;
    }

    public static int GetAndroidSdkVersion()
    {
        // Exposes the running API level, e.g. 24 on Android 7.0.
        return Build.VERSION.SDK_INT;
    }


    // 抹除所有激活码信息
    public static void clearActiveInfo()
    {
        // The settings are written only on API 21 and later; Settings.System writes can throw, for
        // example when the app may not change system settings, and such exceptions are printed and
        // ignored.
        if (Build.VERSION.SDK_INT >= 21)
        {
            try
            {
                // The keys are written one by one, so an exception part way through leaves the
                // keys written before it changed.
                ContentResolver resolver = Cocos2dxHelper.getActivity().getContentResolver();

                // 抹除激活信息
                Settings.System.putLong(resolver, "xtool_activetime", 0);
                Settings.System.putInt(resolver, "xtool_isactivated", 0);

                // 将同步周期设置得非常长
                Settings.System.putInt(resolver, "xtool_syncperiod", 3650);

                // 将最后的同步时间设定为当前
                Settings.System.putLong(resolver, "xtool_lastsynctime", System.currentTimeMillis());

                // 将设备的识别码清除掉
                Settings.System.putString(resolver, "xtool_deviceid", "");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

}
