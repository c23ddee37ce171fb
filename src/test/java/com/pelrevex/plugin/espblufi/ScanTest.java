/*
 * Tests the module's BLE scan through the host with the kitchen board placed. Each test adds
 * devices, scripts permission answers and Bluetooth state, starts scanBT and lets time pass with
 * wait. It then matches the printed sequence. The sequence runs: permission prompt, onStart,
 * interim lists, onStop, and a final list delivered through invoke.
 */
package com.pelrevex.plugin.espblufi;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ScanTest extends HostTest {

    /**
     * A second board with a weaker signal than the kitchen board (-75 against -48).
     */
    private static final String GARAGE = "device {\"name\": \"BLUFI_garage\", \"mac\": \"24:0A:C4:00:00:02\", \"rssi\": -75}";
    /**
     * A device whose name lacks "BLUFI", used to test the filter. It has the strongest signal.
     */
    private static final String HEADPHONES = "device {\"name\": \"Headphones\", \"mac\": \"00:11:22:33:44:55\", \"rssi\": -30}";
    private static final String BOARDS = "\\[\\{\"mac\":\"24:0A:C4:00:00:01\",\"name\":\"BLUFI_kitchen\",\"rssi\":-48},"
            + "\\{\"mac\":\"24:0A:C4:00:00:02\",\"name\":\"BLUFI_garage\",\"rssi\":-75}]";

    @Test
    public void scanListsFilteredBoardsStrongestFirstThenStops() throws Exception {
        // The scan times out after 1500 ms, well within the 2500 ms wait. The headphones are
        // filtered out, and the list is sorted by RSSI: kitchen at -48, then garage at -75.
        String output = run(GARAGE, HEADPHONES, "scanBT {\"timeOut\": 1500, \"BlufiFilter\": \"BLUFI\"}", "wait 2500");
        assertMatches("permission prompt .* allowed\n"
                + "scanBT keepAlive \\{\"msg\":\"onStart\",\"ok\":true}\n"
                + "scanBT keepAlive \\{\"data\":" + BOARDS + ",\"msg\":\"蓝牙列表\",\"ok\":true}\n"
                + "scanBT invoke \\{\"msg\":\"onStop\",\"ok\":true}\n"
                + "scanBT invoke \\{\"data\":" + BOARDS + ",\"msg\":\"蓝牙列表\",\"ok\":true}", output);
    }

    @Test
    public void scanWithoutFilterOrTimeOutListsEveryDeviceForFourSeconds() throws Exception {
        // Without timeOut, the scan is still running at 3.5 s and has stopped by 5.5 s.
        // Unfiltered, the headphones at -30 lead the list.
        String output = run(HEADPHONES, "scanBT {}", "wait 3500");
        assertFalse(output, output.contains("onStop"));
        output = run("wait 2000");
        assertMatches(".*scanBT invoke \\{\"data\":\\[\\{\"mac\":\"00:11:22:33:44:55\",\"name\":\"Headphones\",\"rssi\":-30},"
                + "\\{\"mac\":\"24:0A:C4:00:00:01\".*", output);
    }

    @Test
    public void deniedPermissionAnswersTheParkedScan() throws Exception {
        // A full deny and an allow of only the two location permissions both end in refusal. So
        // the prompt asks for more than those two, and only allowing everything starts the scan.
        String output = run("permission deny", "scanBT {\"timeOut\": 1500}",
                "permission allow ACCESS_COARSE_LOCATION ACCESS_FINE_LOCATION", "scanBT {\"timeOut\": 1500}",
                "permission allow", "scanBT {\"timeOut\": 1500}");
        assertMatches("(permission prompt [^\n]*\n"
                + "scanBT invoke \\{\"msg\":\"要获取蓝牙设备列表，需要先同意定位权限！\",\"ok\":false}\n){2}"
                + "permission prompt .* allowed\n"
                + "scanBT keepAlive \\{\"msg\":\"onStart\",\"ok\":true}", output);
    }

    @Test
    public void scanIsRefusedWhileBluetoothIsOff() throws Exception {
        assertMatches(".*scanBT invoke \\{\"msg\":\"蓝牙不可用\",\"ok\":false}",
                run("bluetooth off", "scanBT {\"timeOut\": 1500}"));
    }

    @Test
    public void scanEndedWhileBluetoothWasOffDoesNotBlockTheNext() throws Exception {
        // A 20 ms scan ends while Bluetooth is off. The next scan must still start normally.
        run("scanBT {\"timeOut\": 20}", "bluetooth off", "wait 1200", "bluetooth on");
        assertEquals("scanBT keepAlive {\"msg\":\"onStart\",\"ok\":true}", run("scanBT {\"timeOut\": 1500}"));
    }

    @Test
    public void stopScanStopsARunningScanOnly() throws Exception {
        // The second stopScan comes after the scan has ended, so it is refused.
        String output = run("scanBT {\"timeOut\": 10000}", "wait 1200", "stopScan", "wait 200", "stopScan");
        // The scan thread's final list and stopScan's answer may come in either order.
        assertMatches(".*onStart.*\n"
                + "scanBT invoke \\{\"msg\":\"onStop\",\"ok\":true}\n"
                + "(?=.*stopScan invoke \\{\"msg\":\"调用成功\",\"ok\":true}\n)"
                + ".*scanBT invoke \\{\"data\":\\[\\{\"mac\":\"24:0A:C4:00:00:01\".*\n"
                + "stopScan invoke \\{\"msg\":\"未在扫描，不允许此操作\",\"ok\":false}", output);
    }

    @Test
    public void activityDestroyStopsARunningScan() throws Exception {
        // Destroying the page ends the scan like stopScan does. Stopping the scan must not be
        // reported as a scan failure.
        String output = run("scanBT {\"timeOut\": 10000}", "wait 1200", "onActivityDestroy", "wait 200", "stopScan");
        assertMatches(".*蓝牙列表.*\nscanBT invoke \\{\"msg\":\"onStop\",\"ok\":true}\n"
                + "scanBT invoke \\{\"data\":.*\n"
                + "stopScan invoke \\{\"msg\":\"未在扫描，不允许此操作\",\"ok\":false}", output);
        assertFalse(output.contains("onScanFailed"));
    }
}
