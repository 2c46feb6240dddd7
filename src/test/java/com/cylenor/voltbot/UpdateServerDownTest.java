/*
 * Checks two failure paths of the firmware update screen, using helpers from FirmwareUpdateTest
 * and a Python unit that reports hardware 0x80c0. First the update server is started and then
 * stopped, so connecting fails and the retry button appears with its failure text. Then a local
 * socket on port 443 accepts connections but never answers, and leaving the screen while that
 * connection hangs must take under a second.
 */
package com.cylenor.voltbot;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The firmware update's error paths: a stopped update server shows the connection failure and its retry button; a silent one does not hold up leaving. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServerDownTest {
    @Test
    public void stoppedServerShowsConnectionFailureAndRetry() throws Exception {
        Process server = FirmwareUpdateTest.startUpdateServer(new File("target"));
        server.destroy();
        // Waiting for the process to exit makes sure the server is gone before the app tries to
        // connect.
        server.waitFor();
        try (Unit unit = new Unit("--hardware", "0x80c0")) {
            MainActivity activity = unit.startApp();
            Button retry = FirmwareUpdateTest.openUpdate(activity);
            Unit.waitFor("the failure", 30000, () -> retry.getText().toString().equals("Have Internet? Click me"));
            assertTrue(((TextView) activity.findViewById(R.id.txt_update_blank)).getText().toString()
                    .contains("Connecting to vendor.example...failed."));
            // A server that takes the connection and never answers: leaving meanwhile is quick
            try (ServerSocket silent = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
                retry.performClick();
                Unit.waitForText(activity, R.id.txt_update_blank, "Connecting to vendor.example...");
                // Timing only the click shows that the back action does not wait for the hung
                // connection.
                long start = System.currentTimeMillis();
                activity.findViewById(R.id.btn_system).performClick();
                long took = System.currentTimeMillis() - start;
                assertTrue("leaving took " + took + " ms", took < 1000);
            }
        }
    }
}
