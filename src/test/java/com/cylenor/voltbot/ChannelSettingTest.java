package com.cylenor.voltbot;

import static com.cylenor.voltbot.Unit.click;
import static com.cylenor.voltbot.Unit.shown;
import static com.cylenor.voltbot.Unit.text;
import static com.cylenor.voltbot.Unit.type;
import static com.cylenor.voltbot.Unit.waitForText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelSettingTest {
    private static final int ON = R.mipmap.fragment_channel_setting_button_background_on;
    private static final int OFF = R.mipmap.fragment_channel_setting_button_background_off;

    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    // Job 6: the Charger, Voltage and Voltage+Current pages send 41/43 and show the unit's set values.
    @Test
    public void olderSettingsSendTheirCommandsAndShowTheSetValues() throws Exception {
        try (Unit unit = new Unit("--hardware", "0x8080")) {
            MainActivity a = unit.startApp();
            click(a, R.id.btn_port);
            click(a, R.id.btn_channel_second);

            View usb = shown(a, R.id.btn_standard_usb);
            View qc = shown(a, R.id.btn_quickcharge);
            qc.performClick();
            unit.waitForLine("41 01000000 .*");
            unit.waitForLine("43 01010000 .*");
            Unit.waitFor("QuickCharge lit", 5000, () -> background(qc) == ON && background(usb) == OFF);
            usb.performClick();
            unit.waitForLine("43 01000000 .*");
            Unit.waitFor("Standard USB lit", 5000, () -> background(usb) == ON && background(qc) == OFF);

            click(a, R.id.btn_choose_power);
            type(a, R.id.etx_voltage, "12");
            assertEquals("12 V", text(a, R.id.etx_voltage));
            click(a, R.id.btn_voltage_confirm);
            unit.waitForLine("41 0101b004 .*");
            waitForText(a, R.id.txt_current_voltage_setting, "Set value on VoltBot = 12.00V");

            click(a, R.id.btn_choose_current);
            type(a, R.id.etx_voltage, "9.5");
            type(a, R.id.etx_current, "1.25");
            click(a, R.id.btn_voltage_confirm);
            unit.waitForLine("41 0102b6037d00 .*");
            waitForText(a, R.id.txt_current_voltage_setting, "Set value on VoltBot= 1.25A, 9.50V");
        }
    }
}
