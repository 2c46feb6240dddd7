package com.cylenor.voltbot;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10's error path: with the update server stopped, the screen shows the connection failure and its retry button. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServerDownTest {
    @Test
    public void stoppedServerShowsConnectionFailureAndRetry() throws Exception {
        Process server = new ProcessBuilder("python3", "-u", "stubs/update_server.py", "--firmware-dir", "target")
                .redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
            for (String line = out.readLine(); !line.contains("listening"); line = out.readLine()) { }
        }
        server.destroy();
        server.waitFor();
        try (Unit unit = new Unit("--hardware", "0x80c0")) {
            MainActivity activity = unit.startApp();
            activity.systemButton.performClick();
            RunMain.idle(300);
            activity.findViewById(R.id.btn_update_firmware).performClick();
            RunMain.idle(300);
            Button retry = activity.findViewById(R.id.btn_update_confirm);
            Unit.waitFor("the failure", 30000, () -> retry.getText().toString().equals("Have Internet? Click me"));
            assertTrue(((TextView) activity.findViewById(R.id.txt_update_blank)).getText().toString()
                    .contains("Connecting to vendor.example...failed."));
        }
    }
}
