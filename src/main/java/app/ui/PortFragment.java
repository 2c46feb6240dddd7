/*
 * Hosts a stack of screens in its child fragment manager, starting with ChannelChooseFragment. A
 * Command event pushes its fragment and a PopFragmentEvent pops one, both only while this fragment
 * is visible. fragmentStack follows the child back stack so that setActive can pause or resume the
 * top screen. The activity's system button shows back while the back stack has entries and system
 * otherwise.
 */
package app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltrobot.R;

import java.util.Stack;

import org.greenrobot.eventbus.ThreadMode;

import com.cylenor.voltbot.event.Command;
import com.cylenor.voltbot.event.PopFragmentEvent;

public class PortFragment extends Fragment {

    private MainActivity mainActivity;

    private View rootView;

    /**
     * The bottom entry is the initial screen, added without a back stack entry, so this stack
     * normally holds one more element than the back stack count.
     */
    Stack<Fragment> fragmentStack = new Stack<>();

    private void addInitialFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentStack.push(new ChannelChooseFragment());
        fragmentTransaction.add(R.id.content, fragmentStack.peek());
        fragmentTransaction.commit();
    }

    public void pushFragment(Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // With addToBackStack, popping restores the replaced screen; a fragment not yet added has
        // a null tag, so the entry is unnamed.
        fragmentTransaction.replace(R.id.content, fragment).addToBackStack(fragment.getTag());
        fragmentTransaction.commit();
        // A pushed screen always leaves something to go back to, so the button turns into back.
        mainActivity.systemButton.setText(getResources().getString(R.string.back));
        mainActivity.systemButton.setBackgroundResource(R.drawable.activity_main_top_selector_return);
        fragmentStack.push(fragment);
    }

    /**
     * The host calls this to pause or resume the top child screen by calling its onPause or
     * onResume directly, outside the fragment manager. The button reflects the current back stack
     * depth.
     */
    public void setActive(boolean active) {
        if (active) {
            if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                mainActivity.systemButton.setText(getResources().getString(R.string.system));
                mainActivity.systemButton.setBackgroundResource(R.drawable.activity_main_top_selector_system);
            } else {
                mainActivity.systemButton.setText(getResources().getString(R.string.back));
                mainActivity.systemButton.setBackgroundResource(R.drawable.activity_main_top_selector_return);
            }
            Fragment fragment = fragmentStack.peek();
            fragment.onResume();
        }
        else{
            Fragment fragment = fragmentStack.peek();
            fragment.onPause();
        }
    }

    public void popFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The pop runs synchronously, so the count checked below already reflects it.
        fragmentManager.popBackStackImmediate();
        fragmentStack.pop();
        if (fragmentManager.getBackStackEntryCount() == 0) {
            mainActivity.systemButton.setText(getResources().getString(R.string.system));
            mainActivity.systemButton.setBackgroundResource(R.drawable.activity_main_top_selector_system);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_port_blank, container, false);
            // The initial screen is added only on first inflation, so a recreated view does not
            // get a second copy.
            addInitialFragment();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Command and pop events are handled only between onResume and onPause.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Command command) {
        // isVisible keeps an instance that is hidden or detached from acting on commands posted
        // for the shown one.
        if (isVisible()) {
            pushFragment(command.fragment);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PopFragmentEvent event) {
        if (isVisible()) {
            popFragment();
        }
    }
}
