// Stand-in for FastBle's BleNotifyCallback (com.clj.fastble).
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** One notification: at most the MTU less 3 bytes (20 by default). */
    public abstract void onCharacteristicChanged(byte[] data);
}
