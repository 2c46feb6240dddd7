/*
 * Lets the user pick a future date and time for one channel and sends the number of seconds until
 * then as a hex command through the host activity's service. initViews names the channel and
 * prefills the field with the current local time, and onClick parses the text back into a Calendar
 * and subtracts the current time. Validation sits in the labelled block check, where any break
 * check leads to the out-of-range toast, while a NumberFormatException leads to a format-error
 * toast. The command matches the one in PowerOffDelayFragment except for its fourth field, 0 here
 * and 1 there.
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

public class PowerOnDelayFragment extends Fragment implements View.OnClickListener {

    Button confirmButton;
    AutoResizeTextView infoView;
    EditText dateTimeEdit;

    /**
     * onClick reads the field again itself, so this copy only matters between edits.
     */
    String inputText;

    /**
     * 1-based channel from the arguments; the command carries channel - 1.
     */
    private int channel;

    private View rootView;
    private MainActivity activity;

    private void setListeners() {
        confirmButton.setOnClickListener(this);
        // The field's clicks go to onClick too, but only the confirm button's id is matched there,
        // so they have no effect.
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

        // With no space before the number, channel 3 reads "channel3".
        this.infoView.setText(
                String.format(Locale.US, "Power on channel%d immediately, and power off later.", this.channel));
        Calendar calendar = Calendar.getInstance();

        // Calendar.MONTH is zero-based, so the prefill adds 1: in March it shows 3. onClick hands
        // the typed month less 1 to Calendar.set.
        String date = Integer.toString(calendar.get(Calendar.YEAR)) + "-" +
                Integer.toString(calendar.get(Calendar.MONTH) + 1) + "-" +
                Integer.toString(calendar.get(Calendar.DATE));

        // The parts are not zero-padded, so 7:04:09 shows as 7:4:9. Integer.parseInt reads either
        // form.
        String time = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                Integer.toString(calendar.get(Calendar.MINUTE)) + ":" +
                Integer.toString(calendar.get(Calendar.SECOND));

        // This is set only when the view is first built, so the prefill can be stale on a reused
        // view. Confirming it unchanged a second or more later is rejected as a past time.
        this.dateTimeEdit.setText(date + " " + time);
    }

    public static PowerOnDelayFragment newInstance(int channel) {
        PowerOnDelayFragment fragment = new PowerOnDelayFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("channel", channel);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_onoff_confirm:

                // Starts true; each break check leaves it true, and the catch and the no-service
                // path clear it.
                boolean isValueInvalid = true;

                this.inputText = this.dateTimeEdit.getText().toString();
                // Exactly one space must separate date and time. Extra spaces produce empty parts
                // and a count other than 2.
                String[] strings = this.inputText.split(" ");
                final String[] dateParts = {"", "", ""};

                check:
                if (strings.length == 2) {

                    String dateString = strings[0];
                    String timeString = strings[1];

                    // Trailing empty parts are dropped by String.split, so "y-m-" gives only two
                    // parts and fails here. "y--d" keeps three parts and is caught by the isEmpty
                    // check on the month.
                    strings = dateString.split("-");

                    if (strings.length == 3) {

                        dateParts[0] = strings[0];
                        dateParts[1] = strings[1];
                        dateParts[2] = strings[2];

                        strings = timeString.split(":");

                        // An empty year skips the try entirely and ends in the out-of-range toast.
                        if (!dateParts[0].isEmpty()) {

                            try {
                                // parseInt takes an optional sign, so "-3" parses and Calendar
                                // rolls it like any other out-of-range field.
                                int year = Integer.parseInt(dateParts[0]);

                                if (dateParts[1].isEmpty()) {
                                    break check;
                                }

                                int month = Integer.parseInt(dateParts[1]);

                                if (dateParts[2].isEmpty()) {
                                    break check;
                                }

                                int day = Integer.parseInt(dateParts[2]);

                                // Hour, minute and second are all required; "h:m" gives two parts
                                // and is rejected.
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

                                // set below replaces only year through second, so selDate keeps
                                // the milliseconds from this call, taken just before cur.
                                Calendar selDate = Calendar.getInstance();
                                Calendar cur = Calendar.getInstance();

                                // Calendar is lenient by default, so out-of-range fields roll over
                                // instead of being rejected. For example, month 13 becomes January
                                // of the next year.
                                selDate.set(year, month - 1, day, hour, min, sec);

                                // For example, a time 45.7 seconds ahead gives 45700 ms, and the
                                // division below yields 45. Beyond Integer.MAX_VALUE seconds,
                                // about 68 years, the int cast wraps.
                                long delta = selDate.getTimeInMillis() - cur.getTimeInMillis();

                                // Zero is accepted; only a chosen time already past is rejected.
                                if (delta < 0) {
                                    break check;
                                }

                                // delay in seconds until the chosen time
                                int delaySeconds = (int) (delta / 1000);
                                // Without an activity or service nothing is sent, and the cleared
                                // flag below keeps the out-of-range toast from showing.
                                if (this.activity != null)
                                    if (this.activity.service != null) {
                                        // The hex command is "48", then channel - 1 as two decimal
                                        // digits, then 01, then 00, then swapEndian's result as
                                        // eight hex digits. Channel 1 starts "48000100". The
                                        // decimal channel digits match the hex byte only up to
                                        // channel 10.
                                        this.activity.service.sendText(CommandEncoder.hexToBytes(
                                                String.format(Locale.US, "48%02d%02x%02x%08x",
                                                        channel - 1,
                                                        0x01, 0,
                                                        CommandEncoder.swapEndian(delaySeconds)
                                                )
                                        ));


                                        // Repeats the typed fields, not the rolled-over ones, so a
                                        // day of 32 is shown as 32.
                                        Toast.makeText(this.activity, String.format(Locale.US,
                                                "Channel%d will be powered-off on: %d-%d-%d %d:%d:%d.",
                                                this.channel,
                                                year, month, day, hour, min, sec), Toast.LENGTH_SHORT).show();

                                        // Returns early so that the isValueInvalid check after the
                                        // block does not run.
                                        return;
                                    }

                                isValueInvalid = false;
                            } catch (NumberFormatException e) {
                                Toast.makeText(this.activity, String.format(Locale.US,
                                        "Input format error"), Toast.LENGTH_SHORT).show();
                                // Cleared so that only the format-error toast is shown.
                                isValueInvalid = false;
                            }

                        }
                    }
                }


                // Reached after any break check or an input that never entered the try.
                if (isValueInvalid) {
                    Toast.makeText(this.activity, String.format(Locale.US,
                            "Out of range, please re-check it is a future time a meets the right format."), Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments bundle that newInstance sets.
        this.channel = getArguments().getInt("channel");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once per instance; later calls reuse the view and its current text.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(
                    R.layout.fragment_channel_onoff_menu_delayon, container, false);
            initViews();
            setListeners();
        }

        return this.rootView;
    }


}
