/*
 * Lets the user type a target voltage and current limit for one channel and sends them as one
 * hex-encoded command. Before sending, onClick checks both values against limits chosen by the
 * firmware value in the service's first reply. Two text watchers keep a unit letter at the end of
 * each field, and onClick strips spaces and letters off again before parsing. The channel comes
 * from the arguments bundle; onAttach builds the title and onResume sets it. While resumed, the
 * fragment is registered on the EventBus, and a ChannelStatusEvent for mode 2 shows the values the
 * device currently holds.
 */
package app.channel.setting;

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
import android.widget.TextView;
import android.widget.Toast;

import com.cylenor.voltbot.util.CommandEncoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import com.cylenor.voltbot.event.ChannelStatusEvent;
import com.cylenor.voltbot.event.PopFragmentEvent;

public class CurrentSettingFragment extends Fragment implements
        View.OnClickListener{

    private View rootView;
    private MainActivity mainActivity;
    private int channel;

    EditText voltageInput;
    EditText currentInput;
    TextView statusText;
    Button confirmButton;
    /**
     * The voltage watcher and onClick both write this field. onClick overwrites it with the
     * stripped number, which the final toast then shows.
     */
    String voltageText;
    /**
     * Shared by the current watcher and onClick in the same way as voltageText.
     */
    String currentInputText;
    String currentTitle;

    private void setListeners() {
        confirmButton.setOnClickListener(this);
        voltageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Calling setText here fires this watcher again. The second pass finds the "V" and
                // stops, so the checked letter and the appended letter must stay the same, or
                // every pass appends more text without end. Typing "5" gives "5 V". setText moves
                // the cursor to the start, so it is put back after the typed text.
                voltageText = voltageInput.getText().toString();
                if(voltageText.indexOf("V") < 0){
                    int typed = voltageText.length();
                    if(voltageText.indexOf(" ") < 0){
                        voltageInput.setText(voltageText + " V");
                    }
                    else{
                        voltageInput.setText(voltageText + "V");
                    }
                    voltageInput.setSelection(typed);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        currentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Works like the voltage watcher with "A" as the unit. Text "2 " that already ends
                // in a space becomes "2 A", and the cursor goes to position 2, just before the A.
                // Deleting the A makes the watcher add it again.
                currentInputText = currentInput.getText().toString();
                if(currentInputText.indexOf("A") < 0){
                    int typed = currentInputText.length();
                    if(currentInputText.indexOf(" ") < 0){
                        currentInput.setText(currentInputText + " A");
                    }
                    else{
                        currentInput.setText(currentInputText + "A");
                    }
                    currentInput.setSelection(typed);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    private void bindViews() {
        voltageInput = rootView.findViewById(R.id.etx_voltage);
        currentInput = rootView.findViewById(R.id.etx_current);
        confirmButton = rootView.findViewById(R.id.btn_voltage_confirm);
        Typeface lcdFont = Typeface.createFromAsset(this.getResources()
                .getAssets(), "fonts/lcd.TTF");

        // The status line starts empty and stays empty until a matching ChannelStatusEvent arrives.
        statusText=(TextView) rootView.findViewById(R.id.txt_current_voltage_setting);
        statusText.setText("");
        statusText.setTextColor(0xc0ffff00);
        Typeface statusTextFont = Typeface.createFromAsset(this.getResources()
                .getAssets(), "fonts/MFYueHei.OTF");
        statusText.setTypeface(statusTextFont);
    }

    public CurrentSettingFragment() {
    }

    public static CurrentSettingFragment newInstance(int channel) {
        Bundle args = new Bundle();
        args.putInt("channel", channel);
        CurrentSettingFragment fragment = new CurrentSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        // getArguments already works here because newInstance sets the bundle before the fragment
        // is attached.
        currentTitle = String.format(Locale.US, activity.getResources().getString(R.string.channel_setting_current_title), getArguments().getInt("channel"));
    }

    @Override
    public void onClick(View v) {
        Toast toast;
        switch (v.getId()) {
            case R.id.btn_voltage_confirm:
                float voltageVal;
                float currentVal;
                voltageText = voltageInput.getText().toString();
                // Removing spaces and every ASCII letter turns "12.5 V" into "12.5". Only these
                // characters are removed, so any other symbol is left for the parser.
                voltageText=voltageText.replaceAll(" ","");
                voltageText=voltageText.replaceAll("[a-zA-Z]","");
                try {
                    NumberFormat voltageFormat = NumberFormat.getInstance(Locale.ROOT);
                    // With Locale.ROOT, NumberFormat reads "." as the decimal point and stops at
                    // the first character it cannot use, so "12.5.1" gives 12.5. Empty text, or
                    // text that does not start with a number, throws ParseException.
                    voltageVal = voltageFormat.parse(voltageText).floatValue();
                } catch (ParseException e) {
                    toast = Toast.makeText(mainActivity, String.format("Invalid value."),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                currentInputText = currentInput.getText().toString();
                currentInputText=currentInputText.replaceAll(" ","");
                currentInputText=currentInputText.replaceAll("[a-zA-Z]","");
                try {
                    NumberFormat currentFormat = NumberFormat.getInstance(Locale.ROOT);
                    currentVal = currentFormat.parse(currentInputText).floatValue();
                } catch (ParseException e) {
                    toast = Toast.makeText(mainActivity, String.format("Invalid value."),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // Values go on the wire in hundredths, rounded to the nearest: 12.5 V gives 1250
                // and 1.05 A gives 105.
                int voltageInt=Math.round(voltageVal*100);
                int currentInt=Math.round(currentVal*100);

                // These checks come only after both values have parsed, so bad text still gets its
                // toast even when there is no service.
                if (mainActivity == null)
                    return;
                if (mainActivity.service == null)
                    return;

                String tmp;
                int firmVer = 0;
                // The reply is parsed again on every click. An empty reply leaves firmVer at 0,
                // which falls to the last range branch. A reply that is not hexadecimal makes
                // parseInt throw NumberFormatException.
                tmp = mainActivity.service.firstReply;
                if (!"".equals(tmp)) {
                    firmVer = Integer.parseInt(tmp, 16);
                }
                // At 0x80C0 or above nothing is sent; a PopFragmentEvent is posted on the EventBus
                // instead.
                if (firmVer >= 0x80C0) {
                    EventBus.getDefault().post(new PopFragmentEvent());
                    return;
                }
                else if (firmVer >= 0x80A0) {
                    /* voltage is in [1.2, 32.0]; current is in [0.01, 6.0] */
                    if (voltageInt < 120 || voltageInt > 3200) {
                        toast = Toast.makeText(mainActivity, String.format(Locale.US, "Out of range, please re-check voltage value within 1.2-32V."),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    // Rounding happens before this check, so 0.004 A becomes 0 and is refused,
                    // while 6.004 A becomes 600 and passes.
                    if (currentInt <= 0 || currentInt > 600) {
                        toast = Toast.makeText(mainActivity, String.format(Locale.US, "Out of range, please re-check current value within 0.01-6A."),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                }
                else if (firmVer >= 0x8090) {
                    /* voltage is in [1.2, 32.0]; current is in [0.01, 4.0] */
                    if (voltageInt < 120 || voltageInt > 3200) {
                        toast = Toast.makeText(mainActivity, String.format("Out of range, please re-check voltage value within 1.2-32V."),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    // For example, firmVer 0x8095 is below 0x80A0 but at least 0x8090, so it gets
                    // this branch and its 4 A cap.
                    if (currentInt <= 0 || currentInt > 400) {
                        toast = Toast.makeText(mainActivity, String.format("Out of range, please re-check current value within 0.01-4A."),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                }
                else {
                    /* voltage is in [2.5, 12.5]; current is in [0.05, 4.0] */
                    if (voltageInt < 250 || voltageInt > 1250) {
                        toast = Toast.makeText(mainActivity, String.format("Out of range, please re-check voltage value within 2.5-12.5V."),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    if (currentInt < 5 || currentInt > 400) {
                        toast = Toast.makeText(mainActivity, String.format("Out of range, please re-check current value within 0.05-4A."),
                                Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                }

                // Each value goes out as two bytes, low byte first, each written as two lowercase
                // hex digits after the zero-based channel and the fixed 2. Channel 1 at 12.5 V and
                // 1.05 A gives 1250 = 0x04E2 and 105 = 0x0069, so the string is "410002e2046900".
                // The largest accepted value, 3200, fits in two bytes.
                String voltageToSend = String.format(Locale.US, "41%02d%02x%02x%02x%02x%02x", channel-1,2,voltageInt&0xFF,(voltageInt>>8)&0xFF,currentInt&0xFF,(currentInt>>8)&0xFF);
                mainActivity.service.sendText(CommandEncoder.hexToBytes(voltageToSend));
                /* "2" is sent as the mode of the voltage setting */

                String formatText = String.format(Locale.US, "Setting Channel %01d to voltage of %sV with current limit of %sA.",
                        channel, voltageText, currentInputText);
                // The toast shows the stripped texts, not the rounded values that were sent, so
                // "12.499" is reported while 1250 is sent.
                Toast.makeText(mainActivity, formatText, Toast.LENGTH_SHORT).show();
            // The confirm case has no break, so it falls through into default, which only breaks.
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        channel = args.getInt("channel");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated, bound and wired only on the first call, so later calls keep the
        // typed text and the status line.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_channel_setting_current,
                    container, false);
            bindViews();
            setListeners();
        }

        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChannelStatusEvent event) {
        // Only mode 2 with a voltage from 100 to 9999 hundredths updates the line. Any other event
        // leaves the previous text in place.
        if (event.modes[channel - 1] == 2
                && event.voltages[channel - 1] >= 100
                && event.voltages[channel - 1] < 10000) {
            // Integer division and remainder split hundredths into whole units and two decimal
            // digits: currents 150 and voltages 1250 give "1.50A, 12.50V", with current before
            // voltage.
            String currentSetValue="Set value on VoltBot= "+String.format(Locale.US, "%d.%02dA, %d.%02dV", event.currents[channel - 1]/100, event.currents[channel - 1]%100, event.voltages[channel - 1]/100, event.voltages[channel - 1]%100);
            statusText.setText(currentSetValue);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this call no status events reach this fragment until onResume registers it again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.topLabel.setText(currentTitle);
        // EventBus throws if the same subscriber is registered twice, so registration happens only
        // when it is not already in place.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
}
