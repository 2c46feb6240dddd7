/*
 * Goes through the wireless settings screens against a default Python unit, whose hardware hides
 * the tiny current entry, and checks each form's input checks and the command it sends. Text
 * fields are sent as their bytes, so hex turns the typed strings into the payload hex that the
 * unit prints, with \0 after each field where a form sends several. open, back and submit share
 * the activity field. Every screen is entered from the wireless settings list and left through the
 * system button.
 */
package com.cylenor.voltbot;

import static com.cylenor.voltbot.Unit.click;
import static com.cylenor.voltbot.Unit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WirelessSettingsTest {
    private MainActivity activity;

    /**
     * Takes the title as text, because these titles are compared as literal strings.
     */
    private void open(int button, int view, String title) throws InterruptedException {
        click(activity, button);
        assertNotNull(activity.findViewById(view));
        assertEquals(title, activity.topLabel.getText().toString());
    }

    private void back() throws InterruptedException {
        click(activity, R.id.btn_system);
        assertEquals(activity.getString(R.string.wireless_setting), activity.topLabel.getText().toString());
    }

    private void submit() throws InterruptedException {
        click(activity, R.id.btn_ip_domain_submit);
    }

    /**
     * Uses the platform default charset; for ASCII input, "ab" becomes "6162".
     */
    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes()) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    // Wireless settings (and the system menu: hardware 0x80c0 hides tiny current): 51, 52, 53, 54 and 4a sent, join network shows the b8 IP.
    @Test
    public void wirelessSettingsSendTheirCommands() throws Exception {
        try (Unit unit = new Unit()) {
            activity = unit.startApp();
            click(activity, R.id.btn_system);
            assertEquals(View.GONE, activity.findViewById(R.id.btn_suppress_setting).getVisibility());
            open(R.id.btn_wireless_setting, R.id.btn_wireless_setting_rf_power, activity.getString(R.string.wireless_setting));

            open(R.id.btn_wireless_setting_ssid, R.id.ext_password1, "Change Password on the WiFi of VoltBot");
            type(activity, R.id.ext_password1, "secret12");
            type(activity, R.id.ext_password2, "secret13");
            submit();
            // Mismatched passwords only produce a toast; the 51 line later carries secret12.
            assertEquals("Error: different passwords input.", ShadowToast.getTextOfLatestToast());
            type(activity, R.id.ext_password2, "secret12");
            submit();
            unit.waitForLine("51 " + hex("secret12") + " .*");
            back();

            open(R.id.btn_wireless_setting_lan_ip, R.id.ext_ip, "Change IP Segment");
            type(activity, R.id.ext_ip, "192.168.5.2");
            submit();
            assertEquals("Error: not a valid ip address tailing with .1", ShadowToast.getTextOfLatestToast());
            type(activity, R.id.ext_ip, "192.168.5.1");
            submit();
            unit.waitForLine("52 " + hex("192.168.5.1") + " .*");
            back();

            open(R.id.btn_wireless_setting_static_ip, R.id.cb_static, "Set Static IP");
            // With the static box unchecked, the address fields are hidden and submit sends an
            // all-zero payload, which the unit reports as DHCP.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.ext_ip).getVisibility());
            submit();
            unit.waitForLine("53 00000000 .*DHCP.*");
            click(activity, R.id.cb_static);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ext_ip).getVisibility());
            type(activity, R.id.ext_ip, "192.168.4.20");
            type(activity, R.id.ext_netmask, "255.255.255.0");
            type(activity, R.id.ext_gateway, "192.168.4.1");
            submit();
            // Three fields, each ended by a NUL byte, make up the 53 payload.
            unit.waitForLine("53 " + hex("192.168.4.20\0" + "255.255.255.0\0" + "192.168.4.1\0") + " .*");
            back();

            open(R.id.btn_wireless_setting_join_a_network, R.id.ext_ssid, "Join an AP");
            TextView result = activity.findViewById(R.id.txt_result);
            // The screen polls with b8 and shows Not Valid before any network has been joined.
            Unit.waitFor("the first b8 poll", 10000, () -> result.getText().toString().equals("VoltBot IP: Not Valid"));
            type(activity, R.id.ext_ssid, "lab");
            type(activity, R.id.ext_password, "pw123456");
            submit();
            unit.waitForLine("54 " + hex("lab\0" + "pw123456\0") + " .*IP now 192.168.4.20");
            Unit.waitFor("the b8 IP", 10000, () -> result.getText().toString().equals("VoltBot IP: 192.168.4.20"));
            back();

            open(R.id.btn_wireless_setting_rf_power, R.id.sb_rfpower, "Set RF Power");
            ((SeekBar) activity.findViewById(R.id.sb_rfpower)).setProgress(20);
            click(activity, R.id.btn_confirm);
            assertEquals("Setting RF power", ShadowToast.getTextOfLatestToast());
            // Progress 20 is 0x14, which appears as the first payload byte.
            unit.waitForLine("4a 14000000 .*");
        }
    }
}
