/*
 * Checks the app's start against a running Python unit. The launch must bind the very instance
 * that was started, show the curve view and the system button, and connect to the port saved in
 * preferences. ClockEvents must then arrive with rising times. The test class itself is the
 * EventBus subscriber, collecting times into ticks, and closing the activity must unbind the
 * service so that its onDestroy can end its threads.
 */
package com.cylenor.voltbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.event.ClockEvent;
import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltrobot.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start shows the curve tab, binds the started service, applies the saved target and polls; destroying lets both go. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Filled on the main thread, so it grows only while waitFor is running the main looper.
     */
    private final List<Long> ticks = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ClockEvent event) {
        ticks.add(event.time);
    }

    @Test
    public void startShowsCurveTabBindsServiceAndPollsWhileConnected() throws Exception {
        try (Unit unit = new Unit()) {
            ActivityController<MainActivity> controller = RunMain.launch("127.0.0.1", unit.port);
            MainActivity activity = controller.get();
            Unit.waitFor("the binding", 5000, () -> activity.service != null);
            VoltBot_UDP_Service service = activity.service;
            // The static instance and the bound one must be the same object, or the activity would
            // be talking to a second service.
            assertSame("the started service", VoltBot_UDP_Service.getInstance(), service);
            assertTrue(activity.findViewById(R.id.cv_power).isShown());
            assertEquals(activity.getString(R.string.system), activity.systemButton.getText().toString());

            Unit.waitFor("the connection", 20000, service::isConnected);
            // Matching ports prove that the saved User_Port was used rather than an address found
            // by discovery.
            assertEquals("the saved target, not discovery", unit.port, service.remotePort);
            EventBus.getDefault().register(this);
            // At least two ticks are needed to compare their times.
            Unit.waitFor("two clock ticks", 5000, () -> ticks.size() >= 2);
            assertTrue("time moves on between posts", ticks.get(1) > ticks.get(0));

            // Closing the screen unbinds; the stopped, unbound service's onDestroy (on a helper
            // thread here, in case it hangs) then returns with its threads ended.
            controller.pause().stop().destroy();
            assertTrue("the activity unbinds the service", shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
            // A daemon thread joined for at most 5 seconds keeps a hanging onDestroy from blocking
            // the test or the JVM.
            Thread destroy = new Thread(service::onDestroy);
            destroy.setDaemon(true);
            destroy.start();
            destroy.join(5000);
            assertFalse("the service's onDestroy returns", destroy.isAlive());
        }
    }
}
