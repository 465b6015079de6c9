/*
 * Runs the Cocos2d-x activity and loads its two native libraries when the class loads. On creation
 * it steps through location permission, storage permission, location services and Bluetooth, and
 * finishes the activity if any of them is refused. An inner observer keeps the screen in
 * landscape, following the system auto-rotate setting. A single static CH34x USB serial driver is
 * shared by static methods that open, configure, read, write, set modem lines on and close the
 * port. A USB-attach broadcast re-runs the device check on the UI thread, as onResume does, and
 * helpers report the storage path, free space and last known location.
 */
package com.ralmezo.K001OVERSEAS;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;

import com.wch.wchusbdriver.CH34xAndroidDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends Cocos2dxActivity {
	/**
	 * These request codes route callbacks in onRequestPermissionsResult and onActivityResult, so
	 * each value must stay unique.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_ACCESS_COARSE_LOCATION = 2;
	private static final int REQUEST_LOCATION_SETTINGS = 3;
	private static final int REQUEST_ENABLE_BLUETOOTH = 4;

	/**
	 * It is static so the static methods can reach it. It is null when USB host is unsupported or
	 * after quitApp, and most accessors check for that.
	 */
	private static CH34xAndroidDriver uartImmoInterface = null; /*The serial port class instance is used for the immo key.*/
	private static final String ACTION_USB_IMMOKEY = "com.wch.wchusbdriver.USB_IMMOKEY";
	static {
		// The static block runs once at class load, before onCreate, so native methods such as
		// nativeGetBluetoothState can bind.
		System.loadLibrary("xtool");
		System.loadLibrary("xtoolcpp");
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileOutputStream outputStream;  
		try {  
			// MODE_PRIVATE without append creates or empties libscan.so in the private files
			// directory; getDynamicLibraryPath returns this file's path.
			outputStream = openFileOutput("libscan.so", Context.MODE_PRIVATE);  
			outputStream.close();  
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mRotationObserver = new RotationObserver(new Handler(), this);
		// Registering reports only later changes, so one manual call applies the current setting
		// at start-up.
		mRotationObserver.onChange(true);
		mRotationObserver.startObserver();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// Storage is only requested once location is granted, either here or in
			// onRequestPermissionsResult, so the two dialogs never overlap.
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_ACCESS_COARSE_LOCATION);
			} else {
				requestExternalStorage();
			}
			// When both providers are off, the settings screen opens; returning with both still off
			// then finishes the activity.
			if (isLocationOff()) {
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
			}
		}
		BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		// If the user declines to turn Bluetooth on, onActivityResult ends the activity. A device
		// without Bluetooth has no adapter and is not asked.
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
		}
		IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		// onDestroy unregisters this receiver, so the register and unregister calls must stay
		// paired.
		registerReceiver(mUsbDeviceVCIBroadcast,usbFilter);
		// Each onCreate closes the static driver's port and replaces the driver with a new instance.
		InitCH34xAndroidDriver();
	}

	private void requestExternalStorage() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	       if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    	   requestPermissions(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_EXTERNAL_STORAGE);
		   }
	    }
	}
	
	@Override  
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_EXTERNAL_STORAGE) {
			// Denying storage ends the app, as does an interrupted request, which delivers empty arrays.
			if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
				finish();
			}
		} else if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) {
			// Granting location moves on to the storage request; denying or interrupting it finishes
			// the activity.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				requestExternalStorage();
			} else {
				finish();
			}
		}
	} 
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Results for any other request code are ignored. The location settings screen never returns
		// RESULT_OK, so after it the activity finishes only if both providers are still off.
		if (resultCode != RESULT_OK && (requestCode == REQUEST_ENABLE_BLUETOOTH || (requestCode == REQUEST_LOCATION_SETTINGS && isLocationOff()))) {
			finish();
		}
	}

	private boolean isLocationOff() {
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (uartImmoInterface != null) {
	         // A return of 2 from ResumeUsbList closes the device; other values leave it open.
	         // RequestConnected applies the same check.
	         if (uartImmoInterface.ResumeUsbList(0) == 2) {
	        	 uartImmoInterface.CloseDevice();
	         }
	    }
	}
	
	@Override
    protected void onPause() {
        super.onPause();
    }
	
	@Override
    protected void onDestroy() {
		// Releases the observer and the receiver registered in onCreate before the superclass
		// tears the activity down.
		mRotationObserver.stopObserver();
		unregisterReceiver(mUsbDeviceVCIBroadcast);
        super.onDestroy();
    }
	
    /**
     * Uses the last GPS fix and falls back to the network fix. It returns "" if neither exists,
     * otherwise text such as "Longitude: 12.5\nLatitude: 41.9".
     */
    public String getLongiLatitude() {
		Location lastLocation = null;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastLocation == null) {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}
		String location = "";
		if (lastLocation != null) {
			location = "Longitude: " + lastLocation.getLongitude() + "\n" + "Latitude: " + lastLocation.getLatitude();
		}
		return location;
	}
	
	/**
	 * Does nothing when there is no activity. Otherwise it closes the port and drops the driver,
	 * so later static calls take their null-driver defaults.
	 */
	public static void quitApp() {
		if (Cocos2dxHelper.getActivity() == null) {
			return;
		}
		closeCH34xDeviceImmo();
		uartImmoInterface = null;
	}
	
	public static String getDynamicLibraryPath() {
		// Needs a live activity. It points at the empty file created in onCreate.
		return Cocos2dxHelper.getActivity().getFilesDir().getAbsolutePath() + "/libscan.so";
	}
	
	public static String getStorageDirectory() {
		// path = "/com.ralmezo.K001OVERSEAS/"
		String strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.ralmezo.K001OVERSEAS/";
		File file = new File(strPath);
		if (file != null && !file.isDirectory()) {
			file.mkdirs();
		}
		return strPath;
	}
	
    @SuppressLint("NewApi")
	public static long getAvailableStorageSize() {
    	File path = Environment.getExternalStorageDirectory();
    	StatFs stat = new StatFs(path.getPath());
    	long blockSize ;
    	// The long variants exist from API 18; older devices use the int getters.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    		blockSize = stat.getBlockSizeLong();
    	} else {
    		blockSize = stat.getBlockSize();
    	}

    	long availableBlocks ;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    		availableBlocks = stat.getAvailableBlocksLong();
    	} else {
    		availableBlocks = stat.getAvailableBlocks();
    	}

    	// For example, 4096-byte blocks × 250000 free blocks gives 1,024,000,000 bytes.
    	return availableBlocks * blockSize;
    }

	public static String getLocation() {
		// The cast assumes the current Cocos2d-x activity is an AppActivity.
		return ((AppActivity)Cocos2dxHelper.getActivity()).getLongiLatitude();
	}
	
	private static native void nativeGetBluetoothState(boolean on, String address);
	
	private RotationObserver mRotationObserver;

	private class RotationObserver extends ContentObserver {
		Activity mActivity;
		/**
		 * The resolver is taken from the outer activity when the observer is constructed.
		 */
		ContentResolver mResolver = getContentResolver();
		public RotationObserver(Handler handler, Activity activity) {
			super(handler);
			mActivity = activity;
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// If the setting is missing, status stays 0 and is treated as auto-rotate off.
			int status = 0;
			try {
				status = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			// With auto-rotate off, the landscape side the display already shows is kept, using
			// reverse landscape at 270 degrees. With it on, the sensor chooses between both
			// landscapes.
			if (status == 0) {
				if (mActivity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}
		
		public void startObserver() {
			// Passing false watches only this exact setting URI and not its descendants.
			mResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
		}
		
		public void stopObserver() {
			mResolver.unregisterContentObserver(this);	
		}
	}
	
	/*******************************************以下免匙相关接口*******************************************/
	/*初始化串口驱动类及相关变量*/
	private void InitCH34xAndroidDriver() {
		closeCH34xDeviceImmo();
		uartImmoInterface = new CH34xAndroidDriver((UsbManager) getSystemService(Context.USB_SERVICE), this, ACTION_USB_IMMOKEY);
		// Leaving the driver null makes every null-checking static method fall back to its
		// default.
		if (!uartImmoInterface.UsbFeatureSupported())//判断系统是否支持USB HOST
		{
			Log.d("XTOOL", "No Support USB host API");
			uartImmoInterface = null;
		}
		if (uartImmoInterface != null) {
			uartImmoInterface.SetTimeOut(2000, 2000);
		}
	}
	
	/*通过静态方法调用。打开串口驱动*/
	public static boolean openCH34xDeviceImmo(int baudRate) {
		// Returns true only if the driver exists, is connected, and both UartInit and SetConfig
		// succeed. It stops at the first failure without closing anything.
		boolean flags = false;
		if (uartImmoInterface != null) {
			if (uartImmoInterface.isConnected()) {
				if (uartImmoInterface.UartInit()) {
					if (uartImmoInterface.SetConfig(baudRate, (byte) 8, (byte) 1, (byte) 0, (byte) 0)) { // 8, 1, none
						flags = true;
					}
				}
			}
		}
		return flags;
	}
	
	/*通过静态方法调用。获取串口的芯片类型*/
	public static int GetChipType() {
		// Returns 0 when there is no driver or it is not connected.
		int retType = 0;
		if (uartImmoInterface != null) {
			if (uartImmoInterface.isConnected()) {
				retType = uartImmoInterface.GetChipType();
			}
		}
		return retType;
	}
	
	/*通过静态方法调用。发送数据。*/
	public static boolean sendCH34xDeviceImmoData(byte[] data) {
		boolean result = false;

		// Success requires a connection and the driver reporting every byte written; a short write
		// or an IOException gives false.
		if (isCH34xDeviceImmoConnected()) {
			result = true;
			int retval = 0;
			try {
				retval = uartImmoInterface.WriteData(data, data.length);
			} catch (IOException e) {
				result = false;
			}
			if (retval != data.length) {
				result = false;
			}
		}
		return result;
	}
	
	/*通过静态方法调用。接收数据*/
	public static char getCH34xDeviceImmoData() {
		// 0xFFFF marks "no byte read", and real bytes map to 0–255, so the two cannot collide.
		char ret = (char) 0xFFFF;
		if (uartImmoInterface != null) {
			byte[] target = new byte[1];
			int retval = uartImmoInterface.ReadData(target, 1);
			if (retval == 1) {
				// Converts the signed byte to unsigned; for example, byte -1 (0xFF) + 256 gives
				// 255.
				if (target[0] < 0) {
					ret = (char) (target[0]+256);
				} else {
					ret = (char) target[0];
				}
			}
		}
		return ret;
	}
	
	/*通过静态方法调用。发送RTS和DTR电平*/
	public static void escapeCH34xDeviceImmo(byte uRTS) {
		// Cases 0 and 1 pass the value 4 as the first or the second argument, and cases 2 and 3 do
		// the same with 2. Any other value does nothing.
		switch (uRTS) {
		case 0:
			uartImmoInterface.Uart_Tiocmset(4, 0);
			break;
		case 1:
			uartImmoInterface.Uart_Tiocmset(0, 4);
			break;
		case 2:
			uartImmoInterface.Uart_Tiocmset(2, 0);
			break;
		case 3:
			uartImmoInterface.Uart_Tiocmset(0, 2);
			break;
		default:
			break;
		}
	}
	
	/*通过静态方法调用。清空缓冲区*/
	public static void clearCH34xDeviceImmoBuffer() {
		byte[] target = new byte[1];
		// Reads one byte at a time and discards it until a read returns anything other than 1.
		while (uartImmoInterface.ReadData(target, 1) == 1) {
			;
		}
	}
	
	/*通过静态方法调用。*/
	public static void RequestConnected() {
		// The attach receiver calls this on the UI thread.
		if (uartImmoInterface != null) {
	         if (uartImmoInterface.ResumeUsbList(0) == 2) {
	        	 uartImmoInterface.CloseDevice();
	         }
	    }
	}
	
	/*通过静态方法调用。判断是否连接*/
	public static boolean isCH34xDeviceImmoConnected() {
		boolean connected = false;
		if (uartImmoInterface != null) {
			connected = uartImmoInterface.isConnected();
		}
		return connected;
	}

	/*通过静态方法调用。关闭串口*/
	public static void closeCH34xDeviceImmo() {
		// The driver instance is kept; only quitApp also sets it to null.
		if (uartImmoInterface != null) {
			uartImmoInterface.CloseDevice();
		}
	}
	
	private final BroadcastReceiver mUsbDeviceVCIBroadcast = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("======================P6=====action=" + action);
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// The one-second sleep runs on a background thread, so onReceive does not block
				// the main thread. An interruption is only logged, and the check still runs on the
				// UI thread.
				new Thread() {
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							public void run() {
								RequestConnected();
							}
						});
					}
				}.start();
			}
		}
	};
}
