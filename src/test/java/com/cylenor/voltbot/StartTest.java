package com.cylenor.voltbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

/** Job 1: the start shows the curve tab, binds the started service, applies the saved target and polls. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final List<Long> ticks = new ArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ClockEvent event) {
        ticks.add(event.time);
    }

    @Test
    public void startShowsCurveTabBindsServiceAndPollsWhileConnected() throws Exception {
        try (Unit unit = new Unit()) {
            MainActivity activity = RunMain.launch("127.0.0.1", unit.port).get();
            Unit.waitFor("the binding", 5000, () -> activity.service != null);
            VoltBot_UDP_Service service = activity.service;
            assertSame("the started service", VoltBot_UDP_Service.getInstance(), service);
            assertTrue(activity.findViewById(R.id.cv_power).isShown());
            assertEquals(activity.getString(R.string.system), activity.systemButton.getText().toString());

            Unit.waitFor("the connection", 20000, service::isConnected);
            assertEquals("the saved target, not discovery", unit.port, service.remotePort);
            EventBus.getDefault().register(this);
            Unit.waitFor("two clock ticks", 5000, () -> ticks.size() >= 2);
            assertTrue("time moves on between posts", ticks.get(1) > ticks.get(0));
        }
    }
}
