package blufi.espressif.response;

/**
 * Part of the stand-in for the BluFi client library (no registry serves it): one network of the
 * device's Wi-Fi scan.
 */
public class BlufiScanResult {

    private final String ssid;
    private final int rssi;

    public BlufiScanResult(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        return rssi;
    }
}
