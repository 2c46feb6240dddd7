/*
 * Drives a firmware update for a connected device as a polled state machine running on a worker
 * thread. The worker reads `step` every 100 ms, sends commands through `mainActivity.service`, and
 * waits for replies. Replies reach it only as `lastReplyCode` and `lastPayload`, written by the
 * EventBus handler on the main thread. The button handler nudges the machine by setting
 * `stepPending` or resetting `step`. Every text change goes through the status-line fields and
 * `updateViews()`, which posts the result to the UI thread. The lifecycle methods start the worker
 * when the view is created and stop it on destroy.
 */
package app.update;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cylenor.voltbot.util.CommandEncoder;
import com.cylenor.voltbot.event.PopFragmentEvent;
import com.cylenor.voltbot.event.PacketEvent;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.view.AutoResizeTextView;
import com.cylenor.voltrobot.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Firmware update screen.
 * A background loop reads the VoltBot version, checks the server for a newer
 * firmware and transfers it to the VoltBot. The button only nudges that loop.
 */
public class FirmwareUpdateFragment extends Fragment implements View.OnClickListener {

    // Navigation
    public String settingTitle;
    /**
     * Captured in `onAttach` before `onResume` puts `settingTitle` into the top label, so
     * `onDestroy` can put the old title back.
     */
    public String previousTitle;
    private View rootView;
    private MainActivity mainActivity;

    // Fixed views
    TextView procedureText1, procedureText2, procedureText3;
    /**
     * Shows the joined status lines built by `updateViews`.
     */
    AutoResizeTextView blankText;
    Button confirmButton;
    /**
     * Built on the worker thread and read later by a posted runnable, so the view shows whatever
     * this field holds when the runnable runs.
     */
    String statusText;

    // Firmware-programming state shared with VoltBot replies
    volatile int step = 0;
    /**
     * Four status lines shown in order; `updateViews` stops at the first empty one, so a later
     * line is hidden while an earlier one is blank.
     */
    String statusLine = "";
    String detailLine = "";
    String tipLine = "";
    String extraLine = "";
    String buttonLabel = "";
    /**
     * Placeholder identifiers used until the device answers in step 1; they are sent to the server
     * as query parameters in step 6.
     */
    String hardwareCode = "00000000";
    String firmwareCode = "00000000";
    String deviceId = "000000000000000000000000";
    /**
     * Command code of the latest reply, set on the main thread. The worker clears it to 0 before
     * each request and after consuming a match, so a stale reply is not taken as the answer to a
     * new request.
     */
    volatile int lastReplyCode = 0;
    /**
     * Data of the latest non-empty reply; step 9 reads a status byte and a 24-bit packet index
     * from it.
     */
    volatile byte[] lastPayload = new byte[0];
    /**
     * Kept across view re-creation so `onCreateView` can reuse a loop that is still alive instead
     * of starting a second one.
     */
    private Thread workerThread;
    /**
     * Ends the worker loop. It also makes any button tap close the screen; it is set by step 11
     * and by `onDestroy`.
     */
    volatile boolean stopRequested;
    /**
     * One-shot trigger for steps 5, 6 and 7. The step clears it when it begins work, and it is set
     * again either for an automatic retry or by a button tap.
     */
    volatile boolean stepPending;

    /**
     * Clears every status line and shows the waiting label; the steps call it before writing a
     * fresh message set.
     */
    private void resetStatus() {
        statusLine = "";
        detailLine = "";
        tipLine = "";
        extraLine = "";
        buttonLabel = "Please Wait..";
    }

    /**
     * Can be called from the worker thread: it only builds the string here and hands the view
     * changes to each view's message queue.
     */
    private void updateViews() {

        // Lines are nested so that, for example, status "A", detail "", tip "C" shows only "A".
        statusText = "";
        if (!statusLine.isEmpty()) {
            statusText = statusLine;
            if (!detailLine.isEmpty()) {
                statusText += "\n" + detailLine;
                if (!tipLine.isEmpty()) {
                    statusText += "\n" + tipLine;
                    if (!extraLine.isEmpty()) {
                        statusText += "\n" + extraLine;
                    }
                }
            }
        }

        // Views may only be touched on the UI thread, so the text is applied through `post`.
        blankText.post(new Runnable() {
            @Override
            public void run() {
                blankText.setText(statusText);
            }
        });

        confirmButton.post(new Runnable() {
            @Override
            public void run() {
                confirmButton.setText(buttonLabel);
            }
        });


    }

    // Initial setup
    private void bindClickListener() {
        confirmButton.setOnClickListener(this);
    }

    /**
     * Runs once per inflated root view. It looks up the views, sets the three procedure labels and
     * the button font, and shows the first status.
     */
    private void bindViews() {
        confirmButton = (Button) rootView.findViewById(R.id.btn_update_confirm);
        procedureText1 = (TextView) rootView.findViewById(R.id.txt_update_procedure_1);
        procedureText2 = (TextView) rootView.findViewById(R.id.txt_update_procedure_2);
        procedureText3 = (TextView) rootView.findViewById(R.id.txt_update_procedure_3);

        blankText = (AutoResizeTextView) rootView.findViewById(R.id.txt_update_blank);

        procedureText1.setText("Get information from VoltBot");
        procedureText2.setText("Check Updates with vendor.example");
        procedureText3.setText("Update the VoltBot");

        // Initial text shown until the worker's step 0 replaces it.
        statusLine = "Connecting VoltBot...";
        buttonLabel = "Please Wait..";

        // The font is loaded from the app's assets on every bind and applied only to the button.
        Typeface tf = Typeface.createFromAsset(mainActivity.getResources().getAssets(), "fonts/MFYueHei.OTF");
        confirmButton.setTypeface(tf);

        updateViews();
    }

    /**
     * The host must be a `MainActivity`; the cast throws otherwise, and later code relies on its
     * `service` and `topLabel`.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        settingTitle = activity.getResources().getString(
                R.string.system_setting_update);
        // Read here, before `onResume` overwrites the label with `settingTitle`.
        previousTitle = mainActivity.topLabel.getText().toString();
    }

    /**
     * The meaning of the single button depends on the worker's current step. Its label is set by
     * the same step, so the label tells the user what a tap will do.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_update_confirm: {

                // After the loop has ended, every tap closes the screen.
                if (stopRequested) {
                    EventBus.getDefault().post(new PopFragmentEvent());
                    break;
                }
                switch (step) {
                    // Steps 5–7 idle with `stepPending` false after a failure or while waiting for
                    // confirmation. A tap re-runs the server check, the version fetch, or starts
                    // the transfer.
                    case 5:
                    case 6:
                    case 7:
                        stepPending = true;
                        break;
                    // Transfer finished or aborted with a data error; closing is left to the
                    // `PopFragmentEvent` receiver.
                    case 11:
                        EventBus.getDefault().post(new PopFragmentEvent());
                        break;
                    // Step 12 waits about a minute before retrying on its own; a tap restarts at
                    // once.
                    case 12:
                        // connect voltbot
                        step = 0;
                        break;
                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }
    }

    // Initial construction
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and bound only once; a later `onCreateView` returns the same root
        // and keeps its text.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_updating, container, false);
            bindViews();
            bindClickListener();
        }

        // Every view creation restarts the procedure from the beginning, including when an
        // existing worker is reused.
        step = 0;
        stopRequested = false;

        // Turned off for the whole update and turned back on in `onDestroy`.
        if (mainActivity != null && mainActivity.service != null)
            mainActivity.service.disableNotifications();

        // A live worker is kept, because it will pick up `step = 0`; only a missing or finished
        // thread is replaced.
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new Thread(workLoop);
        }
        // A `Thread` can be started only once, so only a freshly created one in state NEW is
        // started.
        if (workerThread.getState() == Thread.State.NEW) {
            workerThread.start();
        }

        return rootView;
    }

    /**
     * Stops the worker, waits up to 200 ms for it to leave its loop, then sends the same
     * 0x45-tagged command that step 11 sends, and re-enables notifications.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // An empty captured title is not restored, which leaves the label as it is.
        if (!"".equals(previousTitle)) {
            mainActivity.topLabel.setText(previousTitle);
        }
        // The worker checks this flag only once per pass, so it may still be sleeping when `join`
        // times out.
        stopRequested = true;
        try {
            // The 200 ms bound keeps the UI thread from blocking on a worker that is waiting on a
            // network timeout.
            if (workerThread != null)
                workerThread.join(200);
            // Sent whether or not the transfer finished.
            if (mainActivity.service != null)
                mainActivity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "4501000000")), new PacketEvent(0x45));
        } catch (InterruptedException ex) {
            // Nothing to do here
        }
        // Pairs with `disableNotifications` in `onCreateView`.
        if (mainActivity != null && mainActivity.service != null)
            mainActivity.service.enableNotifications();

    }


    /**
     * Delivered on the main thread while registered (between `onResume` and `onPause`). It only
     * records the reply, and the worker polls these fields.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PacketEvent event) {
        // An empty payload keeps the previous one, so `lastPayload` always holds the last reply
        // that carried data.
        if (event.data.length != 0)
            lastPayload = event.data;
        // Events without a code do not disturb a pending match in the worker.
        if (event.hasCode) {
            lastReplyCode = event.code;
        }
    }

    /**
     * Unregistering here means replies arriving while paused are lost; the worker then sees only
     * timeouts and resends.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // The mask includes the keep-screen-on flag but the value omits it, so this clears the
        // flag set in `onResume` and keeps the layout flag.
        mainActivity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Shows this screen's title, subscribes to replies, and keeps the screen on during the update.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity.topLabel.setText(settingTitle);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Value and mask are the same, so both flags are set.
        mainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Worker loop. Each pass runs the handler for the current `step`, then sleeps 100 ms and
     * increments `ticks`, so 30 ticks is about three seconds. Steps 0–1 query the device, 5–6
     * query the server, 7 waits for confirmation, 8 announces the image, 9–10 send packets and
     * poll progress, 11 ends, and 12 idles before a retry.
     */
    private final Runnable workLoop = new Runnable() {
        @Override
        public void run() {
            // Passes since the last send. Steps set it to 30 to force the next pass to send at
            // once.
            int ticks = 0;
            // Per-step counter of attempts or failures; each step resets it on entry and on giving
            // up.
            int count = 0;
            // Index of the next 1024-byte packet to send in step 10.
            int lastPacket = 0;
            // Number of 1024-byte packets in the image, rounded up; set in step 8.
            int totalPackets = 0;
            // Image bytes that follow the version header in the server reply; set in step 6 and
            // sent in step 10.
            byte[] firmwareImage = null;

            // Hex version strings split from the header at its '-'; step 8 parses both as base-16
            // integers.
            String majorVersion = "";
            String minorVersion = "";

            // Sets the first status before any step runs; step 0 repeats this and also shows it.
            resetStatus();
            statusLine = "Connecting VoltBot";

            // The sleep and the tick increment happen only inside the service check, so without a
            // service the loop neither waits nor counts.
            while (!stopRequested) {
                if (mainActivity != null && mainActivity.service != null) {
                    switch (step) {
                        // Restart point: clears texts, darkens the second and third procedure
                        // markers, and moves on to query the device.
                        case 0:
                            // Reset texts
                            resetStatus();
                            statusLine = "Connecting VoltBot";
                            updateViews();

                            procedureText2.post(new Runnable() {
                                @Override
                                public void run() {
                                    procedureText2.setBackground(
                                            mainActivity.getResources().getDrawable(R.mipmap.fragment_updating_procedure_dark));
                                }
                            });
                            procedureText3.post(new Runnable() {
                                @Override
                                public void run() {
                                    procedureText3.setBackground(
                                            mainActivity.getResources().getDrawable(R.mipmap.fragment_updating_procedure_dark));
                                }
                            });

                            // With `ticks = 30` step 1 sends its first query on the very next
                            // pass.
                            step = 1;
                            count = 0;
                            ticks = 30;
                            break;

                        case 1:
                            // 1. Connect VoltBot Application;


                            if (ticks >= 30) {
                                // Cleared before sending so only a reply to this query counts.
                                lastReplyCode = 0;
                                mainActivity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "4500000000")), new PacketEvent(0x45));
                                count++;
                                // Each send increments `count`, so the fourth send (after three ~3
                                // s windows without an answer) gives up and moves to step 12.
                                if (count > 3) {

                                    detailLine = "No VoltBot Found.";
                                    tipLine = "Now we need to connect VoltBot to get its version. A valid connection with VoltBot is necessary. You can tap up-right corner to get more information.";
                                    buttonLabel = "Retry";
                                    step = 12;
                                } else {
                                    // One dot per attempt shows progress on the status line.
                                    statusLine += ".";
                                }

                                // `ticks = 0` starts a new ~3 s wait for the reply.
                                updateViews();
                                ticks = 0;
                            } else {

                                // A matching reply is accepted only once the service's third reply
                                // field is filled; otherwise the code is consumed and the loop
                                // keeps waiting.
                                if (lastReplyCode == 0x45) {
                                    lastReplyCode = 0;
                                    // The service's three reply fields supply the device id, the
                                    // firmware code and the hardware code used in the step 6
                                    // query.
                                    if (!mainActivity.service.thirdReply.equals("")) {
                                        deviceId = mainActivity.service.thirdReply;
                                        firmwareCode = mainActivity.service.secondReply;
                                        hardwareCode = mainActivity.service.firstReply;

                                        // `stepPending` is set so step 5 runs at once without a
                                        // tap.
                                        step = 5;
                                        stepPending = true;

                                        procedureText2.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                procedureText2.setBackground(
                                                        mainActivity.getResources().getDrawable(R.mipmap.fragment_updating_procedure_bright));
                                            }
                                        });

                                        statusLine = "Connecting VoltBot...OK";
                                        updateViews();
                                        count = 0;
                                        ticks = 30;
                                    }
                                }
                            }
                            break;

                        // Reachability check: opens a connection to the server root with 3 s
                        // connect and read timeouts. Success chains straight to step 6; failure
                        // leaves `stepPending` false so the loop idles until the button is tapped.
                        case 5:
                            // 2. Check for updates on the server

                            if (stepPending) {
                                stepPending = false;
                                resetStatus();
                                statusLine = "Connecting to vendor.example...";
                                updateViews();

                                try {
                                    // Only the connection is opened; no response is read here.
                                    URL url = new URL("https://www.vendor.example");

                                    URLConnection connection = url.openConnection();
                                    // Timeout for connection.connect() set to 3000ms.
                                    connection.setConnectTimeout(3000);
                                    // Timeout for reading InputStream set to 3000ms.
                                    connection.setReadTimeout(3000);
                                    connection.connect();

                                    // Step 6 is armed and runs on the next pass.
                                    statusLine += "success.";
                                    stepPending = true;
                                    step = 6;
                                    count = 0;
                                    updateViews();
                                } catch (MalformedURLException e) {
                                    // `count` is reset to 0 on every outcome below, so each tap
                                    // starts a fresh attempt.
                                    count++;
                                    if (count < 1) {
                                        stepPending = true;
                                        break;
                                    }
                                    // The message asks the user to change network; the button tap
                                    // then re-runs this step.
                                    statusLine += "failed.";
                                    detailLine = "Please disconnect from VoltBot hosted Hotspot. And then connect other links (home WiFi or mobile network) which has Internet access.";
                                    buttonLabel = "Have Internet? Click me";

                                    updateViews();
                                    count = 0;
                                    break;
                                } catch (IOException e) {
                                    // A timeout or unreachable host lands here, and is handled the
                                    // same way as a malformed URL.
                                    count++;
                                    if (count < 1) {
                                        stepPending = true;
                                        break;
                                    }
                                    statusLine += "failed.";
                                    detailLine = "Please disconnect from VoltBot hosted Hotspot. And then connect other links (home WiFi or mobile network) which has Internet access.";
                                    buttonLabel = "Have Internet? Click me";
                                    updateViews();
                                    count = 0;
                                    break;
                                }

                            }
                            break;

                        // Fetches the update page. The first failure retries on the next pass by
                        // re-setting `stepPending`; the second shows an error and waits for a tap.
                        // On success it moves to step 7 and waits there for the user to confirm.
                        case 6: {
                            if (stepPending) {
                                stepPending = false;
                                detailLine = "Fetching new version info...";
                                updateViews();
                                try {
                                    // The device's hardware code, firmware code and id are passed
                                    // as query parameters.
                                    URL url = new URL("https://www.vendor.example/voltbot_update/check_updates.php?h=" + hardwareCode + "&f=" + firmwareCode + "&id=" + deviceId);

                                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                    connection.setConnectTimeout(10000);
                                    connection.setReadTimeout(10000);
                                    connection.setRequestMethod("GET");
                                    connection.connect();
                                    // Only HTTP 200 is parsed; any other status counts as a
                                    // failure and the connection is closed.
                                    int responseCode = connection.getResponseCode();

                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                        String result;
                                        InputStream inputStream = connection.getInputStream();

                                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                                        StringBuilder stringBuilder = new StringBuilder();
                                        String line;
                                        // `readLine` strips line breaks, so the body is joined
                                        // into one line before searching for markers.
                                        while ((line = reader.readLine()) != null) {
                                            stringBuilder.append(line);
                                        }
                                        // Result content from server
                                        result = stringBuilder.toString();
                                        reader.close();

                                        // The page must carry this exact title; otherwise flow
                                        // falls through to the "Unmatched" failure below.
                                        if (result.contains("<title>VoltBot Update</title>")) {
                                            // The data is taken between the first `<span>` and the
                                            // first `</span>` in the page.
                                            int pos = result.indexOf("<span>");
                                            if (pos != -1) {
                                                int endpos = result.indexOf("</span>");
                                                if (endpos != -1) {
                                                    // Skips the six characters of the opening tag, so
                                                    // the substring starts at the data itself.
                                                    pos = 6 + pos;
                                                    byte[] binDatas = result.substring(pos, endpos).getBytes();
                                                    try {
                                                        // Throws `IllegalArgumentException` on bad Base64,
                                                        // which is handled as a version error below.
                                                        byte[] datas = Base64.decode(binDatas, Base64.NO_WRAP);

                                                        // The version header ends at the first byte below '-';
                                                        // the firmware image follows that separator.
                                                        for (pos = 0; pos < datas.length; pos++) {
                                                            // The search stops at the first byte below 45; if no
                                                            // byte is below 45, `pos` ends up equal to the
                                                            // length.
                                                            if (datas[pos] < 45)
                                                                break;
                                                        }
                                                        // No separator found is treated the same as an empty
                                                        // header, so both go to the failure path.
                                                        if (pos >= datas.length)
                                                            pos = 0;

                                                        // Example: decoded bytes "01020304-00000001"
                                                        // followed by a separator byte and the image give
                                                        // `pos` = 17. The header is bytes 0–16 and the image
                                                        // starts at 18, skipping the separator.
                                                        if (pos != 0) {
                                                            byte[] versionDatas = Arrays.copyOfRange(datas, 0, pos);
                                                            // The separator byte itself is dropped.
                                                            firmwareImage = Arrays.copyOfRange(datas, pos + 1, datas.length);
                                                            detailLine = "Fetching new version info...success.";
                                                            majorVersion = new String(versionDatas);
                                                            // A header without '-' cannot be split into two
                                                            // versions and is rejected at once, without
                                                            // retrying.
                                                            int dashPos = majorVersion.indexOf('-');
                                                            if (dashPos == -1) {
                                                                detailLine = "Fetching new version info...failed.";
                                                                tipLine = "Response: Got Wrong Version";
                                                                buttonLabel = "Retry";
                                                                updateViews();
                                                                stepPending = false;
                                                                // These `break`s leave the `switch (step)`, skipping
                                                                // the common failure counting further down.
                                                                break;
                                                            }
                                                            // With the example header, minor becomes "00000001"
                                                            // and major "01020304"; `pos` equals the header
                                                            // length, so the end index is in range.
                                                            minorVersion = majorVersion.substring(dashPos + 1, pos);
                                                            majorVersion = majorVersion.substring(0, dashPos);
                                                            tipLine = "Newest Version: " + majorVersion;
                                                            extraLine = "Current Version: " + firmwareCode;
                                                            // Step 7 waits for a tap on "Update VoltBot Now",
                                                            // which sets `stepPending` again.
                                                            stepPending = false;
                                                            buttonLabel = "Update VoltBot Now";
                                                            step = 7;
                                                            updateViews();
                                                            ticks = 30;
                                                            count = 0;
                                                            // Returns before the `count++` below, which would
                                                            // otherwise count this success as a failure.
                                                            break;
                                                        }

                                                        // Reached only when the header is empty or has no
                                                        // separator; the first time, it retries on the next
                                                        // pass.
                                                        count++;
                                                        if (count < 2) {
                                                            stepPending = true;
                                                            break;
                                                        }
                                                        detailLine = "Fetching new version info...failed.";
                                                        tipLine = "Response: App Internal Error";
                                                        buttonLabel = "Retry";
                                                        updateViews();
                                                        stepPending = false;
                                                        count = 0;
                                                        break;
                                                    } catch (IllegalArgumentException ex) {
                                                        // Invalid Base64: retry once, then report a version
                                                        // error.
                                                        count++;
                                                        if (count >= 2) {
                                                            detailLine = "Fetching new version info...failed.";
                                                            tipLine = "Response: Got Wrong Version";
                                                            buttonLabel = "Retry" + pos;
                                                            updateViews();
                                                            stepPending = false;
                                                            count = 0;
                                                            break;
                                                        }
                                                        stepPending = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // Reached when the page lacks the title or the span
                                        // markers; the first time falls through to the retry
                                        // below.
                                        count++;
                                        if (count >= 2) {
                                            detailLine = "Fetching new version info...failed.";
                                            tipLine = "Response: Unmatched";

                                            buttonLabel = "Retry";
                                            updateViews();
                                            stepPending = false;
                                            count = 0;
                                            break;
                                        }

                                    } else {
                                        // Non-200 status: the connection is closed and, after the
                                        // second failure, the status code is shown.
                                        connection.disconnect();
                                        count++;
                                        if (count >= 2) {
                                            detailLine = "Fetching new version info...failed.";
                                            tipLine = "Response: HTTP " + responseCode;
                                            buttonLabel = "Try Updata APP or Contact us";
                                            updateViews();
                                            stepPending = false;
                                            count = 0;
                                            break;
                                        }
                                    }
                                    // Common retry path: runs the fetch again on the next pass.
                                    stepPending = true;
                                } catch (MalformedURLException ex) {
                                    // The bad-URL and network-error paths share the same rule:
                                    // retry once, then show an error and wait for a tap.
                                    ex.printStackTrace();
                                    count++;
                                    if (count < 2) {
                                        stepPending = true;
                                        break;
                                    }
                                    detailLine = "Fetching new version info...failed.";
                                    tipLine = "Host reply with no response";
                                    buttonLabel = "Retry";

                                    updateViews();
                                    stepPending = false;
                                    count = 0;
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                    count++;
                                    if (count >= 2) {
                                        detailLine = "Fetching new version info...failed.";
                                        tipLine = "Network Error";
                                        buttonLabel = "Retry";

                                        updateViews();
                                        stepPending = false;
                                        count = 0;
                                        break;
                                    }
                                    stepPending = true;
                                }
                            }
                        }

                        break;

                        // Entered after the user confirms or after step 8 gives up. It brightens
                        // the third procedure marker and arms step 8 to send immediately.
                        case 7: {
                            if (stepPending) {
                                stepPending = false;
                                resetStatus();
                                statusLine = "Swithing VoltBot into Firmware Update State...";
                                detailLine = "";
                                tipLine = "";
                                updateViews();
                                lastReplyCode = 0;
                                // Any earlier reply code is cleared so only the coming 0xa0 answer
                                // moves step 8 forward.
                                step = 8;

                                procedureText3.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        procedureText3.setBackground(
                                                mainActivity.getResources().getDrawable(R.mipmap.fragment_updating_procedure_bright));
                                    }
                                });
                                count = 0;
                                // With `ticks = 30`, step 8 sends its announcement on the next
                                // pass.
                                ticks = 30;
                            }
                        }
                        break;

                        // Announces the update: sends major version, minor version, packet count
                        // and packet size under code 0xa0, and waits up to ~3 s for a 0xa0 reply.
                        case 8:
                            // 3. Send Update info to VoltBot to check
                            if (ticks < 30) {
                                // A reply moves on to the transfer, starting at packet 0 with an
                                // immediate progress query.
                                if (lastReplyCode == 0xa0) {
                                    lastReplyCode = 0;
                                    detailLine = "Ready";
                                    updateViews();
                                    step = 9;
                                    lastPacket = 0;
                                    ticks = 30;
                                }
                            } else {
                                {
                                    // Without an image nothing is sent, and `ticks` is not reset,
                                    // so this check repeats on every pass.
                                    if (firmwareImage == null)
                                        break;
                                    int fileLength = firmwareImage.length;
                                    // Get needed Data and pre-processings
                                    if (majorVersion.length() < 8 || fileLength == 0) {
                                        // A major version shorter than 8 characters or an empty
                                        // image ends the procedure through step 11.
                                        detailLine = "Data from Vendor has errors, Please Contact support.";
                                        updateViews();
                                        step = 11;
                                        break;
                                    }

                                    // Both versions are read as base-16, so "01020304" gives
                                    // 0x01020304.
                                    int majorInt = Integer.parseInt(majorVersion, 16);
                                    int minorInt = Integer.parseInt(minorVersion, 16);

                                    // Example: a 2500-byte image gives 2500 / 1024 = 2 with
                                    // remainder 452, so 3 packets.
                                    totalPackets = fileLength / 1024;
                                    if ((fileLength % 1024)!= 0)
                                        totalPackets += 1;

                                    // All four fields pass through `swapEndian` before being
                                    // written as 8 hex digits each after the 0xa0 code.
                                    majorInt = CommandEncoder.swapEndian(majorInt);
                                    minorInt = CommandEncoder.swapEndian(minorInt);

                                    int packetCount = CommandEncoder.swapEndian(totalPackets);
                                    int packetSize = CommandEncoder.swapEndian(1024);


                                    lastReplyCode= 0;
                                    mainActivity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "a0%08x%08x%08x%08x", majorInt, minorInt, packetCount, packetSize)), new PacketEvent(0xa0));
                                }
                                ticks = 0;
                                // The first send sets `count` to 1. When no reply arrives within
                                // ~3 s, the second send sets it to 2 and gives up.
                                count++;
                                if (count >= 2) {
                                    detailLine = "Cannot connect to VoltBot. Please establish connection to VoltBot again.";
                                    tipLine = "Tips: Try the previous way you connected to VoltBot. You might only simply shift to the VoltBot hotspot again.";
                                    buttonLabel = "If done, Retry here.";

                                    updateViews();
                                    // Returns to step 7 with `stepPending` false, so the button
                                    // ("If done, Retry here.") re-arms the announcement.
                                    step = 7;
                                    count = 0;
                                }
                            }
                            break;


                        // Progress poll: every ~3 s sends an 0xa1 query. The reply's byte 0 is a
                        // status byte, where 0 lets the transfer proceed, and bytes 1–3 hold the
                        // packet count the device reports.
                        case 9:
                            // 4. Transfer Firmware Data and reprogramming

                            if (ticks < 30) {
                                // Replies shorter than 4 bytes are consumed but ignored, and the
                                // next query goes out when the 30 ticks run out.
                                if (lastReplyCode == 0xa1) {
                                    lastReplyCode = 0;
                                    if (lastPayload.length >= 4) {
                                        // Little-endian 24-bit value: bytes 0x05, 0x01, 0x00 give
                                        // 5 + 256 = 261.
                                        int currentPacket = (lastPayload[1] & 0xff) + ((lastPayload[2] & 0xff) << 8) + ((lastPayload[3] & 0xff) << 16);
                                        // Integer percentage: 2 of 3 packets shows 66%.
                                        tipLine = (currentPacket * 100 / totalPackets) + "% has been transmitted";
                                        updateViews();

                                        // When the device reports fewer packets than were sent,
                                        // the tenth such reply rewinds `lastPacket` to the
                                        // device's count. Only with status 0 does it return to
                                        // sending; otherwise it keeps polling at once.
                                        if (currentPacket < lastPacket) {
                                            count++;
                                            // `count` is not reset unless the status byte is 0, so
                                            // once it reaches 10 every later lower report rewinds
                                            // again.
                                            if (count >= 10) {
                                                if (lastPayload[0] == 0) {
                                                    step = 10;
                                                    count = 0;
                                                }
                                                // The rewind happens even when the status byte is
                                                // non-zero.
                                                lastPacket = currentPacket;
                                            }
                                            ticks = 30;
                                            break;
                                        }

                                        // With status 0, a count equal to `totalPackets` finishes;
                                        // otherwise the next packet is sent from `lastPacket`.
                                        if (lastPayload[0] == 0) {
                                            // Example: with 3 packets, a report of 3 ends the
                                            // transfer and step 11 sends the closing command on
                                            // the next pass.
                                            if (currentPacket == totalPackets) {
                                                extraLine = "Done, Please Restart VoltBot.";
                                                buttonLabel = "Finished";
                                                updateViews();
                                                step = 11;
                                            } else {
                                                step = 10;
                                            }
                                        }
                                        // Forces the next poll at once; when moving to step 10, a
                                        // tick value of 31 means the packet goes out about two
                                        // seconds later, at 50.
                                        ticks = 30;
                                    }
                                }
                            } else {
                                // Clears the code so only this query's answer is matched.
                                lastReplyCode = 0;
                                mainActivity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US,
                                        "a100000000")), new PacketEvent(0xa1));
                                ticks = 0;
                            }
                            break;

                        // Sends one packet whenever 50 ticks pass without an 0xa2 acknowledgement,
                        // then waits up to another 50 for it. Once every packet is sent, a missing
                        // acknowledgement switches to the progress poll instead.
                        case 10: {
                            // An acknowledgement returns to step 9 without resetting `ticks`, so
                            // the progress query waits until 30 ticks after this packet was sent.
                            if (ticks < 50) {
                                if (lastReplyCode == 0xa2) {
                                    lastReplyCode = 0;
                                    step = 9;
                                }
                            } else if (lastPacket >= totalPackets) {
                                // No ack for the last packet: ask the unit how many it has
                                step = 9;
                            } else {
                                // Packet `lastPacket` starts at `lastPacket * 1024`; the last
                                // packet takes whatever remains.
                                int fileLength = firmwareImage.length;
                                // Example: 2500 bytes and `lastPacket` 2 leaves 2500 − 2048 = 452
                                // bytes.
                                int packetLength = fileLength - lastPacket * 1024;
                                if (packetLength >= 1024)
                                    packetLength = 1024;
                                lastReplyCode= 0;
                                // Layout: bytes 0–3 hold the packet index, 4–7 the announced
                                // length, and 8 onward the data.
                                byte[] datas = new byte[packetLength + 8];
                                // The index and length are encoded by `CommandEncoder.encodeInt`
                                // into four bytes each.
                                System.arraycopy(CommandEncoder.encodeInt(lastPacket), 0, datas, 0, 4);
                                // Only the real data bytes are copied, even when the announced
                                // length is rounded up below.
                                System.arraycopy(firmwareImage, lastPacket * 1024, datas, 8, packetLength);
                                // The announced length of the last packet is rounded up to 256 bytes
                                if (packetLength < 1024) {
                                    if ((packetLength % 256) != 0) {
                                        // Example: 452 % 256 = 196, so 452 − 196 + 256 = 512 is
                                        // announced while 452 data bytes are sent.
                                        packetLength = packetLength - (packetLength % 256) + 256;
                                    }
                                }
                                // Written after the rounding, so the header carries the rounded
                                // length.
                                System.arraycopy(CommandEncoder.encodeInt(packetLength), 0, datas, 4, 4);
                                // Wrapped under command 0xa2 and queued instead of sent directly;
                                // the 0xa2 event tag is what the ack check above matches.
                                mainActivity.service.queueBytesWithCallback(CommandEncoder.buildCommand(0xa2, datas), new PacketEvent(0xa2));
                                ticks = 0;
                                count = 0;
                                // Advanced when the packet is queued, not when it is acknowledged;
                                // step 9 can rewind it from the device's report.
                                lastPacket++;
                            }
                        }
                        break;

                        // Ends the loop after sending the 0x45-tagged command (the same one
                        // `onDestroy` sends); the button then closes the screen.
                        case 11:
                            stopRequested = true;
                            mainActivity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "4501000000")), new PacketEvent(0x45));
                            break;

                        // Waits after a failed device query. `ticks` was reset by the last send in
                        // step 1, so the restart happens about 60 s after it, unless a tap
                        // restarts sooner.
                        case 12:
                            // idle for a while, then start over
                            if (ticks >= 600) {
                                step = 0;
                            }
                            break;
                    }

                    // Sets the polling period. An interrupt only ends the current sleep early; the
                    // loop goes on until `stopRequested` is set.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Counted once per pass, so every timeout above is measured in 100 ms units.
                    ++ticks;
                }
            }

        }
    };

}
