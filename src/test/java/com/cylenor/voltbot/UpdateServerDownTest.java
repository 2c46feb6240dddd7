package com.cylenor.voltbot;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10's error path: with the update server stopped, the screen shows the connection failure and its retry button. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServerDownTest {
    @Test
    public void stoppedServerShowsConnectionFailureAndRetry() throws Exception {
        Process server = FirmwareUpdateTest.startUpdateServer(new File("target"));
        server.destroy();
        server.waitFor();
        try (Unit unit = new Unit("--hardware", "0x80c0")) {
            MainActivity activity = unit.startApp();
            Button retry = FirmwareUpdateTest.openUpdate(activity);
            Unit.waitFor("the failure", 30000, () -> retry.getText().toString().equals("Have Internet? Click me"));
            assertTrue(((TextView) activity.findViewById(R.id.txt_update_blank)).getText().toString()
                    .contains("Connecting to vendor.example...failed."));
        }
    }
}
