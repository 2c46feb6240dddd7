/*
 * Lets the user enter a current threshold in amps for one channel and sends it as a hex command
 * through the host activity's service. newInstance stores the channel in the arguments, onCreate
 * reads it back, and onAttach keeps the host, which must be a MainActivity. The view is inflated
 * once; initViews then looks up the widgets and setListeners wires the button and a text watcher
 * that keeps an "A" suffix in the field. On confirm, onClick strips spaces and letters, parses the
 * number, checks that it lies in 0.05-3.00 A, and sends it in hundredths.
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

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class LowCurrentFragment extends Fragment implements View.OnClickListener {

    Button confirmButton;
    AutoResizeTextView infoView;
    EditText thresholdEdit;

    /**
     * Last text read from the field. The watcher and onClick both overwrite it, and onClick reuses
     * the stripped value in its confirmation toast.
     */
    String inputText;

    /**
     * The channel is 1-based: toasts show it as given, and the command carries channel - 1.
     */
    private int channel;

    private View rootView;
    private MainActivity activity;

    private void setListeners() {
        confirmButton.setOnClickListener(this);

        thresholdEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Reads the whole field rather than the s argument, so it sees the text as it now
                // stands.
                inputText = thresholdEdit.getText().toString();

                // keep the unit suffix in the field
                if (inputText.indexOf("A") < 0) {

                    // setText re-enters onTextChanged, and the second pass finds "A" and stops.
                    // Only an uppercase "A" counts, so "0.5a" becomes "0.5aA", and an empty field
                    // becomes " A". setText moves the cursor to the start, so it is put back after
                    // the typed text.
                    int typed = inputText.length();
                    // If the text already has a space, only the letter is added, so "1.5 " becomes
                    // "1.5 A" without a second space.
                    if (inputText.indexOf(" ") < 0) {
                        thresholdEdit.setText(inputText + " A");
                    } else {
                        thresholdEdit.setText(inputText + "A");
                    }
                    thresholdEdit.setSelection(typed);
                }
            }
        });

    }

    private void initViews() {
        this.confirmButton = (Button) rootView.findViewById(
                R.id.btn_onoff_confirm);
        this.infoView = (AutoResizeTextView) rootView.findViewById(
                R.id.txt_on_off_info);
        this.thresholdEdit = (EditText) rootView.findViewById(
                R.id.etx_voltage);

        Typeface lcdFont = Typeface.createFromAsset(getResources().getAssets(),
                "fonts/lcd.TTF");

        thresholdEdit.setTypeface(lcdFont);
    }

    /**
     * Use this rather than the constructor, because onCreate calls getArguments().getInt and needs
     * the bundle set here.
     */
    public static LowCurrentFragment newInstance(int channel) {
        LowCurrentFragment fragment = new LowCurrentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("channel", channel);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity ac) {
        super.onAttach(ac);
        // Throws ClassCastException if the host is not a MainActivity.
        this.activity = (MainActivity) ac;
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is registered with this listener, so only its id is handled.
        switch (v.getId()) {
            case R.id.btn_onoff_confirm:
                inputText = thresholdEdit.getText().toString();

                inputText = inputText.replaceAll(" ", "");
                // Removing every letter drops the "A" suffix and any letters typed inside the
                // number, so "1a.5 A" reads as "1.5".
                inputText = inputText.replaceAll("[a-zA-Z]", "");
                try {
                    // Locale.ROOT makes '.' the decimal separator on any device. Parsing stops at
                    // the first character it can't use, so "1.2.3" gives 1.2, while an empty
                    // string throws ParseException.
                    float amps = NumberFormat.getInstance(Locale.ROOT).parse(inputText).floatValue();
                    // Rounded to the nearest hundredth: 1.5 A gives 150, and 3.5 A gives 350,
                    // which is rejected.
                    int ampsInt = Math.round(amps * 100);

                    // Both bounds are inclusive: 5 and 300 hundredths (0.05 A and 3.00 A) pass. A
                    // negative value fails the lower bound.
                    if (ampsInt < 5 || ampsInt > 300) {
                        Toast.makeText(this.activity, String.format(Locale.US,
                                "Out of range, please re-check setting value within 0.05-3.0A."), Toast.LENGTH_SHORT).show();

                    } else {
                        // This toast comes before the activity and service checks, so it appears
                        // whether or not a command goes out.
                        Toast.makeText(this.activity, String.format(Locale.US,
                                "Setting Channel %01d with thread of %s", channel, inputText
                        ), Toast.LENGTH_SHORT).show();

                        // With no activity or no service, the value is not sent and no further
                        // message is shown.
                        if (this.activity != null) {
                            if (this.activity.service != null) {
                                // The command is "47" + channel - 1 (%02d) + "01" + "01" +
                                // swapEndian(hundredths) as eight hex digits.
                                this.activity.service.sendText(CommandEncoder.hexToBytes(
                                        String.format(Locale.US, "47%02d%02x%02x%08x",
                                                 channel - 1,
                                                0x01, 1,
                                                CommandEncoder.swapEndian(ampsInt)
                                        )
                                ));
                            }
                        }
                    }
                } catch (ParseException e) {
                    // Invalid value.
                    Toast.makeText(this.activity, String.format(Locale.US,
                            "Invalid value."), Toast.LENGTH_SHORT).show();

                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.channel = getArguments().getInt("channel");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across onCreateView calls, so the widgets, font and listeners are set
        // up only the first time. Later calls return the same view with its current text.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(
                    R.layout.fragment_channel_onoff_menu_low_current, container, false);
            initViews();
            setListeners();
        }

        return this.rootView;
    }


}
