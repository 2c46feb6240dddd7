/*
 * Lets the user send an SSID and password to the device, and shows the IP address the device
 * reports back. onCreateView inflates the layout once and wires the submit button. onClick encodes
 * both fields as UTF-8 and packs them, each NUL-terminated, into one parameter block. It wraps
 * that block as command 84 and queues it on the UDP service singleton. While the fragment is
 * resumed it is registered on the default EventBus: ClockEvent ticks send a periodic status query,
 * and PacketEvent replies refresh the IP label.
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

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import com.cylenor.voltbot.util.CommandEncoder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.cylenor.voltbot.event.ClockEvent;
import com.cylenor.voltbot.event.PacketEvent;

public class JoinNetworkFragment extends Fragment implements View.OnClickListener {
    private MainActivity activity;
    private View rootView;
    TextView ssidInput;
    TextView passwordInput;
    TextView resultText;
    /**
     * Hold the UTF-8 bytes from the latest submit; passwordBytes is only refreshed when the
     * password field is non-empty, so it can keep an earlier value.
     */
    public byte[] ssidBytes;
    public byte[] passwordBytes;
    Button submitButton;

    private void setListeners() {
        submitButton.setOnClickListener(this);
    }

    private void bindViews() {
        // Stored as TextView but cast to EditText, so getEditableText in onClick yields the typed
        // text.
        ssidInput = (EditText) rootView.findViewById(R.id.ext_ssid);
        passwordInput = (EditText) rootView.findViewById(R.id.ext_password);
        resultText = (TextView) rootView.findViewById(R.id.txt_result);
        submitButton = (Button) rootView.findViewById(R.id.btn_ip_domain_submit);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not MainActivity; every later use of activity
        // relies on this cast.
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ip_domain_submit) {
            String ssidString = ssidInput.getEditableText().toString();
            String pwdString = passwordInput.getEditableText().toString();
            boolean validatedSSID = false;
            // An empty SSID sends nothing and shows no message.
            if (!ssidString.isEmpty()) {
                try {
                    ssidBytes = ssidString.getBytes("UTF-8");
                    if (ssidBytes.length == 0) {
                        validatedSSID = false;
                    } else if (ssidBytes.length > 49) {
                        Toast.makeText(activity, "Error: too many characters in name, make it shorter.", Toast.LENGTH_SHORT).show();
                        validatedSSID = false;
                    } else {
                        // SSID and password, each NUL-terminated
                        int currentLength = 0;
                        // Worst case is 49 SSID bytes + NUL + 49 password bytes + NUL = 100, so
                        // the largest accepted input fills the buffer exactly.
                        byte[] cmdParams = new byte[100];
                        System.arraycopy(ssidBytes, 0, cmdParams, 0, ssidBytes.length);
                        currentLength += ssidBytes.length;
                        // Example: SSID "home" fills bytes 0–3, the NUL goes at index 4, and
                        // currentLength becomes 5.
                        cmdParams[currentLength] = 0;
                        currentLength++;
                        // With an empty password, only the SSID and its NUL are sent.
                        if (!pwdString.isEmpty()) {
                            try {
                                passwordBytes = pwdString.getBytes("UTF-8");
                                if(passwordBytes.length == 0) {
                                    // Do nothing
                                } else if (passwordBytes.length > 49) {
                                    // Unlike an over-long SSID, this returns at once, so nothing
                                    // is queued and no later message appears.
                                    Toast.makeText(activity, "Error: too many characters in password, make it shorter.", Toast.LENGTH_SHORT).show();
                                    return;
                                } else {
                                    System.arraycopy(passwordBytes, 0, cmdParams, currentLength, passwordBytes.length);
                                    currentLength += passwordBytes.length;
                                    cmdParams[currentLength] = 0;
                                    currentLength++;
                                }
                            } catch (UnsupportedEncodingException exception) {
                                // UTF-8 is a charset every Java platform must support; if this
                                // branch ran, flow would continue and send the SSID alone.
                                Toast.makeText(activity, "Error: input characters cannot convert to UTF8 codes.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The null check on activity.service only gates sending; the bytes
                        // themselves go to the service singleton's queue.
                        if (activity != null && activity.service != null) {
                            // Arrays.copyOf trims the unused tail: "home" plus "pass1234" gives 5
                            // + 9 = 14 bytes of parameters.
                            byte[] cmdArray = CommandEncoder.buildCommand(84, Arrays.copyOf(cmdParams, currentLength));
                            VoltBot_UDP_Service.getInstance().queueBytes(cmdArray);
                            validatedSSID = true;
                            Toast.makeText(activity, "New Config have been assigned, wait to watch the IP changes.", Toast.LENGTH_SHORT).show();
                        } else {
                            validatedSSID = false;
                        }
                    }
                } catch (UnsupportedEncodingException exception) {
                    validatedSSID = false;
                    Toast.makeText(activity, "Error: input characters cannot convert to UTF8 codes.", Toast.LENGTH_SHORT).show();
                }
            } else {
                validatedSSID = false;
            }

            // validatedSSID becomes true only after the command is queued, so this second message
            // appears only on success.
            if (validatedSSID) {
                Toast.makeText(activity, "Configuration have been issued, please reboot VoltBot to see if it works.", Toast.LENGTH_SHORT).show();
            }


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a re-created view reuses it and the listener is attached
        // only once.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_system_setting_wireless_setting_join, container, false);
            bindViews();
            setListeners();
        }
        return rootView;
    }

    byte[] buffer = new byte[20];

    String ipPrefix = "VoltBot IP: ";
    /**
     * Shown until a reply with a payload arrives.
     */
    String ipText = "Not Valid";
    int lastStatus;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PacketEvent event) {
        // Only payloads of 1 to 19 bytes replace the IP text; they are decoded with the platform
        // default charset.
        if(event.data.length != 0 && event.data.length < 20) {
            ipText = new String(Arrays.copyOf(event.data, event.data.length));
        }
        // The label is redrawn only for events that carry a code; lastStatus is stored but not
        // read in this class.
        if(event.hasCode) {
            lastStatus = event.code;
            resultText.setText(ipPrefix + ipText);
        }
    }

    long lastUpdateTime;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClockEvent clockEvent) {
        // Queries only when this fragment and its parent are both visible, not hidden, and this
        // fragment is resumed.
        if (!getUserVisibleHint() || !getParentFragment().getUserVisibleHint() || getParentFragment().isHidden() || isHidden() || !isResumed()) return;

        // Throttle the IP status query
        if (Math.abs(clockEvent.time - lastUpdateTime) <= 30) return;
        // Math.abs makes a backwards time jump of more than 30 also trigger a query.
        lastUpdateTime = clockEvent.time;
        // String.format with no arguments just returns the literal. The PacketEvent code 184
        // equals 0xb8, the first byte of the query.
        if(activity != null) {
            String query = String.format(Locale.US, "b800000000");
            if(activity.service == null) return;
            activity.service.sendTextWithCallback(CommandEncoder.hexToBytes(query), new PacketEvent(184));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so neither clock ticks nor packets reach a
        // paused fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.activity.topLabel.setText("Join an AP");
        // EventBus throws if the same subscriber registers twice, so the check keeps repeated
        // resumes safe.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
}
