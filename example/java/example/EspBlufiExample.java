package example;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import simulated.Esp32Device;

import static org.robolectric.Shadows.shadowOf;

/**
 * The uni-app host's part, on a Robolectric page: loads the module that the plugin registration
 * names, answers its permission prompts, and runs a script of lines
 * <pre>
 * method json-argument          calls the module's @UniJSMethod (or onActivityDestroy) by name
 * device {"name", "mac", "rssi", "networks": [{"ssid", "password", "rssi"}]}   places a simulated ESP32
 * bluetooth on|off
 * permission allow|deny [NAME...]   the answer to the next permission prompts ("allow NAME..." allows those only)
 * wait N                        N milliseconds
 * </pre>
 * printing every callback as JSON. Script: -Dscript=FILE, example/calls.txt by default.
 */
@RunWith(RobolectricTestRunner.class)
public class EspBlufiExample {

    /** Every line printed, callbacks as "name invoke|keepAlive JSON". */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private UniModule mModule;
    private Activity mActivity;
    /**
     * Every prompt is allowed until a "permission" line replaces this. The first word is allow or
     * deny, and any further words limit allowing to those names.
     */
    private String[] mPermissionAnswer = {"allow"};
    /**
     * The shadow keeps returning its last request after that request was answered, so this stops
     * the same prompt being answered again after every later call.
     */
    private ShadowActivity.PermissionsRequest mAnsweredRequest;

    @Test
    public void runScript() throws Exception {
        start();
        // Lines run in order on this thread. Callbacks from other threads print whenever they
        // come.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/calls.txt")))) {
            run(line);
        }
    }

    /** Opens a page and loads the module on it, as the host does. */
    public void start() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject registration;
        try (InputStream in = mActivity.getAssets().open("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Only the first plugin of the first native plugin entry is loaded.
        String className = registration.getJSONArray("nativePlugins").getJSONObject(0)
                .getJSONArray("plugins").getJSONObject(0).getString("class");
        mModule = (UniModule) Class.forName(className).getConstructor().newInstance();
        // Set before any script line runs, so every call works on this page.
        mModule.mUniSDKInstance = new UniSDKInstance(mActivity);
    }

    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        print("> " + line);
        // The line splits at the first run of blanks only, so the JSON argument may hold spaces:
        // "configure {"ssid": "My Home"}" gives "configure" and the whole JSON.
        String[] words = line.split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : null;
        switch (words[0]) {
            case "bluetooth":
                // Off stops LE scanning too, as on a phone where BLE scanning is not always available.
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled("on".equals(argument));
                break;
            case "permission":
                mPermissionAnswer = argument.split("\\s+");
                break;
            case "wait":
                // The page's clock (SystemClock) runs with real time while the host waits.
                for (long left = Long.parseLong(argument); left > 0; left -= 50) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                }
                break;
            case "device":
                JSONObject device = JSON.parseObject(argument);
                Esp32Device esp32 = new Esp32Device(device.getString("name"), device.getString("mac"), device.getIntValue("rssi"));
                JSONArray networks = device.getJSONArray("networks");
                // "networks" may be left out, and then the device sees no networks.
                for (int i = 0; networks != null && i < networks.size(); i++) {
                    JSONObject network = networks.getJSONObject(i);
                    esp32.addNetwork(network.getString("ssid"), network.getString("password"), network.getIntValue("rssi"));
                }
                esp32.place();
                break;
            default:
                call(words[0], argument);
                // Runs after every module call, so a prompt raised by the call is answered before
                // the next line.
                answerPermissionRequest();
        }
    }

    private void call(String name, String argument) throws Exception {
        for (Method method : mModule.getClass().getMethods()) {
            if (method.getName().equals(name)
                    && (method.isAnnotationPresent(UniJSMethod.class) || name.equals("onActivityDestroy"))) {
                Class<?>[] types = method.getParameterTypes();
                Object[] arguments = new Object[types.length];
                int callbacks = 0;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == UniJSCallback.class) {
                        // The first callback is named after the method and later ones get "#2",
                        // "#3". For example, configureEx's status callback prints as
                        // "configureEx#2".
                        arguments[i] = callback(++callbacks == 1 ? name : name + "#" + callbacks);
                    } else if (argument != null) {
                        arguments[i] = JSON.parseObject(argument, types[i]);
                    }
                }
                // The first method with the name is called, so overloads are not told apart.
                method.invoke(mModule, arguments);
                return;
            }
        }
        throw new IllegalArgumentException("The module has no method " + name);
    }

    private UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print(name + " invoke " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print(name + " keepAlive " + JSON.toJSONString(data));
            }
        };
    }

    /** Answers a new permission prompt of the page, then hands the result on to the module. */
    private void answerPermissionRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        if (request == null || request == mAnsweredRequest) {
            return;
        }
        mAnsweredRequest = request;
        boolean allow = "allow".equals(mPermissionAnswer[0]);
        // Names are given without a prefix, such as ACCESS_FINE_LOCATION, and are compared with
        // the part after the last '.'.
        List<String> only = Arrays.asList(mPermissionAnswer).subList(1, mPermissionAnswer.length);
        print("permission prompt " + Arrays.toString(request.requestedPermissions) + (allow ? " allowed" : " denied")
                + (only.isEmpty() ? "" : " only " + only));
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (allow && (only.isEmpty() || only.contains(permission.substring(permission.lastIndexOf('.') + 1)))) {
                // A granted permission keeps result 0, which is PERMISSION_GRANTED.
                shadowOf(mActivity.getApplication()).grantPermissions(permission);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        mModule.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * The list is synchronized because module callbacks, such as a scan thread's, may print while
     * the script runs.
     */
    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }
}
