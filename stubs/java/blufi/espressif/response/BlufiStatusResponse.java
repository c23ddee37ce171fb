/*
 * The constructor reads a status frame into fields: three leading bytes, then subtype-length-value
 * items, where unknown subtypes are skipped and any SoftAP number not sent stays -1 and any SSID
 * not sent stays null; generateValidInfo prints only the fields that op mode 1, 2 or 3 selects.
 */
package blufi.espressif.response;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Part of the stand-in for the BluFi client library (no registry serves it): the device's Wi-Fi
 * status, read from a Wi-Fi status data frame.
 */
public class BlufiStatusResponse {

    private final int opMode;
    private final int staConnectionStatus;
    private final int softAPConnectionCount;
    private String staSSID;
    private String softAPSSID;
    private int softAPSecurity = -1;
    private int softAPChannel = -1;
    private int softAPMaxConnection = -1;

    /**
     * @param data op mode, STA state, SoftAP station count, then items of subtype, length, value
     */
    public BlufiStatusResponse(byte[] data) {
        opMode = data[0];
        staConnectionStatus = data[1];
        softAPConnectionCount = data[2];
        for (int i = 3; i + 1 < data.length; i += 2 + (data[i + 1] & 0xff)) {
            byte[] value = Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xff));
            String text = new String(value, StandardCharsets.UTF_8);
            switch (data[i]) {
                case 0x02:
                    staSSID = text;
                    break;
                case 0x04:
                    softAPSSID = text;
                    break;
                case 0x06:
                    softAPMaxConnection = value[0] & 0xff;
                    break;
                case 0x07:
                    softAPSecurity = value[0] & 0xff;
                    break;
                case 0x08:
                    softAPChannel = value[0] & 0xff;
                    break;
                default:
                    break;
            }
        }
    }

    public int getOpMode() {
        return opMode;
    }

    public boolean isStaConnectWifi() {
        return staConnectionStatus == 0;
    }

    public int getSoftAPConnectionCount() {
        return softAPConnectionCount;
    }

    public String getStaSSID() {
        return staSSID;
    }

    public String getSoftAPSSID() {
        return softAPSSID;
    }

    public int getSoftAPSecurity() {
        return softAPSecurity;
    }

    public int getSoftAPChannel() {
        return softAPChannel;
    }

    public int getSoftAPMaxConnection() {
        return softAPMaxConnection;
    }

    /**
     * The fields that the op mode makes valid, one per line.
     */
    public String generateValidInfo() {
        StringBuilder info = new StringBuilder("OpMode: ").append(opMode);
        if (opMode == 1 || opMode == 3) {
            info.append("\nStation connect Wi-Fi: ").append(isStaConnectWifi())
                    .append("\nStation SSID: ").append(staSSID);
        }
        if (opMode == 2 || opMode == 3) {
            info.append("\nSoftAP SSID: ").append(softAPSSID)
                    .append("\nSoftAP security: ").append(softAPSecurity)
                    .append("\nSoftAP channel: ").append(softAPChannel)
                    .append("\nSoftAP max connection: ").append(softAPMaxConnection)
                    .append("\nSoftAP connection count: ").append(softAPConnectionCount);
        }
        return info.toString();
    }
}
