/*
 * Shows a per-channel settings screen with three tab buttons that swap a charger, voltage or
 * current child fragment into R.id.content and highlight the chosen button. While resumed, it is
 * registered on the default EventBus. On each ClockEvent that passes the visibility checks and the
 * throttle, it asks the activity's service to send a fixed status request, with a new
 * ChannelStatusEvent as the callback object. The ChannelStatusEvent handler copies four channels'
 * values into public arrays and then reposts this fragment on the bus, where children such as
 * VoltageSettingFragment read them. The activity's top label text is saved on attach and restored
 * on destroy.
 */
package app.channel.setting;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cylenor.voltbot.util.CommandEncoder;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.cylenor.voltbot.event.ChannelStatusEvent;
import com.cylenor.voltbot.event.ClockEvent;

public class ChannelSettingFragment  extends Fragment implements View.OnClickListener{

    /**
     * One slot per channel, read by the voltage child at index channel minus one. Only the
     * ChannelStatusEvent handler fills these arrays, and subscribers read them after this fragment
     * reposts itself.
     */
    public int[] modes = new int[4];
    public int[] quickCharge = new int[4];
    public int[] setVoltages = new int[4];
    public int[] currents = new int[4];

    private View rootView;

    private Button chargerButton;
    private Button powerButton;
    private Button currentButton;

    private int channel;
    private MainActivity activity;

    /**
     * Set only by button clicks, so it stays null while the default charger child loaded by
     * initViews is showing. onResume treats null as the charger tab.
     */
    Fragment currentFragment;

    /**
     * Captured in onAttach so that onDestroy can put the label back after children such as
     * VoltageSettingFragment overwrite it.
     */
    public String originalText;
    public String title;

    private void setListeners() {
        chargerButton.setOnClickListener(this);
        powerButton.setOnClickListener(this);
        currentButton.setOnClickListener(this);
    }

    /**
     * Must run after rootView is inflated. Loading the default child here means a fresh instance
     * always opens on the charger tab.
     */
    private void initViews() {

        chargerButton = (Button)this.rootView.findViewById(R.id.btn_choose_charger);
        powerButton = (Button)this.rootView.findViewById(R.id.btn_choose_power);
        currentButton = (Button)this.rootView.findViewById(R.id.btn_choose_current);

        //load first default child
        showChildFragment(ChargerSettingFragment.newInstance(channel));
    }


    public ChannelSettingFragment() {
    }

    /**
     * The channel travels in the arguments bundle, so it survives fragment recreation; onCreate
     * reads it back, and every child is given the same number.
     */
    public static ChannelSettingFragment newInstance(int channel) {
        ChannelSettingFragment fragment = new ChannelSettingFragment();
        Bundle args = new Bundle();
        args.putInt("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    private void resetButtonBackgrounds() {
        chargerButton.setBackgroundResource(R.mipmap.fragment_channel_setting_top_circle);
        powerButton.setBackgroundResource(R.mipmap.fragment_channel_setting_top_circle);
        currentButton.setBackgroundResource(R.mipmap.fragment_channel_setting_top_circle);
    }
    /**
     * Clearing all three buttons first keeps at most one of them active. An index outside 0 to 2
     * leaves all of them inactive.
     */
    private void highlightButton(int buttonIndex) {
        resetButtonBackgrounds();
        Button button;
        switch (buttonIndex) {
            case 0: button = chargerButton; break;
            case 1: button = powerButton; break;
            case 2: button = currentButton; break;
            default: return;
        }
        button.setBackgroundResource(R.mipmap.fragment_channel_setting_top_circle_active);
    }


    /**
     * Uses the child manager, so children live inside this fragment, and each call replaces
     * whatever currently occupies R.id.content.
     */
    public void showChildFragment(Fragment fragment){
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content, fragment);
        transaction.commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be MainActivity. onAttach runs before onCreate, which is
        // why onCreate can already use this.activity.
        this.activity =  (MainActivity)activity;
        originalText = this.activity.topLabel.getText().toString();
    }

    @Override
    public void onClick(View view) {
        int highlight;

        switch (view.getId()) {
            case R.id.btn_choose_charger:
                // Each click builds a fresh child instance rather than reusing the one on screen,
                // and the same index is passed to highlightButton below.
                currentFragment = ChargerSettingFragment.newInstance(channel);
                showChildFragment(currentFragment);
                highlight = 0;
                break;
            case R.id.btn_choose_power:
                currentFragment = VoltageSettingFragment.newInstance(channel);
                showChildFragment(currentFragment);
                highlight = 1;
                break;
            case R.id.btn_choose_current:
                currentFragment = CurrentSettingFragment.newInstance(channel);
                showChildFragment(currentFragment);
                highlight = 2;
                break;
            default:
                return;
        }
        highlightButton(highlight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        channel = getArguments().getInt("channel");

        // Locale.US keeps the channel digits in ASCII whatever the device locale is. The resource
        // string supplies the pattern that takes the channel number.
        this.title = String.format(Locale.US,this.activity.getResources().getString(R.string.channel_setting_fragment_title),this.channel);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once per instance and reused if the view is created again. As a
        // result, initViews, its default child load and the listener setup run only on the first
        // call.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.fragment_channel_setting, container, false);

            //init controls
            initViews();

            //listeners
            setListeners();

        }
        return rootView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // An empty saved label is left alone, so the label keeps whatever text it has at that
        // point.
        if (!"".equals(originalText))
            this.activity.topLabel.setText(originalText);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChannelStatusEvent event)
    {
        // All four channels are copied even though this screen edits one, because subscribers
        // receive these whole arrays.
        for (int i = 0; i < 4; i ++) {
            this.modes[i] = event.modes[i];
            this.quickCharge[i] = event.quickCharge[i];
            this.setVoltages[i] = event.voltages[i];
            this.currents[i] = event.currents[i];
        }
        // Posts this fragment itself as the event. Subscribers to ChannelSettingFragment, such as
        // VoltageSettingFragment, run on the main thread and read the arrays just filled.
        EventBus.getDefault().post(this);
    }

    long lastUpdate = 0;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClockEvent event) {
        // Polling happens only while this fragment and its parent are both visible and not hidden,
        // and this one is resumed, so a screen in the background sends no status requests.
        if (this.getUserVisibleHint()) {
            if (this.getParentFragment().getUserVisibleHint()) {
                if (!this.getParentFragment().isHidden()) {
                    if (!this.isHidden()) {
                        if (!this.isResumed()) {
                            return;
                        }
                        // Throttles requests: a tick within 10 time units of the last
                        // request, before or after it, is skipped.
                        if (Math.abs(event.time - lastUpdate) <= 10) {
                            return;
                        }
                        // Worked example: with lastUpdate at 100, a tick at 105 is skipped, while
                        // a tick at 111 sends a request and sets lastUpdate to 111. The first tick
                        // after creation compares against 0.
                        lastUpdate = event.time;
                        // The request goes out only once both the activity and its service exist.
                        if (this.activity != null && this.activity.service != null)
                            this.activity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "b600000000")), new ChannelStatusEvent());
                    }
                }
            }
        }

    }


    @Override
    public void onPause() {
        // Unregistering stops both the clock-driven polling and the status copying while paused.
        // The isRegistered check avoids unregistering twice.
        super.onPause();
        //unregister this event
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

    }
    @Override
    public void onResume() {
        super.onResume();

        // Registration is tied to resume and removed in onPause. Sending the status request here
        // refreshes the arrays at once instead of waiting for the next throttled clock tick.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            if (this.activity != null && this.activity.service != null)
                this.activity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "b600000000")), new ChannelStatusEvent());
        }
        if (this.activity != null && this.activity.service != null)
            this.activity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "b600000000")), new ChannelStatusEvent());

        int highlight;
        // Restores the tab highlight from the current child's class. Null means no tab has been
        // clicked yet and the default charger child is showing.
        if (currentFragment == null || currentFragment.getClass() == ChargerSettingFragment.class)
            highlight = 0;
        else    if (currentFragment.getClass() == VoltageSettingFragment.class)
                    highlight = 1;
                else if (currentFragment.getClass() == CurrentSettingFragment.class)
                    highlight = 2;
            else
                highlight = 0;
        highlightButton(highlight);

    }

}
