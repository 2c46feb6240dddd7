/*
 * Each of the three mode buttons sends two hex-encoded commands for the channel through the
 * activity's service and shows a toast. The channel comes from the arguments bundle, and onAttach
 * builds the top-label title that onResume sets. When the view is first built, the firmware value
 * in the service's first reply decides the layout: the power-delivery row is hidden, the layout is
 * left as inflated, or a PopFragmentEvent is posted. Status events arrive only between onResume
 * and onPause, because that is when the fragment is registered on the EventBus.
 */
package app.channel.setting;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cylenor.voltbot.util.CommandEncoder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import com.cylenor.voltbot.event.ChannelStatusEvent;
import com.cylenor.voltbot.event.PopFragmentEvent;

/**
 * Switches a channel between charger modes. The buttons reflect the mode the device reports
 * through ChannelStatusEvent.
 */
public class ChargerSettingFragment extends Fragment implements
        View.OnClickListener {

    private View rootView;
    private MainActivity mainActivity;
    private int channel;
    private ImageView standardUsbButton;
    private ImageView quickChargeButton;

    public String title;

    private void setListeners() {
        standardUsbButton.setOnClickListener(this);
        quickChargeButton.setOnClickListener(this);
        // The power-delivery button is looked up only here and kept in no field, so the status
        // handler never changes its background.
        rootView.findViewById(R.id.btn_powerdelivery).setOnClickListener(this);
    }

    private void bindViews() {
        standardUsbButton = rootView
                .findViewById(R.id.btn_standard_usb);
        quickChargeButton = rootView
                .findViewById(R.id.btn_quickcharge);
    }

    public ChargerSettingFragment() {
    }

    public static ChargerSettingFragment newInstance(int channel) {
        Bundle args = new Bundle();
        args.putInt("channel", channel);
        ChargerSettingFragment fragment = new ChargerSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        // getArguments already works here because newInstance sets the bundle before the fragment
        // is attached. The channel fills the format slot of the title string.
        title = String.format(Locale.US, activity.getResources().getString(R.string.channel_setting_charger_title), getArguments().getInt("channel"));
    }

    @Override
    public void onClick(View v) {
        // Both checks run before any command is built, so a click with no bound service sends
        // nothing and shows no toast.
        if (mainActivity == null) {
            return;
        }
        if (mainActivity.service == null)
            return;
        String toSend;
        String shownStatement;
        switch (v.getId()) {
            case R.id.btn_quickcharge:
                // Every mode first sends this same five-byte message for the zero-based channel.
                // It then sends a second message whose third byte differs per button: 0 for
                // standard USB, 1 for quick charge and 2 for power delivery. For channel 2 and
                // quick charge, the two messages are "4101000000" and then "4301010000".
                toSend = String.format(Locale.US, "41%02d000000", channel - 1);
                mainActivity.service.sendText(CommandEncoder.hexToBytes(toSend));
                toSend = String.format(Locale.US, "43%02d%02d0000", channel - 1, 1);
                mainActivity.service.sendText(CommandEncoder.hexToBytes(toSend));
                shownStatement = String.format(Locale.US, "Setting Channel %01d to QuickCharge mode", channel);
                Toast.makeText(mainActivity, shownStatement, Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_standard_usb:
                toSend = String.format(Locale.US, "41%02d000000", channel - 1);
                mainActivity.service.sendText(CommandEncoder.hexToBytes(toSend));
                toSend = String.format(Locale.US, "43%02d%02d0000", channel - 1, 0);
                mainActivity.service.sendText(CommandEncoder.hexToBytes(toSend));
                shownStatement = String.format(Locale.US, "Setting Channel %01d to Standard USB mode", channel);
                Toast.makeText(mainActivity, shownStatement, Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_powerdelivery:
                toSend = String.format(Locale.US, "41%02d000000", channel - 1);
                mainActivity.service.sendText(CommandEncoder.hexToBytes(toSend));
                toSend = String.format(Locale.US, "43%02d%02d0000", channel - 1, 2);
                mainActivity.service.sendText(CommandEncoder.hexToBytes(toSend));
                shownStatement = String.format(Locale.US, "Setting Channel %01d to Power Delivery mode", channel);
                Toast.makeText(mainActivity, shownStatement, Toast.LENGTH_SHORT).show();
                break;
            // A click from any other view sends nothing.
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        channel = args.getInt("channel");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_channel_setting_charger,
                    container, false);
            bindViews();
            setListeners();
            // firstReply is read as hexadecimal, so "80A0" gives 0x80A0. firmVer starts at 0,
            // which falls into the below-0x80A0 branch, also while the service is not bound.
            int firmVer = 0;
            String tmp = mainActivity.service == null ? "" : mainActivity.service.firstReply;
            if (!"".equals(tmp)) {
                // A first reply that is not valid hexadecimal makes parseInt throw
                // NumberFormatException, and nothing here catches it.
                firmVer = Integer.parseInt(tmp, 16);
            }
            if (firmVer < 0x80A0) {
                /* hide PD */
                ConstraintLayout pdL = (ConstraintLayout)rootView.findViewById(R.id.PRL_pd);
                // The PD row is null-checked, but the two rows moved below are cast and used
                // without a check, so the layout must contain both of them.
                if (pdL != null) pdL.setVisibility(View.GONE);

                /* resize standard usb layout */
                ConstraintLayout suL = (ConstraintLayout)rootView.findViewById(R.id.PRL_standard_usb);
                ConstraintLayout.LayoutParams suLP = (ConstraintLayout.LayoutParams)suL.getLayoutParams();
                // With the PD row gone, the two remaining rows are placed by vertical bias within
                // their constraints: standard USB near the top and quick charge lower down.
                // setLayoutParams is called so the changed bias is applied in a new layout pass.
                suLP.verticalBias = 0.15F;
                suL.setLayoutParams(suLP);

                /* resize quick charge layout */
                ConstraintLayout qcL = (ConstraintLayout)rootView.findViewById(R.id.PRL_qc);
                ConstraintLayout.LayoutParams qcLP = (ConstraintLayout.LayoutParams)qcL.getLayoutParams();
                qcLP.verticalBias = 0.70F;
                qcL.setLayoutParams(qcLP);
            } else if (firmVer >= 0x80C0) {
                // At or above 0x80A0 the inflated layout is left unchanged, PD included. From 0x80C0,
                // like the other pages, a PopFragmentEvent is posted on the EventBus.
                EventBus.getDefault().post(new PopFragmentEvent());
            }
        }
        return rootView;
    }

    /**
     * Runs on the main thread because it changes views. The arrays are indexed with channel - 1,
     * so the channel must be 1 or more and inside the event arrays. Mode 0 with a non-zero
     * quickCharge flag lights only quick charge and returns early. Mode 0 with a zero flag lights
     * only standard USB. Any other mode turns both off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChannelStatusEvent event) {
        if (event.modes[channel - 1] == 0) {
            if (event.quickCharge[channel - 1] != 0) {
                standardUsbButton
                        .setBackgroundResource(R.mipmap.fragment_channel_setting_button_background_off);
                quickChargeButton
                        .setBackgroundResource(R.mipmap.fragment_channel_setting_button_background_on);
                return;
            } else {
                standardUsbButton
                        .setBackgroundResource(R.mipmap.fragment_channel_setting_button_background_on);
            }
        } else {
            standardUsbButton
                    .setBackgroundResource(R.mipmap.fragment_channel_setting_button_background_off);
        }
        quickChargeButton
                .setBackgroundResource(R.mipmap.fragment_channel_setting_button_background_off);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume means status events reach this fragment
        // only while it is in the foreground.
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.topLabel.setText(title);
        // EventBus throws if the same subscriber is registered twice, so this check protects
        // against a resume without a matching pause.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
}
