/*
 * Sends the seek bar's position to the device as an RF power setting when the confirm button is
 * pressed. The layout is inflated once and reused.
 */
package app.settings.wireless;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.util.Locale;

import com.cylenor.voltbot.util.CommandEncoder;

public class RfPowerFragment extends Fragment implements View.OnClickListener {
    private MainActivity activity;
    private View rootView;
    SeekBar powerSeekBar;
    Button confirmButton;

    private void setListeners() {
        confirmButton.setOnClickListener(this);
    }

    private void bindViews() {
        powerSeekBar = (SeekBar) rootView.findViewById(R.id.sb_rfpower);
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_confirm) {
            // With no service, the click does nothing and shows no message.
            if(activity != null && activity.service != null) {
                // Example: progress 20 gives "4a14000000", five bytes. A progress above 255 would
                // need more than two hex digits and lengthen the command.
                String command = String.format(Locale.US, "4a%02x000000", powerSeekBar.getProgress());
                // Goes straight through activity.service.sendText rather than the singleton queue
                // that the other wireless screens use.
                activity.service.sendText(CommandEncoder.hexToBytes(command));
                Toast.makeText(activity, "Setting RF power", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_system_setting_wireless_setting_rf_power, container, false);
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
        this.activity.topLabel.setText("Set RF Power");
    }
}
