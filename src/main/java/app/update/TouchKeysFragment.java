/*
 * Sends one of five touch key report commands to the device, one per button. All five buttons
 * share one click handler, which maps the pressed button to a fixed hex string and sends it once
 * through the UDP service singleton. The top label is saved on attach, replaced with this screen's
 * title on resume and restored on destroy.
 */
package app.update;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltrobot.R;

import com.cylenor.voltbot.util.CommandEncoder;

public class TouchKeysFragment extends Fragment implements View.OnClickListener {
    public String title;
    public String previousTitle;
    private View rootView = null;
    private MainActivity mainActivity;

    Button seqSideButton;
    Button noSeqSideButton;
    Button seqOnButton;
    Button noSeqOnButton;
    Button offButton;

    /**
     * Every button routes to this fragment's onClick, which tells the buttons apart by view id.
     */
    private void bindListeners() {
        seqSideButton.setOnClickListener(this);
        noSeqSideButton.setOnClickListener(this);
        seqOnButton.setOnClickListener(this);
        noSeqOnButton.setOnClickListener(this);
        offButton.setOnClickListener(this);
    }

    private void findViews() {
        seqSideButton = (Button) rootView.findViewById(R.id.btn_touch_side_seq);
        noSeqSideButton = (Button) rootView.findViewById(R.id.btn_touch_side_noseq);
        seqOnButton = (Button) rootView.findViewById(R.id.btn_touch_on_seq);
        noSeqOnButton = (Button) rootView.findViewById(R.id.btn_touch_on_noseq);
        offButton = (Button) rootView.findViewById(R.id.btn_touch_off);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        title = activity.getResources().getString(R.string.touch_key);
        previousTitle = mainActivity.topLabel.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caching the view means widget fields and listeners are set up only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_system_setting_touch_keys, container, false);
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
        // Each case assigns a command and unknown ids return early, so the send below never
        // receives the empty initial value.
        String reportCommand = "";
        switch (v.getId()) {
            case R.id.btn_touch_on_noseq: {
                // The five commands share the first byte and the zero tail; only the second byte
                // changes, from 00 to 04, depending on the button.
                reportCommand = "9103000000";
                break;
            }
            case R.id.btn_touch_on_seq: {
                reportCommand = "9102000000";
                break;
            }
            case R.id.btn_touch_side_noseq: {
                reportCommand = "9101000000";
                break;
            }
            case R.id.btn_touch_side_seq: {
                reportCommand = "9100000000";
                break;
            }
            case R.id.btn_touch_off: {
                reportCommand = "9104000000";
                break;
            }
            default: return;
        }
        // Goes through the service singleton rather than the activity's service field, with no
        // null check beforehand.
        VoltBot_UDP_Service.getInstance().sendText(CommandEncoder.hexToBytes(reportCommand));
    }
}
