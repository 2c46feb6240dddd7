/*
 * Walks the system settings menu screen by screen against a Python unit started with hardware
 * 0x8080. For each screen it checks the title, and checks that the confirm, cancel or key buttons
 * make the unit print the expected command code and payload. open and back share the activity
 * field and keep the order of navigation: every screen is entered from the menu and left through
 * the system button, which returns to the menu list.
 */
package com.cylenor.voltbot;

import static com.cylenor.voltbot.Unit.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import app.update.NavigationFragment;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemMenuTest {
    /**
     * Set by the test before open or back is called.
     */
    private MainActivity activity;

    /**
     * Clicks the menu entry, then checks that a view of the new screen exists and that the top
     * label shows the screen's title.
     */
    private void open(int button, int view, int title) throws InterruptedException {
        click(activity, button);
        assertNotNull(activity.findViewById(view));
        assertEquals(activity.getString(title), activity.topLabel.getText().toString());
    }

    private void back() throws InterruptedException {
        click(activity, R.id.btn_system);
        assertEquals(activity.getString(R.string.system_setting), activity.topLabel.getText().toString());
    }

    // The system menu (hardware 0x8080 shows tiny current) and each screen's command.
    @Test
    public void systemMenuScreensSendTheirCommands() throws Exception {
        // With hardware 0x8080 the menu shows the tiny current entry that is checked further down.
        try (Unit unit = new Unit("--hardware", "0x8080")) {
            activity = unit.startApp();
            click(activity, R.id.btn_system);
            assertTrue(activity.getFragmentManager().findFragmentById(R.id.content) instanceof NavigationFragment);
            assertEquals(activity.getString(R.string.system_setting), activity.topLabel.getText().toString());

            open(R.id.btn_id_setting, R.id.np_name_right, R.string.id_setting);
            ((NumberPicker) activity.findViewById(R.id.np_name_right)).setValue(7);
            click(activity, R.id.btn_confirm);
            unit.waitForLine("44 07000000 .*");
            back();

            open(R.id.btn_backlight, R.id.sb_light, R.string.display);
            ((SeekBar) activity.findViewById(R.id.sb_light)).setProgress(200);
            click(activity, R.id.btn_confirm);
            unit.waitForLine("42 01c80000 .*");
            CheckBox mode = activity.findViewById(R.id.cb_mode);
            mode.performClick();
            assertEquals("AUTO", mode.getText().toString());
            // In AUTO mode the slider is disabled and the payload sent is all zeros.
            assertFalse(activity.findViewById(R.id.sb_light).isEnabled());
            click(activity, R.id.btn_confirm);
            unit.waitForLine("42 00000000 .*");
            back();

            open(R.id.btn_lcd_orientation, R.id.cb_orientation_up, R.string.orientation);
            click(activity, R.id.cb_orientation_up);
            click(activity, R.id.btn_confirm);
            unit.waitForLine("46 00000000 .*");
            // The two orientation boxes exclude each other: checking down clears up, and the
            // payload byte goes from 00 to 01.
            click(activity, R.id.cb_orientation_down);
            assertFalse(((CheckBox) activity.findViewById(R.id.cb_orientation_up)).isChecked());
            click(activity, R.id.btn_confirm);
            unit.waitForLine("46 01000000 .*");
            back();

            open(R.id.btn_factory_reset, R.id.btn_confirm, R.string.factory_reset);
            click(activity, R.id.btn_confirm);
            unit.waitForLine("8b 00000000 .*");
            back();

            open(R.id.btn_touch_key, R.id.btn_touch_off, R.string.touch_key);
            int[] keys = {R.id.btn_touch_side_seq, R.id.btn_touch_side_noseq, R.id.btn_touch_on_seq,
                    R.id.btn_touch_on_noseq, R.id.btn_touch_off};
            // The key's index becomes the first payload byte, so index 3, btn_touch_on_noseq,
            // expects 91 03000000.
            for (int key = 0; key < keys.length; key++) {
                click(activity, keys[key]);
                unit.waitForLine("91 0" + key + "000000 .*");
            }
            back();

            assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_suppress_setting).getVisibility());
            open(R.id.btn_suppress_setting, R.id.btn_cancel, R.string.tiny_current);
            click(activity, R.id.btn_confirm);
            // The toast is checked right after the click, before the unit confirms 4c 01000000;
            // cancel then sends 00.
            assertEquals(activity.getString(R.string.tiny_set), ShadowToast.getTextOfLatestToast());
            unit.waitForLine("4c 01000000 .*");
            click(activity, R.id.btn_cancel);
            assertEquals(activity.getString(R.string.tiny_unset), ShadowToast.getTextOfLatestToast());
            unit.waitForLine("4c 00000000 .*");
            back();

            // Clicking the system button from the menu list leaves the menu, and the button reads
            // system again.
            click(activity, R.id.btn_system);
            assertEquals(activity.getString(R.string.system), activity.systemButton.getText().toString());
        }
    }
}
