package com.cylenor.voltbot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.channel.control.LowCurrentFragment;
import app.update.NavigationFragment;
import app.update.TinyCurrentFragment;
import wireless.IpDomainFragment;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.activity.WirelessActivity;
import com.cylenor.voltbot.event.ChannelStatusEvent;
import com.cylenor.voltbot.event.ClockEvent;
import com.cylenor.voltbot.event.Command;
import com.cylenor.voltbot.event.CurveDataEvent;
import com.cylenor.voltbot.event.PacketEvent;
import com.cylenor.voltbot.event.PopFragmentEvent;
import com.cylenor.voltbot.event.PowerReadingEvent;
import com.cylenor.voltbot.event.SwitchStateEvent;
import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltbot.util.CommandEncoder;
import com.cylenor.voltrobot.R;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Issue 4: one event bus, one set of event classes, one CommandEncoder. A posted Command or
 * PopFragmentEvent reaches the container that shows; a reply the service receives reaches its
 * subscriber as the right event with the right values; a screen's command goes out as the frame
 * its comment describes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BusJoinTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // ---- CommandEncoder ----

    @Test
    public void commandEncoderBuildsAndChecksFrames() {
        byte[] frame = CommandEncoder.buildPacket(CommandEncoder.hexToBytes("b600000000"));
        assertArrayEquals(bytes(0xaa, 0xb6, 4, 0, 0, 0, 0, 0, 0, 0x0e), frame);
        assertArrayEquals(bytes(0xaa, 0x52, 3, 0, 0x31, 0x2e, 0xff, 0x5e, 0x0e),
                CommandEncoder.buildCommand(0x52, bytes(0x31, 0x2e, 0xff)));
        assertTrue(CommandEncoder.verifyChecksum(frame, 4, 8));
        frame = CommandEncoder.buildCommand(0x52, bytes(0x31, 0x2e, 0xff));
        assertTrue(CommandEncoder.verifyChecksum(frame, 4, 7));
        frame[5] = 0;
        assertFalse(CommandEncoder.verifyChecksum(frame, 4, 7));

        assertEquals(0xb8, CommandEncoder.toUnsigned((byte) 0xb8));
        assertEquals(0x80c0, CommandEncoder.readInt(bytes(9, 0xc0, 0x80, 0, 0), 1));
        assertEquals(-2, CommandEncoder.readInt(bytes(0xfe, 0xff, 0xff, 0xff), 0));
        // %08x of the swapped int puts the low byte first: 150 = 0x96
        assertEquals("96000000", String.format("%08x", CommandEncoder.swapEndian(150)));
        assertArrayEquals(bytes(0x96, 0, 0, 0), CommandEncoder.encodeInt(150));
        assertArrayEquals(bytes(0x01, 0x02, 0x03, 0x04), CommandEncoder.encodeInt(0x04030201));

        assertEquals("192.168.4.1", CommandEncoder.ipToString(bytes(192, 168, 4, 1)));
        assertTrue(CommandEncoder.isValidIpAddress("10.0.255.7"));
        assertFalse(CommandEncoder.isValidIpAddress("10.0.256.7"));
        assertFalse(CommandEncoder.isValidIpAddress("10.0.7"));
        assertFalse(CommandEncoder.isValidIpAddress("10.0..7"));
        assertFalse(CommandEncoder.isValidIpAddress("a.b.c.d"));
        assertTrue(CommandEncoder.isValidLanIp("192.168.5.1"));
        assertFalse(CommandEncoder.isValidLanIp("192.168.5.2"));
    }

    // ---- posted navigation events reach the container that shows ----

    @Test
    public void wirelessContainerShowsCommandAndPopsBack() {
        // the activity binds the service: give it one (whose thread is not started)
        Intent intent = new Intent(app, VoltBot_UDP_Service.class);
        VoltBot_UDP_Service service = Robolectric.buildService(VoltBot_UDP_Service.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VoltBot_UDP_Service.class), service.onBind(intent));
        try (ActivityController<WirelessActivity> controller = Robolectric.buildActivity(WirelessActivity.class).setup()) {
            WirelessActivity activity = controller.get();
            idle();
            assertEquals(app.getString(R.string.end), activity.systemButton.getText().toString());

            EventBus.getDefault().post(new Command(new IpDomainFragment()));
            idle();
            assertEquals(app.getString(R.string.back), activity.systemButton.getText().toString());
            assertTrue(shown(activity.getFragmentManager().findFragmentById(R.id.content)) instanceof IpDomainFragment);

            // the activity's own back button posts PopFragmentEvent
            activity.systemButton.performClick();
            idle();
            assertEquals(app.getString(R.string.end), activity.systemButton.getText().toString());
            assertFalse(shown(activity.getFragmentManager().findFragmentById(R.id.content)) instanceof IpDomainFragment);
        }
    }

    // ---- the service, a stand-in unit on 127.0.0.1, MainActivity and its screens ----

    @Test
    public void repliesReachSubscribersAndScreensSendTheirFrames() throws Exception {
        try (FakeUnit unit = new FakeUnit()) {
            Intent intent = new Intent(app, VoltBot_UDP_Service.class).putExtra("is_main", true);
            ServiceController<VoltBot_UDP_Service> serviceController =
                    Robolectric.buildService(VoltBot_UDP_Service.class, intent).create();
            VoltBot_UDP_Service service = serviceController.get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, VoltBot_UDP_Service.class), service.onBind(intent));
            // the target is set before the service's thread starts: it only ever sends to 127.0.0.1
            service.disableAutoDiscover();
            assertTrue(service.connect("127.0.0.1", unit.port()));
            serviceController.startCommand(0, 1);
            waitFor("the handshake", 15000, service::isConnected);
            // the three replies are read as %08x hex
            assertEquals("000080c0", service.firstReply);
            assertEquals("00010000", service.secondReply);
            assertEquals("000000010000000200000003", service.thirdReply);

            Replies replies = new Replies();
            EventBus.getDefault().register(replies);
            try {
                service.sendTextWithCallback(CommandEncoder.hexToBytes("b600000000"), new ChannelStatusEvent());
                waitFor("ChannelStatusEvent", 5000, () -> replies.status != null);
                assertArrayEquals(new int[]{0, 1, 2, 0}, replies.status.modes);
                assertArrayEquals(new int[]{1, 0, 0, 0}, replies.status.quickCharge);
                assertArrayEquals(new int[]{500, 1250, 3200, 120}, replies.status.voltages);
                assertArrayEquals(new int[]{300, 150, 600, 5}, replies.status.currents);

                service.sendTextWithCallback(CommandEncoder.hexToBytes("b500000000"), new SwitchStateEvent());
                waitFor("SwitchStateEvent", 5000, () -> replies.switches != null);
                assertArrayEquals(new int[]{1, 0, 1, 0}, replies.switches.switchStates);

                service.sendTextWithCallback(CommandEncoder.hexToBytes("b004000000"), new PowerReadingEvent());
                waitFor("PowerReadingEvent", 5000, () -> replies.power != null);
                assertArrayEquals(new int[]{120, 0, 240, 0}, replies.power.currents);
                assertArrayEquals(new int[]{500, 0, 3200, 0}, replies.power.voltages);

                service.sendTextWithCallback(CommandEncoder.hexToBytes("b102010300"), new CurveDataEvent());
                waitFor("CurveDataEvent", 5000, () -> replies.curve != null);
                assertEquals(2, replies.curve.channel);
                assertEquals(1, replies.curve.type);
                assertEquals(3, replies.curve.timeType);
                assertArrayEquals(new int[]{3, 500, 510, 490}, replies.curve.data);

                service.sendTextWithCallback(CommandEncoder.hexToBytes("b800000000"), new PacketEvent(184));
                waitFor("PacketEvent", 5000, () -> replies.packet != null);
                assertTrue(replies.packet.hasCode);
                assertEquals(0xb8, replies.packet.code);
                assertEquals("192.168.4.20", new String(replies.packet.data, StandardCharsets.US_ASCII));
            } finally {
                EventBus.getDefault().unregister(replies);
            }

            try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
                MainActivity activity = controller.get();
                ClockWatch clock = new ClockWatch();
                EventBus.getDefault().register(clock);
                try {
                    // the poll timer's ClockEvent moves on by one a tick
                    waitFor("two seconds of ClockEvents", 10000, () -> clock.last - clock.first >= 20);
                } finally {
                    EventBus.getDefault().unregister(clock);
                }
                // the curve page shown at the start polls on the clock
                waitFor("the curve page's poll", 5000, () -> unit.received(0xb1, bytes(0, 1, 1, 0)) && unit.received(0xb0, bytes(4, 0, 0, 0)));

                // System: the navigation container; a posted Command shows in it, PopFragmentEvents
                // take it back to the menu and then out (MainActivity.popFragment)
                activity.findViewById(R.id.btn_system).performClick();
                idle();
                assertEquals(app.getString(R.string.back), activity.systemButton.getText().toString());
                NavigationFragment navigation = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.content);
                EventBus.getDefault().post(new Command(new TinyCurrentFragment()));
                idle();
                assertTrue(navigation.getChildFragmentManager().findFragmentById(R.id.content) instanceof TinyCurrentFragment);
                EventBus.getDefault().post(new PopFragmentEvent());
                idle();
                assertFalse(navigation.getChildFragmentManager().findFragmentById(R.id.content) instanceof TinyCurrentFragment);
                EventBus.getDefault().post(new PopFragmentEvent());
                idle();
                assertEquals(app.getString(R.string.system), activity.systemButton.getText().toString());
                assertFalse(activity.getFragmentManager().findFragmentById(R.id.content) instanceof NavigationFragment);

                // LowCurrentFragment at 1.5 A on channel 2 sends 47 01 01 01 96 00 00 00
                LowCurrentFragment lowCurrent = LowCurrentFragment.newInstance(2);
                activity.showFragment(lowCurrent);
                idle();
                ((EditText) lowCurrent.getView().findViewById(R.id.etx_voltage)).setText("1.5");
                lowCurrent.getView().findViewById(R.id.btn_onoff_confirm).performClick();
                waitFor("the 47 frame", 5000, () -> unit.received(0x47, bytes(1, 1, 1, 0x96, 0, 0, 0)));
            }
        }
    }

    /** The subscriber of the replies. */
    public static class Replies {
        volatile ChannelStatusEvent status;
        volatile SwitchStateEvent switches;
        volatile PowerReadingEvent power;
        volatile CurveDataEvent curve;
        volatile PacketEvent packet;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(ChannelStatusEvent event) {
            status = event;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(SwitchStateEvent event) {
            switches = event;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(PowerReadingEvent event) {
            power = event;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(CurveDataEvent event) {
            // the curve page polls too: keep the reply to this test's request
            if (event.channel == 2) curve = event;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(PacketEvent event) {
            packet = event;
        }
    }

    /** Records the ClockEvent times it sees. */
    public static class ClockWatch {
        volatile long first = -1;
        volatile long last = -1;

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onEvent(ClockEvent event) {
            if (first < 0) first = event.time;
            last = event.time;
        }
    }

    /**
     * A stand-in for the unit on 127.0.0.1: answers the four-step handshake and the b0/b1/b5/b6/b8
     * requests with fixed values, and records every frame it receives.
     */
    static class FakeUnit implements AutoCloseable {
        private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        private final List<byte[]> frames = new ArrayList<>();
        private final Thread thread = new Thread(this::serve);
        private int hellos = 0;

        FakeUnit() throws SocketException {
            socket.setSoTimeout(100);
            thread.setDaemon(true);
            thread.start();
        }

        int port() {
            return socket.getLocalPort();
        }

        synchronized boolean received(int code, byte[] payload) {
            for (byte[] frame : frames) {
                if ((frame[1] & 0xff) == code && Arrays.equals(payload, Arrays.copyOfRange(frame, 4, frame.length - 2))) {
                    return true;
                }
            }
            return false;
        }

        private void serve() {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                    byte[] reply;
                    if (data.length == 0) {
                        int step = hellos++ % 4;
                        byte[][] hello = {"VoltRobot-20220304".getBytes(StandardCharsets.US_ASCII),
                                ints(0x80c0), ints(0x00010000), ints(1, 2, 3)};
                        reply = CommandEncoder.buildCommand(step, hello[step]);
                    } else {
                        synchronized (this) {
                            frames.add(data);
                        }
                        reply = CommandEncoder.buildCommand(data[1] & 0xff, answer(data[1] & 0xff, Arrays.copyOfRange(data, 4, data.length - 2)));
                    }
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (SocketTimeoutException e) {
                    // keep listening
                } catch (Exception e) {
                    return;
                }
            }
        }

        private static byte[] answer(int code, byte[] payload) {
            switch (code) {
                case 0xb6:
                    return ints(0, 1, 2, 0, 1, 0, 0, 0, 500, 1250, 3200, 120, 300, 150, 600, 5);
                case 0xb5:
                    return ints(1, 0, 1, 0);
                case 0xb0:
                    return ints(120, 0, 240, 0, 500, 0, 3200, 0);
                case 0xb1: {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(payload, 0, 4);
                    byte[] samples = payload[0] == 2 ? ints(3, 500, 510, 490) : ints(2, 100, 100);
                    out.write(samples, 0, samples.length);
                    return out.toByteArray();
                }
                case 0xb8:
                    return "192.168.4.20".getBytes(StandardCharsets.US_ASCII);
                default:
                    return new byte[0];
            }
        }

        @Override
        public void close() throws InterruptedException {
            socket.close();
            thread.join();
        }
    }

    static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /** The fragment on screen: a container's own content is its first child. */
    private static Fragment shown(Fragment container) {
        assertNotNull(container);
        Fragment child = container.getChildFragmentManager().findFragmentById(R.id.content);
        return child == null ? container : child;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where ThreadMode.MAIN delivers) until the condition holds. */
    private static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofMillis(millis).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
