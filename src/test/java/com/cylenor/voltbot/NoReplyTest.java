package com.cylenor.voltbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltrobot.R;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 2: with nothing listening on the unit's port the no-reply toast shows and the button stays "connect". */
@RunWith(RobolectricTestRunner.class)
public class NoReplyTest {
    @Test
    public void silentPortGivesNoReplyToast() throws Exception {
        int port;
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        VoltBot_UDP_Service service = RunMain.startService("127.0.0.1", port);
        service.disableAutoDiscover();
        service.connect("127.0.0.1", port);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String noReply = activity.getString(R.string.no_reply);
        Unit.waitFor("the no-reply toast", 60000, () -> ShadowToast.showedToast(noReply));
        assertEquals(activity.getString(R.string.bluetooth), ((Button) activity.findViewById(R.id.btn_bluetooth)).getText().toString());
        assertFalse(service.isConnected());
    }
}
