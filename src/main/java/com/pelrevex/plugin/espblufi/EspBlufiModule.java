/*
 * Bridges a JavaScript page to Bluetooth LE devices that speak Blufi. It scans for nearby devices,
 * connects to one through a BlufiClient, and forwards Wi-Fi configuration, status, version, Wi-Fi
 * scan and custom data requests to it. A single background thread sends the device list, sorted by
 * signal strength, every second until the scan times out or stopScan runs. The listener passed to
 * connect receives GATT and connection-level Blufi events, and each request method stores its own
 * listener, which the matching BlufiCallbackMain handler answers. Volatile flags admit one pending
 * request of each kind and open only after the MTU step.
 */
package com.pelrevex.plugin.espblufi;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import blufi.espressif.BlufiCallback;
import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.espblufi.model.CustomBluetoothDevice;
import com.pelrevex.plugin.espblufi.model.Result;
import com.pelrevex.plugin.espblufi.utils.BlufiTool;
import com.pelrevex.plugin.espblufi.utils.ByteTool;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that a scan waiting on runtime permissions can
 * resume or fail from the permission result.
 */
public class EspBlufiModule extends UniModule implements EasyPermissions.PermissionCallbacks{

    /**
     * Devices seen in the current scan, keyed by MAC address. It is cleared at each scan start,
     * and connect looks it up, so a MAC from the last scan reuses its BluetoothDevice.
     */
    private Map<String, CustomBluetoothDevice> mDeviceMap = new ConcurrentHashMap<>();
    /**
     * One instance is reused for every scan, because stopScan must pass the same object that
     * startScan registered.
     */
    private ScanCallback mScanCallback = new ScanCallback();
    /**
     * Scan duration in milliseconds. scanBT overwrites it on every call and clamps it to at least
     * 20.
     */
    private long TIMEOUT_SCAN = 4 * 1000;
    /**
     * Set when a scan starts and cleared by stopScan or by the refresh thread on exit.
     * startBlueScan refuses a second scan while it is set.
     */
    private boolean isScanning = false;
    /**
     * A single thread, so submitted refresh loops run one after another rather than side by side.
     */
    private ExecutorService mThreadPool = Executors.newSingleThreadExecutor();
    /**
     * Handle on the running refresh loop. stopScan cancels it with interruption to wake it from
     * its one-second sleep.
     */
    private Future mUpdateFuture;
    /**
     * Taken from elapsedRealtime, a monotonic clock that wall-clock changes do not move, and
     * compared against TIMEOUT_SCAN.
     */
    private long mScanStartTime;

    /**
     * True from a successful STATE_CONNECTED event until the next disconnect event. Every request
     * method checks it before its own flag.
     */
    private volatile boolean mConnected;
    /**
     * Each flag admits one request of its kind at a time. A request clears its flag, and the
     * matching Blufi handler sets it back to mConnected, so after a disconnect it stays false.
     */
    private volatile boolean mBlufiDisconnectBtn;
    private volatile boolean mBlufiConfigureBtn;
    private volatile boolean mBlufiSecurityBtn;
    private volatile boolean mBlufiVersionBtn;
    private volatile boolean mBlufiDeviceStatusBtn;
    private volatile boolean mBlufiDeviceScanBtn;
    private volatile boolean mBlufiCustomBtn;
    /**
     * Starts true so the first connect is allowed. It goes false while a link is being made and
     * returns to true on a disconnect event or when disconnectGatt runs.
     */
    private volatile boolean mBlufiConnectBtn = true;
    private volatile boolean mBlufiSetNameBtn;
    private volatile boolean mBlufiSetLocationBtn;
    private volatile boolean mBlufiRestartBtn;
    private volatile boolean mBlufiSetServerNameBtn;
    private volatile boolean mBlufiGetDetailsBtn;
    private volatile boolean mBlufiGetLogsBtn;

    private static final String TAG = "EspBlufiModule";

    /**
     * Client for the current link. connect closes and replaces any earlier one, and
     * onActivityDestroy closes it.
     */
    private BlufiClient mBlufiClient;
    /**
     * Name prefix from the last scanBT call. When it is non-empty, only devices whose advertised
     * name starts with it are kept.
     */
    private String mBlufiFilter;



    /**
     * Starts a scan at once when permissions are held. Otherwise the listener is parked in
     * scanJSCallback and the scan begins from onPermissionsGranted. A null option object or
     * listener returns without any reply.
     */
    @UniJSMethod
    public void scanBT(JSONObject opt, UniJSCallback scanListener) {
        if (scanListener == null || opt == null) {
            return;
        }

        // A missing "timeOut" key falls back to the default of 4000 ms.
        Integer timeOutOption = opt.getInteger("timeOut");
        // Example: {timeOut: 10} is raised to 20, and {timeOut: 8000} lets the scan run about
        // eight seconds.
        int timeOut = timeOutOption != null ? timeOutOption : 4 * 1000;
        if (timeOut < 20) {
            // 最小为20
            timeOut = 20;
        }
        TIMEOUT_SCAN = timeOut;

        // Read on every call, so leaving out BlufiFilter clears a prefix set by an earlier scan.
        mBlufiFilter = opt.getString("BlufiFilter");
        // 检查权限
        if (checkPermission()) {
            startBlueScan(scanListener);
        } else {
            // Only the latest parked listener is kept, so a second call while the permission
            // dialog is open replaces the first.
            this.scanJSCallback = scanListener;
        }
    }

    /**
     * Checks three things in order: that no scan is running, that Bluetooth is on with an LE
     * scanner, and, on API 23 and up, that location services are on. Each failure ends the
     * listener with a message. Otherwise it reports onStart, starts a low-latency scan and hands
     * the timing to the refresh thread.
     */
    private void startBlueScan(final UniJSCallback scanListener){
        if (isScanning) {
            // 当前正在扫描中，请先停止
            scanListener.invoke(new Result(false, "当前正在扫描中，请先停止"));
            return;
        }
        // 开始扫描
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // 蓝牙是否可用
        if (!bluetoothAdapter.isEnabled() || bluetoothLeScanner == null) {
            // 蓝牙不可用
            scanListener.invoke(new Result(false, "蓝牙不可用"));
            return;
        }

        // On these versions LE scans return no results while location services are off, so the
        // scan is refused rather than left to run empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // location是否可用
            LocationManager locationManager = (LocationManager) mUniSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null || !LocationManagerCompat.isLocationEnabled(locationManager)) {
                // 位置信息(GPS)不可用
                scanListener.invoke(new Result(false, "位置信息(GPS)不可用"));
                return;
            }
        }

        // invokeAndKeepAlive leaves the JS listener open, so the later device lists and onStop
        // reach the same listener.
        scanListener.invokeAndKeepAlive(new Result(true, "onStart"));
        // The scan callback keeps the listener so that onScanFailed and stopScan can report to it.
        mScanCallback.setCallback(scanListener);
        // 重置信息，方便重复请求本函数
        mDeviceMap.clear();
        mScanStartTime = SystemClock.elapsedRealtime();
        Log.d(TAG, "Start scan ble");
        // A null filter list reports every advertising device. Name filtering happens afterwards,
        // in onLeScan.
        bluetoothLeScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);

        // Set after startScan and before the refresh task is submitted, because that task loops
        // only while this flag is true.
        isScanning = true;

        // 刷新ble列表
        mUpdateFuture = mThreadPool.submit(() -> {
            // 扫描超时处理
            while (isScanning && !Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                // With the default 4000 ms, the checks near 1, 2 and 3 seconds each send a list,
                // and the check near 4 seconds finds the elapsed time just past 4000 and ends the
                // loop. With 20 ms the first check ends it and no interim list is sent, so the
                // timeout is effectively rounded up to a whole second.
                if (SystemClock.elapsedRealtime() - mScanStartTime > TIMEOUT_SCAN) {
                    // 超时，正常结束
                    scanListener.invoke(new Result(true, "onStop"));
                    break;
                }

                // 定时更新信息
                onIntervalScanUpdate(scanListener, false);
            }

            // 在线程退出时，自动停止扫描
            BluetoothLeScanner curScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            // isScanning is cleared whatever the scanner, so a scan cut short by Bluetooth going
            // off does not block the next one. The scanner is stopped only while there is one.
            isScanning = false;
            if (curScanner != null) {
                curScanner.stopScan(mScanCallback);
            }
            // Detached so that later scan failures no longer reach this listener.
            mScanCallback.setCallback(null);

            // A final list is sent after the scanner stops. This also happens on the stopScan
            // path, where the thread wakes from the interrupt and runs this cleanup.
            onIntervalScanUpdate(scanListener, true);
            Log.d(TAG, "Scan ble thread is interrupted");
        });
    }

    // 定时更新信息
    private void onIntervalScanUpdate(final UniJSCallback scanListener, boolean stop) {
        // The map values are copied before sorting. The scan callback keeps adding to mDeviceMap
        // while this runs on the refresh thread, so the map is a ConcurrentHashMap.
        List<CustomBluetoothDevice> deviceList = new ArrayList<>(mDeviceMap.values());
        // No message is sent for an empty map, so a scan that finds nothing delivers only onStart
        // and onStop.
        if (deviceList.isEmpty()) {
            return;
        }

        // 按信号强度，从强到弱排列
        Collections.sort(deviceList, (o1, o2) -> Integer.compare(o2.getRssi(), o1.getRssi()));
        // The final list uses invoke, while interim lists keep the listener open for the next one.
        if (stop) {
            scanListener.invoke(new Result(true, "蓝牙列表", deviceList));
        } else {
            scanListener.invokeAndKeepAlive(new Result(true, "蓝牙列表", deviceList));
        }
    }



    /**
     * Stops the running scan from JS. It sends onStop to the scan's listener, then reports success
     * to stopListener. With no scan running, it only reports a refusal.
     */
    @UniJSMethod
    public void stopScan(UniJSCallback stopListener){
        if (stopListener == null) {
            return;
        }

        // 判断是否在扫描中
        if (isScanning) {
            // Cleared first so the refresh loop also exits at its next check, even if the
            // interrupt below lands outside its sleep.
            isScanning = false;
            // 回调扫描停止事件
            if (mScanCallback.callback != null) {
                mScanCallback.callback.invoke(new Result(true, "onStop"));
                // Cleared after use so this path sends onStop to the scan listener only once.
                mScanCallback.callback = null;
            }

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                mScanCallback.setCallback(null);
                bluetoothLeScanner.stopScan(mScanCallback);
            }

            // 中断刷新设备列表的线程
            if (mUpdateFuture != null) {
                // cancel(true) interrupts the refresh thread, which then stops the scanner again
                // and sends the final list.
                mUpdateFuture.cancel(true);
            }

            Log.d(TAG, "Stop scan ble");

            stopListener.invoke(new Result(true, "调用成功"));
        } else {
            stopListener.invoke(new Result(false, "未在扫描，不允许此操作"));
        }
    }



    /**
     * Connects to the device named by opt.mac and keeps connectListener as the event listener for
     * the whole link. didConnect, service discovery, MTU, received custom data and client errors
     * all arrive on it with invokeAndKeepAlive.
     */
    @UniJSMethod
    public void connect(JSONObject opt, UniJSCallback connectListener){
        if (connectListener == null) {
            return;
        }

        if (opt == null || opt.isEmpty()) {
            connectListener.invoke(new Result(false, "JSON参数不能为空"));
            return;
        }

        //获取连接外设的MAC
        String devAddr = opt.getString("mac");

        if (TextUtils.isEmpty(devAddr)) {
            connectListener.invoke(new Result(false, "mac参数不能为空"));
            return;
        }

        // A device from the last scan is reused. Any other address is resolved through the
        // adapter.
        CustomBluetoothDevice device = mDeviceMap.get(devAddr);

        BluetoothDevice connectDevice = null;
        if (device != null) {
            connectDevice  = device.getDevice();
        } else {
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address such as
                // "12:34", which is reported as a parameter error.
                connectDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(devAddr);
            } catch (Throwable e) {
                connectListener.invoke(new Result(false, "mac参数错误", e.getMessage()));
                return;
            }
        }

        // Only one connection attempt is admitted. The flag comes back on a disconnect event or
        // through disconnectGatt.
        if (mBlufiConnectBtn) {
            mBlufiConnectBtn = false;

            if (mBlufiClient != null) {
                // The earlier client is closed before the new one is built, so its GATT link is
                // released before a new one opens.
                mBlufiClient.close();
                mBlufiClient = null;
            }

            // Stored before connect() so the first GATT events already find the listener.
            callback = connectListener;
            mBlufiClient = new BlufiClient(mUniSDKInstance.getContext(), connectDevice);
            mBlufiClient.setGattCallback(new GattCallback());
            mBlufiClient.setBlufiCallback(new BlufiCallbackMain());
            mBlufiClient.connect();
        } else {

            connectListener.invoke(new Result<>(false, "连接中，不允许此操作"));
        }

    }

    /**
     * Asks the device to close the link and replies right away. The flags are reset only when a
     * disconnect event later reaches GattCallback.
     */
    @UniJSMethod
    public void disconnectGatt(UniJSCallback disconnectListener){

        if (disconnectListener == null) {
            return;
        }

        if (mConnected) {
            // Disconnect button
            if (mBlufiDisconnectBtn) {
                // Cleared so a second call made before the link goes down is refused.
                mBlufiDisconnectBtn = false;
                if (mBlufiClient != null) {
                    mBlufiClient.requestCloseConnection();
                }
                disconnectListener.invoke(new Result(true,"已断开连接"));
            } else {
                disconnectListener.invoke(new Result(false,"等待设备响应中，不允许此操作"));
            }

            // Set back to true whether or not the close was sent, so connect is admitted again
            // even while mConnected is still true.
            mBlufiConnectBtn = true;

        } else {
            disconnectListener.invoke(new Result(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Listener from the last connect call. GattCallback and BlufiCallbackMain send
     * connection-level events to it.
     */
    protected UniJSCallback callback;

    /**
     * Listener for the latest negotiateSecurity call, answered by onNegotiateSecurityResult.
     */
    protected UniJSCallback negotiateSecurityJSCallback;

    /**
     * Starts key negotiation once the link is ready. The flag refuses a second request until
     * onNegotiateSecurityResult restores it.
     */
    @UniJSMethod
    public void negotiateSecurity(UniJSCallback negotiateSecurityJSCallback){
        if (negotiateSecurityJSCallback == null) {
            return;
        }

        if (mConnected) {
            if (mBlufiSecurityBtn) {

                mBlufiSecurityBtn = false;
                this.negotiateSecurityJSCallback = negotiateSecurityJSCallback;
                mBlufiClient.negotiateSecurity();
            } else {

                negotiateSecurityJSCallback.invoke(new Result<>(false, "等待设备响应中，不允许此操作"));
            }
        } else {

            negotiateSecurityJSCallback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Listener for the latest configure call, answered by onPostConfigureParams.
     */
    protected UniJSCallback configureJSCallback;
    // 是否传递连续状态
    @UniJSMethod
    public void configureEx(JSONObject params, UniJSCallback configureJSCallback, UniJSCallback configureDeviceStatusJSCallback) {
        // configure replies first. A second listener is then stored that receives the next device
        // status response once and is then cleared. It is stored even when configure refused the
        // parameters.
        configure(params,configureJSCallback);
        this.configureDeviceStatusJSCallback = configureDeviceStatusJSCallback;

    }

    /**
     * Validates the JSON for the chosen mode and sends it as BlufiConfigureParams. The checks run
     * in this order: parameters, connection, pending request, then per-mode fields. The flag is
     * cleared only after all of them pass, so a rejected call leaves the next one admitted.
     */
    @UniJSMethod
    public void configure(JSONObject params, UniJSCallback configureJSCallback){
        if (configureJSCallback == null) {
            return;
        }

        if (params == null || params.isEmpty()) {
            configureJSCallback.invoke(new Result<>(false, "参数错误"));
            return;
        }

        if (!mConnected) {
            configureJSCallback.invoke(new Result<>(false, "未连接，不允许此操作"));
            return;
        }

        if (!mBlufiConfigureBtn) {
            configureJSCallback.invoke(new Result<>(false, "等待设备响应中，不允许此操作"));
            return;
        }

        // getIntValue yields 0 for a missing deviceMode, which matches neither mode branch, so
        // only the op mode is sent.
        int deviceMode = params.getIntValue("deviceMode");
        BlufiConfigureParams configureParams = new BlufiConfigureParams();

        configureParams.setOpMode(deviceMode);

        // 1: STA, 3: STA + SoftAP
        if (deviceMode == 1 || deviceMode == 3) {
            String ssid = params.getString("ssid");
            if (TextUtils.isEmpty(ssid)) {
                configureJSCallback.invoke(new Result<>(false, "ssid不能为空"));
                return;
            }
            // getBytes() uses the platform default charset, which is UTF-8 on Android, so
            // non-ASCII network names go out as UTF-8 bytes.
            configureParams.setStaSSIDBytes(ssid.getBytes());
            String password = params.getString("password");
            // A missing password is passed on as null. No length check applies in this mode.
            configureParams.setStaPassword(password);

            if (ssid.equals(getConnectionSSID())) {
                int frequency = getConnectionFrequency();
            }
        }

        // 2: SoftAP
        if (deviceMode == 2) {
            String apSSID = params.getString("ap_ssid");
            if (TextUtils.isEmpty(apSSID)) {
                configureJSCallback.invoke(new Result<>(false, "ap_ssid不能为空"));
                return;
            }

            configureParams.setSoftAPSSID(apSSID);

            String ap_password = params.getString("ap_password");
            configureParams.setSoftAPPAssword(ap_password);

            // Channel, connection limit and security are 0 when absent, because getIntValue
            // returns 0 for missing keys.
            int channel = params.getIntValue("channel");
            configureParams.setSoftAPChannel(channel);

            int maxConnection = params.getIntValue("maxConnection");
            configureParams.setSoftAPMaxConnection(maxConnection);

            int security = params.getIntValue("security");
            configureParams.setSoftAPSecurity(security);

            // 加密如果选择的不等于open功能
            if (security == 1
                    || security == 2
                    || security == 3
                    || security == 4) {
                // Example: security 3 with the 6-character password "abc123" is refused, while the
                // same password with security 0 is accepted.
                if (TextUtils.isEmpty(ap_password) || ap_password.length() < 8) {
                    configureJSCallback.invoke(new Result<>(false, "密码不能小于8位"));
                    return;
                }
            }
        }


        // Cleared just before sending. onPostConfigureParams sets it back.
        mBlufiConfigureBtn = false;
        this.configureJSCallback = configureJSCallback;
        mBlufiClient.configure(configureParams);
    }

    /**
     * 获取已连接的网络或者说是当前手机所连接的网.
     *
     * @return ssid.
     */
    private String getConnectionSSID() {
        // Returns null when Wi-Fi is off or no connection info is available.
        if (!getWifiManager().isWifiEnabled()) {
            return null;
        }

        WifiInfo info = getWifiManager().getConnectionInfo();
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        // getSSID wraps UTF-8 names in double quotes, so a quoted Home becomes Home. The length
        // test returns a lone quote character unchanged instead of cutting it.
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
            return ssid.substring(1, ssid.length() - 1);
        } else {
            return ssid;
        }
    }

    /**
     * Looks up the Wi-Fi service through the application context of the page.
     */
    protected WifiManager getWifiManager() {
        return (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }


    /**
     * Returns the current link frequency in MHz, or -1 when Wi-Fi is off or no connection info is
     * available.
     */
    private int getConnectionFrequency() {
        if (!getWifiManager().isWifiEnabled()) {
            return -1;
        }

        WifiInfo info = getWifiManager().getConnectionInfo();
        if (info == null) {
            return -1;
        }
        return info.getFrequency();
    }

    /**
     * Example: 5180 gives true and 2437 gives false. Both bounds are exclusive.
     */
    private boolean is5GHz(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }

    /**
     * One-shot listener set by configureEx and cleared after the first device status response.
     */
    protected UniJSCallback configureDeviceStatusJSCallback;
    /**
     * Listener for the latest requestDeviceStatus call. It stays open for later status responses.
     */
    protected UniJSCallback requestDeviceStatusJSCallback;

    /**
     * Asks the device for its status. The reply goes to this listener and, once, to any listener
     * stored by configureEx.
     */
    @UniJSMethod
    public void requestDeviceStatus(UniJSCallback requestDeviceStatusJSCallback){
        if (requestDeviceStatusJSCallback == null) {
            return;
        }

        if (mConnected) {
            if (mBlufiDeviceStatusBtn) {

                mBlufiDeviceStatusBtn = false;
                this.requestDeviceStatusJSCallback = requestDeviceStatusJSCallback;
                mBlufiClient.requestDeviceStatus();
            } else {

                requestDeviceStatusJSCallback.invoke(new Result<>(false, "等待设备响应中，不允许此操作"));
            }
        } else {

            requestDeviceStatusJSCallback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Listener for the latest requestDeviceVersion call.
     */
    protected UniJSCallback requestDeviceVersionJSCallback;
    /**
     * Same gate as the other requests: connected first, then the version flag, which
     * onDeviceVersionResponse restores.
     */
    @UniJSMethod
    public void requestDeviceVersion(UniJSCallback requestDeviceVersionJSCallback){
        if (requestDeviceVersionJSCallback == null) {
            return;
        }

        if (mConnected) {
            if (mBlufiVersionBtn) {
                mBlufiVersionBtn = false;
                this.requestDeviceVersionJSCallback = requestDeviceVersionJSCallback;
                mBlufiClient.requestDeviceVersion();
            } else {

                requestDeviceVersionJSCallback.invoke(new Result<>(false, "等待设备响应中，不允许此操作"));
            }
        } else {

            requestDeviceVersionJSCallback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Listener for the latest requestDeviceWifiScan call.
     */
    protected UniJSCallback requestDeviceWifiScanJSCallback;
    /**
     * Asks the device to scan for Wi-Fi networks. The results arrive in onDeviceScanResult.
     */
    @UniJSMethod
    public void requestDeviceWifiScan(UniJSCallback requestDeviceWifiScanJSCallback) {
        if (requestDeviceWifiScanJSCallback == null) {
            return;
        }

        if (mConnected) {
            if (mBlufiDeviceScanBtn) {

                mBlufiDeviceScanBtn = false;
                this.requestDeviceWifiScanJSCallback = requestDeviceWifiScanJSCallback;
                mBlufiClient.requestDeviceWifiScan();
            } else {

                requestDeviceWifiScanJSCallback.invoke(new Result<>(false, "等待设备响应中，不允许此操作"));
            }
        } else {

            requestDeviceWifiScanJSCallback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Shared by postCustomData, postHexStr and postBytes. Each call replaces it, so results go to
     * the listener of the latest post.
     */
    protected UniJSCallback postCustomDataJSCallback;

    /**
     * Sends the message as bytes in the platform default charset. The custom flag is checked but
     * not cleared here or in onPostCustomDataResult, so several posts may be in flight at once,
     * each replacing the result listener.
     */
    @UniJSMethod
    public void postCustomData(String message, UniJSCallback postCustomDataJSCallback) {
        if (postCustomDataJSCallback == null) {
            return;
        }

        if (mConnected) {

            if (TextUtils.isEmpty(message)) {

                postCustomDataJSCallback.invoke(new Result<>(false, "发送内容不能为空"));
                return;
            }

            if (mBlufiCustomBtn) {

                this.postCustomDataJSCallback = postCustomDataJSCallback;
                byte[] data = message.getBytes();

                mBlufiClient.postCustomData(data);

            } else {

                postCustomDataJSCallback.invoke(new Result<>(false, "等待设备响应中，不允许此操作"));
            }
        } else {

            postCustomDataJSCallback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Converts the hex string with ByteTool.Hex2Bytes before sending. A null or empty conversion
     * result is refused before the custom flag is checked.
     */
    @UniJSMethod
    public void postHexStr(String message, UniJSCallback postCustomDataJSCallback) {
        if (postCustomDataJSCallback == null) {
            return;
        }

        if (mConnected) {

            if (TextUtils.isEmpty(message)) {

                postCustomDataJSCallback.invoke(new Result<>(false, "发送内容不能为空"));
                return;
            }

            byte[] data = ByteTool.Hex2Bytes(message);
            if (data == null || data.length == 0) {

                postCustomDataJSCallback.invoke(new Result<>(false, "hex字符串转换后为空"));
                return;
            }

            if (mBlufiCustomBtn) {

                this.postCustomDataJSCallback = postCustomDataJSCallback;

                mBlufiClient.postCustomData(data);

            } else {

                postCustomDataJSCallback.invoke(new Result<>(false, "等待设备响应中，不允许此操作"));
            }
        } else {

            postCustomDataJSCallback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Sends an array of numbers from JS as raw bytes, keeping the low eight bits of each.
     */
    @UniJSMethod
    public void postBytes(short[] data, UniJSCallback postCustomDataJSCallback) {
        if (postCustomDataJSCallback == null) {
            return;
        }

        if (mConnected) {
            if (data == null || data.length == 0) {

                postCustomDataJSCallback.invoke(new Result<>(false, "数据不能为空"));
                return;
            }

            byte[] byteData = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                // Example: 255 and -1 both become byte 0xFF, and 256 becomes 0x00.
                byteData[i] = (byte) (data[i] & 0xff);
            }

            if (mBlufiCustomBtn) {

                this.postCustomDataJSCallback = postCustomDataJSCallback;

                mBlufiClient.postCustomData(byteData);

            } else {

                postCustomDataJSCallback.invoke(new Result<>(false, "等待设备响应中，不允许此操作"));
            }
        } else {

            postCustomDataJSCallback.invoke(new Result<>(false, "未连接，不允许此操作"));
        }
    }

    /**
     * Runs on STATE_CONNECTED. It admits disconnectGatt, while the other requests still wait for
     * onGattServiceCharacteristicDiscovered.
     */
    private void onGattConnected() {
        mConnected = true;
        // Disable connected button and enable configure button
        mBlufiConnectBtn = false;
        mBlufiDisconnectBtn = true;
    }

    /**
     * Opens every request flag. It is reached from onMtuChanged whatever the status, or from
     * onGattPrepared when the MTU request cannot be sent.
     */
    private void onGattServiceCharacteristicDiscovered() {
        mBlufiSecurityBtn = true;
        mBlufiVersionBtn = true;
        mBlufiConfigureBtn = true;
        mBlufiDeviceStatusBtn = true;
        mBlufiDeviceScanBtn = true;
        mBlufiCustomBtn = true;
        mBlufiSetNameBtn = true;
        mBlufiSetLocationBtn = true;
        mBlufiRestartBtn = true;
        mBlufiSetServerNameBtn = true;
        mBlufiGetDetailsBtn = true;
        mBlufiGetLogsBtn = true;
    }

    /**
     * Resets each flag to its starting value: connect admitted, everything else refused. Handlers
     * that later restore a flag copy mConnected, so they leave it false.
     */
    private void onGattDisconnected() {
        mConnected = false;
        mBlufiConnectBtn = true;
        mBlufiDisconnectBtn = false;
        mBlufiSecurityBtn = false;
        mBlufiVersionBtn = false;
        mBlufiConfigureBtn = false;
        mBlufiDeviceStatusBtn = false;
        mBlufiDeviceScanBtn = false;
        mBlufiCustomBtn = false;
        mBlufiSetNameBtn = false;
        mBlufiSetLocationBtn = false;
        mBlufiRestartBtn = false;
        mBlufiSetServerNameBtn = false;
        mBlufiGetDetailsBtn = false;
        mBlufiGetLogsBtn = false;
    }

    /**
     * Records scan results in mDeviceMap. The refresh thread reads that map and sends the lists,
     * so this class itself reports only failures.
     */
    private class ScanCallback extends android.bluetooth.le.ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onLeScan(result);
            Log.d("test", "onScanResult results = " + result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results go through the same filter and map as single results.
            for (ScanResult result : results) {
                onLeScan(result);
            }
            Log.d("test", "onBatchScanResults results = " + results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // 回调失败事件
            Log.d("test", "onScanFailed errorCode = "  + errorCode);
            // invokeAndKeepAlive leaves the scan listener open. isScanning stays set, so the
            // refresh loop still ends the scan on timeout.
            callback.invokeAndKeepAlive(new Result(false, "onScanFailed", errorCode));
        }

        /**
         * Set by startBlueScan and cleared when the scan stops. stopScan also reads it to send
         * onStop.
         */
        protected UniJSCallback callback;

        public void setCallback(UniJSCallback scanListener) {
            this.callback = scanListener;
        }

        private void onLeScan(ScanResult result) {
            String deviceName = result.getDevice().getName();

            // 设置了过滤前缀时，只保留名称以该前缀开头的设备
            if (!TextUtils.isEmpty(mBlufiFilter) && (deviceName == null || !deviceName.startsWith(mBlufiFilter))) {
                return;
            }

            // Keyed by MAC, so repeated advertisements replace the entry with the newest scan
            // result instead of adding duplicates.
            mDeviceMap.put(result.getDevice().getAddress(), new CustomBluetoothDevice(result));
        }
    }

    /**
     * 被配网设备传送过来的数据
     */
    private class GattCallback extends BluetoothGattCallback {

        /**
         * Ends connection setup. On failure the client falls back to a 20-byte package limit. The
         * outcome is reported as onMtuChanged, and then every request flag opens either way.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG, String.format(Locale.ENGLISH, "onMtuChanged status=%d, mtu=%d", status, mtu));

            String devAddr = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mBlufiClient.setPostPackageLengthLimit(20);
            }

            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("status", status);
                data.put("mtu", mtu);
                data.put("devAddr", devAddr);
                data.put("message",
                        String.format(Locale.ENGLISH, "Set mtu %s, mtu=%d, status=%d",
                                status == BluetoothGatt.GATT_SUCCESS ? "complete" : "failed",
                                mtu, status));
                // 保持连续回调通知
                callback.invokeAndKeepAlive(new Result<>(true,"onMtuChanged",data));
            }
            onGattServiceCharacteristicDiscovered();
        }

        /**
         * A failed discovery drops the link, but the event is still reported, with the GATT status
         * in its data. The flag reset waits for the disconnect event.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String devAddr = gatt.getDevice().getAddress();
            Log.d(TAG, String.format(Locale.ENGLISH, "onServicesDiscovered status=%d", status));
            if (status != BluetoothGatt.GATT_SUCCESS) {

                gatt.disconnect();
            }

            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("status", status);
                data.put("devAddr", devAddr);
                data.put("message", String.format(Locale.ENGLISH, "Discover services status %d", status));
                // 保持连续回调通知
                callback.invokeAndKeepAlive(new Result<>(true,"onServicesDiscovered",data));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String devAddr = gatt.getDevice().getAddress();
            Log.d(TAG, String.format(Locale.ENGLISH, "onDescriptorWrite status=%d", status));
            // Only writes to the Blufi notification descriptor are reported. Writes to any other
            // descriptor pass silently.
            if (descriptor.getUuid().equals(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR)
                    && descriptor.getCharacteristic().getUuid().equals(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC)) {
                String msg;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    msg = "Set notification enable  complete";
                } else {
                    msg = "Set notification enable  failed";
                }

                if (callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("status", status);
                    data.put("devAddr", devAddr);
                    data.put("message", msg);
                    // 保持连续回调通知
                    callback.invokeAndKeepAlive(new Result<>(true,"onDescriptorWrite",data));
                }
            }
        }

        /**
         * A success status with STATE_CONNECTED marks the link up and sends didConnect. A success
         * status with STATE_DISCONNECTED sends didFailToConnect, and any other status sends
         * didDisconnect; both close the GATT and reset the flags first.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String devAddr = gatt.getDevice().getAddress();
            Log.d(TAG, String.format(Locale.ENGLISH, "onConnectionStateChange addr=%s, status=%d, newState=%d",
                    devAddr, status, newState));
            JSONObject data = new JSONObject();
            data.put("devAddr", devAddr);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        onGattConnected();
                        data.put("message", String.format("Connected %s", devAddr));
                        if (callback != null) {
                            callback.invokeAndKeepAlive(new Result<>(true,"didConnect",data));
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // Closing the GATT releases the client before the flags admit connect
                        // again.
                        gatt.close();
                        onGattDisconnected();
                        data.put("message", String.format("Disconnected %s", devAddr));
                        if (callback != null) {
                            callback.invokeAndKeepAlive(new Result<>(true,"didFailToConnect",data));
                        }
                        break;
                }
            } else {
                gatt.close();
                onGattDisconnected();
                data.put("message", String.format(Locale.ENGLISH, "Disconnect %s, status=%d", devAddr, status));
                if (callback != null) {
                    callback.invokeAndKeepAlive(new Result<>(true,"didDisconnect",data));
                }
            }
        }

        // 特征写入完成回调
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Successful writes send nothing. A failed write drops the link and reports its status
            // to the connection listener.
            String devAddr = gatt.getDevice().getAddress();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();

                if (callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("status", status);
                    data.put("devAddr", devAddr);
                    data.put("message", String.format(Locale.ENGLISH, "WriteChar error status %d", status));
                    // 保持连续回调通知
                    callback.invokeAndKeepAlive(new Result<>(true,"onDescriptorWrite",data));
                }
            }
        }


    }

    /**
     * Turns Blufi client events into JS results. Each request handler replies to the listener
     * stored by its request method and restores that request's flag from mConnected.
     */
    private class BlufiCallbackMain extends BlufiCallback {

        /**
         * Checks the service, the write characteristic and the notify characteristic, in that
         * order. The first one missing drops the link and is reported as a false result.
         */
        @Override
        public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                                   BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
            String devAddr = gatt.getDevice().getAddress();
            if (service == null) {
                Log.w(TAG, "Discover service failed");
                gatt.disconnect();

                if (callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("devAddr", devAddr);
                    data.put("message", "Discover service failed");
                    callback.invokeAndKeepAlive(new Result<>(false,"onGattPrepared",data));
                }
                return;
            }
            if (writeChar == null) {
                Log.w(TAG, "Get write characteristic failed");
                gatt.disconnect();

                if (callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("devAddr", devAddr);
                    data.put("message", "Get write characteristic failed");
                    callback.invokeAndKeepAlive(new Result<>(false,"onGattPrepared",data));
                }
                return;
            }
            if (notifyChar == null) {
                Log.w(TAG, "Get notification characteristic failed");
                gatt.disconnect();

                if (callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("devAddr", devAddr);
                    data.put("message", "Get notification characteristic failed");
                    callback.invokeAndKeepAlive(new Result<>(false,"onGattPrepared",data));
                }
                return;
            }

            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("devAddr", devAddr);
                data.put("message", "Discover service and characteristics success");
                callback.invokeAndKeepAlive(new Result<>(true,"onGattPrepared",data));
            }

            // A 512-byte MTU is requested. The answer comes in GattCallback.onMtuChanged, which
            // opens the request flags.
            int mtu = 512;
            Log.d(TAG, "Request MTU " + mtu);
            boolean requestMtu = gatt.requestMtu(mtu);
            // When the request cannot be sent, no onMtuChanged call follows, so the flags are
            // opened here instead.
            if (!requestMtu) {
                Log.w(TAG, "Request mtu failed");

                if (callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("devAddr", devAddr);
                    data.put("message", String.format(Locale.ENGLISH, "Request mtu %d failed", mtu));
                    callback.invokeAndKeepAlive(new Result<>(false,"onGattPrepared",data));
                }
                onGattServiceCharacteristicDiscovered();
            }
        }

        @Override
        public void onNegotiateSecurityResult(BlufiClient client, int status) {
            String message;
            if (status == STATUS_SUCCESS) {
                message = "Negotiate security complete";
            } else {
                message = "Negotiate security failed， code=" + status;
            }
            if (negotiateSecurityJSCallback != null) {
                JSONObject data = new JSONObject();
                data.put("status", status);
                data.put("message", message);
                negotiateSecurityJSCallback.invokeAndKeepAlive(new Result<>(status == STATUS_SUCCESS,"onNegotiateSecurityResult",data));
            }
            // Copying mConnected keeps the request refused if the link dropped while the reply was
            // pending.
            mBlufiSecurityBtn = mConnected;
        }

        @Override
        public void onPostConfigureParams(BlufiClient client, int status) {
            String message;
            if (status == STATUS_SUCCESS) {
                message = "Post configure params complete";
            } else {
                message = "Post configure params failed, code=" + status;
            }

            if (configureJSCallback != null) {
                JSONObject data = new JSONObject();
                data.put("status", status);
                data.put("message", message);
                configureJSCallback.invokeAndKeepAlive(new Result<>(status == STATUS_SUCCESS,"onPostConfigureParams",data));
            }

            mBlufiConfigureBtn = mConnected;
        }

        @Override
        public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
            String message;
            if (status == STATUS_SUCCESS) {
                // generateValidInfo on the response is called only on success.
                message = String.format("Receive device status response:\n%s", response.generateValidInfo());
            } else {
                message = "Device status response error, code=" + status;
            }

            if (requestDeviceStatusJSCallback != null) {
                JSONObject data = new JSONObject();
                data.put("status", status);
                data.put("response", BlufiTool.generateValidInfo(response));
                data.put("message", message);
                requestDeviceStatusJSCallback.invokeAndKeepAlive(new Result<>(status == STATUS_SUCCESS,"onDeviceStatusResponse",data));
            }
            // The configureEx listener gets one status reply through invoke and is then cleared,
            // so later status responses reach only the request listener.
            if (configureDeviceStatusJSCallback != null) {
                JSONObject data = new JSONObject();
                data.put("status", status);
                data.put("response", BlufiTool.generateValidInfo(response));
                data.put("message", message);
                configureDeviceStatusJSCallback.invoke(new Result<>(status == STATUS_SUCCESS,"onDeviceStatusResponse",data));
                configureDeviceStatusJSCallback = null;
            }

            mBlufiDeviceStatusBtn = mConnected;
        }

        @Override
        public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
            if (requestDeviceWifiScanJSCallback != null) {
                JSONObject data = new JSONObject();
                data.put("status", status);
                if (status == STATUS_SUCCESS) {
                    data.put("message", "Receive device scan result");
                    data.put("results", results);
                } else {
                    data.put("message", "Device scan result error, code=" + status);
                }
                requestDeviceWifiScanJSCallback.invokeAndKeepAlive(new Result<>(status == STATUS_SUCCESS,"onDeviceScanResult",data));
            }

            // Restored even when the scan reply carried an error status.
            mBlufiDeviceScanBtn = mConnected;
        }

        @Override
        public void onDeviceVersionResponse(BlufiClient client, int status, BlufiVersionResponse response) {
            if (requestDeviceVersionJSCallback != null) {
                JSONObject data = new JSONObject();
                data.put("status", status);
                if (status == STATUS_SUCCESS) {
                    data.put("message", String.format("Receive device version: %s", response.getVersionString()));
                    data.put("device version", response.getVersionString());
                } else {
                    data.put("message", "Device version error, code=" + status);
                }
                requestDeviceVersionJSCallback.invokeAndKeepAlive(new Result<>(status == STATUS_SUCCESS,"onDeviceVersionResponse",data));
            }
            mBlufiVersionBtn = mConnected;
        }

        @Override
        public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
            // new String(data) decodes with the platform default charset. The text goes into the
            // message only.
            String dataStr = new String(data);
            String message;
            if (postCustomDataJSCallback != null) {
                JSONObject resultData = new JSONObject();
                resultData.put("status", status);
                if (status == STATUS_SUCCESS) {
                    message = String.format("Post data %s %s",dataStr, "complete");
                    resultData.put("message", message);
                } else {
                    message = String.format("Post data %s %s",dataStr, "failed");
                    resultData.put("message", message);
                }

                postCustomDataJSCallback.invokeAndKeepAlive(new Result<>(status == STATUS_SUCCESS,"onPostCustomDataResult",resultData));
            }

        }

        /**
         * Data the device sends unasked goes to the connection listener in three forms: raw bytes,
         * the decoded string, and hex from ByteTool.Bytes2Hex.
         */
        @Override
        public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
            if (callback != null) {
                JSONObject resultData = new JSONObject();
                String customStr = new String(data);

                resultData.put("status", status);
                resultData.put("data", data);
                resultData.put("string", customStr);
                resultData.put("hex", ByteTool.Bytes2Hex(data));

                String message;
                if (status == STATUS_SUCCESS) {
                    message = String.format("Receive custom data:\n%s", customStr);
                    resultData.put("message", message);
                } else {
                    message = "Receive custom data error, code=" + status;
                    resultData.put("message", message);
                }
                callback.invokeAndKeepAlive(new Result<>(status == STATUS_SUCCESS,"onReceiveCustomData",resultData));
            }
        }

        /**
         * Client errors go to the connection listener. No request flag is changed here.
         */
        @Override
        public void onError(BlufiClient client, int errCode) {

            if (callback != null) {
                JSONObject resultData = new JSONObject();

                resultData.put("errCode", errCode);
                resultData.put("message", String.format(Locale.ENGLISH, "Receive error code %d", errCode));
                callback.invokeAndKeepAlive(new Result<>(false,"onError",resultData));
            }
        }
    }

    /**
     * Scan listener parked while the permission dialog is open. onPermissionsGranted or
     * onPermissionsDenied consumes it.
     */
    private UniJSCallback scanJSCallback;
    /**
     * Matched in both permission callbacks, so results of other permission requests are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 1241;

    /**
     * Below API 31, only location permissions are needed to scan.
     */
    private static final String[]  permissionsBeforeS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * From API 31 on, the Bluetooth runtime permissions are required on top of location.
     */
    private static final String[]  permissionsSinceS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
    };


    /***
     * 检测权限，没有权限时发起申请
     * @return boolean 是否已授权
     */
    protected boolean checkPermission() {
        // 检查是否已经授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // requestPermissions needs an Activity, so the page context is cast. The dialog is
            // shown, false is returned, and the scan resumes from onPermissionsGranted.
            if (!EasyPermissions.hasPermissions(mUniSDKInstance.getContext(), permissionsSinceS)) {
                // 没权限，请求权限，结果在onPermissionsGranted()/onPermissionsDenied()中处理
                EasyPermissions.requestPermissions((Activity) mUniSDKInstance.getContext(), "获取蓝牙设备列表，需要你先同意定位权限！", PERMISSION_REQUEST_CODE, permissionsSinceS);
            } else {
                // 授权走这里
                return true;
            }
        } else {
            if (!EasyPermissions.hasPermissions(mUniSDKInstance.getContext(), permissionsBeforeS)) {
                // 没权限，请求权限，结果在onPermissionsGranted()/onPermissionsDenied()中处理
                EasyPermissions.requestPermissions((Activity) mUniSDKInstance.getContext(), "获取蓝牙设备列表，需要你先同意定位权限！", PERMISSION_REQUEST_CODE, permissionsBeforeS);
            } else {
                // 授权走这里
                return true;
            }
        }
        return false;
    }

    /**
     * EasyPermissions接管授权申请，回调触发方法
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passed to EasyPermissions, which splits the results into the granted and denied
        // callbacks on this module.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 交给EasyPermissions处理，由它回调onPermissionsGranted()、onPermissionsDenied()
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 判断是否是我们申请的权限
        // A partial grant also lands here, before onPermissionsDenied, so the scan starts only
        // when every permission it needs is held.
        if (requestCode == PERMISSION_REQUEST_CODE && EasyPermissions.hasPermissions(mUniSDKInstance.getContext(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? permissionsSinceS : permissionsBeforeS)) {
            // 授权成功后直接扫描
            startBlueScan(scanJSCallback);
            // Cleared so a later grant does not start another scan for a listener already used.
            scanJSCallback = null;
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // 设置拒绝
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The null check covers a denial that arrives when no scan is waiting.
            if (scanJSCallback != null) {
                scanJSCallback.invoke(new Result<>(false, "要获取蓝牙设备列表，需要先同意定位权限！"));
            }
            scanJSCallback = null;
        }

    }

    /**
     * Releases everything with the page. A running scan is stopped through stopScan with a
     * listener that discards replies, the refresh thread is interrupted, and the Blufi client is
     * closed.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // 销毁页面时，释放接口占用的资源
        stopScan(new UniJSCallback() {
            @Override
            public void invoke(Object o) {

            }

            @Override
            public void invokeAndKeepAlive(Object o) {

            }
        });
        // shutdownNow interrupts a refresh loop that is still running and stops the executor from
        // taking new tasks.
        mThreadPool.shutdownNow();
        // The Blufi client and its GATT link are released with the page.
        if (mBlufiClient != null) {
            mBlufiClient.close();
            mBlufiClient = null;
        }
    }



}
