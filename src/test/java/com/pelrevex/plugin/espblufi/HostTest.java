/*
 * Sets up each test: starts the example host page, turns Bluetooth on and places the kitchen
 * board, which sees the Home network. run() returns only the callback and prompt lines produced by
 * the lines it was given.
 */
package com.pelrevex.plugin.espblufi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import example.EspBlufiExample;

import static org.junit.Assert.assertTrue;

/**
 * Runs the module through the example's host, with Bluetooth on and one BluFi board placed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    static final String BOARD = "24:0A:C4:00:00:01";

    final EspBlufiExample host = new EspBlufiExample();

    @Before
    public void startHost() throws Exception {
        host.start();
        run("bluetooth on",
                "device {\"name\": \"BLUFI_kitchen\", \"mac\": \"" + BOARD + "\", \"rssi\": -48, \"networks\": "
                        + "[{\"ssid\": \"Home\", \"password\": \"secret123\", \"rssi\": -52}]}");
    }

    @After
    public void destroyPage() throws Exception {
        // Destroying the page after each test ends any scan or link the test left running.
        host.run("onActivityDestroy");
    }

    /** Runs script lines and returns what the module answered, one callback a line. */
    String run(String... lines) throws Exception {
        // Marks where this call's output begins, so that earlier lines are not returned.
        int start = host.printed.size();
        for (String line : lines) {
            host.run(line);
        }
        List<String> answers = new ArrayList<>();
        // Copies the slice first, because scan threads may add to printed while it is read. Lines
        // starting with "> " are the host echoing the script, and they are dropped.
        for (String line : new ArrayList<>(host.printed.subList(start, host.printed.size()))) {
            if (!line.startsWith("> ")) {
                answers.add(line);
            }
        }
        return String.join("\n", answers);
    }

    static void assertMatches(String regex, String output) {
        // (?s) lets . span line breaks, so one regex can match several callback lines.
        assertTrue(output, output.matches("(?s)" + regex));
    }
}
