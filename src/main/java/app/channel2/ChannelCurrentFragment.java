/*
 * Lets the user enter a target voltage and current limit for one output channel and send them to
 * the connected device. Two text watchers keep a unit suffix on each field. On confirm, the texts
 * are stripped to numbers and scaled to hundredths. They are then checked against the channel's
 * mode, the device's first reply and fixed ranges, saved to preferences and encoded into one
 * command. The mode array comes from the parent ChannelSettingFragment, which posts itself on
 * EventBus; this fragment receives it only between onResume and onPause, and it also shows the
 * parent's current set values.
 */
package app.channel2;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import com.cylenor.voltbot.event.PopFragmentEvent;
import com.cylenor.voltbot.util.CommandEncoder;

public class ChannelCurrentFragment extends Fragment implements View.OnClickListener
{

    public ChannelCurrentFragment()
    {
    }

    private void setupListeners()
    {
        confirmButton.setOnClickListener(this);
        voltageInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editable)
            {
            }

            public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            // Calling setText re-enters this callback. It stops after one pass because the text
            // then contains "V". For example, "12" becomes "12 V", and "12 " becomes "12 V".
            // setText moves the cursor to the start, so it is put back after the typed text.
            public void onTextChanged(CharSequence charsequence, int i, int j, int k)
            {
                voltageText = voltageInput.getText().toString();
                // The check looks for a capital "V" anywhere, so a "V" typed mid-number also stops
                // the suffix, while a lowercase "v" does not count: "12v" becomes "12v V".
                if(voltageText.indexOf("V") < 0)
                {
                    int typed = voltageText.length();
                    if(voltageText.indexOf(" ") < 0)
                        voltageInput.setText(voltageText + " V");
                    else
                        voltageInput.setText(voltageText + "V");
                    voltageInput.setSelection(typed);
                }
            }
        }
);
        // Same rule as the voltage field, with "A": "3" becomes "3 A", and deleting the "A" from
        // "3 A" leaves "3 ", which becomes "3 A" again.
        currentInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editable)
            {
            }

            public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            public void onTextChanged(CharSequence charsequence, int i, int j, int k)
            {
                currentText = currentInput.getText().toString();
                if(currentText.indexOf("A") < 0)
                {
                    int typed = currentText.length();
                    if(currentText.indexOf(" ") < 0)
                        currentInput.setText(currentText + " A");
                    else
                        currentInput.setText(currentText + "A");
                    currentInput.setSelection(typed);
                }
            }
        }
);
    }

    /**
     * Reads this channel's saved texts from the "port_setting" preferences under keys such as
     * "ch2_voltage". An empty value means nothing was saved, so defaults that already carry units
     * are shown.
     */
    private void bindViews()
    {
        voltageInput = (EditText)rootView.findViewById(R.id.etx_voltage_v2);
        currentInput = (EditText)rootView.findViewById(R.id.etx_current_v2);
        confirmButton = (Button)rootView.findViewById(R.id.btn_voltage_confirm_v2);
        String savedVoltage = activity.getPreference("port_setting", String.format(Locale.US, "ch%d_voltage", channelIndex));
        String shownVoltage;
        if(savedVoltage.equals(""))
            shownVoltage = "5.00 V";
        else
            shownVoltage = savedVoltage;
        voltageInput.setText(shownVoltage);
        String savedCurrent = activity.getPreference("port_setting", String.format(Locale.US, "ch%d_current", channelIndex));
        String shownCurrent;
        if(savedCurrent.equals(""))
            shownCurrent = "3.00 A";
        else
            shownCurrent = savedCurrent;
        currentInput.setText(shownCurrent);
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/lcd.TTF");
        settingText = (TextView)rootView.findViewById(R.id.txt_current_voltage_setting_v2);
        // The status line stays empty until the parent's first status arrives through
        // onEventMainThread.
        settingText.setText("");
        settingText.setTextColor(0xc0ffff00);
        Typeface statusFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/MFYueHei.OTF");
        settingText.setTypeface(statusFont);
    }

    /**
     * Fragments are recreated through the empty constructor, so the channel goes in the arguments
     * Bundle; onAttach and onCreate both read it back and need these arguments.
     */
    public static ChannelCurrentFragment newInstance(int channel)
    {
        ChannelCurrentFragment fragment = new ChannelCurrentFragment();
        Bundle args = new Bundle();
        args.putInt("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before onCreate, so the title is built from the arguments rather than from
     * channelIndex, which is still unset; onResume puts it on the activity's top label.
     */
    public void onAttach(Activity activity1)
    {
        super.onAttach(activity1);
        activity = (MainActivity)activity1;
        titleText = String.format(Locale.US, activity1.getResources().getString(R.string.channel_setting_current_title_v2), new Object[] {
            Integer.valueOf(getArguments().getInt("channel"))
        });
    }

    public void onClick(View view)
    {
        // Only the confirm button is wired to this listener; any other view id returns at once.
        if(view.getId() != R.id.btn_voltage_confirm_v2)
            return;
        // Removes spaces and all ASCII letters, so "12.5 V" becomes "12.5". parse then reads the
        // leading number and throws only when none is found, as with an empty field.
        voltageText = voltageInput.getText().toString().replaceAll(" ", "").replaceAll("[a-zA-Z]", "");
        float voltageValue;
        try
        {
            // Locale.ROOT keeps "." as the decimal point whatever the device language, matching
            // the "5.00 V" defaults.
            voltageValue = NumberFormat.getInstance(Locale.ROOT).parse(voltageText).floatValue();
        }
        catch(ParseException parseexception)
        {
            Toast.makeText(activity, String.format(Locale.US, "Invalid value."), Toast.LENGTH_SHORT).show();
            return;
        }
        currentText = currentInput.getText().toString().replaceAll(" ", "").replaceAll("[a-zA-Z]", "");
        float currentValue;
        try
        {
            currentValue = NumberFormat.getInstance(Locale.ROOT).parse(currentText).floatValue();
        }
        catch(ParseException parseexception1)
        {
            Toast.makeText(activity, String.format(Locale.US, "Invalid value."), Toast.LENGTH_SHORT).show();
            return;
        }
        // Scales to hundredths, rounded to the nearest: 12.5 becomes 1250 and 4.2 becomes 420.
        int voltage = Math.round(100F * voltageValue);
        // Same rounding for current: 0.05 gives 5 and 6 gives 600, the two ends of the range
        // accepted below.
        int current = Math.round(100F * currentValue);
        // Until the parent's first status arrives, this is the zero-filled array from onCreate, so
        // confirming before then always shows this message. Only modes 1 and 2 are accepted, the
        // same pair the parent uses to light its power button.
        if(channelModes[channelIndex - 1] != 1 && channelModes[channelIndex - 1] != 2)
        {
            Toast.makeText(activity, String.format(Locale.US, "Please connect a appropriate output adapter to enable DC mode first."), Toast.LENGTH_SHORT).show();
            return;
        }
        // Nothing is sent before the service is bound. An empty reply counts as 0, which is below
        // the threshold, so the fragment is popped.
        if(activity.service == null)
            return;
        // firstReply is read as hexadecimal, so "80c0" passes the check below and "80bf" does not.
        String reply = activity.service.firstReply;
        int firmVer;
        if("".equals(reply))
            firmVer = 0;
        else
            firmVer = Integer.parseInt(reply, 16);
        if(firmVer < 0x80c0)
        {
            // Below the threshold no setting is sent; a PopFragmentEvent is posted instead, and
            // its subscriber handles it.
            EventBus.getDefault().post(new PopFragmentEvent());
            return;
        }
        // Ranges are in hundredths and include their ends: 120 to 3200 is 1.20 to 32.00 V, and 5
        // to 600 is 0.05 to 6.00 A.
        if(voltage < 120 || voltage > 3200)
        {
            Toast.makeText(activity, String.format(Locale.US, "Out of range, please re-check voltage value within 1.2-32V."), Toast.LENGTH_SHORT).show();
            return;
        }
        if(current < 5 || current > 600)
        {
            Toast.makeText(activity, String.format(Locale.US, "Out of range, please re-check current value within 0.05-6A."), Toast.LENGTH_SHORT).show();
            return;
        }
        if(activity != null && activity.service != null)
        {
            // The raw field text is saved with its unit, for example "12.5 V", so bindViews shows
            // it unchanged next time.
            activity.putPreference("port_setting", String.format(Locale.US, "ch%d_voltage", channelIndex), voltageInput.getText().toString());
            activity.putPreference("port_setting", String.format(Locale.US, "ch%d_current", channelIndex), currentInput.getText().toString());
            // voltage and current are sent in hundredths, low byte first
            activity.service.sendText(CommandEncoder.hexToBytes(String.format(Locale.US, "41%02d%02x%02x%02x%02x%02x", channelIndex - 1, 2, 0xff & voltage, 0xff & voltage >> 8, 0xff & current, 0xff & current >> 8)));
            // voltageText and currentText hold the stripped numbers here, so the message reads
            // "12.5V" and not "12.5 VV".
            Toast.makeText(activity, String.format(Locale.US, "Setting Channel %01d to voltage of %sV with current limit of %sA.", channelIndex, voltageText, currentText), Toast.LENGTH_SHORT).show();
        }
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // channelIndex is 1-based, and every lookup subtracts 1 into arrays of length 4, so only 1
        // to 4 stay in bounds.
        channelIndex = getArguments().getInt("channel");
        // A zero-filled placeholder; onEventMainThread replaces it with the parent's array.
        channelModes = new int[4];
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // The inflated view is kept, so a later onCreateView returns the same tree without setting
        // up views, preferences or listeners again. bindViews runs before setupListeners, so the
        // saved text it sets does not pass through the watchers.
        if(rootView == null)
        {
            rootView = layoutinflater.inflate(R.layout.fragment_channel_setting_current_v2, viewgroup, false);
            bindViews();
            setupListeners();
        }
        return rootView;
    }

    /**
     * Receives the parent ChannelSettingFragment itself, posted after each status update. Values
     * are in hundredths: a voltage of 1250 and a current of 300 show "12.50V 3.00A". Only the
     * voltage is range-checked, from 100 up to 9999.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChannelSettingFragment parent)
    {
        if(parent.channelModes[channelIndex - 1] == 2 || parent.channelModes[channelIndex - 1] == 1)
        {
            if(parent.channelVoltages[channelIndex - 1] >= 100 && parent.channelVoltages[channelIndex - 1] < 10000)
            {
                int volts = parent.channelVoltages[channelIndex - 1] / 100;
                int centivolts = parent.channelVoltages[channelIndex - 1] % 100;
                int amps = parent.channelCurrents[channelIndex - 1] / 100;
                int centiamps = parent.channelCurrents[channelIndex - 1] % 100;
                String setValue = String.format(Locale.US, "%d.%02dV %d.%02dA", volts, centivolts, amps, centiamps);
                settingText.setText("Set value on VoltBot= " + setValue);
            } else
            {
                settingText.setText(R.string.channel_setting_current_setvalue_outrange);
            }
        } else
        {
            settingText.setText(R.string.channel_setting_current_bad_mode);
        }
        // This shares the parent's array instead of copying it. The parent fills that array in
        // place, so onClick sees each later status. The assignment happens in every mode, so a bad
        // mode also blocks onClick.
        channelModes = parent.channelModes;
    }

    public void onPause()
    {
        super.onPause();
        // Unregistering stops status updates while the fragment is not in front; onResume
        // registers again.
        EventBus.getDefault().unregister(this);
    }

    public void onResume()
    {
        super.onResume();
        // Overwrites the label the parent saved in its onAttach; the parent restores that saved
        // text in onDestroy.
        activity.topLabel.setText(titleText);
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    EditText voltageInput;
    EditText currentInput;
    TextView settingText;
    Button confirmButton;
    /**
     * Shared between the watchers, which store the full field text, and onClick, which replaces it
     * with the stripped number.
     */
    String voltageText;
    String currentText;
    private MainActivity activity;
    private int channelIndex;
    String titleText;
    /**
     * Mode per channel, indexed by channelIndex - 1; only values 1 and 2 allow sending.
     */
    int channelModes[];
    private View rootView;




}
