/*
 * Lets the user switch the robot's network between DHCP and a static address, and sends that
 * choice to the activity's service. onCreateView inflates the layout once, finds the views and
 * makes this fragment their click listener. onAttach must run before any click, because clicks use
 * the host activity. Each onResume resets the form to DHCP with the address fields hidden. The two
 * check boxes work as a pair: clicking one locks it, unchecks the other and shows or hides the
 * fields. Submit then either queues a static command built from the three strings or sends a fixed
 * DHCP command.
 */
package app.settings.wireless;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import com.cylenor.voltbot.util.CommandEncoder;

import java.util.Arrays;
import java.util.Locale;

public class StaticIpFragment extends Fragment implements OnClickListener {
	
	private MainActivity activity;
	private View rootView;
	Button submitButton;
	TextView ipField;
	TextView netmaskField;
	TextView gatewayField;
	CheckBox staticCheckBox;
	CheckBox dhcpCheckBox;
	/**
	 * Only the check box handlers write this; onClick picks the mode from staticCheckBox instead.
	 */
	int addressMode; //0 dhcp, 1 static
	
	private void registerListeners() {
		dhcpCheckBox.setOnClickListener(this);
		staticCheckBox.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		
	}
	
	private void findViews() {
		ipField = (EditText) rootView.findViewById(R.id.ext_ip);
		netmaskField = (EditText) rootView.findViewById(R.id.ext_netmask);
		gatewayField = (EditText) rootView.findViewById(R.id.ext_gateway);
		dhcpCheckBox=(CheckBox)rootView.findViewById(R.id.cb_dhcp);
		staticCheckBox=(CheckBox)rootView.findViewById(R.id.cb_static);
		submitButton = (Button) rootView.findViewById(R.id.btn_ip_domain_submit);
				
	}
	
	@Override
	public void onAttach(Activity hostActivity) {
		super.onAttach(hostActivity);
		// A host that is not a MainActivity makes this cast throw ClassCastException.
		activity = (MainActivity) hostActivity;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ip_domain_submit: {
			if(staticCheckBox.isChecked()){
				String ip_str=ipField.getEditableText().toString();
				String gateway_str=gatewayField.getEditableText().toString();
				String netmask_str=netmaskField.getEditableText().toString();

				byte[] payload = new byte[100];
				int payloadLength=0;

				if(!ip_str.isEmpty()&&!netmask_str.isEmpty()&&!gateway_str.isEmpty()){
					// 15 is the length of the longest dotted quad, 255.255.255.255.
					if(ip_str.length()<=15&&netmask_str.length()<=15&&gateway_str.length()<=15){
						if(CommandEncoder.isValidIpAddress(ip_str) && CommandEncoder.isValidIpAddress(netmask_str) && CommandEncoder.isValidIpAddress(gateway_str)){
							// payload: ip, netmask and gateway, each terminated by a zero byte
							byte[] ip_token=ip_str.getBytes();
							System.arraycopy(ip_token, 0, payload, payloadLength, ip_token.length);
							payloadLength+=ip_token.length;

							payload[payloadLength++]=0;
							byte[] mask_token=netmask_str.getBytes();
							System.arraycopy(mask_token, 0, payload, payloadLength, mask_token.length);
							payloadLength+=mask_token.length;
							payload[payloadLength++]=0;
							byte[] gate_token=gateway_str.getBytes();
							System.arraycopy(gate_token, 0, payload, payloadLength, gate_token.length);
							payloadLength+=gate_token.length;
							payload[payloadLength++]=0;

							// If there is no activity or service, the command is dropped with no
							// message.
							if((activity!=null)&&(activity.service!=null)){
								// copyOf trims the buffer to payloadLength, so the unused tail of the
								// 100 bytes is not sent.
								activity.service.queueBytes(CommandEncoder.buildCommand('S', Arrays.copyOf(payload,payloadLength)));
							}
						}else {
							Toast.makeText(this.activity, "Error: not a valid ip address tailing with .1", Toast.LENGTH_SHORT).show();
						}
					}
					else{
						Toast.makeText(this.activity, "Error: too many characters in name, make it shorter.", Toast.LENGTH_SHORT).show();
					}
				}
			}else{

				if((activity!=null)&&(activity.service!=null)){
					// DHCP mode: command 0x53 with a zeroed payload
					String dhcpMessage = String.format(Locale.US, "5300000000");
					byte[] dhcpCommand=CommandEncoder.hexToBytes(dhcpMessage);
					activity.service.sendText(dhcpCommand);
				}
			}
			break;
		}
			case R.id.cb_dhcp: {
				// Disabling the DHCP box stops a second click from unchecking it, so one mode
				// always stays selected.
				ipField.setVisibility(View.INVISIBLE);
				netmaskField.setVisibility(View.INVISIBLE);
				gatewayField.setVisibility(View.INVISIBLE);
				dhcpCheckBox.setEnabled(false);
				staticCheckBox.setEnabled(true);
				staticCheckBox.setChecked(false);
				addressMode = 0;
				break;
			}
			// Mirrors the DHCP case: this shows the three fields and hands the lock to the static
			// box.
			case R.id.cb_static: {
				ipField.setVisibility(View.VISIBLE);
				netmaskField.setVisibility(View.VISIBLE);
				gatewayField.setVisibility(View.VISIBLE);
				staticCheckBox.setEnabled(false);
				dhcpCheckBox.setEnabled(true);
				dhcpCheckBox.setChecked(false);
				addressMode = 1;
				break;
			}
			default:
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is cached across onCreateView calls, so views are looked up and listeners
		// registered only once, and the fields keep their text.
		if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_system_setting_wireless_setting_static_ip, container, false);
            findViews();
            registerListeners();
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
        // This relies on onAttach and onCreateView having run first. Every resume returns the form
        // to DHCP, hiding any static values entered earlier.
        activity.topLabel.setText("Set Static IP");
		dhcpCheckBox.setEnabled(false);
		staticCheckBox.setEnabled(true);
		staticCheckBox.setChecked(false);
		dhcpCheckBox.setChecked(true);
		ipField.setVisibility(View.INVISIBLE);
		netmaskField.setVisibility(View.INVISIBLE);
		gatewayField.setVisibility(View.INVISIBLE);
	}

}
