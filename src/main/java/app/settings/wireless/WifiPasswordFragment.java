/*
 * Takes a new WiFi password twice and sends it to the robot as a 'Q' command. onCreateView
 * inflates and caches the layout, then wires the submit button to onClick. onClick checks that
 * both fields are filled and equal, encodes the text as UTF-8 and requires 8 to 31 bytes. It then
 * builds the command and queues it on the UDP service singleton. Each failed check shows a toast,
 * but empty fields do nothing.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltrobot.R;

import com.cylenor.voltbot.util.CommandEncoder;

import java.io.UnsupportedEncodingException;

public class WifiPasswordFragment extends Fragment implements OnClickListener {
	
	private MainActivity activity;
	private View rootView;
	Button submitButton;
	TextView passwordField;
	TextView confirmPasswordField;
	/**
	 * Holds the UTF-8 bytes of the last entry that passed the match check. These stay in this
	 * public field after onClick returns.
	 */
	public byte[] passwordBytes;
	
	private void registerListeners() {
		submitButton.setOnClickListener(this);
	}

	private void findViews() {
		passwordField = (EditText) rootView.findViewById(R.id.ext_password1);
		confirmPasswordField = (EditText) rootView.findViewById(R.id.ext_password2);
		submitButton = (Button) rootView.findViewById(R.id.btn_ip_domain_submit);
				
	}
	@Override
	public void onAttach(Activity hostActivity) {
		super.onAttach(hostActivity);
		activity = (MainActivity) hostActivity;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ip_domain_submit: {
				String password = passwordField.getEditableText().toString();
				String confirmation = confirmPasswordField.getEditableText().toString();
				boolean valid = false;
				if (!password.isEmpty() && !confirmation.isEmpty()) {
					if (password.equals(confirmation)) {
						try {
							// Length is counted in UTF-8 bytes, not characters: "pässwort" has 8
							// characters but 9 bytes.
							passwordBytes = password.getBytes("UTF-8");
							if (passwordBytes.length != 0) {
								if (passwordBytes.length < 8) {
									Toast.makeText(this.activity, "Error: too few characters in password, make it longer.", Toast.LENGTH_SHORT).show();
									// This break leaves the switch, so the valid check below is
									// skipped.
									break;
								}
								if (passwordBytes.length > 31) {
									Toast.makeText(this.activity, "Error: too many characters in password, make it shorter.", Toast.LENGTH_SHORT).show();
								} else {
									if ((this.activity != null) && (this.activity.service != null)) {
										byte[] assembled = CommandEncoder.buildCommand('Q', passwordBytes);
										// Sending goes through VoltBot_UDP_Service.getInstance();
										// activity.service is only checked for null here.
										VoltBot_UDP_Service.getInstance().queueBytes(assembled);
										Toast.makeText(this.activity, "New Config have been assigned, reboot VoltBot to see it works.", Toast.LENGTH_SHORT).show();
										valid = true;
									}
								}
							}
						} catch (UnsupportedEncodingException e) {
							Toast.makeText(this.activity, "Error: input characters cannot convert to UTF8 codes.", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this.activity, "Error: different passwords input.", Toast.LENGTH_SHORT).show();
					}
				}
				// valid is true only once the command has been queued.
				if (valid) {
					Toast.makeText(this.activity, "Configuration have been issued, please reboot VoltBot to see if it works.", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
            // The view is cached as in the other settings screens, so the listener is registered
            // only once.
            rootView = inflater.inflate(R.layout.fragment_system_setting_wireless_setting_ssid, container, false);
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
        // This needs onAttach to have set activity, or it throws NullPointerException.
        activity.topLabel.setText("Change Password on the WiFi of VoltBot");
	}

}
