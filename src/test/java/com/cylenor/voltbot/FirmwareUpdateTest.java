/*
 * Writes a seeded 5000-byte firmware image into target/firmware and starts the Python update
 * server script over that folder. It then drives System -> update firmware in the app, which is
 * connected to a Unit reporting hardware 0x80c0. After confirming, it freezes the unit process
 * with SIGSTOP just before the last packet, lets time pass, and resumes it. It then checks that
 * the unit reports the complete image with the same SHA-256 the test computes. The server process
 * is destroyed in finally, even when the unit or the app fails.
 */
package com.cylenor.voltbot;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.TextView;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** System -> update firmware checks the update server's stand-in and moves its image to the unit. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /** Starts the update server's stand-in on its folder and waits until it listens. */
    static Process startUpdateServer(File dir) throws IOException {
        // -u keeps Python's output unbuffered, so the listening line can be read as soon as it is
        // printed; stderr is merged into the same stream.
        Process server = new ProcessBuilder("python3", "-u", "stubs/update_server.py", "--firmware-dir", dir.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Discards every line up to and including the first one that contains "listening",
        // blocking until the server prints it.
        for (String line = out.readLine(); !line.contains("listening"); line = out.readLine()) { }
        return server;
    }

    /** Opens System -> update firmware and returns its confirm button. */
    static Button openUpdate(MainActivity activity) throws InterruptedException {
        Unit.click(activity, R.id.btn_system);
        Unit.click(activity, R.id.btn_update_firmware);
        return activity.findViewById(R.id.btn_update_confirm);
    }

    @Test
    public void updateMovesTheServedImageToTheUnit() throws Exception {
        File dir = new File("target/firmware");
        dir.mkdirs();
        byte[] image = new byte[5000];
        // Seed 7 makes the image bytes identical on every run, so a failure can be reproduced.
        new Random(7).nextBytes(image);
        // The name starts with 000080c0, the same value the unit is given through --hardware
        // below.
        Files.write(new File(dir, "000080c0-00010002-0003.bin").toPath(), image);
        Process server = startUpdateServer(dir);
        try (Unit unit = new Unit("--hardware", "0x80c0")) {
            MainActivity activity = unit.startApp();
            Button confirm = openUpdate(activity);
            assertEquals(activity.getString(R.string.system_setting_update), activity.topLabel.getText().toString());
            Unit.waitFor("the update offer", 30000, () -> confirm.getText().toString().equals("Update VoltBot Now"));
            confirm.performClick();
            // The unit stalls before the last packet, so that packet's ack comes after the app's five seconds
            Unit.waitFor("the status before the last packet", 30000, () -> unit.got("a1 .*, 4 packets received"));
            // SIGSTOP freezes the unit process, found by the pid of the Unit's process field, so
            // it cannot answer at all.
            new ProcessBuilder("kill", "-STOP", "" + unit.process.pid()).start().waitFor();
            // The app keeps running for 8500 ms while the unit stays frozen; SIGCONT then lets the
            // unit carry on from where it stopped.
            RunMain.idle(8500);
            new ProcessBuilder("kill", "-CONT", "" + unit.process.pid()).start().waitFor();
            // BigInteger with signum 1 treats the digest bytes as a positive number, and %064x
            // pads it to the full 64 hex digits so leading zeros are kept.
            String digest = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(image)));
            Unit.waitFor("the whole image", 60000, () -> unit.got(".*image complete: .*, 5000 bytes, sha256 " + digest));
            // The update counts as finished only when the app's status text reports it, after the
            // unit has logged the whole image.
            Unit.waitFor("the end of the update", 30000, () -> ((TextView) activity.findViewById(R.id.txt_update_blank))
                    .getText().toString().contains("Done, Please Restart VoltBot."));
        } finally {
            server.destroy();
        }
    }
}
