/*
 * Status screen for the wireless link. It shows the current target host and port, the connection
 * state, and the three reply strings from the service. While resumed, a Timer posts a refresh
 * event every second, and the bus delivers it to the main thread, where the views are refilled
 * from the service's fields. The buttons switch back to host tracking, open the manual host screen
 * through a Command event, or open a help web page. The activity's top label is set to the
 * wireless title on resume and restored on pause.
 */
package wireless;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.cylenor.voltbot.activity.WirelessActivity;
import com.cylenor.voltrobot.R;

import com.cylenor.voltbot.event.Command;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;

public class WirelessInfoFragment extends Fragment implements View.OnClickListener{
    private View rootView;
    private WirelessActivity activity;
    Button hostButton,ipDomainButton,helpButton;
    TextView targetText,stateText,infoText;
    /**
     * savedTitle is captured from the activity's top label at attach time and written back in
     * onPause, unless it was empty.
     */
    private String wirelessTitle,savedTitle;
    private Timer refreshTimer;

    private String firmwareLabel = "Firmware Version:";
    private String hardwareLabel = "Hardware Version:";
    private String serialLabel = "Serial Number:";
    private String emptyValue = "None\n";


    private void bindListeners() {
        hostButton.setOnClickListener(this);
        ipDomainButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    private void findViews() {
        hostButton = (Button) rootView.findViewById(R.id.btn_wifi_host);
        ipDomainButton = (Button) rootView.findViewById(R.id.btn_ip_domain);
        helpButton = (Button) rootView.findViewById(R.id.btn_wifi_help);
        targetText = (TextView) rootView.findViewById(R.id.txt_wifi_target);
        stateText = (TextView) rootView.findViewById(R.id.txt_state);
        infoText = (TextView) rootView.findViewById(R.id.txt_voltbot_info);

        targetText.setText("");
        stateText.setText("");
        // Placeholder shown until the first refresh, with "None" for each of the three values.
        infoText.setText(firmwareLabel + emptyValue + hardwareLabel + emptyValue + serialLabel + emptyValue);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (WirelessActivity) activity;
        wirelessTitle = activity.getResources().getString(R.string.wireless);
        savedTitle = this.activity.topLabel.getText().toString();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // Undoes a manual target: auto-discovery is turned on again, the service is reset, and
            // the preference is marked as not user-defined.
            case R.id.btn_wifi_host:
                activity.service.enableAutoDiscover();
                activity.service.reset();
                activity.putPreference("wifi_config","User_Defined_IPDomain","false");
                Toast.makeText(activity, R.string.host_tracking_on, Toast.LENGTH_SHORT).show();
                break;

            case R.id.btn_ip_domain:
                // ContainerFragment receives this Command and shows the new screen in its content
                // area.
                Command command = new Command(new IpDomainFragment());
                EventBus.getDefault().post(command);
                break;
            case R.id.btn_wifi_help:
                // Opens the documentation page with ACTION_VIEW, leaving the choice of app to the
                // system.
                Uri uri = Uri.parse("http://www.robotmaker.example/index.php/voltbot/documents/");
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_wireless, parent, false);
            findViews();
            bindListeners();
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!"".equals( savedTitle))
            activity.topLabel.setText(savedTitle);
        EventBus.getDefault().unregister(this);
        // A cancelled Timer cannot be scheduled again, so onResume always creates a new one.
        refreshTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        activity.topLabel.setText(wirelessTitle);

        refreshTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A new instance of this class serves as the periodic refresh event
                EventBus.getDefault().post(new WirelessInfoFragment());
            }
        };
        // The first refresh runs 250 ms after resume and then every 1000 ms, on the timer's
        // thread; ThreadMode.MAIN moves handling to the main thread so views can be touched.
        refreshTimer.schedule(task, 250, 1000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WirelessInfoFragment event){

        if(activity.service == null){
            return;
        }

        // The target is read from the service on every tick, so changes made by other screens show
        // within about a second.
        targetText.setText("Looking for VoltBot at this IP adddress:\n" + activity.service.remoteHost + ":" + activity.service.remotePort);
        // Exactly one state is shown: connected, connecting, or disconnected. Only the
        // disconnected state can carry an error reason.
        if (activity.service.isConnected()) {
            stateText.setText(R.string.connected);
            stateText.setTextColor(0xFF80FF80);

        } else {
            String txt = "";
            if (activity.service.isConnecting()) {
                txt = activity.getString(R.string.connecting);


            } else {
                txt = activity.getString(R.string.disconnected);
                int errCode = activity.service.getErrorCode();

                // Codes 1 to 3 add a reason, for example code 3 gives the disconnected text
                // followed by ", no response"; any other code adds nothing.
                switch (errCode) {
                    case 1:
                        txt += ", VoltBot need updates";
                        break;
                    case 2:
                        txt += ", response corrupted";
                        break;
                    case 3:
                        txt += ", no response";
                        break;

                }

            }
            stateText.setText(txt);
            stateText.setTextColor(0xFFFF8080);

        }

        // The replies map out of order: secondReply fills the firmware line, firstReply the
        // hardware line and thirdReply the serial line. An empty reply shows "None", so an empty
        // firstReply gives "Hardware Version:None".
        String output = "";
        output = firmwareLabel;
        if (activity.service.secondReply.equals(""))
            output += emptyValue;
        else
            output += activity.service.secondReply + "\n";
        output += hardwareLabel;
        if (activity.service.firstReply.equals(""))
            output += emptyValue;
        else
            output += activity.service.firstReply + "\n";
        output += serialLabel;
        if (activity.service.thirdReply.equals(""))
            output += emptyValue;
        else
            output += activity.service.thirdReply + "\n";
        infoText.setText(output);
    }

}
