// Stand-in for FastBle's BleManager (com.clj.fastble): no Bluetooth here; it scans, connects, notifies and writes to the stand-in devices of locksim.LockSim, and calls every callback on the main looper.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import locksim.Device;
import locksim.LockSim;
import locksim.Phone;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private boolean log;
    private boolean enabled = true;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;
    private int operateTimeout;
    private int splitWriteNum = 20;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private Scan scan;
    private final Map<String, Link> links = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public Application getContext() {
        return context;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
        return this;
    }

    public boolean isSupportBle() {
        return true;
    }

    public boolean isBlueEnable() {
        return enabled;
    }

    public void enableBluetooth() {
        enabled = true;
    }

    /** Ends a scan and drops every link, as the phone's Bluetooth going off would. */
    public void disableBluetooth() {
        enabled = false;
        cancelScan();
        for (Link l : new ArrayList<>(links.values())) drop(l, false, true);
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(BleScanCallback callback) {
        startScan(callback::onScanStarted, callback::onScanning, callback::onScanFinished);
    }

    public void scanAndConnect(BleScanAndConnectCallback callback) {
        startScan(callback::onScanStarted, callback::onScanning, found -> {
            BleDevice d = found.isEmpty() ? null : found.get(0);
            callback.onScanFinished(d);
            if (d != null) connect(d, callback);
        });
    }

    /** Stops the scan at once; onScanFinished follows with what it found. */
    public void cancelScan() {
        Scan s = scan;
        if (s == null) return;
        s.stopped = true;
        scan = null;
        scanState = BleScanState.STATE_IDLE;
        post(() -> end(s));
    }

    /**
     * Reports, one by one, the devices in range, not connected, that the rule lets through; a scan for
     * one MAC ends as soon as that device is found, any other at its time-out.
     */
    private void startScan(Consumer<Boolean> started, Consumer<BleDevice> scanning, Consumer<List<BleDevice>> finished) {
        if (!enabled || scan != null) {
            post(() -> started.accept(false));
            return;
        }
        Scan s = new Scan(finished);
        BleScanRuleConfig rule = scanRule;
        boolean one = rule.getDeviceMac() != null && !rule.getDeviceMac().isEmpty();
        scan = s;
        scanState = BleScanState.STATE_SCANNING;
        post(() -> started.accept(true));
        for (Device d : LockSim.INSTANCE.getDevices()) {
            if (!d.getInRange() || links.containsKey(d.getMac()) || !passes(rule, d)) continue;
            BleDevice ble = new BleDevice(d.getName(), d.getMac(), d.scanRecord(), d.getRssi());
            post(() -> {
                if (s.stopped) return;
                s.found.add(ble);
                log("scan " + ble);
                scanning.accept(ble);
                if (one) end(s);
            });
        }
        postDelayed(() -> end(s), rule.getScanTimeOut());
    }

    private static boolean passes(BleScanRuleConfig rule, Device d) {
        if (rule.getDeviceMac() != null && !rule.getDeviceMac().isEmpty() && !rule.getDeviceMac().equalsIgnoreCase(d.getMac())) return false;
        String[] names = rule.getDeviceNames();
        if (names == null || names.length == 0) return true;
        for (String n : names) {
            if (rule.isFuzzy() ? d.getName().contains(n) : d.getName().equals(n)) return true;
        }
        return false;
    }

    private void end(Scan s) {
        if (s.over) return;
        s.over = true;
        s.stopped = true;
        if (scan == s) {
            scan = null;
            scanState = BleScanState.STATE_IDLE;
        }
        s.finished.accept(new ArrayList<>(s.found));
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        Device d = LockSim.INSTANCE.device(mac);
        return connect(d == null ? new BleDevice(null, mac, null, 0) : new BleDevice(d.getName(), d.getMac(), d.scanRecord(), d.getRssi()), callback);
    }

    /**
     * Connects when the device is in range; else fails after the connect time-out, tried again
     * setReConnectCount times. No BluetoothGatt can be made here: the callbacks get null.
     */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        String mac = bleDevice.getMac();
        Link old = links.get(mac);
        if (old != null && old.state == BluetoothProfile.STATE_CONNECTED) {
            old.gatt = callback;
            post(() -> {
                callback.onStartConnect();
                callback.onConnectSuccess(old.ble, null, 0);
            });
            return null;
        }
        post(callback::onStartConnect);
        if (!enabled) {
            post(() -> callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "BlueTooth not enable!")));
            return null;
        }
        Link link = new Link(bleDevice, LockSim.INSTANCE.device(mac), callback);
        links.put(mac, link);
        attempt(link, reConnectCount, 0);
        return null;
    }

    private void attempt(Link link, int retries, long delay) {
        postDelayed(() -> {
            if (!link.live() || link.state != BluetoothProfile.STATE_CONNECTING) return;
            if (link.dev != null && link.dev.getInRange()) {
                link.state = BluetoothProfile.STATE_CONNECTED;
                link.dev.connected(link);
                log("connected " + link.ble);
                link.gatt.onConnectSuccess(link.ble, null, 0);
                return;
            }
            postDelayed(() -> {
                if (!link.live() || link.state != BluetoothProfile.STATE_CONNECTING) return;
                if (retries > 0) {
                    attempt(link, retries - 1, reConnectInterval);
                } else {
                    links.remove(link.ble.getMac());
                    link.gatt.onConnectFail(link.ble, new BleException(BleException.ERROR_CODE_TIMER, "Timeout Exception Occurred!"));
                }
            }, connectOverTime);
        }, delay);
    }

    public void disconnect(BleDevice bleDevice) {
        Link l = links.get(bleDevice.getMac());
        if (l != null) drop(l, true, true);
    }

    public void disconnectAllDevice() {
        for (Link l : new ArrayList<>(links.values())) drop(l, true, true);
    }

    /** Drops every link and scan without callbacks, and forgets the context: init comes again. */
    public void destroy() {
        if (scan != null) scan.over = scan.stopped = true;
        scan = null;
        scanState = BleScanState.STATE_IDLE;
        for (Link l : new ArrayList<>(links.values())) drop(l, true, false);
        splitWriteNum = 20;
        context = null;
    }

    /** A connected link reports onDisConnected when [tell]; a connect under way just stops. */
    private void drop(Link l, boolean active, boolean tell) {
        if (!l.live()) return;
        links.remove(l.ble.getMac());
        boolean was = l.state == BluetoothProfile.STATE_CONNECTED;
        l.state = BluetoothProfile.STATE_DISCONNECTED;
        if (!was) return;
        l.dev.disconnected();
        log("disconnected " + l.ble);
        if (tell) post(() -> l.gatt.onDisConnected(active, l.ble, null, 0));
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && isConnected(bleDevice.getMac());
    }

    public boolean isConnected(String mac) {
        return mac != null && connected(mac) != null;
    }

    public int getConnectState(BleDevice bleDevice) {
        Link l = links.get(bleDevice.getMac());
        return l == null ? BluetoothProfile.STATE_DISCONNECTED : l.state;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> all = new ArrayList<>();
        for (Link l : links.values()) if (l.state == BluetoothProfile.STATE_CONNECTED) all.add(l.ble);
        return all;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        return null;
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Link l = connected(bleDevice.getMac());
        if (l == null || !l.dev.getService().equalsIgnoreCase(uuidService) || !l.dev.getNotifyUuid().equalsIgnoreCase(uuidNotify)) {
            BleException e = new BleException(BleException.ERROR_CODE_OTHER, l == null ? "This device not connect!" : "this characteristic not support notify!");
            post(() -> callback.onNotifyFailure(e));
            return;
        }
        l.notify = callback;
        post(() -> {
            if (!l.live() || l.notify != callback) return;
            callback.onNotifySuccess();
            l.dev.notifyOn();
        });
    }

    public boolean stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        Link l = connected(bleDevice.getMac());
        if (l == null) return false;
        l.notify = null;
        l.dev.notifyOff();
        return true;
    }

    /** Writes data in packets of setSplitWriteNum bytes (20), reporting each: current of total. */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Link l = connected(bleDevice.getMac());
        String why = data == null || data.length == 0 ? "the data to be written is empty"
            : l == null ? "This device not connect!"
            : !l.dev.getService().equalsIgnoreCase(uuidService) || !l.dev.getWriteUuid().equalsIgnoreCase(uuidWrite) ? "this characteristic not support write!"
            : null;
        if (why != null) {
            post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, why)));
            return;
        }
        int size = splitWriteNum;
        int total = (data.length + size - 1) / size;
        boolean[] failed = {false};
        for (int i = 0; i < total; i++) {
            int current = i + 1;
            byte[] packet = Arrays.copyOfRange(data, i * size, Math.min(data.length, current * size));
            post(() -> {
                if (failed[0]) return;
                if (!l.live() || l.state != BluetoothProfile.STATE_CONNECTED) {
                    failed[0] = true;
                    callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
                    return;
                }
                log("write " + hex(packet) + " to " + l.ble.getMac());
                l.dev.write(packet);
                callback.onWriteSuccess(current, total, packet);
            });
        }
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Link l = connected(bleDevice.getMac());
        if (l == null || mtu < 23 || mtu > 512) {
            BleException e = new BleException(BleException.ERROR_CODE_OTHER, l == null ? "This device not connect!" : "requiredMtu should be 23 to 512");
            post(() -> callback.onSetMTUFailure(e));
            return;
        }
        post(() -> {
            if (!l.live()) return;
            l.dev.setMtu(mtu);
            callback.onMtuChanged(mtu);
        });
    }

    private Link connected(String mac) {
        Link l = links.get(mac.toUpperCase(Locale.ROOT));
        return l != null && l.state == BluetoothProfile.STATE_CONNECTED ? l : null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void postDelayed(Runnable r, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delay);
    }

    private void log(String s) {
        if (log) Log.d("FastBle", s);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static final class Scan {
        final Consumer<List<BleDevice>> finished;
        final List<BleDevice> found = new ArrayList<>();
        boolean stopped;
        boolean over;

        Scan(Consumer<List<BleDevice>> finished) {
            this.finished = finished;
        }
    }

    /** One device's connection: its callbacks, and the phone's end the device notifies through. */
    private final class Link implements Phone {
        final BleDevice ble;
        final Device dev;
        BleGattCallback gatt;
        BleNotifyCallback notify;
        int state = BluetoothProfile.STATE_CONNECTING;

        Link(BleDevice ble, Device dev, BleGattCallback gatt) {
            this.ble = ble;
            this.dev = dev;
            this.gatt = gatt;
        }

        boolean live() {
            return links.get(ble.getMac()) == this;
        }

        @Override
        public void notified(byte[] packet) {
            post(() -> {
                if (live() && notify != null) {
                    log("notify " + hex(packet) + " from " + ble.getMac());
                    notify.onCharacteristicChanged(packet);
                }
            });
        }

        @Override
        public void linkLost() {
            drop(this, false, true);
        }
    }
}
