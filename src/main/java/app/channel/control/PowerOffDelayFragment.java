/*
 * Lets the user pick a future date and time for one channel and sends the wait until then, in
 * whole seconds, as a hex command through the host activity's service. initViews shows a message
 * naming the channel and prefills the field with the current local time as year-month-day
 * hour:minute:second. onClick parses that text back, builds a Calendar from it, and subtracts the
 * current time. Parsing runs inside the labelled block check: each break check leaves
 * isValueInvalid true and ends in the out-of-range toast, a NumberFormatException gives a
 * format-error toast instead, and a sent command returns early.
 */
package app.channel.control;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.view.AutoResizeTextView;
import com.cylenor.voltrobot.R;

import com.cylenor.voltbot.util.CommandEncoder;

import java.util.Calendar;
import java.util.Locale;

public class PowerOffDelayFragment extends Fragment implements View.OnClickListener {

    Button confirmButton;
    AutoResizeTextView infoView;
    EditText dateTimeEdit;

    /**
     * Copy of the field's text. The watcher keeps it current, but onClick reads the field again
     * before parsing.
     */
    String inputText;

    /**
     * 1-based channel number from the arguments; the command carries channel - 1.
     */
    private int channel;

    private View rootView;
    private MainActivity activity;

    private void setListeners() {
        confirmButton.setOnClickListener(this);
        // Clicks on the field also reach onClick, but its switch only matches the confirm button,
        // so tapping the field does nothing there.
        dateTimeEdit.setOnClickListener(this);
        dateTimeEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                inputText = dateTimeEdit.getText().toString();
            }
        });

    }

    private void initViews() {
        this.confirmButton = (Button) rootView.findViewById(
                R.id.btn_onoff_confirm);
        this.infoView = (AutoResizeTextView) rootView.findViewById(
                R.id.txt_on_off_info);
        this.dateTimeEdit = (EditText) rootView.findViewById(
                R.id.etx_voltage);

        Typeface lcdFont = Typeface.createFromAsset(getResources().getAssets(),
                "fonts/lcd.TTF");

        dateTimeEdit.setTypeface(lcdFont);

        // The message has no space before the number, so channel 2 reads "channel2".
        this.infoView.setText(
                String.format(Locale.US, "Power off channel%d immediately, and power on later.", this.channel));
        Calendar calendar = Calendar.getInstance();

        // The month is written 1-12, one more than Calendar.MONTH returns, and Calendar.set gets
        // it back less 1. In January the prefill shows 1.
        String date = Integer.toString(calendar.get(Calendar.YEAR)) + "-" +
                Integer.toString(calendar.get(Calendar.MONTH) + 1) + "-" +
                Integer.toString(calendar.get(Calendar.DATE));

        // The fields are not zero-padded, so 9:05:03 shows as 9:5:3. Integer.parseInt in onClick
        // reads both forms.
        String time = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                Integer.toString(calendar.get(Calendar.MINUTE)) + ":" +
                Integer.toString(calendar.get(Calendar.SECOND));

        // The prefill is the moment the view was first built. Confirming it unchanged a second or
        // more later gives a negative delta and the out-of-range toast.
        this.dateTimeEdit.setText(date + " " + time);
    }

    public static PowerOffDelayFragment newInstance(int channel) {
        PowerOffDelayFragment fragment = new PowerOffDelayFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("channel", channel);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity ac) {
        super.onAttach(ac);
        this.activity = (MainActivity) ac;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_onoff_confirm:
                // Starts true so that every break check path ends in the out-of-range toast. Only
                // the catch and the path past a missing activity or service clear it.
                boolean isValueInvalid = true;

                this.inputText = this.dateTimeEdit.getText().toString();
                // Date and time need exactly one space between them. Two spaces give three parts,
                // and no space gives one part; both fall through to the out-of-range toast.
                String[] strings = this.inputText.split(" ");
                final String[] dateParts = {"", "", ""};

                check:
                if (strings.length == 2) {

                    String dateString = strings[0];
                    String timeString = strings[1];

                    // String.split drops trailing empty strings, so "y-m-" gives two parts and is
                    // rejected here. An empty middle part, as in "y--d", gets through to the
                    // isEmpty checks below.
                    strings = dateString.split("-");

                    if (strings.length == 3) {

                        dateParts[0] = strings[0];
                        dateParts[1] = strings[1];
                        dateParts[2] = strings[2];

                        strings = timeString.split(":");

                        // An empty year, as in "-m-d", skips the try and leaves the out-of-range
                        // toast.
                        if (!dateParts[0].isEmpty()) {

                            try {
                                // parseInt accepts a leading sign, so "+1" and "-1" parse. Any
                                // other non-digit throws NumberFormatException, which is caught
                                // below.
                                int year = Integer.parseInt(dateParts[0]);

                                if (dateParts[1].isEmpty()) {
                                    break check;
                                }

                                int month = Integer.parseInt(dateParts[1]);

                                if (dateParts[2].isEmpty()) {
                                    break check;
                                }

                                int day = Integer.parseInt(dateParts[2]);

                                // The time must have exactly three colon-separated parts; the
                                // seconds can't be left out.
                                if (strings.length != 3) {
                                    break check;
                                }

                                String hourStr;
                                String minStr;
                                String secStr;
                                hourStr = strings[0];
                                minStr = strings[1];
                                secStr = strings[2];

                                if (hourStr.isEmpty()) {
                                    break check;
                                }
                                int hour = Integer.parseInt(hourStr);

                                if (minStr.isEmpty()) {
                                    break check;
                                }
                                int min = Integer.parseInt(minStr);

                                if (secStr.isEmpty()) {
                                    break check;
                                }
                                int sec = Integer.parseInt(secStr);

                                // set only replaces year through second, so selDate keeps the
                                // milliseconds it had when it was created just before cur.
                                Calendar selDate = Calendar.getInstance();
                                Calendar cur = Calendar.getInstance();

                                // Lenient Calendar rolls overflowing fields forward. Day 32 of
                                // month 1 becomes day 1 of month 2.
                                selDate.set(year, month - 1, day, hour, min, sec);

                                // A delay of 90.9 seconds gives 90000 ms after integer division,
                                // so the cast below yields 90. Delays past Integer.MAX_VALUE
                                // seconds, about 68 years, wrap when cast to int.
                                long delta = selDate.getTimeInMillis() - cur.getTimeInMillis();

                                // A delta of exactly zero passes; only times already past are
                                // rejected.
                                if (delta < 0) {
                                    break check;
                                }

                                // delay in seconds until the chosen time
                                int delaySeconds = (int) (delta / 1000);

                                // With no activity or no service, nothing is sent and no toast
                                // appears, because isValueInvalid is cleared below.
                                if (this.activity != null) {
                                    if (this.activity.service != null) {
                                        // The command is "48" + channel - 1 (%02d) + "01" + "01" +
                                        // swapEndian(delay) as %08x. The decimal channel field
                                        // reads as the same hex byte only up to channel 10.
                                        this.activity.service.sendText(CommandEncoder.hexToBytes(
                                                String.format(Locale.US, "48%02d%02x%02x%08x",
                                                        channel - 1,
                                                        0x01, 1,
                                                        CommandEncoder.swapEndian(delaySeconds)
                                                )
                                        ));


                                        // The toast repeats the fields as typed, not the values
                                        // Calendar rolled them into, and appears only after the
                                        // command is sent.
                                        Toast.makeText(activity, String.format(Locale.US,
                                                "Channel%d will be powerd-on on: %d-%d-%d %d:%d:%d.",
                                                this.channel,
                                                year, month, day, hour, min, sec), Toast.LENGTH_SHORT).show();

                                        // Returning skips the isValueInvalid check at the end, so
                                        // a sent command shows only this toast.
                                        return;
                                    }
                                }

                                isValueInvalid = false;
                            } catch (NumberFormatException e) {
                                Toast.makeText(activity, String.format(Locale.US,
                                        "Input format error"), Toast.LENGTH_SHORT).show();
                                // Cleared so that the format-error toast is not followed by the
                                // out-of-range one.
                                isValueInvalid = false;
                            }

                        }
                    }
                }


                // Reached by every break check and by an input that failed before the try.
                if (isValueInvalid) {
                    Toast.makeText(activity, String.format(Locale.US,
                            "Out of range, please re-check it is a future time a meets the right format."), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle comes from newInstance; creating the fragment any other way leaves
        // getArguments() without it.
        this.channel = getArguments().getInt("channel");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once per instance, so the prefilled time is not refreshed when the view is
        // requested again.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(
                    R.layout.fragment_channel_onoff_menu_delayon, container, false);
            initViews();
            setListeners();
        }

        return this.rootView;
    }


}
