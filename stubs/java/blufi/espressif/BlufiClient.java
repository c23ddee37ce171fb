/*
 * Drives a BluFi session over GATT, and connect must run first, since it creates the codec and the
 * 20-byte packet limit that every request uses; a successful MTU change then sets that limit to
 * the MTU minus 3. After service discovery the notification descriptor is enabled before
 * onGattPrepared fires. A queued report runs with success once the packets ahead of it are
 * written, so success means sent, not answered; a failed write drops the queue and reports each
 * waiting request as failed. The device's DH key is agreed against a freshly generated 1024-bit
 * group and hashed with MD5 to become the codec's AES key.
 */
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.IntConsumer;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;
import blufi.espressif.response.BlufiVersionResponse;

import static blufi.espressif.BlufiFrameCodec.KIND_CONTROL;
import static blufi.espressif.BlufiFrameCodec.KIND_DATA;
import static blufi.espressif.BlufiFrameCodec.type;
import static blufi.espressif.params.BlufiParameter.*;

/**
 * Stand-in for the BluFi client library (no registry serves it): talks the BluFi protocol to an
 * ESP32 over the BluetoothGatt that {@code device.connectGatt} opens. It prepares the BluFi service,
 * writes its packets one at a time, each after the last one's write completed, negotiates the
 * security, and reads the device's answers into {@link BlufiCallback}. Every GATT event is handed
 * on to the callback set with {@link #setGattCallback}.
 */
public class BlufiClient {

    /** Set security mode: checksum on control frames, checksum and encryption on data frames. */
    private static final int SECURITY_MODE = 0x13;
    private static final byte[] NO_DATA = new byte[0];

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
    };
    private BlufiCallback mBlufiCallback = new BlufiCallback() {
    };

    private BluetoothGatt mGatt;
    private BluetoothGattService mService;
    private BluetoothGattCharacteristic mWriteChar;
    private BluetoothGattCharacteristic mNotifyChar;
    private BlufiFrameCodec mCodec;
    private int mPackageLengthLimit;
    /** Packets (byte[]) still to write, and after a request's last packet what reports it (IntConsumer). */
    private final Deque<Object> mWriteQueue = new ArrayDeque<>();
    private boolean mWriting;
    private KeyPair mKeyPair;

    public BlufiClient(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        mGattCallback = callback;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        mBlufiCallback = callback;
    }

    public void setPostPackageLengthLimit(int limit) {
        mPackageLengthLimit = limit;
    }

    public void connect() {
        mCodec = new BlufiFrameCodec(false);
        mPackageLengthLimit = 20;
        mGatt = mDevice.connectGatt(mContext, false, new GattCallback());
    }

    public void close() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        mWriteQueue.clear();
        mWriting = false;
    }

    public void requestCloseConnection() {
        post(type(KIND_CONTROL, CTRL_CLOSE_CONNECTION), NO_DATA, null);
    }

    public void requestDeviceStatus() {
        post(type(KIND_CONTROL, CTRL_GET_WIFI_STATUS), NO_DATA, null);
    }

    public void requestDeviceVersion() {
        post(type(KIND_CONTROL, CTRL_GET_VERSION), NO_DATA, null);
    }

    public void requestDeviceWifiScan() {
        post(type(KIND_CONTROL, CTRL_GET_WIFI_LIST), NO_DATA, null);
    }

    public void postCustomData(byte[] data) {
        post(type(KIND_DATA, DATA_CUSTOM), data, status -> mBlufiCallback.onPostCustomDataResult(this, status, data));
    }

    public void configure(BlufiConfigureParams params) {
        int opMode = params.getOpMode();
        post(type(KIND_CONTROL, CTRL_SET_OP_MODE), new byte[]{(byte) opMode}, null);
        boolean sta = opMode == 1 || opMode == 3;
        if (sta) {
            postData(DATA_STA_SSID, params.getStaSSIDBytes());
            postData(DATA_STA_PASSWORD, text(params.getStaPassword()));
        }
        if (opMode == 2 || opMode == 3) {
            postData(DATA_SOFTAP_SSID, text(params.getSoftAPSSID()));
            postData(DATA_SOFTAP_PASSWORD, text(params.getSoftAPPassword()));
            postData(DATA_SOFTAP_MAX_CONNECTION, new byte[]{(byte) params.getSoftAPMaxConnection()});
            postData(DATA_SOFTAP_SECURITY, new byte[]{(byte) params.getSoftAPSecurity()});
            postData(DATA_SOFTAP_CHANNEL, new byte[]{(byte) params.getSoftAPChannel()});
        }
        // For STA the device is told to connect; either way the result follows the last frame.
        post(type(KIND_CONTROL, CTRL_CONNECT_WIFI), sta ? NO_DATA : null,
                status -> mBlufiCallback.onPostConfigureParams(this, status));
    }

    private static byte[] text(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /** Sends a data frame unless there is nothing to send. */
    private void postData(int subtype, byte[] data) {
        if (data != null) {
            post(type(KIND_DATA, subtype), data, null);
        }
    }

    public void negotiateSecurity() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(1024);
            mKeyPair = generator.generateKeyPair();
            DHPublicKey publicKey = (DHPublicKey) mKeyPair.getPublic();
            ByteArrayOutputStream keys = new ByteArrayOutputStream();
            keys.write(1);
            for (BigInteger value : new BigInteger[]{publicKey.getParams().getP(), publicKey.getParams().getG(), publicKey.getY()}) {
                byte[] bytes = BlufiFrameCodec.unsigned(value);
                keys.write(bytes.length >> 8);
                keys.write(bytes.length);
                keys.write(bytes, 0, bytes.length);
            }
            int length = keys.size();
            post(type(KIND_DATA, DATA_NEGOTIATION), new byte[]{0, (byte) (length >> 8), (byte) length}, null);
            post(type(KIND_DATA, DATA_NEGOTIATION), keys.toByteArray(), null);
        } catch (GeneralSecurityException e) {
            mBlufiCallback.onNegotiateSecurityResult(this, BlufiCallback.STATUS_FAILURE);
        }
    }

    private void onNegotiationData(byte[] deviceKey) {
        try {
            DHParameterSpec params = ((DHPublicKey) mKeyPair.getPublic()).getParams();
            KeyAgreement agreement = KeyAgreement.getInstance("DH");
            agreement.init(mKeyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(
                    new DHPublicKeySpec(new BigInteger(1, deviceKey), params.getP(), params.getG())), true);
            mCodec.setKey(MessageDigest.getInstance("MD5").digest(agreement.generateSecret()));
        } catch (GeneralSecurityException | RuntimeException e) {
            mBlufiCallback.onNegotiateSecurityResult(this, BlufiCallback.STATUS_FAILURE);
            return;
        }
        post(type(KIND_CONTROL, CTRL_SET_SECURITY_MODE), new byte[]{SECURITY_MODE}, null);
        mCodec.setSecurityMode(SECURITY_MODE);
        mBlufiCallback.onNegotiateSecurityResult(this, BlufiCallback.STATUS_SUCCESS);
    }

    /**
     * Queues a frame (none when data is null) and then what reports the request, and starts
     * writing unless a write is under way.
     */
    private void post(int type, byte[] data, IntConsumer done) {
        if (data != null) {
            mWriteQueue.addAll(mCodec.encode(type, data, mPackageLengthLimit));
        }
        if (done != null) {
            mWriteQueue.add(done);
        }
        if (!mWriting) {
            writeNext();
        }
    }

    private void writeNext() {
        mWriting = true;
        Object next;
        while ((next = mWriteQueue.poll()) instanceof IntConsumer) {
            ((IntConsumer) next).accept(BlufiCallback.STATUS_SUCCESS);
        }
        if (next == null) {
            mWriting = false;
            return;
        }
        mWriteChar.setValue((byte[]) next);
        if (!mGatt.writeCharacteristic(mWriteChar)) {
            failWrites();
        }
    }

    /** Drops the queued packets and reports each waiting request as failed. */
    private void failWrites() {
        Object item;
        while ((item = mWriteQueue.poll()) != null) {
            if (item instanceof IntConsumer) {
                ((IntConsumer) item).accept(BlufiCallback.STATUS_FAILURE);
            }
        }
        mWriting = false;
    }

    private void onNotification(byte[] packet) {
        byte[] data;
        try {
            data = mCodec.receive(packet);
        } catch (BlufiFrameCodec.FrameException e) {
            mBlufiCallback.onError(this, e.code);
            return;
        }
        int type = mCodec.getReceivedType();
        if (data == null || (type & 3) != KIND_DATA) {
            return;
        }
        switch (type >> 2) {
            case DATA_NEGOTIATION:
                onNegotiationData(data);
                break;
            case DATA_WIFI_STATUS:
                mBlufiCallback.onDeviceStatusResponse(this, BlufiCallback.STATUS_SUCCESS, new BlufiStatusResponse(data));
                break;
            case DATA_VERSION:
                mBlufiCallback.onDeviceVersionResponse(this, BlufiCallback.STATUS_SUCCESS, new BlufiVersionResponse(data[0], data[1]));
                break;
            case DATA_WIFI_LIST:
                List<BlufiScanResult> results = new ArrayList<>();
                for (int i = 0; i + 1 < data.length; i += 1 + (data[i] & 0xff)) {
                    results.add(new BlufiScanResult(new String(data, i + 2, (data[i] & 0xff) - 1, StandardCharsets.UTF_8), data[i + 1]));
                }
                mBlufiCallback.onDeviceScanResult(this, BlufiCallback.STATUS_SUCCESS, results);
                break;
            case DATA_ERROR:
                mBlufiCallback.onError(this, data[0] & 0xff);
                break;
            case DATA_CUSTOM:
                mBlufiCallback.onReceiveCustomData(this, BlufiCallback.STATUS_SUCCESS, data);
                break;
            default:
                break;
        }
    }

    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            if (connected) {
                mGatt = gatt;
            } else {
                mWriteQueue.clear();
                mWriting = false;
            }
            mGattCallback.onConnectionStateChange(gatt, status, newState);
            if (connected) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mGattCallback.onServicesDiscovered(gatt, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            mService = gatt.getService(BlufiParameter.UUID_SERVICE);
            mWriteChar = mService == null ? null : mService.getCharacteristic(BlufiParameter.UUID_WRITE_CHARACTERISTIC);
            mNotifyChar = mService == null ? null : mService.getCharacteristic(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC);
            BluetoothGattDescriptor descriptor = mNotifyChar == null ? null : mNotifyChar.getDescriptor(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR);
            if (descriptor != null) {
                gatt.setCharacteristicNotification(mNotifyChar, true);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(descriptor)) {
                    // onGattPrepared follows in onDescriptorWrite
                    return;
                }
            }
            mBlufiCallback.onGattPrepared(BlufiClient.this, gatt, mService, mWriteChar, mNotifyChar);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mGattCallback.onDescriptorWrite(gatt, descriptor, status);
            if (descriptor.getUuid().equals(BlufiParameter.UUID_NOTIFICATION_DESCRIPTOR)) {
                mBlufiCallback.onGattPrepared(BlufiClient.this, gatt, mService, mWriteChar, mNotifyChar);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mPackageLengthLimit = mtu - 3;
            }
            mGattCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mGattCallback.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNext();
            } else {
                failWrites();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mGattCallback.onCharacteristicChanged(gatt, characteristic);
            if (characteristic.getUuid().equals(BlufiParameter.UUID_NOTIFICATION_CHARACTERISTIC)) {
                onNotification(characteristic.getValue());
            }
        }
    }
}
