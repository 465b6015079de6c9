/*
 * Bridges a Cocos2d-x game to Android Bluetooth Low Energy: it scans for advertising devices,
 * connects to one GATT service, and moves bytes through a write characteristic and a read
 * characteristic. All state is static and is shared between the caller's thread and the Bluetooth
 * callback threads. The expected order is startScanPeripherals, getPeripherals and
 * stopScanPeripherals, then connect. connect blocks until service discovery succeeds or its
 * timeout ends. After that, sendData writes in 20-byte pieces and getData drains the bytes queued
 * by notifications, while connection changes reach native code through nativeGetBleState.
 */
package com.ralmezo.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class BleComm {
	private static int CONNECT_FAIL = -1;
	private static int CONNECTING = 0;
	private static int CONNECT_SUCCESS = 1;
	/**
	 * Received bytes in arrival order: onCharacteristicChanged appends them and getData removes
	 * them one at a time.
	 */
	private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<Byte>();
	/**
	 * A LinkedHashSet keeps discovery order and drops repeats; scan callbacks run on other
	 * threads, so every access locks on this set.
	 */
	private static Set<BluetoothDevice> mPeripherals = new LinkedHashSet<BluetoothDevice>();// 扫描到的设备列表
	private static BluetoothAdapter mAdapter = null;// 蓝牙适配器
	private static BluetoothGatt mGatt = null;// 连接到GATT
	private static List<byte[]> mWriteQueue = new ArrayList<byte[]>();// 写的数据队列
	private static BluetoothGattCharacteristic mWriteCharacteristic = null;// 写通道
	private static BluetoothGattCharacteristic mReadCharacteristic = null;// 读通道
	private static String mAddress = null;// 连接的地址信息
	private static UUID mServiceUUID = null;// 需要连接的服务编号
	private static UUID mWriteCharacteristicUUID = null;// 写通道编号
	private static UUID mReadCharacteristicUUID = null;// 读通道编号
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Besides holding the state, this object is the monitor that connect waits on and that
	 * onServicesDiscovered notifies.
	 */
	private static AtomicInteger mConnState = new AtomicInteger(CONNECT_FAIL);
	/**
	 * Typed as Object because it holds a LeScanCallback below API 21 and a ScanCallback otherwise;
	 * start and stop must pass this same instance.
	 */
	private static Object mScanCallback = null;	
	/**
	 * Null means no filter, so every scanned device is accepted.
	 */
	private static byte[] mFilterHex = null;//过滤的数据

	/**
	 * Runs only while no adapter is set, on API 18 or later, and when the device reports BLE
	 * support; otherwise mAdapter stays null and scanning and connecting return false.
	 */
	private static void initAdapter() {
		if (mAdapter == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Cocos2dxHelper.getActivity().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			final BluetoothManager bluetoothManager = (BluetoothManager) Cocos2dxHelper.getActivity()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			mAdapter = bluetoothManager.getAdapter();
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				mScanCallback = new BluetoothAdapter.LeScanCallback() {
					@Override
					public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
						synchronized (mPeripherals) {
							if (isBleBluetooth(scanRecord)) mPeripherals.add(device);
						}
					}
				};
			}else{
				mScanCallback = new ScanCallback(){			
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						super.onScanResult(callbackType, result);							
						byte[] data = result.getScanRecord().getBytes();
						synchronized (mPeripherals) {
							if (isBleBluetooth(data)) mPeripherals.add(result.getDevice());
						}
					}					
				};
			}
		}
	}
	/**
	 * 判断是否为蓝牙设备
	 * @param data 广播数据
	 * @return 未设置过滤或与过滤数据匹配时为true
	 */
	private static boolean isBleBluetooth(byte[] data){
		if(mFilterHex==null) return true;
		// The first byte is read as the length of the first advertising structure, so iLen1 + 1 is
		// the length byte of the second structure.
		if(data.length<=0) return false;
		int iLen = data.length;
		int iLen1 = data[0] & 0xFF;
		// Example: data[0] = 2 needs at least 7 bytes; data[3] must be 3 or more, and data[5] and
		// data[6] are compared with the filter, skipping the type byte at data[4].
		if(iLen1+4>=iLen) return false;
		if(data[iLen1+1]<3) return false;
		byte b1 = data[iLen1+3];
		byte b2 = data[iLen1+4];
		if(mFilterHex.length!=2) return false;
		if(mFilterHex[0]!=b1 || mFilterHex[1]!=b2) return false;
		else return true;
	}
	/**
	 * 启动蓝牙设备过滤
	 * @param strHex 4位十六进制过滤字符串
	 */
	public static void startScanBleFilter(String strHex){
		// Input that is not exactly four hex digits returns before mFilterHex is touched, so any
		// earlier filter stays in effect.
		int iLen = strHex.length();
		if(iLen!=4) return;
		String strTmp = strHex.toUpperCase();
		char ch;
		for(int i=0; i<iLen; i++){
			ch = strTmp.charAt(i);
			if('0'<=ch && ch<='9'){
				continue;
			}
			else if('A'<=ch && ch<='F'){
				continue;
			}
			else{
				return;
			}
		}
		int iIndex=0;
		mFilterHex = new byte[iLen/2];
		// Counts the digits of the current byte: 1 stores the high nibble, 2 shifts it up, ORs in
		// the low nibble and moves to the next byte.
		int iCanInsert = 0;
		
		for(int p=0; p<iLen; p++){
			iCanInsert++;
			ch = strTmp.charAt(p);
			if('0'<=ch && ch<='9'){
				if(1==iCanInsert){
					mFilterHex[iIndex] = (byte)(ch-'0');
				}
				else if(2==iCanInsert){
					// Example "1A2B": '1' stores 0x01, 'A' gives 0x10 | 0x0A = 0x1A, then '2' and
					// 'B' give 0x2B, so the filter is {0x1A, 0x2B}.
					mFilterHex[iIndex] <<= 4;
					mFilterHex[iIndex] |= (byte)(ch-'0');
					iCanInsert = 0;
					iIndex++;
				}
			}
			else if('A'<=ch && ch<='F'){
				if(1==iCanInsert){
					mFilterHex[iIndex] = (byte)(ch-'A'+10);
				}
				else if(2==iCanInsert){
					mFilterHex[iIndex] <<= 4;
					mFilterHex[iIndex] |= (byte)(ch-'A'+10);
					iCanInsert = 0;
					iIndex++;
				}
			}
		}
	}

	public static boolean startScanPeripherals(String filterUuid) {
		initAdapter();
		if (mAdapter != null && mAdapter.isEnabled()) {			
			synchronized (mPeripherals) {
				// The currently connected device is kept across the clear, so it stays listed even
				// if it no longer advertises.
				BluetoothDevice save = null;
				for (BluetoothDevice peripheral : mPeripherals) {
					if (isConnected() && mAddress != null && peripheral.getAddress().equals(mAddress)) {
						save = peripheral;
						break;
					}
				}
				mPeripherals.clear();
				if (save != null)
					mPeripherals.add(save);
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				mAdapter.startLeScan((BluetoothAdapter.LeScanCallback)mScanCallback);
			}else{
				BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
				List<ScanFilter> filters = new ArrayList<ScanFilter>();
				// With a service UUID, only devices advertising that service are reported;
				// UUID.fromString throws on a malformed string.
				if(filterUuid!=null && !"".equals(filterUuid)){
					ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(filterUuid))).build();
					filters.add(filter);
				}
				ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
				scanner.startScan(filters,settings, (ScanCallback)mScanCallback);
			}
			return true;
		}
		return false;
	}

	public static void stopScanPeripherals() {
		if (mAdapter != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				mAdapter.stopLeScan((BluetoothAdapter.LeScanCallback)mScanCallback);
			}else{
				// Must be given the same callback object that startScanPeripherals registered. With
				// Bluetooth off there is no scanner, and no scan left to stop.
				BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
				if (scanner != null)
					scanner.stopScan((ScanCallback) mScanCallback);
			}			
		}
	}

	public static String[] getPeripherals() {
		synchronized (mPeripherals) {
			// Returns a flat array of name and address pairs, e.g. {name0, addr0, name1, addr1}.
			String[] ret = new String[mPeripherals.size() * 2];
			Iterator<BluetoothDevice> iterator = mPeripherals.iterator();
			int i = 0;
			BluetoothDevice device;
			SharedPreferences sp = Cocos2dxHelper.getActivity().getSharedPreferences("BleCommInfo", Context.MODE_PRIVATE);
			while (iterator.hasNext()) {
				device = iterator.next();
				if (device.getAddress() != null) {
					// Devices scanned without a name get the last name stored for their address,
					// or the address itself if none was ever stored.
					if (device.getName() == null) {
						String strName = sp.getString(device.getAddress(), device.getAddress());
						ret[i++] = strName;
					} else {
						SharedPreferences.Editor editor = sp.edit(); 
						// Stores each advertised name by address so it can be shown later when the
						// same device is seen without one.
						editor.putString(device.getAddress(), device.getName());
						editor.commit();				
						ret[i++] = device.getName();
					}
					ret[i++] = device.getAddress();
				}
			}
			return ret;
		}
	}
	public static boolean connect(String para) {
		boolean ret = false;
		// Expects "address|serviceUUID|writeUUID|readUUID|timeoutSeconds"; any other field count
		// returns false before any state changes.
		String[] p = para.split("\\|");
		if (p.length != 5)
			return ret;

		initAdapter();
		if (mAdapter != null && mAdapter.isEnabled()) {
			mAddress = p[0];
			mServiceUUID = UUID.fromString(p[1]);
			mWriteCharacteristicUUID = UUID.fromString(p[2]);
			mReadCharacteristicUUID = UUID.fromString(p[3]);
			// Seconds become milliseconds, e.g. "5" waits 5000 ms; a non-number throws
			// NumberFormatException, and 0 makes wait block with no time limit.
			int timeout = Integer.parseInt(p[4]) * 1000;
			synchronized (mConnState) {
				try {
					mConnState.set(CONNECTING);
					mGatt = mAdapter.getRemoteDevice(mAddress).connectGatt(Cocos2dxActivity.getContext(), false,
							mGattCallback);
					// Blocks this thread until onServicesDiscovered sets CONNECT_SUCCESS and calls
					// notifyAll, or until the timeout ends; meanwhile the callback keeps retrying
					// failed connections.
					mConnState.wait(timeout);
					if (mConnState.get() == CONNECT_SUCCESS) {
						Cocos2dxHelper.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								nativeGetBleState(true);
							}
						});
						synchronized (mPeripherals) {
							mPeripherals.add(mGatt.getDevice());
						}
						return true;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Reached on timeout or interrupt; setting CONNECT_FAIL here also stops the callback's
			// retry loop.
			close();
		}		
		return ret;
	}
	public static synchronized boolean sendData(byte[] data) {
		int cnt = 0;//蓝牙数据发送拆包
		int pieceSize = 20;
		// Rounds the piece count up, e.g. 45 bytes give 3 pieces of 20, 20 and 5 bytes.
		if (data.length % pieceSize == 0){
			cnt = data.length / pieceSize ;
		}else{
			cnt = data.length / pieceSize + 1; 			
		}
		for(int i=0;i<cnt;i++){
			byte[] piece;
			if (i == cnt -1 ){
				piece = Arrays.copyOfRange(data,i*pieceSize,data.length);
			}else{
				piece = Arrays.copyOfRange(data,i*pieceSize,(i+1)*pieceSize);
			}			
			mWriteQueue.add(piece);
		}
		// A piece stays at the head of the queue until its write completes, so only a queue that
		// held nothing before these pieces starts a write here; onCharacteristicWrite, which both
		// kinds of write report, sends each next piece.
		// Requires an open connection, since mWriteCharacteristic is set only by service discovery.
		if (cnt > 0 && mWriteQueue.size() == cnt && ((mWriteCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
				|| (mWriteCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)){
			writeHeadPiece();
		}
		return true;
	}
	/**
	 * Writes the piece at the head of the queue; a write the stack refuses drops the queue. Callers
	 * hold the BleComm.class lock.
	 */
	private static void writeHeadPiece() {
		debugByteData(mWriteQueue.get(0), true);
		mWriteCharacteristic.setValue(mWriteQueue.get(0));
		if (!mGatt.writeCharacteristic(mWriteCharacteristic))
			mWriteQueue.clear();
	}
	public static char getData() {		
		// 0xFFFF means no byte is waiting; real bytes are always in 0 to 255.
		if (mQueue.isEmpty())
			return (char) 0xFFFF;
		else {
			byte t = mQueue.poll();
			// Turns the signed byte into an unsigned value, e.g. -1 becomes 255.
			if(t<0) return (char)(t+256);
			else return (char)t;
		}
	}

	public static void clearBuffer() {
		mQueue.clear();
	}
	public static boolean isConnected() {
		// True only after discovery has found both characteristics, not merely after the link
		// comes up.
		return mConnState.get() == CONNECT_SUCCESS && mGatt != null 
				&& mWriteCharacteristic != null && mReadCharacteristic != null;
	}
	public static synchronized void close() {
		// Setting CONNECT_FAIL first ensures that callbacks still in flight neither retry nor
		// report another disconnect.
		mConnState.set(CONNECT_FAIL);
		mWriteQueue.clear();
		mWriteCharacteristic = null;
		mReadCharacteristic = null;		
		if (mGatt != null) {
			mGatt.disconnect();
			mGatt.close();
			mGatt = null;
		}

	}	
	private static BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {		
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d("XTOOL", "onConnectionStateChange:status=" + status + ",newState=" + newState);
			// While connect is still waiting, a link that comes up starts service discovery, and
			// any drop or error status closes the GATT and dials the same address again.
			if(mConnState.get() == CONNECTING){
				boolean isRetry = false;
				if(status == BluetoothGatt.GATT_SUCCESS){
					if(newState == BluetoothProfile.STATE_CONNECTED){
						if (mGatt != null)
							mGatt.discoverServices();
					}else if(newState == BluetoothProfile.STATE_DISCONNECTED){
						isRetry = true;
					}
				}else {
					isRetry = true;
				}
				if(isRetry){
					// close holds the same lock, so no new connection is dialled once connect gives up.
					synchronized (BleComm.class) {
						if (mConnState.get() == CONNECTING) {
							if (mGatt != null) {
								mGatt.disconnect();
								mGatt.close();
							}
							mGatt = mAdapter.getRemoteDevice(mAddress).connectGatt(Cocos2dxActivity.getContext(), false, mGattCallback);
						}
					}
				}
			}else if(mConnState.get() == CONNECT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED){
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						nativeGetBleState(false);
					}
				});
				close();
			}
			
		    
		}
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattService service = null;
				for (BluetoothGattService s : mGatt.getServices()) {
					if (s.getUuid().equals(mServiceUUID)) {
						service = s;
						break;
					}
				}
				if (service != null) {
					List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
					for (BluetoothGattCharacteristic characteristic : characteristics) {						
						if (characteristic.getUuid().equals(mWriteCharacteristicUUID)) {
							// A matching characteristic is taken for writing only if it allows
							// some form of write; otherwise it is logged and mWriteCharacteristic
							// stays null.
							if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 || 
									(characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0){
								mWriteCharacteristic = characteristic;
							}
							else Log.e("XTOOL", "Write characteristic with UUID: " + mWriteCharacteristicUUID.toString()
								+ "doesn't contain write property");	
						}
						if (characteristic.getUuid().equals(mReadCharacteristicUUID)) {
							mReadCharacteristic = characteristic;
							// Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE
							// to the client configuration descriptor of the read characteristic; a
							// write to another descriptor would hold that one up.
							mGatt.setCharacteristicNotification(mReadCharacteristic, true);
							BluetoothGattDescriptor dp = null;
							Iterator<BluetoothGattDescriptor> iterator = mReadCharacteristic.getDescriptors().iterator();
							while (iterator.hasNext()) {
								dp = iterator.next();
								if (!dp.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG))
									continue;
								dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								mGatt.writeDescriptor(dp);
							}
						}
						if (mWriteCharacteristic != null && mReadCharacteristic != null)
							break;
					}
				}				
				// If the service or either characteristic is missing, the state stays CONNECTING
				// and connect gives up at its timeout.
				if (service == null || mWriteCharacteristic == null || mReadCharacteristic == null) {
				} else {
					// Runs on the callback thread, so connect returns at least one second after
					// discovery finishes.
					SystemClock.sleep(1000);
					synchronized (mConnState) {
						mConnState.set(CONNECT_SUCCESS);
						mConnState.notifyAll();
					}
				}
			}
		}		
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt,characteristic,status);
		}		
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {									
			// Only notifications from the read characteristic are queued for getData; after close
			// there is none.
			BluetoothGattCharacteristic read = mReadCharacteristic;
			if (read != null && characteristic.getUuid().equals(read.getUuid())) {
				byte[] dataValue = characteristic.getValue();
				for(int i=0;i<dataValue.length;i++){
					mQueue.add(dataValue[i]);
				}
				debugByteData(dataValue, false);
			}			
		}
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Holds the lock of sendData and close, so the queue and the link do not change meanwhile.
			synchronized (BleComm.class) {
				if (mWriteCharacteristic != null && characteristic.getUuid().equals(mWriteCharacteristic.getUuid())) {
					// Each completed write drops its piece and sends the next queued one, so pieces
					// go out one at a time in order.
					if (mWriteQueue.size() > 0)
						mWriteQueue.remove(0);
					if (mWriteQueue.size() > 0)
						writeHeadPiece();
				}
			}
		}
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
		}
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
		}
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);					
		}
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
		}		
	};
	/**
	 * Logs the bytes in hex, e.g. {0x01, 0xAB} sent gives "Send: 01 AB ".
	 */
	private static void debugByteData(byte[] data, boolean isSend){
		String ret = "";
		if (isSend){
			ret = "Send: ";
		}else{
			ret = "Recv: ";
		}
		for(int i=0;i<data.length;i++){
			ret += String.format("%02X ", data[i]);
		}
		Log.d("XTOOL", ret);		
	}	
	/**
	 * Reports the connection as up (true) or down (false); every call site posts it to the GL
	 * thread with runOnGLThread.
	 */
	private static native void nativeGetBleState(boolean bCon);
}
