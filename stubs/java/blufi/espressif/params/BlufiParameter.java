/*
 * Holds the BluFi GATT service, characteristic and descriptor UUIDs and the control and data frame
 * subtype codes as int constants; the private constructor keeps the class from being instantiated.
 */
package blufi.espressif.params;

import java.util.UUID;

/**
 * Part of the stand-in for the BluFi client library (no registry serves it): the GATT UUIDs and
 * the frame subtypes of the BluFi protocol.
 */
public final class BlufiParameter {

    public static final UUID UUID_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Control frame subtypes
    public static final int CTRL_SET_SECURITY_MODE = 0x01;
    public static final int CTRL_SET_OP_MODE = 0x02;
    public static final int CTRL_CONNECT_WIFI = 0x03;
    public static final int CTRL_GET_WIFI_STATUS = 0x05;
    public static final int CTRL_GET_VERSION = 0x07;
    public static final int CTRL_CLOSE_CONNECTION = 0x08;
    public static final int CTRL_GET_WIFI_LIST = 0x09;

    // Data frame subtypes
    public static final int DATA_NEGOTIATION = 0x00;
    public static final int DATA_STA_SSID = 0x02;
    public static final int DATA_STA_PASSWORD = 0x03;
    public static final int DATA_SOFTAP_SSID = 0x04;
    public static final int DATA_SOFTAP_PASSWORD = 0x05;
    public static final int DATA_SOFTAP_MAX_CONNECTION = 0x06;
    public static final int DATA_SOFTAP_SECURITY = 0x07;
    public static final int DATA_SOFTAP_CHANNEL = 0x08;
    public static final int DATA_WIFI_STATUS = 0x0f;
    public static final int DATA_VERSION = 0x10;
    public static final int DATA_WIFI_LIST = 0x11;
    public static final int DATA_ERROR = 0x12;
    public static final int DATA_CUSTOM = 0x13;

    private BlufiParameter() {
    }
}
