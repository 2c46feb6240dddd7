/*
 * Drives channel 2's on/off menu from the port tab through all six modes and, after each confirm,
 * waits for the unit to log the command it received. choose checks that the six checkboxes act as
 * a single group: after clicking one, exactly that one is checked. inSeconds builds the date-time
 * text typed into the two delay modes.
 */
package com.cylenor.voltbot;

import static com.cylenor.voltbot.Unit.click;
import static com.cylenor.voltbot.Unit.retype;
import static com.cylenor.voltbot.Unit.text;
import static com.cylenor.voltbot.Unit.type;
import static com.cylenor.voltbot.Unit.waitForText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnOffMenuTest {
    /**
     * The order only has to match between the expected and checked arrays built in choose.
     */
    private static final int[] BOXES = {R.id.cb_always_on, R.id.cb_always_off, R.id.cb_low_current_off,
            R.id.cb_delay_on, R.id.cb_delay_off, R.id.cb_pulse};

    /**
     * Builds expected with true at the clicked box alone, so any second checked box or an
     * unchecked clicked box fails the array comparison.
     */
    private static void choose(MainActivity a, int box) throws InterruptedException {
        click(a, box);
        boolean[] expected = new boolean[BOXES.length];
        boolean[] checked = new boolean[BOXES.length];
        for (int i = 0; i < BOXES.length; i++) {
            expected[i] = BOXES[i] == box;
            checked[i] = Unit.<CheckBox>shown(a, BOXES[i]).isChecked();
        }
        assertArrayEquals(expected, checked);
    }

    /** The date and time so many seconds ahead as a person writes it: months 1-12. */
    static String inSeconds(int seconds) {
        // Calendar.getInstance uses the default time zone and locale, the same clock the delay
        // field is compared against.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, seconds);
        // Calendar.MONTH counts from 0, hence the + 1; no field is zero-padded, so a minute of 5
        // is written 5, not 05, and Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d-%d-%d %d:%d:%d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    // Each on/off mode of channel 2 sends its 40/47/48/4b command.
    @Test
    public void eachModeSendsItsCommand() throws Exception {
        try (Unit unit = new Unit()) {
            MainActivity a = unit.startApp();
            click(a, R.id.btn_port);
            click(a, R.id.btn_switch_2);
            waitForText(a, R.id.txt_on_off_info, "Power On Channel 2");
            // Always on is the mode selected when the menu opens, so confirming at once sends the
            // on command.
            click(a, R.id.btn_onoff_confirm);
            unit.waitForLine("40 01010000  channel 2 on");

            choose(a, R.id.cb_always_off);
            waitForText(a, R.id.txt_on_off_info, "Power Off Channel 2");
            click(a, R.id.btn_onoff_confirm);
            unit.waitForLine("40 01000000  channel 2 off");

            choose(a, R.id.cb_low_current_off);
            // After retyping 1.05 the field shows the value with an " A" suffix.
            retype(a, R.id.etx_voltage, "1.05");
            assertEquals("1.05 A", text(a, R.id.etx_voltage));
            click(a, R.id.btn_onoff_confirm);
            unit.waitForLine("47 01010169000000 .*");

            choose(a, R.id.cb_delay_on);
            waitForText(a, R.id.txt_on_off_info, "Power off channel2 immediately, and power on later.");
            // Only the date part of inSeconds(0) is compared, since the field's time part depends
            // on when it was filled in.
            assertTrue(text(a, R.id.etx_voltage).startsWith(inSeconds(0).split(" ")[0] + " "));
            type(a, R.id.etx_voltage, inSeconds(180));
            click(a, R.id.btn_onoff_confirm);
            // The expected line accepts b0 to b4 in that position; 180 is b4 in hex, which leaves
            // room for seconds that pass before confirming.
            unit.waitForLine("48 010101b[0-4]000000 .*");

            choose(a, R.id.cb_delay_off);
            waitForText(a, R.id.txt_on_off_info, "Power on channel2 immediately, and power off later.");
            type(a, R.id.etx_voltage, inSeconds(180));
            click(a, R.id.btn_onoff_confirm);
            unit.waitForLine("48 010100b[0-4]000000 .*");

            choose(a, R.id.cb_pulse);
            type(a, R.id.on_time, "3");
            type(a, R.id.off_time, "7");
            click(a, R.id.btn_onoff_confirm);
            // The on time 3 and off time 7 typed above appear as 03 and 07 in the expected line.
            unit.waitForLine("4b 01010300000007000000 .*");
        }
    }
}
