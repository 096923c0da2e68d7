// Stand-in for FastBle's BleScanAndConnectCallback (com.clj.fastble): a scan for one device that connects it once found.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

public abstract class BleScanAndConnectCallback extends BleGattCallback {
    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    /** The device found, or null when the scan ended without it (then no connect follows). */
    public abstract void onScanFinished(BleDevice scanResult);
}
