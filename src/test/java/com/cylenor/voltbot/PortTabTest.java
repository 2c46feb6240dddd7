/*
 * Starts a unit with channels 1 and 3 on, opens the port tab and reads each channel widget's
 * private fields by reflection. It waits until the switch states read "1010" and channel 4's
 * status is set, checks all four widgets, and draws the whole window ten times onto an off-screen
 * bitmap. It then switches channel 2 on and channel 1 off through the on/off screen. After each
 * confirm it waits for the unit's log line and returns with the system button before checking the
 * new state string.
 */
package com.cylenor.voltbot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The port tab's widgets follow the b5 switch states and b6 status; a switch button turns a channel on or off. */
@RunWith(RobolectricTestRunner.class)
public class PortTabTest {
    private MainActivity activity;

    @Test
    public void portTabShowsSwitchStatesAndSwitchesChannels() throws Exception {
        try (Unit unit = new Unit("--on", "1,3")) {
            activity = unit.startApp();
            activity.findViewById(R.id.btn_port).performClick();
            // Both conditions are needed because the switch states and the status are checked
            // separately; channel 4's status stands for the status having reached every widget.
            Unit.waitFor("the b5 and b6 replies", 10000, () -> states().equals("1010")
                    && (int) getField(activity.findViewById(R.id.channel_widget_4), "status") == 500);
            assertEquals("Channels", activity.topLabel.getText().toString());
            int[] widgets = {R.id.channel_widget_1, R.id.channel_widget_2, R.id.channel_widget_3, R.id.channel_widget_4};
            for (int id : widgets) {
                assertEquals(2, (int) getField(activity.findViewById(id), "type"));
                assertEquals(0, (int) getField(activity.findViewById(id), "index"));
                assertEquals(500, (int) getField(activity.findViewById(id), "status"));
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap is the size of the decor view; drawing ten frames runs each widget's
            // drawing code repeatedly with the states just read, and the test fails if any draw
            // throws.
            Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
            for (int frame = 0; frame < 10; frame++) {
                screen.draw(canvas);
            }

            activity.findViewById(R.id.btn_switch_2).performClick();
            // The 300 ms idle lets the on/off screen open before its label and confirm button are
            // used.
            RunMain.idle(300);
            assertEquals("Channel 2 On/Off", activity.topLabel.getText().toString());
            activity.findViewById(R.id.btn_onoff_confirm).performClick();
            unit.waitForLine("40 01010000 .*");
            // systemButton leaves the on/off screen for Channels, where the widgets are read
            // again.
            activity.systemButton.performClick();
            Unit.waitFor("channel 2 on", 5000, () -> states().equals("1110"));
            assertEquals("Channels", activity.topLabel.getText().toString());

            activity.findViewById(R.id.btn_switch_1).performClick();
            RunMain.idle(300);
            // Picking always off before confirming turns channel 1 off instead of on.
            activity.findViewById(R.id.cb_always_off).performClick();
            RunMain.idle(300);
            activity.findViewById(R.id.btn_onoff_confirm).performClick();
            unit.waitForLine("40 00000000 .*");
            activity.systemButton.performClick();
            // Channel 1 now reads 0 while channels 2 and 3 stay on.
            Unit.waitFor("channel 1 off", 5000, () -> states().equals("0110"));
        }
    }

    /**
     * Concatenates each widget's switchState in channel order, for example "1010" when channels 1
     * and 3 are on.
     */
    private String states() {
        int[] widgets = {R.id.channel_widget_1, R.id.channel_widget_2, R.id.channel_widget_3, R.id.channel_widget_4};
        StringBuilder states = new StringBuilder();
        for (int id : widgets) {
            states.append((int) getField(activity.findViewById(id), "switchState"));
        }
        return states.toString();
    }
}
