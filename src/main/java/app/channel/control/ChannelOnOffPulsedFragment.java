/*
 * Lets the user enter an on time and an off time for one channel's pulsed mode, and on confirm
 * sends both to the device as one hex-encoded command through the activity's service. Both inputs
 * must parse as integers and neither may be zero; each refusal is reported with a toast and
 * nothing is sent. The channel comes from the arguments bundle that newInstance writes and
 * onCreate reads.
 */
package app.channel.control;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cylenor.voltbot.util.CommandEncoder;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.view.AutoResizeTextView;
import com.cylenor.voltrobot.R;

import java.util.Locale;

public class ChannelOnOffPulsedFragment extends Fragment implements
        View.OnClickListener {

    private View rootView;
    private MainActivity mainActivity;
    private int channel;

    Button confirmButton;
    EditText onTimeInput;
    EditText offTimeInput;
    AutoResizeTextView infoView;

    /**
     * These hold the raw text of the two inputs from the latest confirm click.
     */
    String onTimeValue;
    String offTimeValue;

    private void setListeners() {
        confirmButton.setOnClickListener(this);
    }

    private void bindViews() {
        confirmButton = rootView.findViewById(R.id.btn_onoff_confirm);
        infoView = rootView.findViewById(R.id.txt_on_off_info);
        onTimeInput = rootView.findViewById(R.id.on_time);
        offTimeInput = rootView.findViewById(R.id.off_time);
        // Both time fields use the LCD font loaded from the app's assets.
        Typeface lcdFont = Typeface.createFromAsset(this.getResources()
                .getAssets(), "fonts/lcd.TTF");
        onTimeInput.setTypeface(lcdFont);
        offTimeInput.setTypeface(lcdFont);
    }

    public static ChannelOnOffPulsedFragment newInstance(int channel) {
        Bundle args = new Bundle();
        args.putInt("channel", channel);
        ChannelOnOffPulsedFragment fragment = new ChannelOnOffPulsedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onClick(View v) {
        String notification = "";
        switch (v.getId()) {
            case R.id.btn_onoff_confirm:
                int onVal;
                int offVal;
                onTimeValue = onTimeInput.getText().toString();
                offTimeValue = offTimeInput.getText().toString();
                try {
                    // Empty text, a character that is not a digit, or a value beyond the int range
                    // throws here. One failing field is enough to refuse both.
                    onVal = Integer.parseInt(onTimeValue);
                    offVal = Integer.parseInt(offTimeValue);
                } catch (NumberFormatException e) {
                    notification = String.format(Locale.US, "Input an integer?");
                    Toast.makeText(mainActivity, notification, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only zero is refused here. Any other parsed int goes on to
                // CommandEncoder.swapEndian.
                if (onVal == 0 || offVal == 0) {
                    notification = String.format(Locale.US, "Non-zero input is required.");
                    Toast.makeText(mainActivity, notification, Toast.LENGTH_SHORT).show();
                    return;
                }

                // If the activity or its service is missing, nothing is sent and no toast is
                // shown.
                if (mainActivity == null)
                    return;
                if (mainActivity.service == null)
                    return;
                // The string holds the zero-based channel as two decimal digits, then the fixed
                // value 1 as two hex digits, then each swapEndian result as eight hex digits.
                // Channel 2 therefore gives a string that starts "4b0101" followed by sixteen hex
                // digits, and hexToBytes turns it into the bytes sent.
                String toSend = String.format(Locale.US, "4b%02d%02x%08x%08x", channel - 1, 1, CommandEncoder.swapEndian(onVal), CommandEncoder.swapEndian(offVal));
                mainActivity.service.sendText(CommandEncoder.hexToBytes(toSend));
                // The toast is shown as soon as sendText returns, without waiting for any reply
                // from the device.
                notification = String.format(Locale.US, "Setting done.");
                Toast.makeText(mainActivity, notification, Toast.LENGTH_SHORT).show();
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
        // The view is inflated and wired only on the first call. Later calls return the same view,
        // so whatever the user typed is kept.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_channel_onoff_menu_pulsed,
                    container, false);
            bindViews();
            setListeners();
        }
        return rootView;
    }
}
