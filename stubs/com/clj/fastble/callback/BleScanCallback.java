// Stand-in for FastBle's BleScanCallback (com.clj.fastble).
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Once for each device that passes the scan rule. */
    public abstract void onScanning(BleDevice bleDevice);

    /** Every device reported by onScanning, when the scan ends: time-out, the device of its MAC found, or cancelScan. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
