/*
 * Robolectric tests for the static BLE link in BleComm. The areas covered are: scans filtered by a
 * hex string matched against advertised service-UUID bytes or by a service UUID; connecting with
 * an address|service|write|read|last-field string; chunked writes; notifications read back byte by
 * byte; and connection state printed on standard output. setUp resets BleComm's statics and
 * launches the app so each test begins from a ready device with the BLE feature declared.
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
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BleCommTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * 16-bit ids fff0, fff2 and fff1 expanded onto the Bluetooth base UUID.
     */
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter adapter;

    /** BleComm's statics outlive a test: each starts from a closed link, an empty buffer and no filter. */
    @Before
    public void setUp() throws Exception {
        BleComm.close();
        BleComm.clearBuffer();
        ReflectionHelpers.setStaticField(BleComm.class, "mAdapter", null);
        ReflectionHelpers.setStaticField(BleComm.class, "mFilterHex", null);
        // The BLE feature is declared before launch so it is present from the first call.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        launch();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Test
    public void scanListsFilteredPeripherals() throws Exception {
        // Lower-case hex, matched against the two advertised bytes 0x1A 0x2B.
        BleComm.startScanBleFilter("1a2b");
        // An empty service string starts a scan with no service-UUID filter.
        assertTrue(BleComm.startScanPeripherals(""));
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice named = advertise(callback, "00:00:00:00:00:01", "VCI", 0x1A, 0x2B);
        advertise(callback, "00:00:00:00:00:02", "Other", 0x1A, 0x2C);
        advertise(callback, "00:00:00:00:00:03", null, 0x1A, 0x2B);
        // Results come back flattened as name, address pairs; the 0x2C device is dropped by the
        // filter and the unnamed one is listed under its address.
        assertArrayEquals(new String[] {"VCI", "00:00:00:00:00:01", "00:00:00:00:00:03", "00:00:00:00:00:03"}, BleComm.getPeripherals());
        shadowOf(named).setName(null);
        // The name was captured when the result arrived, so clearing it afterwards leaves the list
        // unchanged.
        assertEquals("VCI", BleComm.getPeripherals()[0]);

        BleComm.startScanBleFilter("1A2G");
        // Neither a non-hex nor an odd-length string removes the 1a2b filter: the 0x2C device
        // below is still left out.
        BleComm.startScanBleFilter("1A2");
        assertTrue(BleComm.startScanPeripherals(SERVICE.toString()));
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Index 1 is the second scan, the one started with a service UUID, whose first filter
        // carries that UUID.
        assertEquals(SERVICE, scanner.getActiveScans().get(1).scanFilters().get(0).getServiceUuid().getUuid());
        advertise(callback, "00:00:00:00:00:02", "Other", 0x1A, 0x2C);
        advertise(callback, "00:00:00:00:00:01", null, 0x1A, 0x2B);
        // After the second start the list holds only 00:00:00:00:00:01, still under the name VCI.
        assertArrayEquals(new String[] {"VCI", "00:00:00:00:00:01"}, BleComm.getPeripherals());
        BleComm.stopScanPeripherals();
        assertTrue(scanner.getScanCallbacks().isEmpty());
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        adapter.disable();
        // A second stop with the adapter off and background scanning unavailable must complete
        // without throwing.
        BleComm.stopScanPeripherals();
    }

    /** Advertising data: flags, then a 16-bit service UUID structure whose two bytes the filter compares. */
    private BluetoothDevice advertise(ScanCallback callback, String address, String name, int first, int second) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Each AD structure is length, type, data: type 1 holds the flags 6, and type 3 holds the
        // two UUID bytes in the same order as the filter's hex digits.
        byte[] data = {2, 1, 6, 3, 3, (byte) first, (byte) second};
        // RSSI -50 and timestamp 0 are arbitrary; only the device and record matter to BleComm.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(data), -50, 0));
        return device;
    }

    @Test
    public void linkMovesDataAndReportsState() throws Exception {
        ByteArrayOutputStream engine = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Connection state is reported as printed nativeGetBleState lines, so standard output is
        // captured here and restored in finally.
        System.setOut(new PrintStream(engine, true));
        try {
            final boolean[] connected = new boolean[1];
            Thread connecting = new Thread(() -> connected[0] = BleComm.connect(ADDRESS + "|" + SERVICE + "|" + WRITE + "|" + READ + "|10"));
            connecting.start();
            BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
            // A timed wait shows connect has opened its GATT and is waiting, so the GATT can be
            // fetched and answered.
            while (connecting.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10);
            }
            BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            BluetoothGattDescriptor description = new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), 0);
            // 2901 is the user-description descriptor and 2902 the client configuration
            // descriptor; only the latter should be written.
            BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
            read.addDescriptor(description);
            read.addDescriptor(config);
            service.addCharacteristic(write);
            service.addCharacteristic(read);
            ShadowBluetoothGatt remote = shadowOf(gatt);
            remote.addDiscoverableService(service);
            // The connection callback starts service discovery, which finds the service added
            // above and subscribes to the notify characteristic.
            remote.notifyConnection(ADDRESS);
            connecting.join();
            assertTrue(connected[0]);
            assertTrue(BleComm.isConnected());
            assertTrue(engine.toString().contains("nativeGetBleState: connected"));
            assertNull(description.getValue());
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

            // The app's own callback is saved and the shadow's is replaced by a recorder of each
            // write's length; acknowledgements are then delivered to the saved callback by hand.
            final BluetoothGattCallback app = remote.getGattCallback();
            final List<Integer> pieces = new ArrayList<Integer>();
            remote.setGattCallback(new BluetoothGattCallback() {
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    pieces.add(remote.getLatestWrittenBytes().length);
                }
            });
            // 45 bytes split into 20-byte pieces gives 20, 20 and 5; the last byte is marked so
            // the final piece can be checked.
            byte[] data = new byte[45];
            data[44] = 44;
            assertTrue(BleComm.sendData(data));
            assertTrue(BleComm.sendData(data));
            // pieces.size is re-read each pass: every acknowledgement releases the next queued
            // piece, which grows the list until both messages are fully written.
            for (int done = 0; done < pieces.size(); done++) {
                app.onCharacteristicWrite(gatt, write, BluetoothGatt.GATT_SUCCESS);
            }
            // The second message's pieces follow the first's, so two sends queue instead of
            // interleaving.
            assertEquals(Arrays.asList(20, 20, 5, 20, 20, 5), pieces);
            // The last piece holds bytes 40 to 44, so its index 4 is data[44].
            assertEquals(44, remote.getLatestWrittenBytes()[4]);
            pieces.clear();
            // A write-without-response characteristic is still split into the same 20-byte pieces.
            ReflectionHelpers.setField(write, "mProperties", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            assertTrue(BleComm.sendData(data));
            for (int done = 0; done < pieces.size(); done++) {
                app.onCharacteristicWrite(gatt, write, BluetoothGatt.GATT_SUCCESS);
            }
            remote.setGattCallback(app);
            assertEquals(Arrays.asList(20, 20, 5), pieces);

            read.setValue(new byte[] {0, (byte) 0xFF, (byte) 0x80});
            app.onCharacteristicChanged(gatt, read, read.getValue());
            // The notification bytes are buffered and returned one per call as unsigned values;
            // 0xFFFF marks an empty buffer.
            assertEquals(0, BleComm.getData());
            assertEquals(255, BleComm.getData());
            assertEquals(128, BleComm.getData());
            assertEquals(0xFFFF, BleComm.getData());

            remote.notifyDisconnection(ADDRESS);
            assertFalse(BleComm.isConnected());
            assertTrue(engine.toString().contains("nativeGetBleState: disconnected"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void connectFailsWithoutFiveFieldsOrAnswer() {
        // Four fields are rejected without waiting.
        assertFalse(BleComm.connect(ADDRESS + "|" + SERVICE + "|" + WRITE + "|" + READ));
        // Five fields, but no GATT answer arrives within the wait set by the last field, so
        // connect returns false.
        assertFalse(BleComm.connect(ADDRESS + "|" + SERVICE + "|" + WRITE + "|" + READ + "|1"));
        assertFalse(BleComm.isConnected());
    }
}
