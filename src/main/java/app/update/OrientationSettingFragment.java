/*
 * Sends one of two screen orientation commands to the device. Two check boxes act as a pair, where
 * checking one clears the other. The confirm button sends the first command when the up box is
 * checked and the second otherwise. The prior top label is captured on attach, replaced on resume
 * and restored on destroy.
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

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltrobot.R;

import com.cylenor.voltbot.util.CommandEncoder;

public class OrientationSettingFragment extends Fragment implements View.OnClickListener {
    public String title;
    public String previousTitle;
    private View rootView = null;
    private MainActivity mainActivity;

    CheckBox upCheckBox;
    CheckBox downCheckBox;
    Button confirmButton;

    private void bindListeners() {
        // The check boxes use click listeners rather than checked-change listeners, so clearing
        // the other box from code does not call back into onClick.
        upCheckBox.setOnClickListener(this);
        downCheckBox.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void findViews() {
        upCheckBox = (CheckBox) rootView.findViewById(R.id.cb_orientation_up);
        downCheckBox = (CheckBox) rootView.findViewById(R.id.cb_orientation_down);
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        title = activity.getResources().getString(R.string.orientation);
        previousTitle = mainActivity.topLabel.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_system_setting_orientation, container, false);
            findViews();
            bindListeners();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb_orientation_up: {
                // Clicking one box clears the other, but the clicked box keeps whatever state the
                // click gave it, so both can end up unchecked.
                downCheckBox.setChecked(false);
                break;
            }
            case R.id.cb_orientation_down: {
                upCheckBox.setChecked(false);
                break;
            }
            case R.id.btn_confirm: {
                // Returning here skips the send when there is no activity or service.
                if(mainActivity == null || mainActivity.service == null) return;
                // Anything other than a checked up box, including both boxes unchecked, sends the
                // second command.
                if(upCheckBox.isChecked()) {
                    VoltBot_UDP_Service.getInstance().sendText(CommandEncoder.hexToBytes("4600000000"));
                }else {
                    VoltBot_UDP_Service.getInstance().sendText(CommandEncoder.hexToBytes("4601000000"));
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.topLabel.setText(title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!"".equals(previousTitle))mainActivity.topLabel.setText(previousTitle);
    }
}
