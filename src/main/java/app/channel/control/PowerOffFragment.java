/*
 * Shows which channel it controls and, on confirm, sends a fixed-length hex command through the
 * host activity's service to switch that channel off. The channel comes in through newInstance's
 * arguments and is read in onCreate. onAttach keeps the host, which must be a MainActivity.
 */
package app.channel.control;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.view.AutoResizeTextView;
import com.cylenor.voltrobot.R;

import com.cylenor.voltbot.util.CommandEncoder;

import java.util.Locale;

public class PowerOffFragment extends Fragment implements View.OnClickListener {

    Button confirmButton;
    AutoResizeTextView infoView;

    private int channel;

    private View rootView;
    private MainActivity activity;

    private void setListeners() {
        confirmButton.setOnClickListener(this);
    }

    private void initViews() {
        this.confirmButton = (Button) rootView.findViewById(
                R.id.btn_onoff_confirm);
        // The label shows the 1-based channel as given, while the command carries channel - 1.
        this.infoView = (AutoResizeTextView) rootView.findViewById(
                R.id.txt_on_off_info);        this.infoView.setText(
                String.format(Locale.US, "Power Off Channel %d", this.channel));
    }

    public static PowerOffFragment newInstance(int channel) {
        PowerOffFragment fragment = new PowerOffFragment();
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
        switch (v.getId()) {
            case R.id.btn_onoff_confirm:
                // With no activity or no service, nothing is sent and no toast is shown.
                if (this.activity != null)
                    if (this.activity.service != null) {
                        // channel - 1 and the 0 are each written as two decimal digits, then
                        // "0000" follows, so channel 1 gives "40000000". Because the channel
                        // digits are decimal, channel 12 puts "11" in that place.
                        this.activity.service.sendText(CommandEncoder.hexToBytes(
                                String.format(Locale.US, "40%02d%02d0000",
                                        channel - 1,
                                        0
                                        )
                        ));


                        // Shown only after the command has been handed to the service.
                        Toast.makeText(this.activity, String.format(Locale.US,
                                "Powering Off Channel %d",
                                this.channel), Toast.LENGTH_SHORT).show();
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
        // The view is inflated once; later calls return the same view without running initViews
        // again.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(
                    R.layout.fragment_channel_onoff_menu_onoff, container, false);
            initViews();
            setListeners();
        }

        return this.rootView;
    }


}
