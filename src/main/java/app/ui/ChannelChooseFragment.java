/*
 * Shows four channel widgets with settings and on/off buttons and keeps them in step with the
 * device through the bound UDP service. Each resume, and each clock tick that passes the
 * visibility and interval checks, sends a switch-state query and a channel-status query. The
 * replies arrive as SwitchStateEvent and ChannelStatusEvent on the main thread; they update the
 * widgets and the caches, which are replayed onto the widgets on the next resume. Button clicks
 * post a Command holding the next screen for the hosting container to show. The activity's top
 * label shows this screen's title while resumed and gets its previous text back on destroy.
 */
package app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import app.channel.control.ChannelOnOffMenuFragment;
import app.channel.setting.ChannelSettingFragment;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.cylenor.voltbot.util.CommandEncoder;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltbot.view.ChannelWidgetView;
import com.cylenor.voltrobot.R;

import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import com.cylenor.voltbot.event.ChannelStatusEvent;
import com.cylenor.voltbot.event.ClockEvent;
import com.cylenor.voltbot.event.Command;
import com.cylenor.voltbot.event.SwitchStateEvent;

public class ChannelChooseFragment extends Fragment implements View.OnClickListener {

    private MainActivity mainActivity;

    private View rootView;
    ImageView firstChannelButton;
    ImageView secondChannelButton;
    ImageView thirdChannelButton;
    ImageView forthChannelButton;

    private ChannelWidgetView channelWidget1;
    private ChannelWidgetView channelWidget2;
    private ChannelWidgetView channelWidget3;
    private ChannelWidgetView channelWidget4;

    /**
     * Holds the widgets in channel order, so index i is channel i+1 in every loop below.
     */
    private ChannelWidgetView[] channelWidgets;

    Button switchButton1;
    Button switchButton2;
    Button switchButton3;
    Button switchButton4;

    /**
     * Index 0 is channel 1; zeroed on first inflation and overwritten by each SwitchStateEvent.
     */
    private int[] onOffStates = new int[4];
    /**
     * Together with the next two arrays, cached from the last ChannelStatusEvent for replay in
     * onResume.
     */
    private int[] cachedModes = new int[4];
    private int[] cachedQuickCharge = new int[4];
    private int[] cachedVoltages = new int[4];

    /**
     * Set as the top label while this screen is resumed.
     */
    public String chooseTitle;
    /**
     * Label text found at attach time, put back in onDestroy unless it was empty.
     */
    public String savedTitle;

    /**
     * Time of the last clock-driven poll, in the units of ClockEvent.time; starting at 0 means the
     * first tick with a time above 10 polls.
     */
    long lastUpdateTime = 0;

    private void bindClickListeners() {
        firstChannelButton.setOnClickListener(this);
        secondChannelButton.setOnClickListener(this);
        thirdChannelButton.setOnClickListener(this);
        forthChannelButton.setOnClickListener(this);
        switchButton1.setOnClickListener(this);
        switchButton2.setOnClickListener(this);
        switchButton3.setOnClickListener(this);
        switchButton4.setOnClickListener(this);
    }

    /**
     * Needs rootView already inflated, and must run before bindClickListeners, which uses the
     * views found here.
     */
    private void findViews() {
        firstChannelButton = (ImageView) rootView.findViewById(R.id.btn_channel_first);
        secondChannelButton = (ImageView) rootView.findViewById(R.id.btn_channel_second);
        thirdChannelButton = (ImageView) rootView.findViewById(R.id.btn_channel_third);
        forthChannelButton = (ImageView) rootView.findViewById(R.id.btn_channel_forth);
        channelWidget1 = (ChannelWidgetView) rootView.findViewById(R.id.channel_widget_1);
        channelWidget2 = (ChannelWidgetView) rootView.findViewById(R.id.channel_widget_2);
        channelWidget3 = (ChannelWidgetView) rootView.findViewById(R.id.channel_widget_3);
        channelWidget4 = (ChannelWidgetView) rootView.findViewById(R.id.channel_widget_4);
        channelWidgets = new ChannelWidgetView[]{channelWidget1, channelWidget2, channelWidget3, channelWidget4};
        switchButton1 = (Button) rootView.findViewById(R.id.btn_switch_1);
        switchButton2 = (Button) rootView.findViewById(R.id.btn_switch_2);
        switchButton3 = (Button) rootView.findViewById(R.id.btn_switch_3);
        switchButton4 = (Button) rootView.findViewById(R.id.btn_switch_4);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) activity;

        chooseTitle = activity.getResources().getString(R.string.channel_choose);
        // Read here, before onResume replaces the label with chooseTitle, so the text in place
        // before this screen is kept.
        savedTitle = mainActivity.topLabel.getText().toString();
    }

    @Override
    public void onClick(View view) {
        // firstReply is read as hex, so "80c0" parses to 32960 and opens the second settings
        // screen. An empty reply, or no bound service yet, leaves 0, which selects the older
        // screens. Any other non-hex text makes parseInt throw.
        int FWVersion = 0;
        if (mainActivity.service != null && !"".equals(mainActivity.service.firstReply))
            FWVersion = Integer.parseInt(mainActivity.service.firstReply, 16);
        // Versions from 0x80c0 on open the second channel settings screen
        switch (view.getId()) {
            case R.id.btn_channel_first: {
                // The channel number given to newInstance is 1-based: the first button opens
                // channel 1.
                Command command = (FWVersion < 0x80c0) ?
                        new Command(ChannelSettingFragment.newInstance(1)) :
                        new Command(app.channel2.ChannelSettingFragment.newInstance(1));

                EventBus.getDefault().post(command);
                break;
            }
            case R.id.btn_channel_forth: {
                Command command = (FWVersion < 0x80c0) ?
                        new Command(ChannelSettingFragment.newInstance(4)) :
                        new Command(app.channel2.ChannelSettingFragment.newInstance(4));

                EventBus.getDefault().post(command);
                break;
            }
            case R.id.btn_channel_second: {
                Command command = (FWVersion < 0x80c0) ?
                        new Command(ChannelSettingFragment.newInstance(2)) :
                        new Command(app.channel2.ChannelSettingFragment.newInstance(2));
                EventBus.getDefault().post(command);
                break;
            }
            case R.id.btn_channel_third: {
                Command command = (FWVersion < 0x80c0) ?
                        new Command(ChannelSettingFragment.newInstance(3)) :
                        new Command(app.channel2.ChannelSettingFragment.newInstance(3));

                EventBus.getDefault().post(command);
                break;
            }
            // On/off buttons open the same menu whatever the firmware reply says.
            case R.id.btn_switch_1: {
                Command command = new Command(ChannelOnOffMenuFragment.newInstance(1));
                EventBus.getDefault().post(command);
                break;
            }

            case R.id.btn_switch_2: {
                Command command = new Command(ChannelOnOffMenuFragment.newInstance(2));
                EventBus.getDefault().post(command);
                break;
            }

            case R.id.btn_switch_3: {
                Command command = new Command(ChannelOnOffMenuFragment.newInstance(3));
                EventBus.getDefault().post(command);
                break;
            }

            case R.id.btn_switch_4: {
                Command command = new Command(ChannelOnOffMenuFragment.newInstance(4));
                EventBus.getDefault().post(command);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused, so later onCreateView calls return it without
        // finding views, rebinding listeners or resetting the caches.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_channel_choose, container, false);
            findViews();
            bindClickListeners();
            // Only switch and mode caches are cleared here; quick charge and voltage start at zero
            // from allocation.
            Arrays.fill(onOffStates, 0);
            Arrays.fill(cachedModes, 0);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!"".equals(savedTitle)) {
            mainActivity.topLabel.setText(savedTitle);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume; events stop arriving while paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.topLabel.setText(chooseTitle);
        // The check is needed because PortFragment.setActive calls onResume directly, which can
        // run while already registered.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Replays cached values so the widgets show the last known state before the fresh replies
        // arrive.
        for (int i=0;i<4;i++) {
            channelWidgets[i].setChannelState(cachedModes[i],cachedQuickCharge[i],cachedVoltages[i]);
            channelWidgets[i].setOnOff(onOffStates[i]);
        }
        if (mainActivity != null) {
            VoltBot_UDP_Service service = mainActivity.service;
            if (service != null) {
                // Each query goes with a new event object of the type handled by the matching
                // subscriber below: SwitchStateEvent for b5, ChannelStatusEvent for b6.
                service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "b500000000")),new SwitchStateEvent());
                service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "b600000000")),new ChannelStatusEvent());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChannelStatusEvent event) {
        // Reads four entries from each event array; each value updates both the widget and the
        // cache used on the next resume.
        for (int i = 0; i < 4; i++) {
            channelWidgets[i].setChannelState(event.modes[i],event.quickCharge[i], event.voltages[i]);
            cachedModes[i] = event.modes[i];
            cachedQuickCharge[i] = event.quickCharge[i];
            cachedVoltages[i] = event.voltages[i];
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SwitchStateEvent event) {
        // Switch states are stored and shown per channel in the same order as the widgets.
        for (int i = 0; i < 4; i++) {
            onOffStates[i] = event.switchStates[i];
            channelWidgets[i].setOnOff(event.switchStates[i]);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClockEvent event) {
        // Polls only while this fragment and its parent container are both visible by hint, not
        // hidden, and this fragment is resumed.
        if (getUserVisibleHint()&&getParentFragment().getUserVisibleHint()&&!getParentFragment().isHidden()&&!isHidden()&&isResumed()) {

            long now = event.time;

            // Only poll again once more than 10 time units have passed
            if (Math.abs(now-lastUpdateTime)>10) {
                // Example: last poll at 100, a tick at 105 returns early, and a tick at 111 polls
                // and records 111. Because of abs, a jump back of more than 10 also triggers a
                // poll.
                lastUpdateTime = now;
            } else return;

            if (mainActivity != null) {
                VoltBot_UDP_Service service = mainActivity.service;
                if (service != null) {
                    // Same pair of queries as in onResume.
                    service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "b500000000")),new SwitchStateEvent());
                    service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "b600000000")),new ChannelStatusEvent());
                }
            }
        }
    }
}
