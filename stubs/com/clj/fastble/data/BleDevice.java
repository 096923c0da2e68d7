// Stand-in for FastBle's BleDevice (com.clj.fastble): a device seen in a scan, by its advertised name, MAC, scan record and signal.
package com.clj.fastble.data;

import java.util.Locale;

public class BleDevice {
    private final String name;
    private final String mac;
    private final byte[] scanRecord;
    private final int rssi;

    public BleDevice(String name, String mac, byte[] scanRecord, int rssi) {
        this.name = name;
        this.mac = mac.toUpperCase(Locale.ROOT);
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    /** One device is one MAC, however often it is scanned. */
    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && ((BleDevice) o).mac.equals(mac);
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }

    @Override
    public String toString() {
        return "BleDevice{" + name + ", " + mac + ", rssi=" + rssi + "}";
    }
}
