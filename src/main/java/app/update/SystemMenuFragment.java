/*
 * Shows the system settings menu and turns each button press into a navigation request. Every
 * button posts a Command event on the default EventBus carrying a new instance of the chosen
 * settings screen, which a subscriber then shows. On first creation it looks up the eight buttons
 * and gives them a font loaded from the app assets. It hides the suppress setting button when the
 * version reported by the service is 0x8090 or higher. The top label switches to the menu title on
 * resume and back to the saved label on pause.
 */
package app.update;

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

import app.settings.wireless.WirelessSettingFragment;
import org.greenrobot.eventbus.EventBus;
import com.cylenor.voltbot.event.Command;

public class SystemMenuFragment extends Fragment implements View.OnClickListener {
    private View rootView = null;
    private MainActivity mainActivity;

    private Button idButton;
    private Button firmwareButton;
    private Button wirelessButton;
    private Button backlightButton;
    private Button lcdOrientationButton;
    private Button factoryResetButton;
    private Button touchKeyButton;
    private Button suppressButton;

    public String title;
    public String previousTitle;

    private void bindListeners() {
        idButton.setOnClickListener(this);
        firmwareButton.setOnClickListener(this);
        wirelessButton.setOnClickListener(this);
        backlightButton.setOnClickListener(this);
        lcdOrientationButton.setOnClickListener(this);
        factoryResetButton.setOnClickListener(this);
        touchKeyButton.setOnClickListener(this);
        suppressButton.setOnClickListener(this);
    }

    private void findViews() {
        idButton = (Button) rootView.findViewById(R.id.btn_id_setting);
        firmwareButton = (Button) rootView.findViewById(R.id.btn_update_firmware);
        wirelessButton = (Button) rootView.findViewById(R.id.btn_wireless_setting);
        backlightButton = (Button) rootView.findViewById(R.id.btn_backlight);
        lcdOrientationButton = (Button) rootView.findViewById(R.id.btn_lcd_orientation);
        factoryResetButton = (Button)rootView.findViewById(R.id.btn_factory_reset);
        touchKeyButton = (Button) rootView.findViewById(R.id.btn_touch_key);
        suppressButton = (Button)rootView.findViewById(R.id.btn_suppress_setting);

        // Loaded from assets on first view creation and shared by all eight buttons; it needs
        // mainActivity, so onAttach must already have run.
        Typeface typeface = Typeface.createFromAsset(mainActivity.getResources().getAssets(), "fonts/MFYueHei.OTF");
        idButton.setTypeface(typeface);
        firmwareButton.setTypeface(typeface);
        wirelessButton.setTypeface(typeface);
        backlightButton.setTypeface(typeface);
        lcdOrientationButton.setTypeface(typeface);
        factoryResetButton.setTypeface(typeface);
        touchKeyButton.setTypeface(typeface);
        suppressButton.setTypeface(typeface);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        title = activity.getResources().getString(R.string.system_setting);
        // Captured before onResume changes the label.
        previousTitle = mainActivity.topLabel.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_system, container, false);
            findViews();
            bindListeners();

            // Hide the suppress setting for firmware versions 0x8090 and above
            String firstReply = mainActivity.service.firstReply;
            // firstReply is parsed as hex; for example, "8091" gives 32913, which is above 0x8090
            // (32912) and hides the button. An empty reply counts as version 0 and keeps the
            // button shown. A reply that is not valid hex makes parseInt throw.
            int version = !"".equals(firstReply) ? Integer.parseInt(firstReply, 16) : 0;
            if( version >= 0x8090) {
                rootView.findViewById(R.id.btn_suppress_setting).setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restoring on pause means the label changes back whenever the menu leaves the foreground;
        // onResume sets the menu title again when it returns.
        if(!"".equals(previousTitle))mainActivity.topLabel.setText(previousTitle);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.topLabel.setText(title);
    }

    @Override
    public void onClick(View v) {
        // Each case builds a new screen instance, so no screen state carries over between visits.
        switch (v.getId()) {
            case R.id.btn_update_firmware: {
                // The post returns at once; showing the screen is left to a subscriber of Command
                // events.
                EventBus.getDefault().post(new Command(new FirmwareUpdateFragment()));
                break;
            }
            case R.id.btn_wireless_setting: {
                EventBus.getDefault().post(new Command(new WirelessSettingFragment()));
                break;
            }
            case R.id.btn_backlight: {
                EventBus.getDefault().post(new Command(new DisplaySettingFragment()));
                break;
            }
            case R.id.btn_lcd_orientation: {
                EventBus.getDefault().post(new Command(new OrientationSettingFragment()));
                break;
            }
            case R.id.btn_suppress_setting: {
                // This is the target of the button hidden for versions 0x8090 and above.
                EventBus.getDefault().post(new Command(new TinyCurrentFragment()));
                break;
            }
            case R.id.btn_id_setting: {
                EventBus.getDefault().post(new Command(new IdSettingFragment()));
                break;
            }
            case R.id.btn_touch_key: {
                EventBus.getDefault().post(new Command(new TouchKeysFragment()));
                break;
            }
            case R.id.btn_factory_reset: {
                EventBus.getDefault().post(new Command(new FactoryResetFragment()));
                break;
            }
        }
    }
}
