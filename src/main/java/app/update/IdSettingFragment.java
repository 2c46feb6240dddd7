/*
 * Lets the user pick a digit and sends it to the device as an ID setting command. Both number
 * pickers are limited to 0 to 9, but only the right picker's value goes into the command. The
 * confirm handler formats that value into a five-byte hex string and sends it through the UDP
 * service singleton. This screen restores the previous top label in onPause rather than onDestroy,
 * so the label reverts whenever the screen leaves the foreground.
 */
package app.update;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltrobot.R;

import java.util.Locale;

import com.cylenor.voltbot.util.CommandEncoder;

public class IdSettingFragment extends Fragment implements View.OnClickListener {
    public String title;
    public String previousTitle;
    private View rootView = null;
    private MainActivity mainActivity;

    private NumberPicker leftPicker;
    private NumberPicker rightPicker;
    private Button confirmButton;

    private void bindListeners() {
        confirmButton.setOnClickListener(this);
    }

    private void findViews() {
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
        leftPicker = (NumberPicker)rootView.findViewById(R.id.np_name_left);
        rightPicker = (NumberPicker)rootView.findViewById(R.id.np_name_right);
        leftPicker.setValue(0);
        rightPicker.setValue(0);
        // Both pickers span the single digits 0 to 9.
        leftPicker.setMaxValue(9);
        leftPicker.setMinValue(0);
        rightPicker.setMaxValue(9);
        rightPicker.setMinValue(0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        title = activity.getResources().getString(R.string.id_setting);
        previousTitle = mainActivity.topLabel.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_system_setting_id, container, false);
            findViews();
            bindListeners();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.topLabel.setText(title);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume sets this screen's title again when it returns, so restoring on every pause
        // keeps the label and the visible screen in step.
        if(!"".equals(previousTitle))mainActivity.topLabel.setText(previousTitle);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() != R.id.btn_confirm) return;
        // The guard checks the activity's service field, while the send below goes through the
        // service singleton.
        if(mainActivity == null || mainActivity.service == null) return;
        // A right picker value of 7 gives "4407000000": the value fills the second byte and the
        // last three bytes are zero.
        VoltBot_UDP_Service.getInstance().sendText(CommandEncoder.hexToBytes(String.format(Locale.US
                ,"44%02x%02x%02x%02x",rightPicker.getValue(),0,0,0)));
    }
}
