/*
 * Sends a display backlight command to the device over the activity's service. onAttach keeps the
 * activity and the current top label text, and onCreateView inflates the layout once and wires the
 * widgets. onResume shows this screen's title, and onDestroy puts back the saved title. The mode
 * check box chooses between an automatic setting and a fixed brightness taken from the seek bar.
 * The confirm button encodes that choice as a five-byte hex command.
 */
package app.update;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.util.Locale;

import com.cylenor.voltbot.util.CommandEncoder;

public class DisplaySettingFragment extends Fragment implements View.OnClickListener {
    public String displayTitle;
    public String previousTitle;
    private View rootView = null;
    private MainActivity mainActivity;

    CheckBox modeCheckBox;
    SeekBar lightSeekBar;
    Button confirmButton;

    private void bindListeners() {
        modeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When checked, the seek bar is disabled because its value is not sent in that
                // case.
                if(isChecked) {
                    lightSeekBar.setEnabled(false);
                    modeCheckBox.setText("AUTO");
                } else {
                    lightSeekBar.setEnabled(true);
                    modeCheckBox.setText("FIX");
                }
            }
        });
        confirmButton.setOnClickListener(this);
    }

    private void findViews() {
        modeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_mode);
        // Labels the box for its unchecked state before any listener exists, so the text matches
        // the enabled seek bar at start.
        modeCheckBox.setText("FIX");
        lightSeekBar = (SeekBar) rootView.findViewById(R.id.sb_light);
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        displayTitle = activity.getResources().getString(R.string.display);
        // Read before onResume overwrites the label, so onDestroy can restore the title of the
        // screen shown before this one.
        previousTitle = mainActivity.topLabel.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached across onCreateView calls, so widgets are looked up and listeners
        // bound only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_system_setting_display, container, false);
            findViews();
            bindListeners();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() != R.id.btn_confirm) return;
        // Without an attached activity or a service, no command is sent.
        if(mainActivity == null || mainActivity.service == null) return;
        if(modeCheckBox.isChecked()) {
            mainActivity.service.sendText(CommandEncoder.hexToBytes("4200000000"));
        } else {
            // The seek bar progress fills the third byte as two lowercase hex digits; for example,
            // progress 37 gives "4201250000". A progress above 255 would produce more than two
            // digits and lengthen the string.
            mainActivity.service.sendText(CommandEncoder.hexToBytes(String.format(Locale.US,"4201%02x0000",lightSeekBar.getProgress())));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.topLabel.setText(displayTitle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An empty saved title leaves the label as it is.
        if(!"".equals(previousTitle))mainActivity.topLabel.setText(previousTitle);
    }
}
