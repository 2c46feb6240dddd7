/*
 * Checks the Current Limit page, shown from firmware 0x80c0, end to end against a Unit. The fields
 * start at the unit's 5.00 V and 3.00 A. A confirm sends command 41 with the typed values, and the
 * status line follows the unit's new set values. Typed entries stay with their own channel when
 * the page is reopened.
 */
package com.cylenor.voltbot;

import static com.cylenor.voltbot.Unit.click;
import static com.cylenor.voltbot.Unit.retype;
import static com.cylenor.voltbot.Unit.text;
import static com.cylenor.voltbot.Unit.waitForText;
import static org.junit.Assert.assertEquals;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelSettingV2Test {
    // From firmware 0x80c0 the voltage and current limit page sends 41 mode 2, shows the set values and keeps the entries per channel.
    @Test
    public void voltageAndCurrentLimitAreSentShownAndSavedPerChannel() throws Exception {
        try (Unit unit = new Unit("--hardware", "0x80c0")) {
            MainActivity a = unit.startApp();
            click(a, R.id.btn_port);
            click(a, R.id.btn_channel_second);
            assertEquals("Channel 2 Current Limit", a.topLabel.getText().toString());
            // Before any entry the fields show two decimals; once saved, they show the typed text,
            // as 4.2 V below.
            assertEquals("5.00 V", text(a, R.id.etx_voltage_v2));
            assertEquals("3.00 A", text(a, R.id.etx_current_v2));
            waitForText(a, R.id.txt_current_voltage_setting_v2, "Set value on VoltBot= 5.00V 3.00A");

            retype(a, R.id.etx_voltage_v2, "4.2");
            retype(a, R.id.etx_current_v2, "1.05");
            click(a, R.id.btn_voltage_confirm_v2);
            // Same bytes as the older Voltage+Current page: a4 01 is 420 and 69 00 is 105.
            unit.waitForLine("41 0102a4016900 .*");
            waitForText(a, R.id.txt_current_voltage_setting_v2, "Set value on VoltBot= 4.20V 1.05A");

            click(a, R.id.btn_system);
            click(a, R.id.btn_channel_second);
            // Reopening Channel 2 through the system screen brings back the saved entries.
            assertEquals("4.2 V", text(a, R.id.etx_voltage_v2));
            assertEquals("1.05 A", text(a, R.id.etx_current_v2));
            click(a, R.id.btn_system);
            click(a, R.id.btn_channel_third);
            assertEquals("Channel 3 Current Limit", a.topLabel.getText().toString());
            // Channel 3 has no saved entries, so it still shows 5.00 V and 3.00 A.
            assertEquals("5.00 V", text(a, R.id.etx_voltage_v2));
            assertEquals("3.00 A", text(a, R.id.etx_current_v2));
        }
    }
}
