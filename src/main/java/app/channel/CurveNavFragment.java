/*
 * Hosts a stack of child fragments in the content container, starting with CurveChannelFragment
 * and swapping them in response to EventBus events. A Command shows a new fragment and a
 * PopFragmentEvent removes the top one, each only while this fragment is visible. fragmentStack
 * follows the child back stack so its top is the fragment on screen, and the activity's system
 * button switches between system and back depending on back stack depth. setActive passes
 * activation and deactivation to the top fragment as direct onResume and onPause calls.
 */
package app.channel;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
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
import com.cylenor.voltbot.event.FragmentTitleEvent;
import com.cylenor.voltbot.event.NotifyEvent;
import com.cylenor.voltbot.event.PopFragmentEvent;

public class CurveNavFragment extends Fragment {
	/**
	 * Also read by CurveChannelFragment.onResume to decide whether it may set the title, and by
	 * the title handler here.
	 */
	public boolean enabled = true;

	/**
	 * The initial fragment is pushed without a back stack entry, so this stack holds one more
	 * fragment than the back stack count.
	 */
	Stack<Fragment> fragmentStack= new Stack<Fragment>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_curve_blank, container, false);

			addInitialFragment();
			initLayout();
		}

		return rootView;
	}

	private void initLayout() {

	}

	private void addInitialFragment() {
		FragmentManager childFragManager = getChildFragmentManager();
		FragmentTransaction transaction = childFragManager.beginTransaction();
		// Added without addToBackStack, so back stack pops never remove the first fragment.
		fragmentStack.push(new CurveChannelFragment());
		transaction.add(R.id.content, fragmentStack.peek());

		transaction.commit();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(PopFragmentEvent event) {
		if (isVisible()) {
			popFragment();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Command event) {
		if (isVisible()) {
			showFragment(event.fragment);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(FragmentTitleEvent event) {
		if (!enabled) return;
		// Ignores titles from fragments this container does not hold.
		if (!fragmentStack.contains(event.fragment)) return;
		String title = activity.topLabel.getText().toString();
		Resources resources = activity.getResources();
		// Leaves the title unchanged while the system setting title is shown.
		if (title.equals(resources.getString(R.string.system_setting))
				) return;

		activity.topLabel.setText(event.title);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(NotifyEvent event) {
		if (isVisible() ) {
			// always fails with a NullPointerException
			throw null;
		}
	}

	public void showFragment(Fragment fragment) {

		FragmentManager childFragmentManager = getChildFragmentManager();
		FragmentTransaction transaction = childFragmentManager.beginTransaction();
		transaction.replace(R.id.content, fragment).addToBackStack(fragment.getTag());
		transaction.commit();
		// The stack is updated right away even though commit takes effect later.
		fragmentStack.push(fragment);
		activity.systemButton.setText(getResources().getString(R.string.back));
		activity.systemButton.setBackgroundResource(R.drawable.activity_main_top_selector_return);
	}

	public void popFragment() {

		FragmentManager fm = getChildFragmentManager();
		// Popping immediately makes the count read on the next line reflect the pop.
		fm.popBackStackImmediate();
		if (fm.getBackStackEntryCount() == 0) {
			activity.systemButton.setText(getResources().getString(R.string.system));
			activity.systemButton.setBackgroundResource(R.drawable.activity_main_top_selector_system);
		}

		fragmentStack.pop();
	}

	public void setActive(boolean active) {
		enabled = active;
		if (enabled) {

			FragmentManager fm = getChildFragmentManager();
			if (fm.getBackStackEntryCount() == 0) {
				    activity.systemButton.setText(getResources().getString(R.string.system));
				    activity.systemButton.setBackgroundResource(R.drawable.activity_main_top_selector_system);
			} else{
				    activity.systemButton.setText(getResources().getString(R.string.back));
				    activity.systemButton.setBackgroundResource(R.drawable.activity_main_top_selector_return);
			}

			// Calling the lifecycle method directly makes CurveChannelFragment register again and
			// send fresh requests.
			fragmentStack.peek().onResume();
		}
		else {
			fragmentStack.peek().onPause();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registers without checking, which relies on the framework calling onResume only once
		// between pauses.
		EventBus.getDefault().register(this);
	}

	private MainActivity activity;
	private View rootView;
}
