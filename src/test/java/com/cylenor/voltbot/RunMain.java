/*
 * Drives the whole app inside Robolectric for a set time, either as a manual run or as the
 * launcher the other tests share. launch writes the unit address into the app's preferences,
 * creates the UDP service and registers its binder so the activity's bindService connects to it,
 * then sets up MainActivity and only after that delivers the start command. idle is the one way
 * time passes: it alternates Robolectric's paused main looper with real sleeps so the service's
 * own threads can work. run polls every 100 ms, logs toast and label changes, fires one scripted
 * click or text entry per second, and finally draws the window to a PNG.
 */
package com.cylenor.voltbot;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.service.VoltBot_UDP_Service;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (not a test: its name matches no Surefire
 * include pattern, so `mvn test` skips it):
 *   mvn -B -q test -Dtest=RunMain -Drun.seconds=30 [-Drun.clicks=btn_system,...]
 * It does the host's part: starts VoltBot_UDP_Service and binds it, points the app at the unit
 * through the app's own setting (-Drun.ip, -Drun.port), launches MainActivity, keeps the main
 * looper running, prints the top label and each toast, clicks the views named in run.clicks
 * (one a second; "id=text" types the text into that field instead), and saves a screenshot
 * (-Drun.screenshot) at the end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunMain {
    /**
     * Launches MainActivity as Android would: saves the unit's address setting, creates the
     * service and hands its binder to the activity's bindService, and delivers the start
     * command once the activity is up, as Android does after onCreate.
     */
    public static ActivityController<MainActivity> launch(String ip, int port) {
        // The preferences must be written before MainActivity is built, because these keys mark
        // the address as user-defined and carry the IP, port and protocol as strings. commit
        // writes them synchronously, so the activity cannot read old values.
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("wifi_config", 0).edit()
                .putString("User_Defined_IPDomain", "true")
                .putString("User_IP", ip)
                .putString("User_Port", String.valueOf(port))
                .putString("User_Protocol", "UDP")
                .commit();
        // The same intent, with is_main set, goes to create, onBind and startCommand, so the
        // service sees one consistent request.
        Intent intent = new Intent(app, VoltBot_UDP_Service.class).putExtra("is_main", true);
        ServiceController<VoltBot_UDP_Service> service = Robolectric.buildService(VoltBot_UDP_Service.class, intent).create();
        // Robolectric's application shadow hands this binder to any bindService call for this
        // component, which is how the activity gets a live service without a real system.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VoltBot_UDP_Service.class), service.get().onBind(intent));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Delivered after setup has run onCreate through onResume, with flags 0 and start id 1.
        service.startCommand(0, 1);
        return activity;
    }

    /** Lets the main looper run what other threads posted, advancing the clock with real time. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofMillis(millis).toNanos();
        while (System.nanoTime() < end) {
            // idleFor moves the looper clock on by 100 ms and runs whatever is due. The real 100
            // ms sleep lets network and worker threads progress and post their work, so idle(300)
            // gives about three such rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void run() throws InterruptedException, IOException {
        // Each tick is 100 ms, so the default of 10 seconds makes 100 ticks.
        long seconds = Long.getLong("run.seconds", 10);
        // An unset property splits into one empty entry, which the isEmpty check below skips.
        String[] clicks = System.getProperty("run.clicks", "").split(",");
        MainActivity activity = launch(System.getProperty("run.ip", "127.0.0.1"), Integer.getInteger("run.port", 3358)).get();
        System.out.println("RunMain: MainActivity resumed, service bound: " + (activity.service != null));
        String label = null;
        int toasts = 0;
        for (int tick = 1; tick <= seconds * 10; tick++) {
            idle(100);
            // Only the toast count is compared, so if several toasts appear within one tick, only
            // the latest is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("RunMain: toast: " + ShadowToast.getTextOfLatestToast());
            }
            // label starts as null, so the first tick always prints the label.
            if (!activity.topLabel.getText().toString().equals(label)) {
                label = activity.topLabel.getText().toString();
                System.out.println("RunMain: top label: " + label);
            }
            // Entry i runs at tick 10*(i+1): tick 10 gives entry 0 and tick 20 gives entry 1.
            // Ticks that are not multiples of 10 are skipped by the modulo test.
            int click = tick / 10 - 1;
            if (tick % 10 == 0 && click < clicks.length && !clicks[click].isEmpty()) {
                // A limit of 2 keeps any further "=" in the text, so "ext_ip=a=b" types "a=b".
                String[] entry = clicks[click].split("=", 2);
                View view = activity.findViewById(activity.getResources().getIdentifier(
                        entry[0], "id", activity.getPackageName()));
                System.out.println("RunMain: " + (entry.length > 1 ? "type " : "click ") + clicks[click] + (view == null ? ": not shown" : ""));
                // A typed entry casts the view to TextView, so its name must refer to a text
                // field.
                if (view != null && entry.length > 1) {
                    ((TextView) view).setText(entry[1]);
                } else if (view != null) {
                    view.performClick();
                }
            }
        }
        View root = activity.getWindow().getDecorView().getRootView();
        // At w360dp-h640dp-xhdpi (density 2) the root view is normally 720 by 1280 pixels, and
        // native graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("run.screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("RunMain: screenshot " + file + "; done");
    }
}
