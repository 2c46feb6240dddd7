/*
 * Walks every screen of MainActivity and WirelessActivity against a Unit with hardware 0x8080.
 * Each screen is opened with the button a user would press and left with either the top-left
 * button (R.id.btn_system) or the back key. The test object registers on the default EventBus and
 * counts ClockEvent ticks; the first tick is taken as proof that the app is connected before any
 * screen opens. shows searches the visible fragment tree, open clicks a button and asserts the
 * expected fragment, and backKey sends a back press. Along the way the top-left button's text is
 * checked: system at the top level, back inside a pushed screen, end on the wireless info screen.
 */
package com.cylenor.voltbot;

import static com.cylenor.voltbot.Unit.click;
import static com.cylenor.voltbot.Unit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.view.KeyEvent;

import app.channel.ChannelCurveSwitchFragment;
import app.channel.control.ChannelOnOffMenuFragment;
import app.channel.control.ChannelOnOffPulsedFragment;
import app.channel.control.LowCurrentFragment;
import app.channel.control.PowerOffDelayFragment;
import app.channel.control.PowerOffFragment;
import app.channel.control.PowerOnDelayFragment;
import app.channel.control.PowerOnFragment;
import app.channel.setting.ChannelSettingFragment;
import app.channel.setting.ChargerSettingFragment;
import app.channel.setting.CurrentSettingFragment;
import app.channel.setting.VoltageSettingFragment;
import app.settings.wireless.JoinNetworkFragment;
import app.settings.wireless.LanIpFragment;
import app.settings.wireless.RfPowerFragment;
import app.settings.wireless.StaticIpFragment;
import app.settings.wireless.WifiPasswordFragment;
import app.settings.wireless.WirelessSettingFragment;
import app.ui.ChannelChooseFragment;
import app.update.DisplaySettingFragment;
import app.update.FactoryResetFragment;
import app.update.IdSettingFragment;
import app.update.OrientationSettingFragment;
import app.update.SystemMenuFragment;
import app.update.TinyCurrentFragment;
import app.update.TouchKeysFragment;
import wireless.IpDomainFragment;
import wireless.WirelessInfoFragment;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.activity.WirelessActivity;
import com.cylenor.voltbot.event.ClockEvent;
import com.cylenor.voltrobot.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The top-left button and the back key push and pop every screen, each opened through the app's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Incremented by onEvent on the main thread and read by the connection wait's condition.
     */
    private int ticks;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ClockEvent event) {
        // Counting is enough; only ticks > 0 is ever tested.
        ticks++;
    }

    /**
     * Recurses into child fragment managers, but only under visible fragments, so the children of
     * a hidden parent never count; returns false when nothing matches, including for an empty
     * manager.
     */
    private static boolean shows(FragmentManager manager, Class<?> screen) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.isVisible() && (screen.isInstance(fragment) || shows(fragment.getChildFragmentManager(), screen))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fragment's simple name is the assertion message, so a failure names the screen that did
     * not appear.
     */
    private static void open(Activity activity, int id, Class<?> screen) throws InterruptedException {
        click(activity, id);
        assertTrue(screen.getSimpleName() + " shows", shows(activity.getFragmentManager(), screen));
    }

    private static void backKey(MainActivity activity) throws InterruptedException {
        // onKeyDown must return true, meaning the activity handled the back key itself; the 200 ms
        // idle lets the resulting fragment change settle before the next check.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        RunMain.idle(200);
    }

    @Test
    public void buttonsAndBackKeyOpenAndCloseEveryScreen() throws Exception {
        try (Unit unit = new Unit("--hardware", "0x8080")) {
            EventBus.getDefault().register(this);
            ActivityController<MainActivity> controller = RunMain.launch("127.0.0.1", unit.port);
            MainActivity main = controller.get();
            Unit.waitFor("the connection", 30000, () -> ticks > 0);
            String system = main.getString(R.string.system);
            String back = main.getString(R.string.back);
            String end = main.getString(R.string.end);
            assertEquals(system, text(main, R.id.btn_system));

            open(main, R.id.btn_system, SystemMenuFragment.class);
            assertEquals(back, text(main, R.id.btn_system));
            // Pairs of a button id and the fragment class it opens: even indexes hold ids (boxed
            // Integer) and odd ones hold classes, so the array length must stay even for the
            // loop's i + 1.
            Object[] systemScreens = {R.id.btn_id_setting, IdSettingFragment.class, R.id.btn_backlight, DisplaySettingFragment.class,
                    R.id.btn_lcd_orientation, OrientationSettingFragment.class, R.id.btn_factory_reset, FactoryResetFragment.class,
                    R.id.btn_touch_key, TouchKeysFragment.class, R.id.btn_suppress_setting, TinyCurrentFragment.class};
            for (int i = 0; i < systemScreens.length; i += 2) {
                open(main, (Integer) systemScreens[i], (Class<?>) systemScreens[i + 1]);
                // Inside a system sub-screen the top-left button returns to SystemMenuFragment,
                // not to the top level, and still reads back.
                click(main, R.id.btn_system);
                assertTrue(shows(main.getFragmentManager(), SystemMenuFragment.class));
                assertEquals(back, text(main, R.id.btn_system));
            }
            open(main, R.id.btn_wireless_setting, WirelessSettingFragment.class);
            Object[] wirelessScreens = {R.id.btn_wireless_setting_ssid, WifiPasswordFragment.class, R.id.btn_wireless_setting_lan_ip, LanIpFragment.class,
                    R.id.btn_wireless_setting_join_a_network, JoinNetworkFragment.class, R.id.btn_wireless_setting_static_ip, StaticIpFragment.class,
                    R.id.btn_wireless_setting_rf_power, RfPowerFragment.class};
            for (int i = 0; i < wirelessScreens.length; i += 2) {
                open(main, (Integer) wirelessScreens[i], (Class<?>) wirelessScreens[i + 1]);
                // Wireless sub-screens are left with the back key instead, each returning to
                // WirelessSettingFragment.
                backKey(main);
                assertTrue(shows(main.getFragmentManager(), WirelessSettingFragment.class));
            }
            // Two more back presses unwind first to SystemMenuFragment and then out of the system
            // menu, where the button reads system again.
            backKey(main);
            assertTrue(shows(main.getFragmentManager(), SystemMenuFragment.class));
            backKey(main);
            assertFalse(shows(main.getFragmentManager(), SystemMenuFragment.class));
            assertEquals(system, text(main, R.id.btn_system));

            // The channel chooser is a top-level tab, so the button keeps its system text.
            open(main, R.id.btn_port, ChannelChooseFragment.class);
            assertEquals(system, text(main, R.id.btn_system));
            open(main, R.id.btn_channel_first, ChannelSettingFragment.class);
            assertEquals(back, text(main, R.id.btn_system));
            // ChannelSettingFragment opens with ChargerSettingFragment shown inside it.
            assertTrue(shows(main.getFragmentManager(), ChargerSettingFragment.class));
            open(main, R.id.btn_choose_power, VoltageSettingFragment.class);
            open(main, R.id.btn_choose_current, CurrentSettingFragment.class);
            // One back press from the current setting returns straight to the chooser, so the
            // voltage and current screens replace each other rather than stacking.
            backKey(main);
            assertTrue(shows(main.getFragmentManager(), ChannelChooseFragment.class));
            assertEquals(system, text(main, R.id.btn_system));
            open(main, R.id.btn_switch_1, ChannelOnOffMenuFragment.class);
            // The on/off menu starts on PowerOnFragment; each checkbox then swaps in its own
            // fragment, and the last one, always on, returns to PowerOnFragment.
            assertTrue(shows(main.getFragmentManager(), PowerOnFragment.class));
            Object[] onOffScreens = {R.id.cb_always_off, PowerOffFragment.class, R.id.cb_low_current_off, LowCurrentFragment.class,
                    R.id.cb_delay_on, PowerOffDelayFragment.class, R.id.cb_delay_off, PowerOnDelayFragment.class,
                    R.id.cb_pulse, ChannelOnOffPulsedFragment.class, R.id.cb_always_on, PowerOnFragment.class};
            for (int i = 0; i < onOffScreens.length; i += 2) {
                open(main, (Integer) onOffScreens[i], (Class<?>) onOffScreens[i + 1]);
            }
            // From the on/off menu the top-left button also returns to the chooser.
            click(main, R.id.btn_system);
            assertTrue(shows(main.getFragmentManager(), ChannelChooseFragment.class));
            assertEquals(system, text(main, R.id.btn_system));
            String channels = main.getString(R.string.channel_choose);
            // Opening and closing the system menu from the chooser must restore the chooser's top
            // label, and that label must survive the pause, stop, restart and resume cycle that
            // follows.
            open(main, R.id.btn_system, SystemMenuFragment.class);
            click(main, R.id.btn_system);
            assertEquals(channels, main.topLabel.getText().toString());
            controller.pause().stop().restart().resume();
            RunMain.idle(200);
            assertEquals(channels, main.topLabel.getText().toString());

            // The curve tab is clicked without an assertion; only the channel curve switch screen
            // it leads to is checked.
            click(main, R.id.btn_curve);
            open(main, R.id.btn_channel_curve, ChannelCurveSwitchFragment.class);
            assertEquals(back, text(main, R.id.btn_system));
            click(main, R.id.btn_system);
            assertFalse(shows(main.getFragmentManager(), ChannelCurveSwitchFragment.class));
            assertEquals(system, text(main, R.id.btn_system));

            click(main, R.id.btn_bluetooth);
            // Robolectric records started activities instead of launching them, so the intent is
            // fetched here and WirelessActivity is built from it by hand after MainActivity is
            // paused and stopped.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(WirelessActivity.class.getName(), intent.getComponent().getClassName());
            controller.pause().stop();
            WirelessActivity wireless = Robolectric.buildActivity(WirelessActivity.class, intent).setup().get();
            RunMain.idle(200);
            assertTrue(shows(wireless.getFragmentManager(), WirelessInfoFragment.class));
            assertEquals(end, text(wireless, R.id.btn_system));
            // A pushed screen in WirelessActivity turns end into back, just as in MainActivity.
            open(wireless, R.id.btn_ip_domain, IpDomainFragment.class);
            assertEquals(back, text(wireless, R.id.btn_system));
            click(wireless, R.id.btn_system);
            assertTrue(shows(wireless.getFragmentManager(), WirelessInfoFragment.class));
            assertEquals(end, text(wireless, R.id.btn_system));
            // Pressing end on WirelessInfoFragment must start MainActivity again.
            click(wireless, R.id.btn_system);
            assertEquals(MainActivity.class.getName(), shadowOf(wireless).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
