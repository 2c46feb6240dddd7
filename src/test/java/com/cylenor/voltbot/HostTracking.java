/*
 * Needs the host.tracking system property set to the IPv4 address of a wlan0 interface, and first
 * checks that loopback and wlan0 are the only IPv4 interfaces. It then starts one unit on its
 * default port and a second one on that address at port 3358 reporting hardware 0x8080, and opens
 * the wireless screen, which must first target the loopback unit. Pressing the host button must
 * turn host tracking on, store "false" under User_Defined_IPDomain, and move the target to the
 * second unit.
 */
package com.cylenor.voltbot;

import static org.junit.Assert.assertEquals;

import com.cylenor.voltbot.activity.WirelessActivity;
import com.cylenor.voltrobot.R;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HostTracking {
    // Host tracking finds the unit on wlan0, inside the namespace of src/test/netns/host-tracking.sh only.
    @Test
    public void hostTrackingFindsTheUnitOnWlan() throws Exception {
        String address = System.getProperty("host.tracking");
        // Each IPv4 address becomes "address@interface", and the list is sorted to give a fixed
        // order for the comparison.
        List<String> addresses = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(i -> Collections.list(i.getInetAddresses()).stream()
                        .filter(a -> a instanceof Inet4Address).map(a -> a.getHostAddress() + "@" + i.getName()))
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("127.0.0.1@lo", address + "@wlan0"), addresses);
        try (Unit unit = new Unit(); Unit tracked = new Unit("--host", address, "--port", "3358", "--hardware", "0x8080")) {
            WirelessActivity activity = WirelessScreenTest.openWireless(unit).get();
            WirelessScreenTest.waitForTarget(activity, "127.0.0.1:" + unit.port);
            // The unit on loopback is expected to report 80c0 before host tracking is switched on.
            WirelessScreenTest.waitForUnit(activity, "80c0");
            activity.findViewById(R.id.btn_wifi_host).performClick();
            assertEquals(activity.getString(R.string.host_tracking_on), ShadowToast.getTextOfLatestToast());
            assertEquals("false", activity.getSharedPreferences("wifi_config", 0).getString("User_Defined_IPDomain", ""));
            // The new target is the tracked unit's address and port, and it must report the 8080
            // given by --hardware.
            WirelessScreenTest.waitForTarget(activity, address + ":3358");
            WirelessScreenTest.waitForUnit(activity, "8080");
        }
    }
}
