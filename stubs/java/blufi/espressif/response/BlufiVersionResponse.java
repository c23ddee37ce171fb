package blufi.espressif.response;

/**
 * Part of the stand-in for the BluFi client library (no registry serves it): the device's BluFi
 * version.
 */
public class BlufiVersionResponse {

    private final int major;
    private final int minor;

    public BlufiVersionResponse(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public String getVersionString() {
        return major + "." + minor;
    }
}
