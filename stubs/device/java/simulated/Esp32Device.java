/*
 * Simulates the board's side of BluFi on top of Robolectric shadows. place() makes each GATT
 * connect to its MAC build a Link, which puts itself between the phone's GATT and its callback. A
 * completed write on ff01 is decoded and acted on, and any answers are queued. The queue is
 * flushed only when the outermost write callback has returned.
 */
package simulated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

import blufi.espressif.BlufiFrameCodec;

import static blufi.espressif.BlufiFrameCodec.KIND_CONTROL;
import static blufi.espressif.BlufiFrameCodec.KIND_DATA;
import static blufi.espressif.BlufiFrameCodec.type;
import static blufi.espressif.params.BlufiParameter.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for an ESP32 board running BluFi (no board exists on these machines), on Robolectric's
 * Bluetooth shadows. Placed, it advertises its name, MAC and RSSI to the phone's LE scanner (so
 * Bluetooth must be on when it is placed) and accepts every GATT link to its MAC: it offers the BluFi
 * service, reads the phone's frames on ff01 and answers on ff02, each answer after the phone's
 * write completed, from its own state: the op mode and Wi-Fi settings it was sent, the networks it
 * sees, its version. After a STA configure it is connected only to a network it sees with that
 * password.
 */
public class Esp32Device {

    private static final int VERSION_MAJOR = 1;
    private static final int VERSION_MINOR = 3;
    private static final int ERROR_SECURITY_INIT = 4;
    private static final int ERROR_DATA_FORMAT = 9;
    /** Status of a link that the remote side closed. */
    private static final int GATT_CONN_TERMINATE_PEER_USER = 19;

    private final String mName;
    private final String mMac;
    private final int mRssi;
    private final List<String[]> mNetworks = new ArrayList<>();

    private int mOpMode;
    private byte[] mStaSsid;
    private byte[] mStaPassword;
    private byte[] mSoftAPSsid;
    private int mSoftAPMaxConnection;
    private int mSoftAPSecurity;
    private int mSoftAPChannel;
    private boolean mStaConnected;

    public Esp32Device(String name, String mac, int rssi) {
        mName = name;
        mMac = mac;
        mRssi = rssi;
    }

    /** A network this device can see. */
    public Esp32Device addNetwork(String ssid, String password, int rssi) {
        mNetworks.add(new String[]{ssid, password, String.valueOf(rssi)});
        return this;
    }

    public void place() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mMac);
        shadowOf(device).setName(mName);
        shadowOf(device).setGattConnectionInterceptor(Link::new);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, null, mRssi, SystemClock.elapsedRealtimeNanos()));
    }

    /** One GATT link: sits between the phone's BluetoothGatt and its callback. */
    private class Link extends BluetoothGattCallback {

        private final BluetoothGatt mGatt;
        private final BluetoothGattCallback mPhone;
        private final BluetoothGattCharacteristic mNotify;
        private final BlufiFrameCodec mCodec = new BlufiFrameCodec(true);
        /** Answers held until the phone's write completed. */
        private final Deque<Runnable> mOutbox = new ArrayDeque<>();
        private int mWriteDepth;
        private int mPacketLimit = 20;
        private boolean mLinked = true;

        Link(BluetoothGatt gatt) {
            mGatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            mPhone = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID_WRITE_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            mNotify = new BluetoothGattCharacteristic(UUID_NOTIFICATION_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            mNotify.addDescriptor(new BluetoothGattDescriptor(UUID_NOTIFICATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(mNotify);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(mNotify);
            shadow.setGattCallback(this);
            gatt.connect();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mLinked = newState == BluetoothProfile.STATE_CONNECTED;
            mPhone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mPhone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mPacketLimit = mtu - 3;
            }
            mPhone.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mWriteDepth++;
            if (mLinked && characteristic.getUuid().equals(UUID_WRITE_CHARACTERISTIC)) {
                receive(characteristic.getValue());
            }
            mPhone.onCharacteristicWrite(gatt, characteristic, status);
            if (--mWriteDepth == 0) {
                Runnable answer;
                while (mLinked && (answer = mOutbox.poll()) != null) {
                    answer.run();
                }
            }
        }

        private void receive(byte[] packet) {
            byte[] data;
            try {
                data = mCodec.receive(packet);
            } catch (BlufiFrameCodec.FrameException e) {
                sendError(e.code);
                return;
            }
            if (data == null) {
                return;
            }
            int type = mCodec.getReceivedType();
            if ((type & 3) == KIND_CONTROL) {
                onControl(type >> 2, data);
            } else {
                onData(type >> 2, data);
            }
        }

        private void onControl(int subtype, byte[] data) {
            switch (subtype) {
                case CTRL_SET_SECURITY_MODE:
                    mCodec.setSecurityMode(data[0]);
                    break;
                case CTRL_SET_OP_MODE:
                    if (data[0] < 0 || data[0] > 3) {
                        sendError(ERROR_DATA_FORMAT);
                    } else {
                        mOpMode = data[0];
                    }
                    break;
                case CTRL_CONNECT_WIFI:
                    // A real board tries to join the network and reports the outcome later. This
                    // simulation decides at once and counts as connected only a seen network with
                    // exactly that SSID and password, treating an unset password as empty.
                    mStaConnected = false;
                    for (String[] network : mNetworks) {
                        mStaConnected |= Arrays.equals(network[0].getBytes(StandardCharsets.UTF_8), mStaSsid)
                                && Arrays.equals(network[1].getBytes(StandardCharsets.UTF_8), mStaPassword == null ? new byte[0] : mStaPassword);
                    }
                    sendStatus();
                    break;
                case CTRL_GET_WIFI_STATUS:
                    sendStatus();
                    break;
                case CTRL_GET_VERSION:
                    // Always reports version 1.3, whatever the real firmware's BluFi version would
                    // be.
                    send(DATA_VERSION, new byte[]{VERSION_MAJOR, VERSION_MINOR});
                    break;
                case CTRL_CLOSE_CONNECTION:
                    mOutbox.add(() -> {
                        mLinked = false;
                        mPhone.onConnectionStateChange(mGatt, GATT_CONN_TERMINATE_PEER_USER, BluetoothProfile.STATE_DISCONNECTED);
                    });
                    break;
                case CTRL_GET_WIFI_LIST:
                    ByteArrayOutputStream list = new ByteArrayOutputStream();
                    for (String[] network : mNetworks) {
                        byte[] ssid = network[0].getBytes(StandardCharsets.UTF_8);
                        list.write(1 + ssid.length);
                        list.write(Integer.parseInt(network[2]));
                        list.write(ssid, 0, ssid.length);
                    }
                    send(DATA_WIFI_LIST, list.toByteArray());
                    break;
                default:
                    break;
            }
        }

        private void onData(int subtype, byte[] data) {
            switch (subtype) {
                case DATA_NEGOTIATION:
                    if (data[0] == 1) {
                        negotiate(data);
                    }
                    break;
                case DATA_STA_SSID:
                    mStaSsid = data;
                    break;
                case DATA_STA_PASSWORD:
                    mStaPassword = data;
                    break;
                case DATA_SOFTAP_SSID:
                    mSoftAPSsid = data;
                    break;
                case DATA_SOFTAP_MAX_CONNECTION:
                    mSoftAPMaxConnection = data[0];
                    break;
                case DATA_SOFTAP_SECURITY:
                    mSoftAPSecurity = data[0];
                    break;
                case DATA_SOFTAP_CHANNEL:
                    mSoftAPChannel = data[0];
                    break;
                case DATA_CUSTOM:
                    send(DATA_CUSTOM, data);
                    break;
                default:
                    break;
            }
        }

        /** Takes the phone's p, g and public key, and answers with its own public key. */
        private void negotiate(byte[] data) {
            try {
                BigInteger[] values = new BigInteger[3];
                for (int i = 0, offset = 1; i < 3; i++) {
                    int length = (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
                    values[i] = new BigInteger(1, Arrays.copyOfRange(data, offset + 2, offset + 2 + length));
                    offset += 2 + length;
                }
                KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
                generator.initialize(new DHParameterSpec(values[0], values[1]));
                KeyPair pair = generator.generateKeyPair();
                KeyAgreement agreement = KeyAgreement.getInstance("DH");
                agreement.init(pair.getPrivate());
                agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(
                        new DHPublicKeySpec(values[2], values[0], values[1])), true);
                send(DATA_NEGOTIATION, BlufiFrameCodec.unsigned(((DHPublicKey) pair.getPublic()).getY()));
                mCodec.setKey(MessageDigest.getInstance("MD5").digest(agreement.generateSecret()));
            } catch (Exception e) {
                sendError(ERROR_SECURITY_INIT);
            }
        }

        private void sendStatus() {
            ByteArrayOutputStream status = new ByteArrayOutputStream();
            status.write(mOpMode);
            status.write(mStaConnected ? 0 : 1);
            // A real board reports here how many stations are connected to its SoftAP. This
            // simulation always sends 0.
            status.write(0);
            if ((mOpMode == 1 || mOpMode == 3) && mStaSsid != null) {
                item(status, 0x02, mStaSsid);
            }
            if (mOpMode == 2 || mOpMode == 3) {
                if (mSoftAPSsid != null) {
                    item(status, 0x04, mSoftAPSsid);
                }
                item(status, 0x07, new byte[]{(byte) mSoftAPSecurity});
                item(status, 0x08, new byte[]{(byte) mSoftAPChannel});
                item(status, 0x06, new byte[]{(byte) mSoftAPMaxConnection});
            }
            send(DATA_WIFI_STATUS, status.toByteArray());
        }

        private void item(ByteArrayOutputStream out, int subtype, byte[] value) {
            out.write(subtype);
            out.write(value.length);
            out.write(value, 0, value.length);
        }

        private void sendError(int code) {
            send(DATA_ERROR, new byte[]{(byte) code});
        }

        /** Encodes the answer now, so that its sequence numbers follow the order of the answers. */
        private void send(int subtype, byte[] data) {
            for (byte[] packet : mCodec.encode(type(KIND_DATA, subtype), data, mPacketLimit)) {
                mOutbox.add(() -> {
                    mNotify.setValue(packet);
                    mPhone.onCharacteristicChanged(mGatt, mNotify, packet);
                });
            }
        }
    }
}
