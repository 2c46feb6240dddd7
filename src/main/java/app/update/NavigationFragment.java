/*
 * Hosts the system settings screens in a child container and moves between them. On first view
 * creation it adds the system menu as the root child. If the arguments name the firmware update
 * class, it puts that screen on top at once. While resumed it listens on the default EventBus. A
 * Command event replaces the content with the fragment it carries and records the change on the
 * child back stack. A PopFragmentEvent pops that back stack and hands control back to the activity
 * once the menu is the only screen left.
 */
package app.update;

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

public class NavigationFragment extends Fragment {
    private View rootView = null;
    private MainActivity mainActivity;
    /**
     * Holds the root menu pushed by showInitialMenu and is cleared when leaving the container.
     */
    Stack<Fragment> fragmentStack = new Stack<Fragment>();

    private void prepare() {
    }

    private void showInitialMenu() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragmentStack.push(new SystemMenuFragment());
        // Added without addToBackStack, so the menu is the bottom screen that pops return to and
        // never remove.
        transaction.add(R.id.content, fragmentStack.peek());
        transaction.commit();
    }

    public void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Each replace is recorded, so goBack can undo it with one pop.
        transaction.replace(R.id.content, fragment).addToBackStack(fragment.getTag());
        transaction.commit();
    }

    public void goBack() {
        FragmentManager fragmentManager = getChildFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count >= 1) {
            // The immediate pop runs the transaction synchronously, so the previous screen is back
            // before this handler returns.
            fragmentManager.popBackStackImmediate();
        } else {
            // Nothing left to pop inside this container: let the activity leave it
            fragmentStack.clear();
            mainActivity.popFragment();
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
            rootView = inflater.inflate(R.layout.fragment_system_blank, container, false);
            showInitialMenu();
            prepare();

            String child = null;
            try {
                // With no arguments bundle, getArguments returns null and the call throws. The
                // catch leaves child null, so only the menu is shown.
                child = getArguments().getString("child");
            } catch (NullPointerException npe) {
            }
            if (child != null) {
                // The argument is compared with Class.toString, so the sender must pass that exact
                // form, for example "class app.update.FirmwareUpdateFragment".
                if (child.equals(FirmwareUpdateFragment.class.toString())) {
                    Fragment fragment = new FirmwareUpdateFragment();
                    showFragment(fragment);
                }
            }
        }
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PopFragmentEvent pfe) {
        // Ignored when this container is not visible, so a hidden instance does not react to
        // events meant for the one on screen.
        if (!isVisible()) return;
        goBack();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Command cmd) {
        if (!isVisible()) return;
        showFragment(cmd.fragment);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration follows pause and resume, so events are delivered only while this fragment
        // is in the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }
}
