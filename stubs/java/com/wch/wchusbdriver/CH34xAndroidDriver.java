/*
 * Stand-in for WCH's CH34x USB serial driver, which no registry serves: a small working replacement
 * over android.hardware.usb with only the members the app calls. It finds a WCH device (vendor
 * 0x1A86), asks for permission with a broadcast of the given action, opens it, sets the chip up by
 * vendor control transfers, writes through the bulk OUT endpoint and reads through a UsbRequest
 * queued on the bulk IN endpoint by a reader thread.
 */
package com.wch.wchusbdriver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CH34xAndroidDriver {
	private static final int VENDOR_WCH = 0x1A86;
	private static final int REQ_WRITE_REG = 0x9A;
	private static final int REQ_SERIAL_INIT = 0xA1;
	private static final int REQ_MODEM_CTRL = 0xA4;
	private static final int TIOCM_DTR = 0x002;
	private static final int TIOCM_RTS = 0x004;

	private final UsbManager mUsbManager;
	private final Context mContext;
	private final String mAction;
	private int mReadTimeout = 0;
	private int mWriteTimeout = 0;
	private UsbDevice mDevice = null;
	private UsbDeviceConnection mConnection = null;
	private UsbInterface mInterface = null;
	private UsbEndpoint mBulkIn = null;
	private UsbEndpoint mBulkOut = null;
	private UsbRequest mRequest = null;
	private int mModemLines = 0;
	private final LinkedBlockingQueue<Byte> mReceived = new LinkedBlockingQueue<Byte>();

	public CH34xAndroidDriver(UsbManager manager, Context context, String action) {
		mUsbManager = manager;
		mContext = context;
		mAction = action;
	}

	public boolean UsbFeatureSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
	}

	public void SetTimeOut(int readTimeout, int writeTimeout) {
		mReadTimeout = readTimeout;
		mWriteTimeout = writeTimeout;
	}

	/** 0: a device is open; 1: permission is being asked; 2: none attached, or it can't be opened. */
	public synchronized int ResumeUsbList(int index) {
		if (mConnection != null) {
			return 0;
		}
		UsbDevice device = null;
		int found = 0;
		for (UsbDevice d : mUsbManager.getDeviceList().values()) {
			if (d.getVendorId() == VENDOR_WCH && found++ == index) {
				device = d;
			}
		}
		if (device == null) {
			return 2;
		}
		if (!mUsbManager.hasPermission(device)) {
			Intent intent = new Intent(mAction).setPackage(mContext.getPackageName());
			mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
			return 1;
		}
		return OpenDevice(device) ? 0 : 2;
	}

	private boolean OpenDevice(UsbDevice device) {
		if (device.getInterfaceCount() == 0) {
			return false;
		}
		UsbDeviceConnection connection = mUsbManager.openDevice(device);
		if (connection == null) {
			return false;
		}
		UsbInterface usbInterface = device.getInterface(0);
		if (!connection.claimInterface(usbInterface, true)) {
			connection.close();
			return false;
		}
		mBulkIn = null;
		mBulkOut = null;
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					mBulkIn = endpoint;
				} else {
					mBulkOut = endpoint;
				}
			}
		}
		UsbRequest request = new UsbRequest();
		if (mBulkIn == null || mBulkOut == null || !request.initialize(connection, mBulkIn)) {
			connection.releaseInterface(usbInterface);
			connection.close();
			return false;
		}
		mDevice = device;
		mConnection = connection;
		mInterface = usbInterface;
		mRequest = request;
		mReceived.clear();
		startReader(connection, request, mBulkIn.getMaxPacketSize());
		return true;
	}

	/** Keeps one request queued on the IN endpoint and moves what arrives into mReceived. */
	private void startReader(final UsbDeviceConnection connection, final UsbRequest request, final int packetSize) {
		Thread reader = new Thread("CH34x reader") {
			public void run() {
				while (true) {
					ByteBuffer buffer = ByteBuffer.allocate(packetSize);
					if (!request.queue(buffer) || connection.requestWait() != request) {
						return;
					}
					for (int i = 0; i < buffer.position(); i++) {
						mReceived.add(buffer.get(i));
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public synchronized boolean isConnected() {
		return mConnection != null;
	}

	public boolean UartInit() {
		return control(REQ_SERIAL_INIT, 0, 0) >= 0;
	}

	/** Parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. The CH34x has no flow control to set. */
	public boolean SetConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
		if (baudRate <= 0 || dataBits < 5 || dataBits > 8) {
			return false;
		}
		long factor = 1532620800L / baudRate;
		int divisor = 3;
		while (factor > 0xFFF0 && divisor > 0) {
			factor >>= 3;
			divisor--;
		}
		if (factor > 0xFFF0) {
			return false;
		}
		int rate = (int) ((0x10000 - factor) & 0xFF00) | divisor | 0x80;
		int lcr = 0xC0 | (dataBits - 5);
		if (stopBits == 2) {
			lcr |= 0x04;
		}
		if (parity > 0) {
			lcr |= 0x08 | ((parity - 1) << 4);
		}
		return control(REQ_WRITE_REG, 0x1312, rate) >= 0 && control(REQ_WRITE_REG, 0x2518, lcr) >= 0;
	}

	/** Raises the modem lines in set and drops those in clear (TIOCM_DTR 2, TIOCM_RTS 4). */
	public boolean Uart_Tiocmset(int set, int clear) {
		mModemLines = (mModemLines | set) & ~clear;
		int lines = ((mModemLines & TIOCM_DTR) != 0 ? 0x20 : 0) | ((mModemLines & TIOCM_RTS) != 0 ? 0x40 : 0);
		return control(REQ_MODEM_CTRL, ~lines & 0xFF, 0) >= 0;
	}

	public synchronized int GetChipType() {
		return mDevice == null ? 0 : mDevice.getProductId();
	}

	public synchronized int WriteData(byte[] buf, int length) throws IOException {
		if (mConnection == null) {
			throw new IOException("CH34x device is not open");
		}
		return mConnection.bulkTransfer(mBulkOut, buf, length, mWriteTimeout);
	}

	/** Returns the bytes that arrived, up to length, waiting at most the read timeout for the first. */
	public int ReadData(byte[] buf, int length) {
		if (!isConnected()) {
			return 0;
		}
		int count = 0;
		try {
			Byte b = mReceived.poll(mReadTimeout, TimeUnit.MILLISECONDS);
			while (b != null && count < length) {
				buf[count++] = b;
				b = count < length ? mReceived.poll() : null;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return count;
	}

	public synchronized void CloseDevice() {
		if (mConnection != null) {
			mRequest.close();
			mConnection.releaseInterface(mInterface);
			mConnection.close();
			mConnection = null;
			mDevice = null;
		}
	}

	private synchronized int control(int request, int value, int index) {
		if (mConnection == null) {
			return -1;
		}
		return mConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, request, value, index, null, 0, mWriteTimeout);
	}
}
