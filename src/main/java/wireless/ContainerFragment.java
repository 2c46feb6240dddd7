/*
 * Hosts the wireless screens as child fragments in R.id.content and moves between them in response
 * to bus events. On its first resume it installs a WirelessInfoFragment as the root. A Command
 * event replaces the content and adds a back-stack entry, and a PopFragmentEvent pops that entry.
 * When the child back stack is empty after a pop, the activity is asked to pop this container. It
 * listens to the bus only between onResume and onPause.
 */
package wireless;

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

import com.cylenor.voltbot.activity.WirelessActivity;
import com.cylenor.voltrobot.R;

import com.cylenor.voltbot.event.Command;
import com.cylenor.voltbot.event.PopFragmentEvent;

import java.util.Stack;

import org.greenrobot.eventbus.ThreadMode;

public class ContainerFragment extends Fragment {

 private View rootView;
 private WirelessActivity activity;

 /**
  * Only the root fragment is pushed here and nothing pops it, so its emptiness only tells whether
  * the root has already been added.
  */
 Stack<Fragment> backStack = new Stack<>();
 @Override
 public void onAttach(Activity activity) {
   super.onAttach(activity);
   this.activity = (WirelessActivity) activity;
 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
   // The inflated view is cached, so when the view is created again the same views are returned
   // without setting them up a second time.
   if (rootView == null) {
     rootView = inflater.inflate(R.layout.fragment_system_blank, parent, false);
     setupViews();
     setupListeners();

   }
   return rootView;
 }

 private void setupViews() {
 }

 private void setupListeners() {
 }

 @Override
 public void onPause() {
   super.onPause();
   // Unregistering on pause keeps events from changing fragments while this container is not in
   // the foreground.
   EventBus.getDefault().unregister(this);

 }

 @Override
 public void onResume() {
   // The first resume adds a WirelessInfoFragment to R.id.content and pushes it onto backStack.
   if (backStack.isEmpty()) {
     FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
     backStack.push(new WirelessInfoFragment());
     transaction.add(R.id.content, backStack.peek());
     transaction.commit();
   }

   super.onResume();
   EventBus.getDefault().register(this);
 }

 public void showFragment(Fragment fragment) {
   FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
   // The root was added without a back-stack entry, so the number of entries equals the number of
   // screens shown above the root.
   transaction.replace(R.id.content, fragment).addToBackStack(fragment.getTag());
   transaction.commit();
   // The activity's system button becomes a back button while a child screen is shown.
   activity.systemButton.setText(getResources().getString(R.string.back));
 }

 public void popFragment() {
   FragmentManager fm = getChildFragmentManager();
   // Nothing happens when only the root is showing. After the last entry is popped, control
   // returns to the activity.
   if (fm.getBackStackEntryCount() != 0) {
     fm.popBackStackImmediate();
     if (fm.getBackStackEntryCount() == 0)
       activity.popFragment();
   }
 }

 @Subscribe(threadMode = ThreadMode.MAIN)
 public void onEventMainThread(Command command) {
   // Events arriving while this container is not visible are dropped.
   if (isVisible())
     showFragment(command.fragment);
 }

 @Subscribe(threadMode = ThreadMode.MAIN)
 public void onEventMainThread(PopFragmentEvent ev) {
   if (isVisible())
     popFragment();
 }
}
