/*
 * Wraps a BLE scan result for the JS side. It keeps the BluetoothDevice for a later connect, and
 * keeps the name and RSSI as they were at scan time.
 */
package com.pelrevex.plugin.espblufi.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 扫描到的蓝牙设备：JS只看到名称、MAC和信号强度，连接时再取回BluetoothDevice。
 */
public class CustomBluetoothDevice {

    private final BluetoothDevice device;
    private final String name;
    private final int rssi;

    public CustomBluetoothDevice(ScanResult result) {
        device = result.getDevice();
        name = device.getName();
        rssi = result.getRssi();
    }

    /**
     * Kept out of the JSON, so JS receives only mac, name and rssi. The name is read once in the
     * constructor and may be null for a device that advertises none.
     */
    @JSONField(serialize = false)
    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }
}
