/*
 * Drives the app's BLE commands end to end. Each test starts the app up to the Corona screen
 * through AppHost, sends commands as Lua events, and checks the pauseEvents sent back to the Lua
 * side together with the shadow scanner and the GATT state of a Bike. Covered are the scan table,
 * listing and stopping, connecting with notification setup, cached version reads, and crank
 * writes, reads and notifications. Closing, cleaning and lost links, crank hex parsing with failed
 * writes, and commands sent before BLEService is bound are covered as well.
 */
package tw.galbevel.watchdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.content.ComponentName;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import tw.galbevel.watchdog.domain.UUIDList;
import tw.galbevel.watchdog.service.BLEService;

/** The BLE commands from the Lua side, with Robolectric's shadows as the bike. */
@RunWith(RobolectricTestRunner.class)
public class CoronaBleTest {
    private AppHost app;
    private Bike bike;

    @Before
    public void startApp() throws Exception {
        app = AppHost.start();
        // Built after start, so its interceptor is in place before any command connects.
        bike = new Bike("AA:BB:CC:DD:EE:01", "WatchDog-01");
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    @Test
    public void scanSendsTableOfNamedCyclingDevices() throws Exception {
        // Starting a scan sends an empty table at once.
        app.lua("BLEScan", null);
        assertEquals(Arrays.asList("[]"), app.events("BLE_table"));
        List<ParcelUuid> filtered = new ArrayList<>();
        // The active scan filters on the two cycling service UUIDs, in this order.
        for (ScanFilter filter : scanner().getActiveScans().get(0).scanFilters()) {
            filtered.add(filter.getServiceUuid());
        }
        assertEquals(Arrays.asList(new ParcelUuid(UUIDList.CYCLING_SERVICE_UUID),
                new ParcelUuid(UUIDList.CYCLING_NEW_SERVICE_UUID)), filtered);

        // Of the four adverts only two add a table: the unnamed device and the bike's repeat send
        // none, entries stay in arrival order, and the bike keeps its first rssi of -60.
        bike.advertise(-60);
        Bike other = new Bike("AA:BB:CC:DD:EE:02", "WatchDog-02");
        Bike.advertise(other.device, other.name, 0x1111, -70);
        Bike.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:03"), null, 0x1818, -50);
        bike.advertise(-40);

        List<String> tables = app.events("BLE_table");
        assertEquals(3, tables.size());
        JSONArray table = new JSONArray(tables.get(2));
        assertEquals(2, table.length());
        JSONObject first = table.getJSONObject(0);
        assertEquals("WatchDog-01", first.getString("name"));
        assertEquals(-60, first.getInt("rssi"));
        assertEquals("AA:BB:CC:DD:EE:01", first.getString("uid"));
        assertEquals("b", first.getString("dType"));
        // pair carries the advertised 16-bit UUID as four hex digits in parentheses.
        assertEquals("(1818)", first.getString("pair"));
        assertEquals("(1111)", table.getJSONObject(1).getString("pair"));
    }

    @Test
    public void listAnswersNameToRssi() throws Exception {
        app.lua("BLEScan", null);
        bike.advertise(-60);
        // BLEList answers through the listener's return value: a JSON object mapping device name
        // to rssi.
        JSONObject list = new JSONObject((String) app.lua("BLEList", null));
        assertEquals(1, list.length());
        assertEquals(-60, list.getInt("WatchDog-01"));
    }

    @Test
    public void stopUnregistersTheScan() {
        app.lua("BLEScan", null);
        assertEquals(1, scanner().getScanCallbacks().size());
        app.lua("BLEStop", null);
        assertTrue(scanner().getScanCallbacks().isEmpty());

        // the system ends a scan when Bluetooth goes off; stopped meanwhile, it scans again once on
        app.lua("BLEScan", null);
        BluetoothLeScanner leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            leScanner.stopScan(callback);
        }
        // With scans no longer always available and the adapter off, BLEStop meets an adapter that
        // cannot scan; after Bluetooth returns, BLEScan must register exactly one callback.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.lua("BLEStop", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.lua("BLEScan", null);
        assertEquals(1, scanner().getScanCallbacks().size());
    }

    @Test
    public void bleCommandsBeforeTheServiceIsBoundAreDropped() throws Exception {
        // An unbindable BLEService leaves the fragment without a service on this second start, so
        // every command, each sent with the bike's address, is dropped.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), BLEService.class));
        app = AppHost.start();
        for (String mode : new String[] {"BLEScan", "BLEList", "BLEStop", "BLEConnant", "BLEclose", "BLEClean",
                "BLE_ver1", "crank", "DFU"}) {
            app.lua(mode, bike.address);
        }
        // DFU is the only command with an effect, as it opens DeviceListActivity; no scan table is
        // ever sent.
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.events("BLE_table").isEmpty());
    }

    @Test
    public void connectScansConnectsAndReports() {
        bike.connect(app);
        assertEquals(Arrays.asList("ON,WatchDog-01,AA:BB:CC:DD:EE:01,b"), app.events("BELConnant"));
        // Connecting wrote the enable-notification value to the crank descriptor and ended the
        // scan.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, bike.cccd.getValue());
        assertTrue(scanner().getScanCallbacks().isEmpty());
        // The first crank read comes about 2 s after the report: nothing by 1900 ms, the value by
        // 2100 ms.
        AppHost.idleFor(1900);
        assertTrue(app.events("crank").isEmpty());
        AppHost.idleFor(200);
        assertEquals(Arrays.asList("64000000"), app.events("crank"));
    }

    @Test
    public void versionsAreReadOnceThenCached() {
        bike.connect(app);
        // BLE_ver1 to BLE_ver4 ask for name, type, firmware and hardware respectively.
        for (int i = 1; i <= 4; i++) {
            app.lua("BLE_ver" + i, null);
        }
        AppHost.idleFor(0);
        assertEquals(Arrays.asList("WatchDog-01"), app.events("BLE_ver1"));
        assertEquals(Arrays.asList("WD-1"), app.events("BLE_ver2"));
        // firmware and hardware also come once on connecting
        assertEquals(Arrays.asList("FW-3", "FW-3"), app.events("BLE_ver3"));
        assertEquals(Arrays.asList("HW-2", "HW-2"), app.events("BLE_ver4"));

        // A changed device value has no effect after the first read: the second BLE_ver2 answers
        // the cached WD-1.
        bike.type.setValue("WD-9");
        app.lua("BLE_ver2", null);
        AppHost.idleFor(0);
        assertEquals(Arrays.asList("WD-1", "WD-1"), app.events("BLE_ver2"));
    }

    @Test
    public void crankWritesThenReadsBack() {
        bike.connect(app);
        // Idling past the post-connect crank read leaves the operation queue empty.
        AppHost.idleFor(2000);
        // The hex text is written as bytes at once; the read-back and id_update_ok arrive between
        // 1400 and 3400 ms later.
        app.lua("crank", "0000aacc");
        assertArrayEquals(new byte[] {0, 0, (byte) 0xaa, (byte) 0xcc}, shadowOf(bike.gatt).getLatestWrittenBytes());
        AppHost.idleFor(1400);
        assertEquals(Arrays.asList(), app.events("id_update_ok"));
        AppHost.idleFor(2000);
        assertEquals(Arrays.asList("64000000", "0000aacc"), app.events("crank"));
        assertEquals(1, app.events("id_update_ok").size());

        // A notification is reported like a read: bytes 01 and ff become "01ff".
        bike.crank.setValue(new byte[] {1, (byte) 0xff});
        shadowOf(bike.gatt).getGattCallback().onCharacteristicChanged(bike.gatt, bike.crank, bike.crank.getValue());
        AppHost.idleFor(0);
        assertEquals("01ff", app.events("crank").get(2));
    }

    @Test
    public void closeCleanAndLostLinkReportOff() {
        // An address with no connection still gets OFF, with empty name and type fields.
        app.lua("BLEclose", "11:22:33:44:55:66");
        AppHost.idleFor(0);
        assertEquals(Arrays.asList("OFF,,11:22:33:44:55:66,"), app.events("BELConnant"));

        bike.connect(app);
        app.lua("BLEclose", bike.address);
        AppHost.idleFor(0);
        // Index 2 follows the earlier OFF and this connection's ON.
        assertEquals("OFF,WatchDog-01,AA:BB:CC:DD:EE:01,b", app.events("BELConnant").get(2));
        assertTrue(!shadowOf(bike.gatt).isConnected());

        bike.connect(app);
        // BLEClean closes every connection, including the bike's.
        app.lua("BLEClean", null);
        AppHost.idleFor(0);
        List<String> events = app.events("BELConnant");
        assertTrue(events.contains("OFF,WatchDog-01,AA:BB:CC:DD:EE:01,b"));

        int before = app.events("BELConnant").size();
        bike.connect(app);
        // A disconnection from the device side gives OFF right after this connect's ON.
        shadowOf(bike.gatt).notifyDisconnection(bike.address);
        AppHost.idleFor(0);
        assertEquals("OFF,WatchDog-01,AA:BB:CC:DD:EE:01,b", app.events("BELConnant").get(before + 1));
    }

    @Test
    public void sendCrankParsesHexPairsAndTheQueueMovesOn() {
        bike.connect(app);
        assertTrue(app.service.sendCrank("0aff1")); // the odd digit is dropped
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, shadowOf(bike.gatt).getLatestWrittenBytes());
        assertTrue(app.service.sendCrank("0azz")); // a bad pair leaves its byte 0
        assertArrayEquals(new byte[] {0x0a, 0}, shadowOf(bike.gatt).getLatestWrittenBytes());

        // a write that the device keeps refusing is given up, and the next operation runs
        shadowOf(bike.gatt).setWriteCharacteristicResult(1);
        // Result 1 makes writeCharacteristic fail, so the bytes stay the previous ones; the queued
        // read is still served and gives one crank event.
        app.service.sendCrank("0102");
        assertArrayEquals(new byte[] {0x0a, 0}, shadowOf(bike.gatt).getLatestWrittenBytes());
        assertTrue(app.service.readCrank());
        AppHost.idleFor(0);
        assertEquals(1, app.events("crank").size());

        // a write that the device completes with a failure is given up too
        BluetoothGattCallback callback = shadowOf(bike.gatt).getGattCallback();
        shadowOf(bike.gatt).setWriteCharacteristicResult(0);
        // The wrapper passes reads through but turns every write completion into GATT_FAILURE; the
        // read queued after the failed write still gives a second crank event.
        shadowOf(bike.gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                callback.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_FAILURE);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
                callback.onCharacteristicRead(gatt, c, value, status);
            }
        });
        app.service.sendCrank("0304");
        assertTrue(app.service.readCrank());
        AppHost.idleFor(0);
        assertEquals(2, app.events("crank").size());
    }

    @Test
    public void unbindDisconnectsAPendingConnection() {
        // A BLEService built on its own, outside AppHost: after initialize and connect plus 200 ms
        // of looper time the gatt is connected, and unbinding closes it.
        ServiceController<BLEService> controller = Robolectric.buildService(BLEService.class).create();
        controller.get().initialize();
        controller.get().connect(bike.address);
        AppHost.idleFor(200);
        assertTrue(shadowOf(bike.gatt).isConnected());
        controller.unbind();
        assertTrue(shadowOf(bike.gatt).isClosed());
    }

    @Test
    public void deviceInfoWithoutItsServiceReadsNothingElseGoesOn() {
        // Removes the device-information service; BLE_ver2 then gets no answer, while the name
        // read queued after it still completes.
        bike.services.remove(2);
        bike.connect(app);
        app.lua("BLE_ver2", null);
        app.lua("BLE_ver1", null);
        AppHost.idleFor(0);
        assertTrue(app.events("BLE_ver2").isEmpty());
        assertEquals(Arrays.asList("WatchDog-01"), app.events("BLE_ver1"));
    }
}
