/*
 * Simulates the bike for the app's BLE code on Robolectric's Bluetooth shadows. The constructor
 * builds three primary services: crank with a notify characteristic and its descriptor, a
 * device-name characteristic, and a device-info service with type, hardware and firmware values.
 * It also installs a connection interceptor, so each later connectGatt on this address stores the
 * new gatt, makes the services discoverable and reports the connection 100 ms later on the main
 * looper. advertise hands a built scan record to every registered scan callback, and connect
 * drives a BLEConnant command from the Lua side until the app reports back.
 */
package tw.galbevel.watchdog;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tw.galbevel.watchdog.domain.UUIDList;

/**
 * The bike's BLE device, on Robolectric's Bluetooth shadows: it advertises, and once the app calls
 * connectGatt it connects 100 ms later and offers the crank, generic and device-information
 * services. Reads and writes are answered by the shadow GATT.
 */
final class Bike {
    final String address;
    final String name;
    final BluetoothDevice device;
    /**
     * Crank is the only characteristic with PROPERTY_NOTIFY; its descriptor is what the app writes
     * to enable notifications.
     */
    final BluetoothGattCharacteristic crank = characteristic(UUIDList.CRANK_GET_SET_CHAR_UUID, PROPERTY_NOTIFY);
    final BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(UUIDList.CCCD, PERMISSION_READ | PERMISSION_WRITE);
    final BluetoothGattCharacteristic deviceName = characteristic(UUIDList.DEVICE_NAME_CHAR_UUID, 0);
    final BluetoothGattCharacteristic type = characteristic(UUIDList.DEVICE_TYPE_CHAR_UUID, 0);
    final BluetoothGattCharacteristic hardware = characteristic(UUIDList.HARDWARE_VER_CHAR_UUID, 0);
    final BluetoothGattCharacteristic firmware = characteristic(UUIDList.FIRMWARE_VER_CHAR_UUID, 0);
    final List<BluetoothGattService> services = new ArrayList<>();
    /**
     * Null until the first connectGatt; volatile so the test thread's polling sees the value the
     * interceptor sets.
     */
    volatile BluetoothGatt gatt;

    Bike(String address, String name) {
        this.address = address;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        crank.addDescriptor(cccd);
        // Initial crank value; the app reports it as "64000000", two lowercase hex digits per
        // byte.
        crank.setValue(new byte[] {0x64, 0, 0, 0});
        deviceName.setValue(name);
        type.setValue("WD-1");
        hardware.setValue("HW-2");
        firmware.setValue("FW-3");
        services.add(service(UUIDList.CRANK_SERVICE_UUID, crank));
        services.add(service(UUIDList.GENERIC_SERVICE_UUID, deviceName));
        services.add(service(UUIDList.DEVICE_INFO_SERVICE_UUID, type, hardware, firmware));
        // Every connectGatt replaces gatt, so connect() can detect a new connection by comparing
        // with the earlier object.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            for (BluetoothGattService service : services) {
                shadowOf(newGatt).addDiscoverableService(service);
            }
            // The connected callback comes only after 100 ms of looper time, so tests idle at
            // least that long before expecting it.
            new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(newGatt).notifyConnection(address), 100);
        });
    }

    /**
     * Every characteristic is readable and writable; callers add extra properties such as notify.
     */
    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, PROPERTY_READ | PROPERTY_WRITE | properties,
                PERMISSION_READ | PERMISSION_WRITE);
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** Delivers an advertisement of the 16-bit service uuid (and the name, if any) to every scan. */
    static void advertise(BluetoothDevice device, String name, int uuid16, int rssi) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Standard BLE advertising structures: a length byte counting type plus data, then type
        // 0x03 (complete list of 16-bit service UUIDs) with the low byte first, so 0x1818 is
        // written 0x18, 0x18.
        bytes.write(3);
        bytes.write(0x03);
        bytes.write(uuid16 & 0xff);
        bytes.write(uuid16 >> 8);
        if (name != null) {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            // The name structure's length is the UTF-8 byte count plus one for type 0x09 (complete
            // local name); with a null name the device is advertised unnamed.
            bytes.write(nameBytes.length + 1);
            bytes.write(0x09);
            bytes.write(nameBytes, 0, nameBytes.length);
        }
        // ScanRecord.parseFromBytes is hidden, so it is reached by reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, bytes.toByteArray()));
        ScanResult result = new ScanResult(device, record, rssi, 0);
        // Callbacks are invoked directly, so the scan's filters play no part in what reaches the
        // app.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    void advertise(int rssi) {
        advertise(device, name, 0x1818, rssi);
    }

    /** BLEConnant from the Lua side, the device advertising if the app scans for it. */
    void connect(AppHost app) {
        // Counts earlier reports so the final wait ends only on a new one.
        int reported = app.events("BELConnant").size();
        // A different gatt after the command means the app connected without scanning first.
        BluetoothGatt before = gatt;
        app.lua("BLEConnant", address);
        // a device not seen yet is scanned for first
        AppHost.waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty() || gatt != before, 5000);
        // An unchanged gatt means the wait ended because a scan is active, so one advert lets the
        // app find the device.
        if (gatt == before) {
            advertise(-60);
        }
        AppHost.waitFor(() -> app.events("BELConnant").size() > reported, 10000);
    }
}
