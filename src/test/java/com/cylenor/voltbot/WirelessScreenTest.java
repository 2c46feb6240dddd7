/*
 * Opens the wireless screen from the main screen the way Android would, and checks what it shows
 * about a default Python unit: the address it looks for, the connected state and the version text.
 * openWireless does the switch by hand, because Robolectric only records startActivity. It pauses
 * MainActivity before the new activity is set up and stops it afterwards, so both activities share
 * the one service. The test then checks pause and resume, the help link, and the IP/domain form
 * that saves a new target.
 */
package com.cylenor.voltbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.activity.WirelessActivity;
import com.cylenor.voltrobot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WirelessScreenTest {
    /**
     * The hardware code fills %s, so "80c0" gives Hardware Version:000080c0.
     */
    static final String VERSIONS = "Firmware Version:00010000\nHardware Version:0000%s\nSerial Number:000000010000000200000003\n";

    static ActivityController<WirelessActivity> openWireless(Unit unit) throws InterruptedException {
        ActivityController<MainActivity> main = RunMain.launch("127.0.0.1", unit.port);
        Unit.waitFor("the connection", 20000, () -> main.get().service != null && main.get().service.isConnected());
        main.get().findViewById(R.id.btn_bluetooth).performClick();
        // Robolectric records the started intent instead of launching it, so the test builds the
        // activity from that intent.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WirelessActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        ActivityController<WirelessActivity> wireless = Robolectric.buildActivity(WirelessActivity.class, intent).setup();
        main.stop();
        // WirelessActivity binds on its own, so its service field is set only later.
        Unit.waitFor("the binding", 5000, () -> wireless.get().service != null);
        return wireless;
    }

    static void waitForTarget(WirelessActivity activity, String target) throws InterruptedException {
        TextView targetText = activity.findViewById(R.id.txt_wifi_target);
        // The text must equal the whole two-line message, exactly as the app spells it.
        Unit.waitFor("the target " + target, 15000, () ->
                targetText.getText().toString().equals("Looking for VoltBot at this IP adddress:\n" + target));
    }

    static void waitForUnit(WirelessActivity activity, String hardware) throws InterruptedException {
        TextView stateText = activity.findViewById(R.id.txt_state);
        TextView infoText = activity.findViewById(R.id.txt_voltbot_info);
        Unit.waitFor("the connected unit " + hardware, 15000, () ->
                stateText.getText().toString().equals(activity.getString(R.string.connected))
                        && infoText.getText().toString().equals(String.format(VERSIONS, hardware)));
    }

    // The wireless screen shows target, state and versions; help opens the documents; IP/domain saves and applies the target.
    @Test
    public void wirelessScreenShowsUnitAndAppliesTarget() throws Exception {
        try (Unit unit = new Unit()) {
            ActivityController<WirelessActivity> wireless = openWireless(unit);
            WirelessActivity activity = wireless.get();
            assertEquals(activity.getString(R.string.wireless), activity.topLabel.getText().toString());
            waitForTarget(activity, "127.0.0.1:" + unit.port);
            // A unit started with no options reports hardware 80c0.
            waitForUnit(activity, "80c0");
            wireless.pause().resume();
            RunMain.idle(300);
            // After pause and resume, the content fragment must hold one child, not a second copy.
            assertEquals("info screens after a pause", 1, activity.getFragmentManager().findFragmentById(R.id.content)
                    .getChildFragmentManager().getFragments().size());

            activity.findViewById(R.id.btn_wifi_help).performClick();
            Intent help = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, help.getAction());
            assertTrue(help.getDataString().endsWith("/voltbot/documents/"));

            activity.findViewById(R.id.btn_ip_domain).performClick();
            RunMain.idle(300);
            assertEquals(activity.getString(R.string.back), activity.systemButton.getText().toString());
            ((EditText) activity.findViewById(R.id.ext_ipdomain)).setText("127.0.0.1");
            activity.findViewById(R.id.btn_ip_domain_submit).performClick();
            assertEquals("Setting 127.0.0.1:3358 as target to VoltBot.", ShadowToast.getTextOfLatestToast());
            SharedPreferences settings = activity.getSharedPreferences("wifi_config", 0);
            assertEquals("true", settings.getString("User_Defined_IPDomain", ""));
            assertEquals("127.0.0.1", settings.getString("User_IP", ""));
            assertEquals("3358", settings.getString("User_Port", ""));
            RunMain.idle(300);
            // After submit, the system button changes from back to end.
            assertEquals(activity.getString(R.string.end), activity.systemButton.getText().toString());
            waitForTarget(activity, "127.0.0.1:3358");
        }
    }
}
