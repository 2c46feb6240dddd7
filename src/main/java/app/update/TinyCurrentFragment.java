/*
 * Switches a device setting on or off with a pair of buttons and confirms the choice with a short
 * toast. Confirm sends the enabling command and cancel sends the disabling one, each through the
 * activity's service. Each button also picks the matching message from resources. The previous top
 * label is saved on attach, replaced by this title on resume and restored on destroy.
 */
package app.update;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import com.cylenor.voltbot.util.CommandEncoder;

public class TinyCurrentFragment extends Fragment implements View.OnClickListener {
    public String title;
    public String previousTitle;
    private View rootView = null;
    private MainActivity mainActivity;

    Button confirmButton;
    Button cancelButton;

    private void bindListeners() {
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void findViews() {
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        title = activity.getResources().getString(R.string.tiny_current);
        previousTitle = mainActivity.topLabel.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_system_setting_tiny_current, container, false);
            findViews();
            bindListeners();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!"".equals(previousTitle))mainActivity.topLabel.setText(previousTitle);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.topLabel.setText(title);
    }

    @Override
    public void onClick(View v) {
        // Only the two button cases replace this value; any other view returns before the toast.
        String message = "";
        switch (v.getId()) {
            case R.id.btn_confirm: {
                // Sent directly through the activity's service with no guard, so the service must
                // already be set when either button is pressed.
                mainActivity.service.sendText(CommandEncoder.hexToBytes("4c01000000"));
                message = getResources().getString(R.string.tiny_set);
                break;
            }
            case R.id.btn_cancel: {
                // Differs from the confirm command only in the second byte, 00 instead of 01.
                mainActivity.service.sendText(CommandEncoder.hexToBytes("4c00000000"));
                message = getResources().getString(R.string.tiny_unset);
                break;
            }
            default: return;
        }
        // The toast follows the send call, so it reports that the command was sent, not that the
        // device accepted it.
        Toast.makeText(mainActivity,message,Toast.LENGTH_SHORT).show();
    }
}
