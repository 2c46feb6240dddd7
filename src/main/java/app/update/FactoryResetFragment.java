/*
 * Sends a single fixed reset command to the device when its confirm button is pressed, with no
 * further prompt. It follows the same lifecycle as the other setting screens: onAttach keeps the
 * activity and the current top label, onResume shows the reset title, and onDestroy restores the
 * saved label.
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
import com.cylenor.voltrobot.R;

import com.cylenor.voltbot.util.CommandEncoder;

public class FactoryResetFragment extends Fragment implements View.OnClickListener {
    public String factoryResetTitle;
    public String previousTitle;
    private View rootView = null;
    private MainActivity mainActivity;

    Button confirmButton;

    private void bindListeners() {
        confirmButton.setOnClickListener(this);
    }

    private void findViews() {
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        factoryResetTitle = activity.getResources().getString(R.string.factory_reset);
        // Read before onResume replaces it, so it holds the title of the screen shown before this
        // one.
        previousTitle = mainActivity.topLabel.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and listener binding run only on the first call; later calls return the cached
        // view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_system_setting_factory_reset, container, false);
            findViews();
            bindListeners();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() != R.id.btn_confirm) return;
        // Skips sending when the activity is gone or has no service.
        if(mainActivity == null || mainActivity.service == null) return;
        mainActivity.service.sendText(CommandEncoder.hexToBytes("8b00000000"));
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.topLabel.setText(factoryResetTitle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!"".equals(previousTitle)) mainActivity.topLabel.setText(previousTitle);
    }
}
