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
            assertEquals("Channel 2 Charger", a.topLabel.getText().toString());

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
            assertEquals("Channel 2 DC Output", a.topLabel.getText().toString());
            type(a, R.id.etx_voltage, "4.2");
            assertEquals("4.2 V", text(a, R.id.etx_voltage));
            click(a, R.id.btn_voltage_confirm);
            unit.waitForLine("41 0101a401 .*");
            waitForText(a, R.id.txt_current_voltage_setting, "Set value on VoltBot = 4.20V");

            click(a, R.id.btn_choose_current);
            assertEquals("Channel 2 Current", a.topLabel.getText().toString());
            type(a, R.id.etx_voltage, "4.2");
            type(a, R.id.etx_current, "1.05");
            click(a, R.id.btn_voltage_confirm);
            unit.waitForLine("41 0102a4016900 .*");
            waitForText(a, R.id.txt_current_voltage_setting, "Set value on VoltBot= 1.05A, 4.20V");
        }
    }
}
