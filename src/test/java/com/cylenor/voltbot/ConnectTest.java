/*
 * Connects the app to a Unit on loopback and follows the whole path. The handshake's three replies
 * are stored on the service, ClockEvents start, and commands queued with queueBytesWithCallback
 * come back as decoded events on the EventBus. The test subscribes itself to the clock and reply
 * events to observe them. Two further Units check how the handshake treats the date the unit
 * reports: all zeros brings a separate toast, and four digits still connects.
 */
package com.cylenor.voltbot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.event.ChannelStatusEvent;
import com.cylenor.voltbot.event.ClockEvent;
import com.cylenor.voltbot.event.PacketCallback;
import com.cylenor.voltbot.event.PowerReadingEvent;
import com.cylenor.voltbot.event.SwitchStateEvent;
import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltbot.util.CommandEncoder;
import com.cylenor.voltrobot.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The handshake connects, the button and toast show it, queued commands come back to their callbacks as events. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Events received on the main thread, later matched by identity with the callbacks queued
     * below.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Counts ClockEvents; a value above zero shows the timer has posted.
     */
    private int ticks;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ClockEvent event) {
        ticks++;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SwitchStateEvent event) {
        events.add(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChannelStatusEvent event) {
        events.add(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PowerReadingEvent event) {
        events.add(event);
    }

    /**
     * Frames a hex command such as b500000000 with buildPacket and queues it with its callback,
     * returning the service's result.
     */
    private static int queue(VoltBot_UDP_Service service, String hex, PacketCallback callback) {
        return service.queueBytesWithCallback(CommandEncoder.buildPacket(CommandEncoder.hexToBytes(hex)), callback);
    }

    @Test
    public void handshakeConnectsAndRepliesReachTheirEvents() throws Exception {
        try (Unit unit = new Unit("--on", "2")) {
            // Registered before launch, so no early tick or reply event is missed.
            EventBus.getDefault().register(this);
            MainActivity activity = RunMain.launch("127.0.0.1", unit.port).get();
            String connected = activity.getString(R.string.connected);
            // Both the connected toast and at least one tick must appear before the service is
            // read.
            Unit.waitFor("the connection and its toast", 30000, () -> ticks > 0 && ShadowToast.showedToast(connected));
            VoltBot_UDP_Service service = activity.service;
            assertTrue(service.isConnected());
            assertEquals(activity.getString(R.string.menu_disconnect), ((Button) activity.findViewById(R.id.btn_bluetooth)).getText().toString());
            // firstReply holds the firmware, 0x80c0 here, which the page tests rely on.
            assertEquals("000080c0", service.firstReply);
            assertEquals("00010000", service.secondReply);
            assertEquals("000000010000000200000003", service.thirdReply);

            SwitchStateEvent switches = new SwitchStateEvent();
            ChannelStatusEvent status = new ChannelStatusEvent();
            PowerReadingEvent power = new PowerReadingEvent();
            // Each request goes out with a four-byte zero payload, except b0, whose payload starts
            // with 04.
            assertEquals(0, queue(service, "b500000000", switches));
            assertEquals(0, queue(service, "b600000000", status));
            assertEquals(0, queue(service, "b004000000", power));
            // events holds the very instances queued, so contains proves each callback was both
            // filled and posted.
            Unit.waitFor("the three replies", 15000, () -> events.contains(switches) && events.contains(status) && events.contains(power));
            assertTrue(unit.got("b5 00000000 .*") && unit.got("b6 00000000 .*") && unit.got("b0 04000000 .*"));
            // With --on 2, only Channel 2, at index 1, is switched on.
            assertArrayEquals(new int[]{0, 1, 0, 0}, switches.switchStates);
            assertArrayEquals(new int[]{2, 2, 2, 2}, status.modes);
            assertArrayEquals(new int[]{0, 0, 0, 0}, status.quickCharge);
            assertArrayEquals(new int[]{500, 500, 500, 500}, status.voltages);
            assertArrayEquals(new int[]{300, 300, 300, 300}, status.currents);
            // Channel 2 reads 120 (1.20 A) at 500 (5.00 V); the channels that are off read zero.
            assertArrayEquals(new int[]{0, 120, 0, 0}, power.currents);
            assertArrayEquals(new int[]{0, 500, 0, 0}, power.voltages);
        }
        // A unit of an older protocol (date 00000000) gets its own toast; a four-digit date still connects.
        try (Unit unit = new Unit("--date", "00000000")) {
            MainActivity activity = unit.startApp();
            String appNewer = activity.getString(R.string.app_newer);
            Unit.waitFor("the app-is-newer toast", 5000, () -> ShadowToast.showedToast(appNewer));
        }
        try (Unit unit = new Unit("--date", "2022")) {
            // A four-digit date still connects and reports firmware 0x80c0.
            assertEquals("000080c0", unit.startApp().service.firstReply);
        }
    }
}
