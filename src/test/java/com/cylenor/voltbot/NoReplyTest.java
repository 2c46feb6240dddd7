package com.cylenor.voltbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** With nothing listening on the unit's port the no-reply toast shows and the button stays "connect". */
@RunWith(RobolectricTestRunner.class)
public class NoReplyTest {
    @Test
    public void silentPortGivesNoReplyToast() throws Exception {
        int port;
        // Closing the socket at the end of the try frees the port again; only its number is kept.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        MainActivity activity = RunMain.launch("127.0.0.1", port).get();
        String noReply = activity.getString(R.string.no_reply);
        Unit.waitFor("the no-reply toast", 60000, () -> ShadowToast.showedToast(noReply));
        assertEquals(activity.getString(R.string.bluetooth), ((Button) activity.findViewById(R.id.btn_bluetooth)).getText().toString());
        // The service must not count itself connected after a silence that only produced the
        // toast.
        assertFalse(activity.service.isConnected());
    }
}
