/*
 * Bound Android service that keeps Bluetooth LE GATT connections, queues characteristic reads and
 * writes, and reports results to in-process receivers as local broadcasts. connect() opens a
 * connection whose gatt waits in gattQueue, and the shared callback starts service discovery once
 * it is up. enableTXNotification() then registers the oldest waiting gatt in gattConnMap as the
 * CYCLE device, turns on crank notifications, asks for its device information and disconnects the
 * other waiting gatts. Reads and writes go through bleOperationQueue: processRequest() issues the
 * head with retries, and the read and write callbacks drop it and start the next. Device
 * information strings are cached per address in deviceInfoMap until refreshDeviceInfo() clears it,
 * and the connect, read, write and crank calls return early until initialize() has set
 * mBluetoothAdapter.
 */
package tw.galbevel.watchdog.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Date;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import tw.galbevel.watchdog.Logger;
import tw.galbevel.watchdog.Utils;
import tw.galbevel.watchdog.domain.BLEInfo;
import tw.galbevel.watchdog.domain.DeviceInfo;
import tw.galbevel.watchdog.domain.UUIDList;

/**
 * Clients bind locally: onBind hands out a LocalBinder whose getService() returns this instance,
 * so they call the public methods directly on the service object.
 */
public class BLEService extends Service {

    /**
     * Sent through LocalBroadcastManager, so only receivers in the same process get them;
     * ACTION_GATT_CONNECTED carries no extras, while the disconnected, closed and
     * services-discovered actions carry the device address under GATT_ADDRESS.
     */
    public static final String ACTION_GATT_CONNECTED = "tw.arther.cyclepower.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_CLOSED = "tw.arther.cyclepower.ACTION_GATT_CLOSED";
    public static final String ACTION_GATT_DISCONNECTED = "tw.arther.cyclepower.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "tw.arther.cyclepower.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "tw.arther.cyclepower.ACTION_DATA_AVAILABLE";
    /**
     * The extra key here is a DEV_INFO name such as "FIRMWARE_VER" and its value is the device
     * address; receivers fetch the string itself from getDeviceInfoMap(address).
     */
    public static final String ACTION_DATA_DEVICE_INFO = "tw.arther.cyclepower.ACTION_DATA_DEVICE_INFO";
    public static final String ACTION_DATA_CRANK = "tw.arther.cyclepower.ACTION_DATA_CRANK";
    /**
     * ACTION_DATA_CRANK carries the raw crank characteristic bytes under this key;
     * ACTION_DATA_AVAILABLE is sent without them.
     */
    public static final String EXTRA_DATA = "tw.arther.cyclepower.EXTRA_DATA";
    public static final String GATT_ADDRESS = "tw.arther.cyclepower.GATT_ADDRESS";

    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "tw.arther.cyclepower.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * Values for mConnectionState, a single field shared by all connections, so it holds whatever
     * the last connect() call or connection callback set.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Gatts opened by connect() and not yet registered; enableTXNotification() moves the head into
     * gattConnMap and disconnects the rest, and onUnbind disconnects whatever is left.
     */
    private final LinkedBlockingQueue<BluetoothGatt> gattQueue = new LinkedBlockingQueue<>();
    /**
     * The head stays in the queue while it is in flight and leaves only through the read or write
     * callback, or when processRequest gives up on it.
     */
    private final Queue<BleOperation> bleOperationQueue = new ConcurrentLinkedQueue<>();
    /**
     * Registered connections keyed by device address; an entry stays through close() and
     * disconnects until removeGattMap() takes it out.
     */
    private final ConcurrentHashMap<String, BLEInfo> gattConnMap = new ConcurrentHashMap<>();
    /**
     * Device information cache keyed by device address, filled by the read callback and emptied by
     * refreshDeviceInfo().
     */
    private final ConcurrentHashMap<String, DeviceInfo> deviceInfoMap = new ConcurrentHashMap<>();

    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Time in milliseconds when the in-flight operation was issued; 0 means none, which lets
     * processRequest() start the head at once. Volatile because callers and GATT callbacks touch
     * it from different threads.
     */
    private volatile long processingStartTime = 0;

    /**
     * One callback object serves every connection, so handlers that report an address take it from
     * the gatt argument.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;

            // The status argument is not checked; the branch is chosen by newState alone, and
            // other states only reach the log line below.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(intentAction);
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                mConnectionState = STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction, GATT_ADDRESS, gatt.getDevice().getAddress());
                // Closing here releases the gatt for every disconnect, whether requested by
                // disconnect(), close() or onUnbind, or caused by the remote side.
                gatt.close();
            }
            Logger.d("State=%d,mConnectionState=%d", newState, mConnectionState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery is broadcast; on failure receivers waiting for
            // ACTION_GATT_SERVICES_DISCOVERED get no event.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "mBluetoothGatt = " + gatt);
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, GATT_ADDRESS, gatt.getDevice().getAddress());
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The head is done whatever the status, so a failed operation does not hold up the
            // ones queued behind it. It is dropped before processingStartTime is reset, so a
            // processRequest() on another thread in between starts nothing.
            bleOperationQueue.poll();
            processingStartTime = 0;
            processRequest();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read broadcasts and caches nothing, but still releases the queue below.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String gattAddress;
                if (gatt.getDevice() != null) {
                    gattAddress = gatt.getDevice().getAddress();
                } else {
                    gattAddress = "";
                }

                // Device information strings are decoded from offset 0, cached under the address
                // and announced with the DEV_INFO name as extra key; crank values go out with
                // their bytes, anything else as a bare ACTION_DATA_AVAILABLE.
                if (UUIDList.DEVICE_NAME_CHAR_UUID.equals(characteristic.getUuid())) {
                    getDeviceInfoMap(gattAddress).setDeviceName(characteristic.getStringValue(0));
                    broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.DEVICE_NAME.toString(), gattAddress);
                } else if (UUIDList.DEVICE_TYPE_CHAR_UUID.equals(characteristic.getUuid())) {
                    getDeviceInfoMap(gattAddress).setDeviceType(characteristic.getStringValue(0));
                    broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.DEVICE_TYPE.toString(), gattAddress);
                } else if (UUIDList.HARDWARE_VER_CHAR_UUID.equals(characteristic.getUuid())) {
                    getDeviceInfoMap(gattAddress).setHardwareVer(characteristic.getStringValue(0));
                    broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.HARDWARE_VER.toString(), gattAddress);
                } else if (UUIDList.FIRMWARE_VER_CHAR_UUID.equals(characteristic.getUuid())) {
                    getDeviceInfoMap(gattAddress).setFirmwareVer(characteristic.getStringValue(0));
                    broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.FIRMWARE_VER.toString(), gattAddress);
                } else if (UUIDList.CRANK_GET_SET_CHAR_UUID.equals(characteristic.getUuid())) {
                    broadcastUpdate(ACTION_DATA_CRANK, characteristic);
                } else {
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                }
            }
            // As for writes, a failed read is dropped too.
            bleOperationQueue.poll();
            processingStartTime = 0;
            processRequest();
        }

        // Notifications come outside the request queue, so they neither poll it nor reset
        // processingStartTime.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Crank notifications reuse ACTION_DATA_CRANK, so receivers cannot tell a notification
            // from a read result.
            if (UUIDList.CRANK_GET_SET_CHAR_UUID.equals(characteristic.getUuid()))
                broadcastUpdate(ACTION_DATA_CRANK, characteristic);
            else
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    /**
     * Dropping the cache makes the next getDeviceInfo() for each field read it from the device
     * again instead of answering from memory.
     */
    public void refreshDeviceInfo() {
        deviceInfoMap.clear();
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Get-or-create: never returns null, and a lookup for an unknown address leaves an empty
     * DeviceInfo in the map.
     */
    public DeviceInfo getDeviceInfoMap(String address) {
        DeviceInfo deviceInfo = deviceInfoMap.get(address);
        if (null == deviceInfo) {
            deviceInfo = new DeviceInfo();
            deviceInfoMap.put(address, deviceInfo);
        }
        return deviceInfo;
    }

    /**
     * The caller picks the key, either GATT_ADDRESS or a DEV_INFO name; the value is always the
     * device address.
     */
    private void broadcastUpdate(final String action, final String tag, final String gattAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra(tag, gattAddress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only the crank characteristic's bytes are attached; for any other characteristic receivers
     * get the action alone.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        if (UUIDList.CRANK_GET_SET_CHAR_UUID.equals(characteristic.getUuid()))
            intent.putExtra(EXTRA_DATA, characteristic.getValue());

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding requests a disconnect of every connection, those still waiting in gattQueue
        // included; each gatt is closed later in onConnectionStateChange.
        close(null);
        while (gattQueue.size() > 0) {
            gattQueue.poll().disconnect();
        }
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Returns false if the system offers no BluetoothManager or no adapter; the manager is cached
     * across calls while the adapter is fetched each time.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                showMessage("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            showMessage("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Returns true once an attempt has started, not when the link is up; the outcome arrives in
     * onConnectionStateChange.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // A registered address reuses its gatt through connect() instead of opening a new one, and
        // this method returns what that call reports.
        if (gattConnMap.containsKey(address)) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (gattConnMap.get(address).getGatt().connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }
        // An address that is not a valid Bluetooth address makes getRemoteDevice throw
        // IllegalArgumentException, which is not caught here.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
        // The new gatt is only queued, not registered, so getGattByAddress and the read and write
        // calls cannot reach it until enableTXNotification() promotes it.
        gattQueue.offer(gatt);
        Log.d(TAG, "Trying to create a new connection.");
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * A null address disconnects every registered connection and an unknown one does nothing. Only
     * a disconnect is requested; the gatt is closed when the callback reports the disconnected
     * state.
     */
    public void disconnect(String gattAddress) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (gattAddress == null) {
            for (BLEInfo bleInfo : gattConnMap.values()) {
                try {
                    if (null != bleInfo.getGatt())
                        bleInfo.getGatt().disconnect();
                } catch (Exception e) {
                    showMessage("disconnect: " + e);
                }
            }
        } else {
            if (gattConnMap.containsKey(gattAddress))
                gattConnMap.get(gattAddress).getGatt().disconnect();
        }
    }

    /**
     * The only way an entry leaves gattConnMap; returns the removed BLEInfo, or null if the
     * address was not registered.
     */
    public BLEInfo removeGattMap(String gattAddress) {
        return gattConnMap.remove(gattAddress);
    }

    /**
     * Announces ACTION_GATT_CLOSED and requests a disconnect; the gatt itself is closed later in
     * onConnectionStateChange and the map entry stays. A null address does this for every
     * registered connection.
     */
    public void close(String gattAddress) {
        Log.w(TAG, "mBluetoothGatt closed");
        if (gattAddress == null) {
            for (BLEInfo bleInfo : gattConnMap.values()) {
                try {
                    Log.d(TAG, "close:" + bleInfo);
                    if (null != bleInfo.getGatt()) {
                        broadcastUpdate(ACTION_GATT_CLOSED, GATT_ADDRESS, bleInfo.getGatt().getDevice().getAddress());
                        bleInfo.getGatt().disconnect();
                    }
                } catch (Exception e) {
                    showMessage("close: " + e);
                }
            }
        } else {
            if (gattConnMap.containsKey(gattAddress)) {
                BLEInfo bleInfo = gattConnMap.get(gattAddress);
                broadcastUpdate(ACTION_GATT_CLOSED, GATT_ADDRESS, bleInfo.getGatt().getDevice().getAddress());
                bleInfo.getGatt().disconnect();
            }
        }
    }

    /**
     * Queues the read against the main CYCLE gatt, whichever connection the characteristic came
     * from, and tries to start it; the value arrives later through onCharacteristicRead.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = getMainGatt();
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        bleOperationQueue.add(new BleOperation(gatt, OP_TYPE.READ, characteristic));
        processRequest();
    }

    /**
     * Returns true once the write is queued, not when it has reached the device, and false only
     * when there is no adapter or main gatt or queueing throws. The value must already be set on
     * the characteristic.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt gatt = getMainGatt();
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        try {
            bleOperationQueue.add(new BleOperation(gatt, OP_TYPE.WRITE, characteristic));
            processRequest();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Answers from the cache when the field is known; otherwise it queues a read whose callback
     * caches the string and sends the same broadcast. Exceptions are logged, not thrown.
     */
    public void getDeviceInfo(DEV_INFO type) {
        BluetoothGatt gatt = getMainGatt();
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        try {
            String gattAddress = gatt.getDevice().getAddress();
            DeviceInfo deviceInfo = deviceInfoMap.get(gattAddress);
            switch (type) {
                case DEVICE_NAME:
                    if (null == deviceInfo || null == deviceInfo.getDeviceName()) {
                        // The device name comes from the Generic service, unlike the other three
                        // fields, which readDeviceInfo() reads from the Device Information
                        // service.
                        BluetoothGattService service = gatt.getService(UUIDList.GENERIC_SERVICE_UUID);
                        if (service == null) {
                            showMessage("Generic service not found!");
                            return;
                        }
                        readCharacteristic(service.getCharacteristic(UUIDList.DEVICE_NAME_CHAR_UUID));
                    } else {
                        broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.DEVICE_NAME.toString(), gattAddress);
                    }
                    break;
                case DEVICE_TYPE:
                    if (null == deviceInfo || null == deviceInfo.getDeviceType())
                        readDeviceInfo(UUIDList.DEVICE_TYPE_CHAR_UUID);
                    else
                        broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.DEVICE_TYPE.toString(), gattAddress);
                    break;
                case HARDWARE_VER:
                    if (null == deviceInfo || null == deviceInfo.getHardwareVer())
                        readDeviceInfo(UUIDList.HARDWARE_VER_CHAR_UUID);
                    else
                        broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.HARDWARE_VER.toString(), gattAddress);
                    break;
                case FIRMWARE_VER:
                    if (null == deviceInfo || null == deviceInfo.getFirmwareVer())
                        readDeviceInfo(UUIDList.FIRMWARE_VER_CHAR_UUID);
                    else
                        broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.FIRMWARE_VER.toString(), gattAddress);
                    break;
            }
        } catch (Exception e) {
            showMessage("getDeviceInfo: " + e.getMessage());
        }
    }

    /**
     * A missing service or characteristic is logged and the read skipped, so no broadcast follows
     * for that field.
     */
    private void readDeviceInfo(UUID uuid) {
        BluetoothGatt gatt = getMainGatt();
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService service = gatt.getService(UUIDList.DEVICE_INFO_SERVICE_UUID);
        if (service == null) {
            showMessage("DeviceInfo service not found!");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic == null) {
            showMessage("DeviceInfo Characteristic not found!");
            return;
        }
        readCharacteristic(characteristic);
    }

    /**
     * Registers the oldest waiting gatt as the CYCLE device before setCrankNotification(), which
     * looks it up through gattConnMap, so the put must come first. Every DEV_INFO field is then
     * requested and every other waiting gatt disconnected, leaving at most one new connection per
     * call.
     */
    public void enableTXNotification() {

        if (gattQueue.size() > 0) {
            BluetoothGatt gatt = gattQueue.element();
            gattConnMap.put(gatt.getDevice().getAddress(), new BLEInfo(BLEInfo.BLE_TYPE.CYCLE, gatt));
            setCrankNotification(true);
            gattQueue.remove(gatt);
        }

        // Also runs when gattQueue was empty, repeating the requests for the gatt already
        // registered.
        for (DEV_INFO infoType : DEV_INFO.values()) {
            getDeviceInfo(infoType);
        }
        while (gattQueue.size() > 0) {
            gattQueue.poll().disconnect();
        }
    }

    /**
     * Their names double as extra keys in ACTION_DATA_DEVICE_INFO broadcasts.
     */
    public enum DEV_INFO {
        FIRMWARE_VER,
        HARDWARE_VER,
        DEVICE_NAME,
        DEVICE_TYPE
    }

    /**
     * Only logs at error level; nothing is shown to the user.
     */
    private void showMessage(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Returns the first CYCLE entry found; ConcurrentHashMap has no defined iteration order, so
     * with several CYCLE entries which one comes back is not fixed.
     */
    private BluetoothGatt getMainGatt() {
        for (BLEInfo bleInfo : gattConnMap.values()) {
            if (bleInfo.getType() == BLEInfo.BLE_TYPE.CYCLE && null != bleInfo.getGatt())
                return bleInfo.getGatt();
        }
        return null;
    }

    /**
     * Matches the device name exactly; a device whose getName() returns null throws inside the
     * try, is logged and skipped.
     */
    public BluetoothGatt getGattByName(String deviceName) {
        for (BLEInfo bleInfo : gattConnMap.values()) {
            try {
                if (null != bleInfo.getGatt()
                        && bleInfo.getGatt().getDevice().getName().equals(deviceName))
                    return bleInfo.getGatt();
            } catch (Exception e) {
                showMessage("getGattByName:" + e.getMessage());
            }
        }
        return null;
    }

    private BluetoothGatt getGattByType(BLEInfo.BLE_TYPE type) {
        for (BLEInfo bleInfo : gattConnMap.values()) {
            if (bleInfo.getType() == type && null != bleInfo.getGatt()) {
                return bleInfo.getGatt();
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown address or an entry without a gatt; a null address makes
     * containsKey throw NullPointerException, since ConcurrentHashMap allows no null keys.
     */
    public BluetoothGatt getGattByAddress(String address) {
        if (!gattConnMap.containsKey(address))
            return null;
        return gattConnMap.get(address).getGatt();
    }

    /**
     * Returns whether the write was queued, or false when there is no adapter, no CYCLE gatt, or
     * no crank service or characteristic.
     */
    public boolean sendCrank(String data) {
        if (data == null) return false;
        // Hex, two characters per byte: "0AFF" gives {0x0A, (byte) 0xFF}, since parseInt yields
        // 255 and the cast keeps the low 8 bits as -1. A pair that does not parse leaves its byte
        // at 0, and with an odd length the last character is dropped, as its substring throws and
        // val has only length / 2 slots.
        byte[] val = new byte[data.length() / 2];
        for (int i = 0; i < data.length(); i += 2) {
            try {
                val[i / 2] = (byte) Integer.parseInt(data.substring(i, i + 2), 16);
            } catch (Exception e) {
            }
        }

        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        BluetoothGattService service = gatt.getService(UUIDList.CRANK_SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUIDList.CRANK_GET_SET_CHAR_UUID);
            if (characteristic != null) {
                characteristic.setValue(val);
                return writeCharacteristic(characteristic);
            }
        }
        return false;
    }

    /**
     * Returns true whenever a CYCLE gatt exists, even when the crank service or characteristic is
     * missing and nothing is read; the value arrives as ACTION_DATA_CRANK.
     */
    public boolean readCrank() {
        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        BluetoothGattService service = gatt.getService(UUIDList.CRANK_SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUIDList.CRANK_GET_SET_CHAR_UUID);
            if (characteristic != null) {
                readCharacteristic(characteristic);
            }
        }
        return true;
    }

    /**
     * Enables local delivery and then writes the CCCD so the device starts sending; both are
     * needed for onCharacteristicChanged to fire. The descriptor write goes straight to the gatt,
     * outside bleOperationQueue and processingStartTime.
     */
    public void setCrankNotification(boolean enable) {
        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.d(TAG, "setCrankNotification");
        BluetoothGattService service = gatt.getService(UUIDList.CRANK_SERVICE_UUID);
        if (service == null) {
            showMessage("Crank Service not found!");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUIDList.CRANK_GET_SET_CHAR_UUID);
        if (characteristic == null) {
            showMessage("Crank characteristic not found!");
            return;
        }
        gatt.setCharacteristicNotification(characteristic, enable);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDList.CCCD);
        if (descriptor == null) {
            showMessage("Crank descriptor not found!");
            return;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Android's GATT handles one outstanding operation per connection, and read/write calls return
     * false while it is busy. That is why operations are serialised here and each start is
     * retried. Callers and GATT callback threads both come here, so one runs it at a time.
     */
    private synchronized void processRequest() {
        // Worked case: an operation issued at t=10,000 ms makes a call at t=12,000 do nothing, as
        // 2,000 is not over 5,000, while a call at t=15,001 issues the same head again because its
        // callback never came. With processingStartTime at 0 the test passes at once.
        long now = new Date().getTime();
        if (now - processingStartTime > 5000) {
            // Claimed before the queue is checked, so calls that get the lock after this one
            // returns see an operation in flight until a callback resets the field.
            processingStartTime = now;
            BleOperation ope = bleOperationQueue.peek();
            // Empty queue: release the claim so the next enqueue starts immediately.
            if (ope == null) {
                processingStartTime = 0;
                return;
            }
            BluetoothGatt gatt = ope.bluetoothGatt;
            if (mBluetoothAdapter == null || gatt == null) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                processingStartTime = 0;
                return;
            }
            boolean status;
            int count;

            // Each pass calls Utils.sleep(250) and then the GATT call, whose false return means
            // the operation did not start. Attempts run at count 0 to 4; after a fifth false, the
            // next pass finds count 5 and gives up. The lock is held throughout, so other callers
            // wait.
            switch (ope.opType) {
                case READ:
                    status = false;
                    count = 0;
                    do {
                        Utils.sleep(250);
                        // Gives up on the head by dropping it and resetting processingStartTime,
                        // so the recursive call can start the next operation at once.
                        if (count >= 5) {
                            processingStartTime = 0;
                            bleOperationQueue.poll();
                            processRequest();
                            break;
                        }
                        status = gatt.readCharacteristic(ope.characteristic);
                        count++;
                        Logger.d("Read Status = " + status);
                    } while (!status);
                    break;
                // Same retry scheme as READ.
                case WRITE:
                    status = false;
                    count = 0;

                    do {
                        Utils.sleep(250);
                        if (count >= 5) {
                            processingStartTime = 0;
                            bleOperationQueue.poll();
                            processRequest();
                            break;
                        }
                        status = gatt.writeCharacteristic(ope.characteristic);
                        count++;
                        Logger.d("Write Status = " + status);
                    } while (!status);
                    break;
            }

        }
    }

    public enum OP_TYPE {
        READ,
        WRITE
    }

    /**
     * A queued request; a write sends whatever value the characteristic holds when processRequest
     * issues it, not when it was queued.
     */
    class BleOperation {
        private BluetoothGatt bluetoothGatt;
        private OP_TYPE opType;
        private BluetoothGattCharacteristic characteristic;

        BleOperation(final BluetoothGatt gatt, final OP_TYPE opType, BluetoothGattCharacteristic characteristic) {
            this.bluetoothGatt = gatt;
            this.opType = opType;
            this.characteristic = characteristic;
        }
    }

    private static final String TAG = BLEService.class.getSimpleName();
    private static final String packageName = "tw.arther.cyclepower";
}
