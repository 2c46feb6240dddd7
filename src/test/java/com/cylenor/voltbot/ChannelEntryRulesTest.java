/*
 * Robolectric tests of how the channel pages check typed entries before anything is sent. Each
 * test builds a VoltBot_UDP_Service itself, sets its firstReply to choose the firmware the app
 * sees, and opens the ports screen. It then types into fields and taps confirm buttons. Refusals
 * are observed as toast texts. Where a page needs the unit's status, a ChannelStatusEvent is
 * posted straight on the EventBus in place of a reply from the unit.
 */
package com.cylenor.voltbot;

import static com.cylenor.voltbot.Unit.click;
import static com.cylenor.voltbot.Unit.type;
import static com.cylenor.voltbot.Unit.waitForText;
import static com.cylenor.voltbot.OnOffMenuTest.inSeconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.event.ChannelStatusEvent;
import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltrobot.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelEntryRulesTest {
    /**
     * Start of the refusal toasts; each check adds the range the current firmware allows.
     */
    private static final String VOLTS = "Out of range, please re-check voltage value within ";
    private static final String AMPS = "Out of range, please re-check current value within ";

    /**
     * Kept so closeActivity can tear down whatever activity the test started.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void closeActivity() {
        // Runs the lifecycle down in order after every test, so one test's activity does not
        // linger into the next.
        controller.pause().stop().destroy();
    }

    /**
     * Binds the service by hand: the shadow application returns this service's binder for
     * bindService to VoltBot_UDP_Service. MainActivity therefore talks to the instance whose
     * firstReply was set here.
     */
    private MainActivity start(String firstReply) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, VoltBot_UDP_Service.class);
        VoltBot_UDP_Service service = Robolectric.buildService(VoltBot_UDP_Service.class, intent).create().get();
        // The app reads firstReply as the firmware version, and that picks the pages and ranges;
        // for example, 00008080 gives the older pages with 2.5-12.5 V.
        service.firstReply = firstReply;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VoltBot_UDP_Service.class), service.onBind(intent));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // The binding reaches the activity after setup returns, so wait for service before any
        // tap.
        Unit.waitFor("the binding", 5000, () -> a.service != null);
        // Every test starts from the ports screen.
        click(a, R.id.btn_port);
        return a;
    }

    private static void confirmShows(MainActivity a, int button, String toast) throws InterruptedException {
        // Reset first, so a toast from an earlier tap cannot satisfy this check.
        ShadowToast.reset();
        click(a, button);
        assertTrue(toast, ShadowToast.showedToast(toast));
    }

    /**
     * Fills both fields before confirming, since the Voltage+Current page checks the pair.
     */
    private static void entry(MainActivity a, String volts, String amps, String toast) throws InterruptedException {
        type(a, R.id.etx_voltage, volts);
        type(a, R.id.etx_current, amps);
        confirmShows(a, R.id.btn_voltage_confirm, toast);
    }

    /**
     * Sets only index 1, Channel 2, with a 3.00 A limit, as a b6 reply would; the other channels
     * stay zero.
     */
    private static void post(int mode, int volts) {
        ChannelStatusEvent status = new ChannelStatusEvent();
        status.modes[1] = mode;
        status.voltages[1] = volts;
        status.currents[1] = 300;
        EventBus.getDefault().post(status);
    }

    // The older pages refuse entries outside the ranges of firmware below 0x8090 and from 0x8090.
    @Test
    public void olderSettingsCheckTheFirmwaresRanges() throws Exception {
        // 00008080 is below 0x8090, so the first half runs against the 2.5-12.5 V and 0.05-4 A
        // ranges.
        MainActivity a = start("00008080");
        click(a, R.id.btn_channel_second);
        // At 0x8080 the view PRL_pd stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.PRL_pd).getVisibility());
        click(a, R.id.btn_choose_power);
        String set = "Setting Channel 2 to fixed voltage mode with ";
        type(a, R.id.etx_voltage, "abc");
        confirmShows(a, R.id.btn_voltage_confirm, "Invalid value.");
        // 2.49 and 12.51 sit just outside each end; 12.5, the upper end itself, is accepted.
        type(a, R.id.etx_voltage, "2.49");
        confirmShows(a, R.id.btn_voltage_confirm, VOLTS + "2.5-12.5V.");
        type(a, R.id.etx_voltage, "12.51");
        confirmShows(a, R.id.btn_voltage_confirm, VOLTS + "2.5-12.5V.");
        type(a, R.id.etx_voltage, "12.5");
        confirmShows(a, R.id.btn_voltage_confirm, set + "12.5");

        click(a, R.id.btn_choose_current);
        // A bad voltage is reported even when the current is fine.
        entry(a, "2.4", "1", VOLTS + "2.5-12.5V.");
        entry(a, "5", "0.04", AMPS + "0.05-4A.");
        entry(a, "5", "4.01", AMPS + "0.05-4A.");
        // Both lower ends together, 2.5 V and 0.05 A, are accepted.
        entry(a, "2.5", "0.05", "Setting Channel 2 to voltage of 2.5V with current limit of 0.05A.");

        // Changing firstReply mid-test shows the ranges are chosen at each tap from the current
        // reply, with no restart.
        a.service.firstReply = "00008090";
        entry(a, "1.1", "1", VOLTS + "1.2-32V.");
        entry(a, "32.5", "1", VOLTS + "1.2-32V.");
        // From 0x8090 the current floor is 0.01 A, so 0 is refused and 0.01 passes.
        entry(a, "5", "0", AMPS + "0.01-4A.");
        entry(a, "32", "0.01", "Setting Channel 2 to voltage of 32V with current limit of 0.01A.");
        // The Voltage page uses the same 1.2-32 V range at this firmware.
        click(a, R.id.btn_choose_power);
        type(a, R.id.etx_voltage, "1.1");
        confirmShows(a, R.id.btn_voltage_confirm, VOLTS + "1.2-32V.");
        type(a, R.id.etx_voltage, "32");
        confirmShows(a, R.id.btn_voltage_confirm, set + "32");
    }

    // The limit page needs a DC mode, refuses entries outside 1.2-32 V and 0.05-6 A, and saves only what it sends.
    @Test
    public void limitPageChecksModeAndRanges() throws Exception {
        // At 0x80c0, Channel 2 opens on the limit page, whose views end in _v2.
        MainActivity a = start("000080c0");
        click(a, R.id.btn_channel_second);
        String adapter = "Please connect a appropriate output adapter to enable DC mode first.";
        // Before any ChannelStatusEvent arrives, confirm is refused with the adapter message.
        confirmShows(a, R.id.btn_voltage_confirm_v2, adapter);
        // Mode 0 is refused the same way, and the label says there is no current mode.
        post(0, 500);
        waitForText(a, R.id.txt_current_voltage_setting_v2, "Not in a current mode");
        confirmShows(a, R.id.btn_voltage_confirm_v2, adapter);
        // Mode 2 unlocks the page, but 50 is 0.50 V, below 1.2 V, so the label reports the set
        // value out of range.
        post(2, 50);
        waitForText(a, R.id.txt_current_voltage_setting_v2, "Set value out of range");

        // Each row is voltage, current and expected toast: a non-number, then each side of 1.2-32
        // V, then each side of 0.05-6 A.
        String[][] refused = {{"x", "3", "Invalid value."}, {"1.1", "3", VOLTS + "1.2-32V."},
                {"32.5", "3", VOLTS + "1.2-32V."}, {"5", "0.04", AMPS + "0.05-6A."}, {"5", "6.5", AMPS + "0.05-6A."}};
        for (String[] entry : refused) {
            type(a, R.id.etx_voltage_v2, entry[0]);
            type(a, R.id.etx_current_v2, entry[1]);
            confirmShows(a, R.id.btn_voltage_confirm_v2, entry[2]);
        }
        // After five refusals the preference is still empty.
        assertEquals("", a.getPreference("port_setting", "ch2_voltage"));
        type(a, R.id.etx_voltage_v2, "1.2");
        type(a, R.id.etx_current_v2, "6");
        // 1.2 V and 6 A are the lower voltage end and the upper current end, both accepted.
        confirmShows(a, R.id.btn_voltage_confirm_v2, "Setting Channel 2 to voltage of 1.2V with current limit of 6A.");
        // Saved under the ch2 keys in the fields' own text, unit included.
        assertEquals("1.2 V", a.getPreference("port_setting", "ch2_voltage"));
        assertEquals("6 A", a.getPreference("port_setting", "ch2_current"));
    }

    // Taps while the service is not bound (null) open the older pages and send nothing.
    @Test
    public void tapsWithoutTheServiceDoNotCrash() throws Exception {
        // Firmware 0x80c0 puts Channel 2 on the limit page before the service is cleared.
        MainActivity a = start("000080c0");
        click(a, R.id.btn_channel_second);
        // Mode 2 at 5.00 V, so the limit page would otherwise accept a confirm.
        post(2, 500);
        // Clearing service makes the activity act unbound; every tap after this must run without
        // throwing.
        a.service = null;
        click(a, R.id.btn_voltage_confirm_v2);
        click(a, R.id.btn_system);
        click(a, R.id.btn_channel_second);
        // The older Charger page's title, not the limit page's.
        assertEquals("Channel 2 Charger", a.topLabel.getText().toString());
        click(a, R.id.btn_choose_power);
        type(a, R.id.etx_voltage, "5");
        click(a, R.id.btn_voltage_confirm);
        click(a, R.id.btn_choose_current);
        type(a, R.id.etx_voltage, "5");
        type(a, R.id.etx_current, "1");
        // The last confirm has both fields filled, so it reaches the point where a command would
        // be sent.
        click(a, R.id.btn_voltage_confirm);
    }

    // Low-current, delay and pulse entries are refused outside their rules.
    @Test
    public void onOffEntriesAreChecked() throws Exception {
        MainActivity a = start("000080c0");
        click(a, R.id.btn_switch_2);
        // With the low-current box checked, etx_voltage takes an amps value in 0.05-3.0 A.
        click(a, R.id.cb_low_current_off);
        String amps = "Out of range, please re-check setting value within 0.05-3.0A.";
        // Empty input is refused as invalid; 0.04 and 3.5 fall just outside each end of the range.
        for (String[] entry : new String[][]{{"", "Invalid value."}, {"0.04", amps}, {"3.5", amps}}) {
            type(a, R.id.etx_voltage, entry[0]);
            confirmShows(a, R.id.btn_onoff_confirm, entry[1]);
        }

        String future = "Out of range, please re-check it is a future time a meets the right format.";
        // The delay-on and delay-off boxes go through the same three checks.
        for (int box : new int[]{R.id.cb_delay_on, R.id.cb_delay_off}) {
            click(a, box);
            // A time from inSeconds(-100) and a date with no time part both get the future-time
            // toast; only the non-digit date counts as a format error.
            type(a, R.id.etx_voltage, inSeconds(-100));
            confirmShows(a, R.id.btn_onoff_confirm, future);
            type(a, R.id.etx_voltage, "2030-1-1");
            confirmShows(a, R.id.btn_onoff_confirm, future);
            type(a, R.id.etx_voltage, "2030-1-x 1:2:3");
            confirmShows(a, R.id.btn_onoff_confirm, "Input format error");
        }

        click(a, R.id.cb_pulse);
        // Pulse times must be whole numbers, and neither may be zero.
        type(a, R.id.on_time, "1.5");
        type(a, R.id.off_time, "2");
        confirmShows(a, R.id.btn_onoff_confirm, "Input an integer?");
        type(a, R.id.on_time, "2");
        type(a, R.id.off_time, "0");
        confirmShows(a, R.id.btn_onoff_confirm, "Non-zero input is required.");
    }
}
