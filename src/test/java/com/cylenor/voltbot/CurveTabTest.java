/*
 * Runs the app against a Unit process started with channels 1 and 3 switched on, then reads the
 * curve tab's widgets, mostly through private fields fetched with Robolectric's
 * ReflectionHelpers.getField. It first checks the four voltage texts and power bars, then that
 * channel 1 is selected and its 60-point power curve arrives. Finally it clicks the channel 2
 * button and waits for that curve to be replaced. The helpers view and curve both go through the
 * activity field, so they only work after startApp has set it.
 */
package com.cylenor.voltbot;

import static com.cylenor.voltbot.Unit.click;
import static com.cylenor.voltbot.Unit.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.view.View;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The curve tab shows the b0 readings per channel and the selected channel's b1 power curve. */
@RunWith(RobolectricTestRunner.class)
public class CurveTabTest {
    private MainActivity activity;

    @Test
    public void curveTabShowsReadingsAndSelectedChannelsPowerCurve() throws Exception {
        try (Unit unit = new Unit("--on", "1,3")) {
            activity = unit.startApp();
            // The wait ends once channel 3 shows its voltage; the other readings are checked right
            // after and are expected to have arrived with it.
            Unit.waitFor("the readings", 10000, () -> text(activity, R.id.voltage_3).equals("5.00V"));
            // Every array is indexed by channel number minus one; only channels 1 and 3, switched
            // on by --on, carry voltage and current.
            String[] volts = {"5.00V", "0.00V", "5.00V", "0.00V"};
            String[] amps = {"1.2A", "0.0A", "1.2A", "0.0A"};
            int[] progress = {15, 0, 15, 0};
            int[] bars = {R.id.power_bar_1, R.id.power_bar_2, R.id.power_bar_3, R.id.power_bar_4};
            int[] labels = {R.id.power_bar_label_1, R.id.power_bar_label_2, R.id.power_bar_label_3, R.id.power_bar_label_4};
            int[] voltages = {R.id.voltage_1, R.id.voltage_2, R.id.voltage_3, R.id.voltage_4};
            for (int i = 0; i < 4; i++) {
                assertEquals(volts[i], text(activity, voltages[i]));
                assertEquals(amps[i], getField(view(bars[i]), "label"));
                assertEquals(progress[i], (int) getField(view(bars[i]), "progress"));
                assertEquals(8, (int) getField(view(labels[i]), "labelMode"));
            }
            assertEquals("Curve 1 Power", activity.topLabel.getText().toString());
            assertTrue(getField(view(R.id.power_bar_1), "active"));
            Unit.waitFor("channel 1's power curve", 10000, () -> curve() != null);
            // Each point must be 5.00 V times 1.2 A = 6.0 W, compared within 0.001.
            float[] sixWatts = new float[60];
            Arrays.fill(sixWatts, 6.0f);
            assertArrayEquals(sixWatts, curve(), 0.001f);
            assertEquals(60, (int) getField(view(R.id.cv_power), "pointCount"));
            assertEquals(2, (int) getField(view(R.id.cv_power), "rangeType"));

            click(activity, R.id.btn_curve_2);
            assertEquals("Curve 2 Power", activity.topLabel.getText().toString());
            assertTrue(getField(view(R.id.power_bar_2), "active"));
            assertFalse(getField(view(R.id.power_bar_1), "active"));
            // Both b1 requests must show up in the unit's log after switching to channel 2, before
            // the new curve is checked.
            unit.waitForLine("b1 01000100 .*");
            unit.waitForLine("b1 01010100 .*");
            // The old curve held 6.0 everywhere, so a first value of 0 shows channel 2's data has
            // replaced it; channel 2 is off, so all 60 points must then be exactly 0.
            Unit.waitFor("channel 2's power curve", 10000, () -> curve()[0] == 0f);
            assertArrayEquals(new float[60], curve(), 0f);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private float[] curve() {
        // Reads the curve view's values array by reflection; it is null until a first curve has
        // been stored, which the wait for channel 1's curve relies on.
        return getField(view(R.id.cv_power), "values");
    }
}
