/*
 * Pairs a device type with its GATT connection, and maps a type to a short tag string.
 */
package tw.galbevel.watchdog.domain;

import android.bluetooth.BluetoothGatt;

public class BLEInfo {
    private BLE_TYPE type;
    private BluetoothGatt gatt;

    public BLEInfo(BLE_TYPE type, BluetoothGatt gatt) {
        this.type = type;
        this.gatt = gatt;
    }

    public BLE_TYPE getType() {
        return type;
    }

    public void setType(BLE_TYPE type) {
        this.type = type;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Returns "b" for CYCLE, and the empty string for null or any other type.
     */
    public static String convertInfoStr(BLE_TYPE type) {
        if ( type == null ) return "";
        switch (type) {
            case CYCLE:
                return "b" ;
            default:
                return "" ;
        }
    }


    public enum BLE_TYPE {
        CYCLE,
    }
}
