package com.cylenor.voltbot;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylenor.voltbot.activity.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The power unit's stand-in (stubs/voltbot.py) as a test starts it on a free port of 127.0.0.1,
 * with the lines it prints, and the waits that keep the main looper running meanwhile.
 */
public final class Unit implements AutoCloseable {
    /**
     * Chosen by binding a socket to port 0 and closing it before the script binds the same port.
     */
    public final int port;
    /**
     * Synchronized because the reader thread adds lines while tests read them; streaming over the
     * list also needs the lock, as got does.
     */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    final Process process;

    /** Starts the stand-in with its command-line options, e.g. "--hardware", "0x8080". */
    public Unit(String... options) throws IOException, InterruptedException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        // -u turns off Python's output buffering, so each line arrives as soon as it is printed.
        List<String> command = new ArrayList<>(Arrays.asList("python3", "-u", "stubs/voltbot.py",
                "--host", "127.0.0.1", "--port", String.valueOf(port)));
        command.addAll(Arrays.asList(options));
        // Errors are merged into the same stream, so a failing script's messages show up in lines
        // and in the log.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Ends when the process closes its output; a read error just ends the thread.
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("unit: " + line);
                    lines.add(line);
                }
            } catch (IOException ignored) { }
        });
        reader.setDaemon(true);
        reader.start();
        // The first line counts as the sign that the script is listening; until then nothing would
        // answer the app.
        waitFor("the stand-in to listen", 10000, () -> !lines.isEmpty());
    }

    /** Whether the stand-in printed a line that matches the pattern (code, payload hex, change). */
    public boolean got(String regex) {
        synchronized (lines) {
            // String.matches needs the whole line to match, which is why callers' patterns end in
            // .*.
            return lines.stream().anyMatch(line -> line.matches(regex));
        }
    }

    /** Waits, running the main looper, until the stand-in printed a line that matches. */
    public void waitForLine(String regex) throws InterruptedException {
        waitFor("the unit to get " + regex, 15000, () -> got(regex));
    }

    /** Launches the app as RunMain does, aimed at this stand-in, and waits for the connection. */
    public MainActivity startApp() throws InterruptedException {
        MainActivity activity = RunMain.launch("127.0.0.1", port).get();
        waitFor("the connection", 20000, () -> activity.service != null && activity.service.isConnected());
        return activity;
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // The condition is tried before the deadline check, so a condition that already holds
        // returns at once. After the deadline, fail throws an AssertionError.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            RunMain.idle(100);
        }
    }

    /** Waits, running the main looper, until the view shows with a width and height, and returns it. */
    public static <T extends View> T shown(Activity a, int id) throws InterruptedException {
        waitFor(a.getResources().getResourceEntryName(id), 5000, () -> a.findViewById(id) != null
                && a.findViewById(id).isShown() && a.findViewById(id).getWidth() > 0 && a.findViewById(id).getHeight() > 0);
        return a.findViewById(id);
    }

    /** Clicks the view once it shows, then runs the main looper for 300 ms. */
    public static void click(Activity a, int id) throws InterruptedException {
        shown(a, id).performClick();
        // 300 ms of looper time lets the click's posted work, and any send it starts, run.
        RunMain.idle(300);
    }

    /** Sets the EditText's text once it shows. */
    public static void type(Activity a, int id, String text) throws InterruptedException {
        Unit.<EditText>shown(a, id).setText(text);
    }

    /** Selects the EditText's text and types the text over it key by key at the cursor, as a user retypes a field. */
    public static void retype(Activity a, int id, String text) throws InterruptedException {
        EditText field = shown(a, id);
        field.selectAll();
        for (char c : text.toCharArray()) {
            // Each replace covers the current selection and leaves the cursor after the new
            // character: retyping "ab" over "xyz" gives "a", then "ab".
            field.getText().replace(field.getSelectionStart(), field.getSelectionEnd(), String.valueOf(c));
        }
    }

    /** The TextView's text. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits, running the main looper, until the TextView shows the text. */
    public static void waitForText(Activity a, int id, String text) throws InterruptedException {
        TextView view = shown(a, id);
        waitFor("\"" + text + "\"", 5000, () -> text.equals(view.getText().toString()));
    }

    @Override
    public void close() {
        // Only the process is ended; the reader thread exits when its stream closes.
        process.destroy();
    }
}
