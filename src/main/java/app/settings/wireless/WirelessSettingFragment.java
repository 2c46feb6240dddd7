/*
 * Menu for the wireless settings, with five buttons. Each click posts a Command wrapping a new
 * settings fragment on the default EventBus. The top label is managed around the menu's lifetime:
 * onAttach records the label's current text and the menu title, onResume shows the title, and
 * onPause puts the recorded text back.
 */
package app.settings.wireless;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import org.greenrobot.eventbus.EventBus;
import com.cylenor.voltbot.event.Command;

public class WirelessSettingFragment extends Fragment implements View.OnClickListener {
    private MainActivity activity;
    private View rootView;
    private Button ssidButton;
    private Button lanIpButton;
    private Button joinNetworkButton;
    private Button staticIpButton;
    private Button rfPowerButton;
    /**
     * Label text shown while this menu is resumed, read from resources in onAttach.
     */
    public String title;
    /**
     * Top-label text captured at attach time and restored on pause.
     */
    public String savedTitle;

    private void setListeners() {
        ssidButton.setOnClickListener(this);
        lanIpButton.setOnClickListener(this);
        joinNetworkButton.setOnClickListener(this);
        staticIpButton.setOnClickListener(this);
        rfPowerButton.setOnClickListener(this);
    }

    private void bindViews() {
        ssidButton           = (Button) rootView.findViewById(R.id.btn_wireless_setting_ssid);
        lanIpButton          = (Button) rootView.findViewById(R.id.btn_wireless_setting_lan_ip);
        joinNetworkButton    = (Button) rootView.findViewById(R.id.btn_wireless_setting_join_a_network);
        staticIpButton       = (Button) rootView.findViewById(R.id.btn_wireless_setting_static_ip);
        rfPowerButton        = (Button) rootView.findViewById(R.id.btn_wireless_setting_rf_power);

        // Needs activity from onAttach; runs once because bindViews is only called when rootView
        // is first inflated.
        Typeface tf = Typeface.createFromAsset(this.activity.getResources().getAssets(), "fonts/MFYueHei.OTF");
        ssidButton.setTypeface(tf);
        lanIpButton.setTypeface(tf);
        joinNetworkButton.setTypeface(tf);
        staticIpButton.setTypeface(tf);
        rfPowerButton.setTypeface(tf);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        this.title = activity.getResources().getString(R.string.wireless_setting);
        // Captured once, so a later change to the label before the menu appears is not what gets
        // restored.
        this.savedTitle = this.activity.topLabel.getText().toString();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_wireless_setting_ssid:
                // Each click builds a fresh fragment, so no input or state carries over between
                // visits.
                EventBus.getDefault().post(new Command(new WifiPasswordFragment()));
                break;
            case R.id.btn_wireless_setting_lan_ip:
                EventBus.getDefault().post(new Command(new LanIpFragment()));
                break;
            case R.id.btn_wireless_setting_join_a_network:
                EventBus.getDefault().post(new Command(new JoinNetworkFragment()));
                break;
            case R.id.btn_wireless_setting_static_ip:
                EventBus.getDefault().post(new Command(new StaticIpFragment()));
                break;
            case R.id.btn_wireless_setting_rf_power:
                EventBus.getDefault().post(new Command(new RfPowerFragment()));
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_system_setting_wireless_setting, container, false);
            bindViews();
            setListeners();
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // An empty saved label is not restored, and the menu title stays shown.
        if(!"".equals(this.savedTitle)) {
            this.activity.topLabel.setText(this.savedTitle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The child screens set their own labels in their onResume, replacing this title while
        // they are shown.
        this.activity.topLabel.setText(this.title);
    }
}
