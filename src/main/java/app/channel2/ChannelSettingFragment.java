/*
 * Hosts the setting screen for one output channel and keeps its status current. On resume, and on
 * throttled ClockEvent ticks while everything is visible, it asks the service for channel status.
 * Each ChannelStatusEvent is copied into four per-channel arrays, and the power button is lit when
 * the channel's mode is 1 or 2. The fragment then posts itself on EventBus so the child
 * ChannelCurrentFragment can read those arrays. It also restores the activity's top label on
 * destroy.
 */
package app.channel2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cylenor.voltbot.util.CommandEncoder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import com.cylenor.voltbot.event.ChannelStatusEvent;
import com.cylenor.voltbot.event.ClockEvent;

public class ChannelSettingFragment extends Fragment implements android.view.View.OnClickListener
{

    /**
     * The arrays are created once here and later filled in place, never replaced, because the
     * child keeps a reference to channelModes. lastEventTime starts at 0, so the first tick whose
     * time exceeds 10 sends a query.
     */
    public ChannelSettingFragment()
    {
        channelModes = new int[4];
        channelQuickCharge = new int[4];
        channelVoltages = new int[4];
        channelCurrents = new int[4];
        lastEventTime = 0L;
    }

    private void setupListeners()
    {
        powerButton.setOnClickListener(this);
    }

    /**
     * Shows the setting child on first view creation. A power button click replaces it with a new
     * instance, which reloads the saved preferences and drops any typed but unconfirmed text.
     */
    private void bindViews()
    {
        powerButton = (Button)rootView.findViewById(R.id.btn_choose_power_v2);
        showChildFragment(ChannelCurrentFragment.newInstance(channelIndex));
    }

    public static ChannelSettingFragment newInstance(int channel)
    {
        ChannelSettingFragment fragment = new ChannelSettingFragment();
        Bundle args = new Bundle();
        args.putInt("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    private void resetPowerButton()
    {
        powerButton.setBackgroundResource(R.mipmap.fragment_channel_setting_top_circle);
    }

    /**
     * The plain background is always set first, so any non-zero value shows the active one and
     * zero leaves it plain.
     */
    private void updatePowerButton(int active)
    {
        resetPowerButton();
        if(active != 0)
            powerButton.setBackgroundResource(R.mipmap.fragment_channel_setting_top_circle_active);
    }

    /**
     * Replaces whatever sits in the R.id.content container; commit() schedules the change rather
     * than running it at once.
     */
    public void showChildFragment(Fragment fragment)
    {
        FragmentTransaction fragmenttransaction = getChildFragmentManager().beginTransaction();
        fragmenttransaction.replace(R.id.content, fragment);
        fragmenttransaction.commit();
    }

    public void onAttach(Activity activity1)
    {
        super.onAttach(activity1);
        activity = (MainActivity)activity1;
        // Saved before the child's onResume overwrites the label, so onDestroy can put it back; an
        // empty saved label is not restored.
        savedTitle = activity.topLabel.getText().toString();
    }

    public void onClick(View view)
    {
        if(view.getId() == R.id.btn_choose_power_v2)
            showChildFragment(ChannelCurrentFragment.newInstance(channelIndex));
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        channelIndex = getArguments().getInt("channel");
        // activity is set in onAttach, which runs before onCreate, so it is available here.
        title = String.format(Locale.US, activity.getResources().getString(R.string.channel_setting_fragment_title), channelIndex);
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        if(rootView == null)
        {
            rootView = layoutinflater.inflate(R.layout.fragment_channel_settting_vb2, viewgroup, false);
            bindViews();
            setupListeners();
        }
        return rootView;
    }

    public void onDestroy()
    {
        super.onDestroy();
        if(!"".equals(savedTitle))
            activity.topLabel.setText(savedTitle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChannelStatusEvent event)
    {
        // Copies element by element into the existing arrays so the child's shared reference stays
        // valid; each event array needs at least four entries.
        for(int i = 0; i < 4; i++)
        {
            channelModes[i] = event.modes[i];
            channelQuickCharge[i] = event.quickCharge[i];
            channelVoltages[i] = event.voltages[i];
            channelCurrents[i] = event.currents[i];
        }

        // Guards against a channel of 0 from the arguments, which would make channelIndex - 1
        // negative.
        if(channelIndex < 1)
            channelIndex = 1;
        if(channelModes[channelIndex - 1] == 1 || channelModes[channelIndex - 1] == 2)
            updatePowerButton(1);
        else
            updatePowerButton(0);
        // forward the collected status to the child fragment
        EventBus.getDefault().post(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClockEvent clockevent)
    {
        // Polls only when this fragment and its parent are both visible and not hidden and this
        // one is resumed; getParentFragment is dereferenced, so this fragment must sit inside
        // another fragment.
        if(getUserVisibleHint() && getParentFragment().getUserVisibleHint() && !getParentFragment().isHidden() && !isHidden() && isResumed())
        {
            // Throttles by event time. With lastEventTime 100, a tick at 105 is skipped, while one
            // at 111 sends a query and becomes the new mark. Math.abs also lets through a time
            // more than 10 lower.
            if(Math.abs(clockevent.time - lastEventTime) > 10L)
            {
                lastEventTime = clockevent.time;
                if(activity != null && activity.service != null)
                    activity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "b600000000")), new ChannelStatusEvent());
            }
        }
    }

    public void onPause()
    {
        super.onPause();
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Registering comes first so the status reply is received. The query below runs on every
     * resume, so a resume that registers sends two. The button shows inactive until the next
     * status sets it.
     */
    public void onResume()
    {
        super.onResume();
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
            if(activity != null && activity.service != null)
                activity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "b600000000")), new ChannelStatusEvent());
        }
        if(activity != null && activity.service != null)
            activity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "b600000000")), new ChannelStatusEvent());
        updatePowerButton(0);
    }

    public String title;
    public String savedTitle;
    public int channelModes[];
    public int channelQuickCharge[];
    public int channelVoltages[];
    public int channelCurrents[];
    private MainActivity activity;
    private int channelIndex;
    private Button powerButton;
    private View rootView;
    long lastEventTime;





}
