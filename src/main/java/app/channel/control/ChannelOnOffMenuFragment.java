/*
 * Shows a menu of six power modes for one channel, of which only one is checked at a time, and
 * puts the matching child fragment under the menu whenever a mode box is clicked. newInstance
 * stores the channel in the arguments bundle and onCreate reads it back; each child fragment is
 * created for that same channel. onCreate builds the title for the activity's top label and
 * onResume sets it. onDestroy puts back the label text that was saved in onAttach. When the view
 * is first inflated, the always-on box is checked and its child fragment is shown.
 */
package app.channel.control;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.util.Locale;

public class ChannelOnOffMenuFragment extends Fragment implements
        View.OnClickListener {

    private View rootView;
    private MainActivity mainActivity;
    private int channel;
    public String title;
    public String previousTitle;

    CheckBox alwaysOnCheckBox;
    CheckBox alwaysOffCheckBox;
    CheckBox lowCurrentOffCheckBox;
    CheckBox delayOnCheckBox;
    CheckBox delayOffCheckBox;
    CheckBox pulseCheckBox;

    /**
     * bindViews fills this array in this order. uncheckAll and setClickListeners both walk it, so
     * a box left out of the array is neither cleared nor given a listener.
     */
    CheckBox[] modeCheckBoxes;

    private void uncheckAll() {
        for (int i = 0; i < modeCheckBoxes.length; i++) {
            modeCheckBoxes[i].setChecked(false);
        }
    }


    private void setClickListeners() {
        for (int i = 0; i < modeCheckBoxes.length; i++) {
            modeCheckBoxes[i].setOnClickListener(this);
        }
    }

    private void bindViews() {
        alwaysOnCheckBox = rootView.findViewById(R.id.cb_always_on);
        alwaysOffCheckBox = rootView.findViewById(R.id.cb_always_off);
        lowCurrentOffCheckBox = rootView.findViewById(R.id.cb_low_current_off);
        delayOnCheckBox = rootView.findViewById(R.id.cb_delay_on);
        delayOffCheckBox = rootView.findViewById(R.id.cb_delay_off);
        pulseCheckBox = rootView.findViewById(R.id.cb_pulse);
        // The menu opens on always-on both on screen and in the content area, because the child
        // fragment is committed here together with the check mark.
        alwaysOnCheckBox.setChecked(true);
        showFragment(PowerOnFragment.newInstance(channel));
        modeCheckBoxes = new CheckBox[]{alwaysOnCheckBox,
                alwaysOffCheckBox, lowCurrentOffCheckBox,
                delayOnCheckBox, delayOffCheckBox, pulseCheckBox};
    }

    /**
     * The channel goes into the arguments bundle under the key "channel", which onCreate reads
     * back, so both places must use the same key.
     */
    public static ChannelOnOffMenuFragment newInstance(int channel) {
        Bundle args = new Bundle();
        args.putInt("channel", channel);
        ChannelOnOffMenuFragment fragment = new ChannelOnOffMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the child fragment manager to replace whatever sits in R.id.content, so each mode page
     * is nested inside this fragment and only one shows at a time.
     */
    public void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) activity;
        // The label is saved here, before onResume overwrites it, so that onDestroy can put back
        // the title of the page underneath.
        previousTitle = mainActivity.topLabel.getText().toString();
    }

    @Override
    public void onClick(View v) {
        Fragment fragment;
        // The click has already toggled the box. Clearing every box and then checking the clicked
        // one makes them act like radio buttons, so clicking a box that was already checked leaves
        // it checked instead of empty.
        switch (v.getId()) {
            case R.id.cb_always_on:
                uncheckAll();
                alwaysOnCheckBox.setChecked(true);
                fragment = PowerOnFragment.newInstance(channel);
                break;
            case R.id.cb_always_off:
                uncheckAll();
                alwaysOffCheckBox.setChecked(true);
                fragment = PowerOffFragment.newInstance(channel);
                break;
            case R.id.cb_pulse:
                uncheckAll();
                pulseCheckBox.setChecked(true);
                fragment = ChannelOnOffPulsedFragment.newInstance(channel);
                break;
            case R.id.cb_delay_on:
                uncheckAll();
                delayOnCheckBox.setChecked(true);
                fragment = PowerOffDelayFragment.newInstance(channel);
                break;
            case R.id.cb_delay_off:
                uncheckAll();
                delayOffCheckBox.setChecked(true);
                fragment = PowerOnDelayFragment.newInstance(channel);
                break;
            case R.id.cb_low_current_off:
                uncheckAll();
                lowCurrentOffCheckBox.setChecked(true);
                fragment = LowCurrentFragment.newInstance(channel);
                break;
            // Any other view id leaves both the boxes and the content area unchanged.
            default:
                return;
        }
        showFragment(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        channel = args.getInt("channel");
        // This needs mainActivity, which is only set in onAttach; the Fragment lifecycle runs
        // onAttach before onCreate. The channel fills the format slot of the string resource, so
        // channel 3 puts 3 into the title.
        title = String.format(Locale.US, mainActivity.getResources().getString(R.string.channel_onoff_fragment_title), channel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated, bound and wired only on the first call. Later calls return the
        // same view, so the first always-on selection and its child fragment are not repeated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_channel_onoff_menu,
                    container, false);
            bindViews();
            setClickListeners();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the saved title was empty, the label is left as it is.
        if (!"".equals(previousTitle)) {
            mainActivity.topLabel.setText(previousTitle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.topLabel.setText(title);
    }
}
