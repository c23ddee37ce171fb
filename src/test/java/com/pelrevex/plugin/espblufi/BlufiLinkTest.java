/*
 * Drives the module's BluFi calls against the simulated board that HostTest places, and checks
 * every callback line the module prints. Most tests run CONNECT first, then send requests and
 * match the answers, either exactly or as regexes through assertMatches. Events of the link itself
 * arrive on connect's keep-alive callback: disconnection, echoed custom data and board errors.
 * Each request answers on its own callback. Some tests use Robolectric's shadow of the latest GATT
 * link to check that it closed, to read the bytes last written or to make writes fail.
 */
package com.pelrevex.plugin.espblufi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlufiLinkTest extends HostTest {

    /**
     * Script line that connects to the board HostTest placed.
     */
    private static final String CONNECT = "connect {\"mac\": \"" + BOARD + "\"}";
    /**
     * These two are regex forms for assertMatches. Only the opening brace needs escaping, because
     * a lone closing brace is literal in Java regex.
     */
    private static final String NOT_CONNECTED = "\\{\"msg\":\"未连接，不允许此操作\",\"ok\":false}";
    private static final String BUSY = "\\{\"msg\":\"等待设备响应中，不允许此操作\",\"ok\":false}";

    /**
     * Each connect adds a BluetoothGatt to the shadow device's list, so the last entry is the link
     * from the most recent connect.
     */
    private BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOARD)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void connectReportsEachStepOfTheLink() throws Exception {
        // The link reports five stages in this order on connect's keep-alive callback, ending with
        // an MTU of 512.
        assertMatches("connect keepAlive .*\"msg\":\"didConnect\".*\n"
                + "connect keepAlive .*\"msg\":\"onServicesDiscovered\".*\n"
                + "connect keepAlive .*\"msg\":\"onDescriptorWrite\".*\n"
                + "connect keepAlive .*Discover service and characteristics success.*\"msg\":\"onGattPrepared\",\"ok\":true}\n"
                + "connect keepAlive .*\"mtu\":512.*\"msg\":\"onMtuChanged\".*", run(CONNECT));
    }

    @Test
    public void connectRefusesBadInputAndASecondLink() throws Exception {
        assertEquals("connect invoke {\"msg\":\"JSON参数不能为空\",\"ok\":false}", run("connect {}"));
        assertEquals("connect invoke {\"msg\":\"mac参数不能为空\",\"ok\":false}", run("connect {\"mac\": \"\"}"));
        // A malformed MAC is refused with the offending value in data, unlike the empty cases
        // above.
        assertMatches("connect invoke \\{\"data\":\".*\",\"msg\":\"mac参数错误\",\"ok\":false}", run("connect {\"mac\": \"24:0A\"}"));
        run(CONNECT);
        // While the first link stands, a second connect is refused and the board is not contacted.
        assertEquals("connect invoke {\"msg\":\"连接中，不允许此操作\",\"ok\":false}", run(CONNECT));
    }

    @Test
    public void activityDestroyClosesTheLink() throws Exception {
        // The host's own @After also destroys the page; here the test checks that the shadow GATT
        // was closed.
        run(CONNECT, "onActivityDestroy");
        assertTrue(shadowOf(gatt()).isClosed());
    }

    @Test
    public void requestsAreRefusedWithoutALink() throws Exception {
        // configure is given valid parameters, so each refusal here comes from the missing link.
        // Every call answers once through invoke.
        assertMatches("negotiateSecurity invoke " + NOT_CONNECTED + "\nrequestDeviceStatus invoke " + NOT_CONNECTED
                        + "\nrequestDeviceVersion invoke " + NOT_CONNECTED + "\nrequestDeviceWifiScan invoke " + NOT_CONNECTED
                        + "\nconfigure invoke " + NOT_CONNECTED + "\npostCustomData invoke " + NOT_CONNECTED
                        + "\ndisconnectGatt invoke " + NOT_CONNECTED,
                run("negotiateSecurity", "requestDeviceStatus", "requestDeviceVersion", "requestDeviceWifiScan",
                        "configure {\"deviceMode\": 1, \"ssid\": \"Home\"}", "postCustomData \"hi\"", "disconnectGatt"));
    }

    @Test
    public void disconnectGattLetsTheBoardCloseTheLink() throws Exception {
        run(CONNECT);
        // The board queues its close until the phone's write has completed. So status 19 (peer
        // closed) reaches connect's callback before disconnectGatt's own success answer.
        assertMatches("connect keepAlive .*status=19.*\"msg\":\"didDisconnect\".*\n"
                + "disconnectGatt invoke \\{\"msg\":\"已断开连接\",\"ok\":true}", run("disconnectGatt"));
        // After the board-side close, the module treats the link as gone.
        assertMatches("requestDeviceVersion invoke " + NOT_CONNECTED, run("requestDeviceVersion"));
        // A fresh connect after that runs the whole link sequence again.
        assertMatches(".*didConnect.*onMtuChanged.*", run(CONNECT));
    }

    @Test
    public void negotiatedSecurityEncryptsDataFramesAndKeepsTheAnswers() throws Exception {
        // configure first gives the board a station state, so the status answer has content worth
        // comparing.
        run(CONNECT, "configure {\"deviceMode\": 1, \"ssid\": \"Home\", \"password\": \"secret123\"}");
        String[] requests = {"requestDeviceStatus", "requestDeviceVersion", "requestDeviceWifiScan", "postCustomData \"plain words\""};
        String plain = run(requests);
        assertEquals("negotiateSecurity keepAlive {\"data\":{\"message\":\"Negotiate security complete\",\"status\":0},"
                + "\"msg\":\"onNegotiateSecurityResult\",\"ok\":true}", run("negotiateSecurity"));
        // After negotiation, the same requests must give byte-for-byte the same answers as before,
        // so decryption is transparent to JS.
        assertEquals(plain, run(requests));
        byte[] written = shadowOf(gatt()).getLatestWrittenBytes();
        // Byte 1 of a BluFi frame is its frame-control byte. Its two low bits mark the frame as
        // encrypted and checksummed.
        assertEquals(0x03, written[1] & 0x03);
        // ISO-8859-1 maps each byte to one char, so contains() here searches the raw bytes for the
        // plaintext.
        assertFalse(new String(written, StandardCharsets.ISO_8859_1).contains("plain words"));
    }

    @Test
    public void configureConnectsTheBoardOnlyWithTheRightPassword() throws Exception {
        run(CONNECT);
        // The post itself succeeds even with a wrong password. Only the next status shows that the
        // board did not join the network.
        assertEquals("configure keepAlive {\"data\":{\"message\":\"Post configure params complete\",\"status\":0},"
                + "\"msg\":\"onPostConfigureParams\",\"ok\":true}", run("configure {\"deviceMode\": 1, \"ssid\": \"Home\", \"password\": \"wrong\"}"));
        assertMatches(".*\"staConnected\":false,\"staSSID\":\"Home\".*", run("requestDeviceStatus"));
        // Home with secret123 is the network HostTest gave the board, so this configure makes
        // staConnected true.
        run("configure {\"deviceMode\": 1, \"ssid\": \"Home\", \"password\": \"secret123\"}");
        assertMatches(".*\"staConnected\":true,\"staSSID\":\"Home\".*", run("requestDeviceStatus"));
    }

    @Test
    public void configureChecksItsParameters() throws Exception {
        run(CONNECT);
        // An empty object lacks deviceMode and is refused as a whole. Mode 3 checks the station
        // SSID, and mode 2 checks the SoftAP SSID.
        assertEquals("configure invoke {\"msg\":\"参数错误\",\"ok\":false}", run("configure {}"));
        assertEquals("configure invoke {\"msg\":\"ssid不能为空\",\"ok\":false}", run("configure {\"deviceMode\": 3, \"ssid\": \"\"}"));
        assertEquals("configure invoke {\"msg\":\"ap_ssid不能为空\",\"ok\":false}", run("configure {\"deviceMode\": 2}"));
        // Security values 1 to 4 each demand at least eight password characters. Value 0 (open)
        // accepts the six-character password, as the next assert shows.
        for (int security = 1; security <= 4; security++) {
            assertEquals("configure invoke {\"msg\":\"密码不能小于8位\",\"ok\":false}",
                    run("configure {\"deviceMode\": 2, \"ap_ssid\": \"esp\", \"ap_password\": \"short1\", \"security\": " + security + "}"));
        }
        assertMatches(".*onPostConfigureParams.*", run("configure {\"deviceMode\": 2, \"ap_ssid\": \"esp\", \"ap_password\": \"short1\", \"security\": 0}"));
    }

    @Test
    public void configureExHandsTheNextStatusToItsStatusCallbackOnce() throws Exception {
        run(CONNECT);
        // configureEx takes two callbacks. The first gets the posting progress, and the second is
        // named configureEx#2 by the host.
        assertMatches("configureEx keepAlive .*\"msg\":\"onPostConfigureParams\",\"ok\":true}",
                run("configureEx {\"deviceMode\": 2, \"ap_ssid\": \"esp-ap\", \"ap_password\": \"password8\", \"security\": 3, \"channel\": 6, \"maxConnection\": 4}"));
        String status = "\\{\"data\":\\{\"response\":\\{\"softAPMaxConnection\":4,\"softAPChannel\":6,"
                + "\"softAPConnectionCount\":0,\"softAPSecurity\":3,\"softAPSSID\":\"esp-ap\",\"opMode\":2}.*";
        // The status that follows is delivered to both requestDeviceStatus and, once, to
        // configureEx's second callback. The next status must no longer reach it.
        assertMatches("requestDeviceStatus keepAlive " + status + "\nconfigureEx#2 invoke " + status, run("requestDeviceStatus"));
        assertFalse(run("requestDeviceStatus").contains("configureEx"));
    }

    @Test
    public void requestDeviceStatusReportsTheOpMode() throws Exception {
        run(CONNECT);
        // A freshly placed board has op mode 0, so the status contains only opMode.
        assertMatches("requestDeviceStatus keepAlive \\{\"data\":\\{\"response\":\\{\"opMode\":0},.*\"ok\":true}", run("requestDeviceStatus"));
    }

    @Test
    public void requestDeviceVersionReportsTheBoardVersion() throws Exception {
        run(CONNECT);
        assertEquals("requestDeviceVersion keepAlive {\"data\":{\"device version\":\"1.3\",\"message\":\"Receive device version: 1.3\","
                + "\"status\":0},\"msg\":\"onDeviceVersionResponse\",\"ok\":true}", run("requestDeviceVersion"));
    }

    @Test
    public void requestDeviceWifiScanListsTheNetworksTheBoardSees() throws Exception {
        run(CONNECT);
        // The only network the board sees is HostTest's Home at -52 dBm.
        assertEquals("requestDeviceWifiScan keepAlive {\"data\":{\"message\":\"Receive device scan result\",\"results\":"
                + "[{\"rssi\":-52,\"ssid\":\"Home\"}],\"status\":0},\"msg\":\"onDeviceScanResult\",\"ok\":true}", run("requestDeviceWifiScan"));
    }

    @Test
    public void customDataGoesOutAndTheBoardsEchoComesBackOnConnectsCallback() throws Exception {
        run(CONNECT);
        // Each post gets its own completion callback, and the board's echo arrives afterwards on
        // connect's callback. postHexStr accepts mixed case, and the echo is printed in upper
        // case. postBytes [1, 256, -1] is narrowed to bytes, giving 01 00 FF.
        assertMatches("postCustomData keepAlive .*Post data hi complete.*\n"
                + "connect keepAlive .*\"string\":\"hi\",\"hex\":\"6869\".*\"msg\":\"onReceiveCustomData\",\"ok\":true}\n"
                + "postHexStr keepAlive .*Post data Hello complete.*\n"
                + "connect keepAlive .*\"hex\":\"48656C6C6F\".*onReceiveCustomData.*\n"
                + "postBytes keepAlive .*onPostCustomDataResult.*\n"
                + "connect keepAlive .*\"hex\":\"0100FF\".*onReceiveCustomData.*",
                run("postCustomData \"hi\"", "postHexStr \"48656c6C6F\"", "postBytes [1, 256, -1]"));
    }

    @Test
    public void emptyOrBadCustomDataIsRefused() throws Exception {
        run(CONNECT);
        assertEquals("postCustomData invoke {\"msg\":\"发送内容不能为空\",\"ok\":false}", run("postCustomData \"\""));
        assertEquals("postHexStr invoke {\"msg\":\"发送内容不能为空\",\"ok\":false}", run("postHexStr \"\""));
        // "0G12" contains a non-hex character and "123" has odd length. Both make the conversion
        // return null and get the same refusal.
        assertEquals("postHexStr invoke {\"msg\":\"hex字符串转换后为空\",\"ok\":false}", run("postHexStr \"0G12\""));
        assertEquals("postHexStr invoke {\"msg\":\"hex字符串转换后为空\",\"ok\":false}", run("postHexStr \"123\""));
        assertEquals("postBytes invoke {\"msg\":\"数据不能为空\",\"ok\":false}", run("postBytes []"));
    }

    @Test
    public void longCustomDataIsSentAndEchoedInFragments() throws Exception {
        StringBuilder text = new StringBuilder();
        // Appends "0 1 2 …" until the text reaches at least 700 characters.
        for (int i = 0; text.length() < 700; i++) {
            text.append(i).append(' ');
        }
        // Negotiating first makes the long text go out and come back encrypted as well as
        // fragmented.
        run(CONNECT, "negotiateSecurity");
        String output = run("postCustomData \"" + text + "\"");
        // A frame holds at most 255 data bytes, so both ways the text went in fragments.
        assertTrue(output, output.contains("\"string\":\"" + text + "\""));
    }

    @Test
    public void aRequestWaitingForTheBoardBlocksTheSameRequest() throws Exception {
        run(CONNECT);
        // With every write failing, no request ever completes. The second identical request is
        // refused as busy, and the first prints nothing, since the whole output must equal that
        // one line.
        shadowOf(gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertMatches("requestDeviceVersion invoke " + BUSY, run("requestDeviceVersion", "requestDeviceVersion"));
        assertMatches("negotiateSecurity invoke " + BUSY, run("negotiateSecurity", "negotiateSecurity"));
        assertMatches("requestDeviceWifiScan invoke " + BUSY, run("requestDeviceWifiScan", "requestDeviceWifiScan"));
    }

    @Test
    public void theBoardReportsAnOpModeItCannotTake() throws Exception {
        run(CONNECT);
        // The module passes mode 5 through; the board rejects it with error 9, reported as onError
        // on connect's callback.
        assertMatches(".*connect keepAlive \\{\"data\":\\{\"errCode\":9,\"message\":\"Receive error code 9\"},\"msg\":\"onError\",\"ok\":false}.*",
                run("configure {\"deviceMode\": 5}"));
    }
}
