/*
 * Lets the user enter a fixed output voltage for one channel and sends it to the device through
 * the activity's service. A text watcher keeps a "V" suffix on the input. On confirm, spaces and
 * letters are stripped, the text is parsed and converted to hundredths of a volt, and that value
 * is checked against a range picked from the service's firstReply. The value is then sent as two
 * bytes in a hex command. While resumed, the fragment receives the parent ChannelSettingFragment's
 * posts and shows this channel's stored voltage. onAttach builds the title, and onResume writes it
 * into the activity's top label.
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

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.cylenor.voltbot.event.PopFragmentEvent;

public class VoltageSettingFragment extends Fragment implements View.OnClickListener{

    private int channel;
    /**
     * Built in onAttach from the channel argument and written to the activity's top label on every
     * resume.
     */
    String title;
    /**
     * Shared by the text watcher and onClick, each of which overwrites it from the input field
     * before use.
     */
    String inputText;

    private MainActivity activity;

    EditText voltageInput;
    Button confirmButton;
    TextView currentVoltageText;

    private View rootView;

    private void setListeners() {
        confirmButton.setOnClickListener(this);

        voltageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                int tmp = 0;

                inputText = voltageInput.getText().toString();
                // Adds a unit suffix when none is present: "12" becomes "12 V" and "12 " becomes
                // "12 V". setText moves the cursor to the start, so it is put back after the typed
                // text.
                tmp = inputText.indexOf("V");
                // Calling setText inside the watcher fires onTextChanged again. That second pass
                // finds the added "V" and stops, so the suffix is added only once. The check is
                // case-sensitive: "12v" becomes "12v V".
                if (tmp < 0) {
                    int typed = inputText.length();
                    //test for a space
                    tmp = inputText.indexOf(" ");
                    if (tmp < 0)
                        voltageInput.setText(inputText + " V");
                    else
                        voltageInput.setText(inputText + "V");
                    // With "12", typed is 2, so the cursor lands between "12" and " V". With "12
                    // ", it is 3, just before "V".
                    voltageInput.setSelection(typed);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initViews() {
        voltageInput = (EditText)this.rootView.findViewById(R.id.etx_voltage);
        confirmButton = (Button)this.rootView.findViewById(R.id.btn_voltage_confirm);
        Typeface lcdTypeFont = Typeface.createFromAsset(getResources().getAssets(),"fonts/lcd.TTF");
        currentVoltageText = (TextView)this.rootView.findViewById(R.id.txt_current_voltage_setting);
        currentVoltageText.setText("");
        // Partially transparent yellow, given as an ARGB value.
        currentVoltageText.setTextColor(0xC0FFFF00);
        Typeface statusFont = Typeface.createFromAsset(getResources().getAssets(),"fonts/MFYueHei.OTF");
        currentVoltageText.setTypeface(statusFont);
    }

    public VoltageSettingFragment() {
    }
    /**
     * Same argument pattern as the parent: onAttach and onCreate both read the channel back from
     * the bundle.
     */
    public static VoltageSettingFragment newInstance(int channel) {
        VoltageSettingFragment fragment = new VoltageSettingFragment();
        Bundle args = new Bundle();
        args.putInt("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity =  (MainActivity)activity;

        // onCreate has not run yet, so the channel is taken from the arguments rather than from
        // the field.
        this.title = String.format(Locale.US, activity.getResources().getString(R.string.channel_setting_dc_title),getArguments().getInt("channel"));

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_voltage_confirm:

                inputText = voltageInput.getText().toString();
                // Strips the unit and the spaces before parsing, so "12.5 V" becomes "12.5".
                inputText = inputText.replaceAll(" ","");
                inputText = inputText.replaceAll("[a-zA-Z]","");

                float inputFloat;

                //now check value entry
                try {
                    // Locale.ROOT fixes '.' as the decimal separator whatever the device locale
                    // is. An empty entry throws ParseException and shows the toast.
                    NumberFormat nf = NumberFormat.getInstance(Locale.ROOT);
                    inputFloat = nf.parse(inputText).floatValue();
                } catch (ParseException e) {
                    Toast.makeText(this.activity, String.format(Locale.US, "Invalid value."), Toast.LENGTH_SHORT).show();
                    return;
                }

                int voltage = 0;
                // Hundredths of a volt, rounded: "12.5" gives 1250 and "4.2" gives 420.
                voltage = Math.round(inputFloat * 100);

                int replyValue;

                // Nothing is sent before the service is bound.
                if (activity.service == null)
                    return;

                // An empty first reply counts as 0, which selects the lowest band below.
                if (activity.service.firstReply.equals(""))
                {
                    replyValue = 0;
                }
                else
                {

                    replyValue = Integer.parseInt(activity.service.firstReply,16);
                }

                //the first reply of the device selects the allowed voltage range
                if (replyValue < 0x8090)
                {
                    if ((voltage < 250) || (voltage > 1250)) {
                        Toast.makeText(this.activity, String.format(Locale.US, "Out of range, please re-check voltage value within 2.5-12.5V."), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else
                    {
                        // Reports the stripped text, so an entry of "12.5 V" appears as 12.5.
                        Toast.makeText(this.activity, String.format(Locale.US, "Setting Channel %01d to fixed voltage mode with %s", channel, inputText), Toast.LENGTH_SHORT).show();
                    }


                }
                else if (replyValue >= 0x80C0)
                {
                    //close this fragment
                    EventBus.getDefault().post(new PopFragmentEvent());
                    // Closing is left to whoever handles PopFragmentEvent, and no command is sent
                    // for this band.
                    return;

                }
                else
                {
                    if ((voltage < 120) || (voltage > 3200)) {
                        Toast.makeText(this.activity, String.format(Locale.US, "Out of range, please re-check voltage value within 1.2-32V."), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else
                    {
                        Toast.makeText(this.activity, String.format(Locale.US, "Setting Channel %01d to fixed voltage mode with %s", channel, inputText), Toast.LENGTH_SHORT).show();
                    }
                }


                // The command is "41", then the channel index minus one as two decimal digits, the
                // constant 1, and the value's low and high bytes in hex. Example: channel 2 at
                // 12.5 V gives 1250 = 0x04E2, which produces "410101e204".
                if (this.activity != null && this.activity.service != null)
                    this.activity.service.sendText(CommandEncoder.hexToBytes(String.format(Locale.US, "41%02d%02x%02x%02x", (channel-1), 1, (voltage & 0xFF), ((voltage >> 8) & 0xFF))));



                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        channel = getArguments().getInt("channel");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated once per instance, so the watcher and listeners are attached only on the first
        // call.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.fragment_channel_setting_power, container, false);

            //init controls
            initViews();

            //listeners
            setListeners();

        }
        return rootView;
    }

    /**
     * Receives the parent's self-post after each status update. The text changes only when this
     * channel's mode is 1 and its stored voltage is between 100 and 9999 hundredths; otherwise the
     * previous text stays.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChannelSettingFragment event)
    {
        //update controls
        if (event.modes[channel-1] == 1 && event.setVoltages[channel-1] >= 100 && event.setVoltages[channel-1] < 10000) {
            // Splits hundredths into volts and a zero-padded remainder, so 1205 gives "12.05V".
            String inputString = String.format(Locale.US, "%d.%02dV", event.setVoltages[channel-1]/100, event.setVoltages[channel-1]%100);
            inputString = "Set value on VoltBot = " + inputString;
            currentVoltageText.setText(inputString);
        }

    }


    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so stored-voltage updates stop while the
        // fragment is paused.
        super.onPause();
        //unregister this event

        EventBus.getDefault().unregister(this);

    }
    @Override
    public void onResume() {
        super.onResume();

        // Each resume replaces the parent's label text, and the parent restores its saved text in
        // onDestroy.
        this.activity.topLabel.setText(this.title);

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

    }

}
