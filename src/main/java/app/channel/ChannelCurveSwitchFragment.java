/*
 * Hosts four curve pages for one channel in a ViewPager2, one per time range 0 to 3, opening on
 * range 1 without animation. A page-change callback records the page reached while scrolling. When
 * scrolling goes idle, it writes that page's formatted title into the activity's top label. The
 * current title is posted as a FragmentTitleEvent on every resume, and the label text found at
 * attach time is put back on destroy, after the pager's adapter is removed.
 */
package app.channel;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.cylenor.voltbot.activity.MainActivity;
import org.greenrobot.eventbus.EventBus;
import com.cylenor.voltbot.event.FragmentTitleEvent;
import com.cylenor.voltrobot.R;

import java.util.Locale;

public class ChannelCurveSwitchFragment extends Fragment {

    private MainActivity mainActivity;
    private int channel;
    private View rootView;
    private ViewPager2 viewPager;
    private int lastPage;
    /**
     * Set when a scroll callback reports a new page and cleared once the title has been written at
     * idle.
     */
    private Boolean pendingUpdate = false;

    /**
     * title is the current page's title; defaultTitle is the label text found when attaching.
     */
    public String title, defaultTitle;

    private void initViewPager() {
        viewPager = (ViewPager2) rootView.findViewById(R.id.viewpager);
    }

    private void setupPager() {
        // The adapter is built on the activity rather than this fragment, so the pages live in the
        // activity's fragment manager until onDestroy takes the adapter away.
        FragmentStateAdapter adapter = new FragmentStateAdapter(mainActivity) {
            @Override
            public int getItemCount() {
                return 4;
            }

            @Override
            public androidx.fragment.app.Fragment createFragment(int pos) {
                // The page index equals that page's time range, so page 1 shows timeType 1.
                switch (pos) {
                    case 0:
                        return ChannelCurveFragment.newInstance(channel, 0);
                    case 1:
                        return ChannelCurveFragment.newInstance(channel, 1);
                    case 2:
                        return ChannelCurveFragment.newInstance(channel, 2);
                    default:
                        return ChannelCurveFragment.newInstance(channel, 3);
                }
            }
        };

        viewPager.setAdapter(adapter);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only a change in the reported page arms the title update; callbacks for the page
                // already recorded leave the flag as it is.
                if (position != lastPage) {
                    lastPage = position;
                    pendingUpdate = true;
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Waiting for idle writes the label once per settled swipe instead of on every
                // intermediate page; the channel number is shown one-based.
                if (state == ViewPager2.SCROLL_STATE_IDLE && pendingUpdate) {
                    String result = null;
                    switch (lastPage) {
                        case 0:
                            result = String.format(Locale.US, mainActivity.getResources().getString(R.string.channel_curve_N_S), channel + 1);
                            break;
                        case 1:
                            result = String.format(Locale.US, mainActivity.getResources().getString(R.string.channel_curve_N_M), channel + 1);
                            break;
                        case 2:
                            result = String.format(Locale.US, mainActivity.getResources().getString(R.string.channel_curve_N_H), channel + 1);
                            break;
                        default:
                            result = String.format(Locale.US, mainActivity.getResources().getString(R.string.channel_curve_N_D), channel + 1);
                            break;
                    }
                    if (result != null) {
                        title = result;
                        mainActivity.topLabel.setText(title);
                    }
                    pendingUpdate = false;
                }
            }
        });
    }

    public static ChannelCurveSwitchFragment newInstance(int channel) {
        ChannelCurveSwitchFragment fragment = new ChannelCurveSwitchFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("channel", channel);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        // Captured before any page changes the label, so onDestroy can put it back.
        defaultTitle = mainActivity.topLabel.getText().toString();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channel = getArguments().getInt("channel");
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_channel_curve_switch, container, false);
            initViewPager();
            setupPager();
            // With four pages, a limit of three keeps every page within range of any current page.
            viewPager.setOffscreenPageLimit(3);
            // Starts on the time range 1 page; lastPage and title are set here to match that page.
            viewPager.setCurrentItem(1, false);
            lastPage = 1;
            title = String.format(Locale.US, mainActivity.getResources().getString(R.string.channel_curve_N_M), channel + 1);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the adapter recycles the pages, which removes them from the activity's manager.
        viewPager.setAdapter(null);
        if (!"".equals(defaultTitle))
            mainActivity.topLabel.setText(defaultTitle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-announces the current title each time this fragment resumes; the title from
        // onCreateView is ready by then.
        EventBus.getDefault().post(new FragmentTitleEvent(this, title));
    }
}
