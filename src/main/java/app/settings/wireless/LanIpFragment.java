/*
 * Lets the user set the device's LAN IP. The typed address is checked for length and validity,
 * then sent as command 82 through the UDP service singleton's queue. The layout is inflated once
 * and reused.
 */
package app.settings.wireless;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltrobot.R;

import com.cylenor.voltbot.util.CommandEncoder;

public class LanIpFragment extends Fragment implements View.OnClickListener {
    private MainActivity activity;
    private View rootView;
    TextView ipInput;
    public byte[] ipBytes;
    Button submitButton;

    private void setListeners() {
        submitButton.setOnClickListener(this);
    }

    private void bindViews() {
        ipInput = (EditText) rootView.findViewById(R.id.ext_ip);
        submitButton = (Button) rootView.findViewById(R.id.btn_ip_domain_submit);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ip_domain_submit) {
            String ipString = ipInput.getEditableText().toString();
            if (!ipString.isEmpty()) {
                if (ipString.length() > 15) {
                    Toast.makeText(activity, "Error: too many characters in name, make it shorter.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The rule itself is in CommandEncoder; the message says the address must end in
                // .1.
                boolean isValid = CommandEncoder.isValidLanIp(ipString);
                if (!isValid) {
                    Toast.makeText(activity, "Error: not a valid ip address tailing with .1", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sent as raw bytes in the default charset, with no NUL terminator, unlike the
                // join command.
                ipBytes = ipString.getBytes();
                if (ipBytes.length == 0) return;
                // Without an attached activity and service, the click does nothing and shows no
                // message.
                if (this.activity == null || this.activity.service == null) return;
                byte[] cmdArray = CommandEncoder.buildCommand(82, ipBytes);
                VoltBot_UDP_Service.getInstance().queueBytes(cmdArray);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_system_setting_wireless_setting_lan_ip, container, false);
            bindViews();
            setListeners();
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes onAttach has already set activity.
        this.activity.topLabel.setText("Change IP Segment");
    }
}
