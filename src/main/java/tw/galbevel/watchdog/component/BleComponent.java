/*
 * Finds nearby Bluetooth LE devices that advertise either of two cycling service UUIDs and keeps
 * details about each one by address. The constructor gets the system adapter and asks the user to
 * turn Bluetooth on if needed. scanLeDevice then starts or stops a single filtered scan. Each scan
 * result goes first through mLeScanCallback, which fills the pair-id, local-name and type maps. It
 * then goes through addDevice, which records a device and its signal strength once per address and
 * notifies the DeviceCallback. Callers read the collected data through getters that return the
 * live list and maps.
 */
package tw.galbevel.watchdog.component;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.galbevel.watchdog.Logger;
import tw.galbevel.watchdog.domain.BLEInfo;
import tw.galbevel.watchdog.domain.UUIDList;

public class BleComponent {
    /**
     * Request code sent with the enable-Bluetooth request, so the fragment's result handler can
     * match the reply.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 10000;
    private BluetoothAdapter mBluetoothAdapter;
    private List<BluetoothDevice> deviceList;
    private Handler mHandler = new Handler();
    private boolean mScanning = false;


    /**
     * Maps a device address to the signal strength from its first result only, since addDevice
     * writes it only when the device is new.
     */
    private HashMap<String, Integer>  rssiMap = new HashMap<>();
    /**
     * Maps an address to the four hex digits taken from each service UUID the device advertises;
     * it is rewritten on every result.
     */
    private HashMap<String, List<String>>  pairIdMap = new HashMap<>();
    private HashMap<String, String>  localNameMap = new HashMap<>();
    /**
     * Set to CYCLE on the first result for an address and never changed by this class.
     */
    private HashMap<String, BLEInfo.BLE_TYPE>  bleTypeHashMap = new HashMap<>();
    private DeviceCallback deviceCallback ;

    /**
     * Needs a fragment attached to an activity, because it reads the system service through
     * getActivity(). When there is no adapter, or the adapter is off, it launches the system
     * enable request; scanLeDevice then does nothing until a scanner is available.
     */
    public BleComponent(Fragment fragment, DeviceCallback deviceCallback) {
        this.deviceCallback = deviceCallback ;
        deviceList = new CopyOnWriteArrayList<>();
        BluetoothManager bluetoothManager = (BluetoothManager) fragment.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            fragment.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Pass true to start the scan and false to stop it. mScanning keeps a second start from
     * opening another scan, and keeps a stop with no running scan from calling stopScan.
     */
    public void scanLeDevice(final boolean enable) {

        if (mBluetoothAdapter == null ) return ;
        // getBluetoothLeScanner() returns null while Bluetooth is off, so scanning is skipped
        // until it is on. No scan runs then, so the next start begins one.
        if ( mBluetoothAdapter.getBluetoothLeScanner() == null ) {
            mScanning = false;
            return ;
        }

        if (enable) {
            Logger.d("Start Scan");
            if (!mScanning) {
                if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null ) {
                    mScanning = true;
                    // With a list of filters, a result matches when any one of them matches, so
                    // devices advertising either UUID are reported.
                    ScanFilter cyclingFilter = new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(UUIDList.CYCLING_SERVICE_UUID))
                            .build();

                    ScanFilter cyclingNewFilter = new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(UUIDList.CYCLING_NEW_SERVICE_UUID))
                            .build();
                    // Low-latency mode scans most often, which finds devices quickly at the cost
                    // of more power.
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
                    // The scan keeps running until scanLeDevice(false) is called.
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(Arrays.asList(cyclingFilter, cyclingNewFilter), settings, mLeScanCallback);
                }
            }
        } else {
            Logger.d("Stop Scan");
            if (mScanning) {
                // The flag is cleared before stopping, so even if the scanner has gone away the
                // next start still begins a scan.
                mScanning = false;
                if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
                }
            }
        }
    }




    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results without a scan record or without a service UUID list are dropped before any
            // map or list is touched.
            if ( result.getScanRecord() == null || result.getScanRecord().getServiceUuids() == null ) {
                return ;
            }

            String deviceAddress = result.getDevice().getAddress();
            ParcelUuid[] uuids = result.getDevice().getUuids();
            if ( deviceAddress != null ) {
                if ( !bleTypeHashMap.containsKey(deviceAddress) ) {
                    bleTypeHashMap.put(deviceAddress, BLEInfo.BLE_TYPE.CYCLE);
                }
                List<String> uuidStrList = new ArrayList<>();
                for ( ParcelUuid uuid : result.getScanRecord().getServiceUuids() ) {
                    // UUID.toString() is lowercase with dashes, so characters 4 to 7 are the short
                    // part of a base-form UUID; for example, 00001818-0000-... gives "1818".
                    uuidStrList.add(uuid.toString().substring(4,8));
                }
                pairIdMap.put(deviceAddress, uuidStrList);
                // This is the advertised name, which can be null. It is separate from
                // device.getName(), which addDevice checks.
                localNameMap.put(deviceAddress, result.getScanRecord().getDeviceName());
            }
            // Called for every result that passes the first check, so the maps above stay current
            // even for devices already in the list.
            addDevice(result.getDevice(), result.getRssi());
        }
    };



    /**
     * Devices with no name are ignored. A device counts as new when no listed device has the same
     * address, which is found by a linear scan.
     */
    private void addDevice(BluetoothDevice device, int rssi) {
        if (device.getName() == null) return;
        boolean deviceFound = false;

        for (BluetoothDevice listDev : deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        if (!deviceFound) {
            Logger.d("Scan:%s", device.getName());
            // deviceList is copy-on-write, so code iterating the list from getDeviceList is not
            // disturbed by this add.
            deviceList.add(device);
            rssiMap.put(device.getAddress(), rssi);
            if ( deviceCallback != null ) {
                // Fires once per address, the first time a named device is seen.
                deviceCallback.call(device);
            }
        }

    }


    /**
     * Returns the live list, not a copy; this class only ever adds to it.
     */
    public List<BluetoothDevice> getDeviceList() {
        return deviceList;
    }

    public HashMap<String, Integer> getRssiMap() {
        return rssiMap;
    }

    public HashMap<String, List<String>> getPairIdMap() {
        return pairIdMap;
    }

    public HashMap<String, BLEInfo.BLE_TYPE> getBleTypeHashMap() {
        return bleTypeHashMap;
    }

    public HashMap<String, String> getLocalNameMap() {
        return localNameMap;
    }

    /**
     * Receives each newly found named device.
     */
    public interface DeviceCallback {
        void call(BluetoothDevice device) ;
    }

}
