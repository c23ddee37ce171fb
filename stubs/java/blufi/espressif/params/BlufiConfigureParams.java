/*
 * Holds the op mode and the station and SoftAP settings of one configure request, through plain
 * getters and setters that check nothing.
 */
package blufi.espressif.params;

/**
 * Part of the stand-in for the BluFi client library (no registry serves it): what
 * {@code BlufiClient.configure} sends to the device.
 */
public class BlufiConfigureParams {

    private int opMode;
    private byte[] staSSIDBytes;
    private String staPassword;
    private String softAPSSID;
    private String softAPPassword;
    private int softAPChannel;
    private int softAPMaxConnection;
    private int softAPSecurity;

    public int getOpMode() {
        return opMode;
    }

    public void setOpMode(int opMode) {
        this.opMode = opMode;
    }

    public byte[] getStaSSIDBytes() {
        return staSSIDBytes;
    }

    public void setStaSSIDBytes(byte[] staSSIDBytes) {
        this.staSSIDBytes = staSSIDBytes;
    }

    public String getStaPassword() {
        return staPassword;
    }

    public void setStaPassword(String staPassword) {
        this.staPassword = staPassword;
    }

    public String getSoftAPSSID() {
        return softAPSSID;
    }

    public void setSoftAPSSID(String softAPSSID) {
        this.softAPSSID = softAPSSID;
    }

    public String getSoftAPPassword() {
        return softAPPassword;
    }

    public void setSoftAPPAssword(String softAPPassword) {
        this.softAPPassword = softAPPassword;
    }

    public int getSoftAPChannel() {
        return softAPChannel;
    }

    public void setSoftAPChannel(int softAPChannel) {
        this.softAPChannel = softAPChannel;
    }

    public int getSoftAPMaxConnection() {
        return softAPMaxConnection;
    }

    public void setSoftAPMaxConnection(int softAPMaxConnection) {
        this.softAPMaxConnection = softAPMaxConnection;
    }

    public int getSoftAPSecurity() {
        return softAPSecurity;
    }

    public void setSoftAPSecurity(int softAPSecurity) {
        this.softAPSecurity = softAPSecurity;
    }
}
