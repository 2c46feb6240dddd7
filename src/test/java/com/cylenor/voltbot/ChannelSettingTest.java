/*
 * Runs the app against a Unit and checks both the command lines that Unit logs and the values the
 * older channel pages show. Unit starts as firmware 0x8080 through --hardware. Later steps switch
 * firmware by changing firstReply, so one run covers the 0x8080, 0x80a0 and 0x80c0 paths.
 */
package com.cylenor.voltbot;

import static com.cylenor.voltbot.Unit.click;
import static com.cylenor.voltbot.Unit.retype;
import static com.cylenor.voltbot.Unit.shown;
import static com.cylenor.voltbot.Unit.text;
import static com.cylenor.voltbot.Unit.type;
import static com.cylenor.voltbot.Unit.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelSettingTest {
    /**
     * Drawable resources the charger buttons use when lit and unlit.
     */
    private static final int ON = R.mipmap.fragment_channel_setting_button_background_on;
    private static final int OFF = R.mipmap.fragment_channel_setting_button_background_off;

    /**
     * Returns the resource the view's background was created from, read through the Robolectric
     * shadow, for comparison with ON and OFF.
     */
    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    // The Charger, Voltage and Voltage+Current pages send 41/43 and show the unit's set values.
    @Test
    public void olderSettingsSendTheirCommandsAndShowTheSetValues() throws Exception {
        try (Unit unit = new Unit("--hardware", "0x8080")) {
            MainActivity a = unit.startApp();
            click(a, R.id.btn_port);
            click(a, R.id.btn_channel_second);
            assertEquals("Channel 2 Charger", a.topLabel.getText().toString());

            View usb = shown(a, R.id.btn_standard_usb);
            View qc = shown(a, R.id.btn_quickcharge);
            // A QuickCharge tap is expected to give a 41 line and then a 43 line before the
            // highlight is checked.
            qc.performClick();
            unit.waitForLine("41 01000000 .*");
            unit.waitForLine("43 01010000 .*");
            Unit.waitFor("QuickCharge lit", 5000, () -> background(qc) == ON && background(usb) == OFF);
            usb.performClick();
            unit.waitForLine("43 01000000 .*");
            Unit.waitFor("Standard USB lit", 5000, () -> background(usb) == ON && background(qc) == OFF);

            click(a, R.id.btn_choose_power);
            assertEquals("Channel 2 DC Output", a.topLabel.getText().toString());
            // retype replaces the field text; the field then shows the value with its unit added.
            retype(a, R.id.etx_voltage, "4.2");
            assertEquals("4.2 V", text(a, R.id.etx_voltage));
            click(a, R.id.btn_voltage_confirm);
            // a4 01 is 420 with the low byte first, the 4.2 V entry in hundredths.
            unit.waitForLine("41 0101a401 .*");
            waitForText(a, R.id.txt_current_voltage_setting, "Set value on VoltBot = 4.20V");

            click(a, R.id.btn_choose_current);
            assertEquals("Channel 2 Current", a.topLabel.getText().toString());
            retype(a, R.id.etx_voltage, "4.2");
            retype(a, R.id.etx_current, "1.05");
            click(a, R.id.btn_voltage_confirm);
            // After the voltage bytes come 69 00, which is 105 for 1.05 A.
            unit.waitForLine("41 0102a4016900 .*");
            waitForText(a, R.id.txt_current_voltage_setting, "Set value on VoltBot= 1.05A, 4.20V");

            // From 0x80a0 the Charger page has Power Delivery; from 0x80c0 the Voltage page closes and sends nothing.
            a.service.firstReply = "000080a0";
            click(a, R.id.btn_choose_charger);
            click(a, R.id.btn_powerdelivery);
            // Power Delivery sends a 43 line that differs from the QuickCharge and Standard USB
            // ones only in its third byte.
            unit.waitForLine("43 01020000 .*");
            assertEquals("Setting Channel 2 to Power Delivery mode", ShadowToast.getTextOfLatestToast());
            a.service.firstReply = "000080c0";
            click(a, R.id.btn_choose_power);
            type(a, R.id.etx_voltage, "50");
            click(a, R.id.btn_voltage_confirm);
            assertEquals("Channels", a.topLabel.getText().toString());
            // A later on/off command is awaited, so any 41 from the 50 V tap would already have
            // been logged.
            click(a, R.id.btn_switch_2);
            click(a, R.id.btn_onoff_confirm);
            unit.waitForLine("40 01010000 .*");
            // 88 13 is 5000, the 50 V entry in hundredths with the low byte first.
            assertFalse("50 V sent", unit.got("41 01018813 .*"));
        }
    }
}
