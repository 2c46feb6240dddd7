/*
 * Screen where the user types a host to use as the target in place of automatic discovery. While
 * the screen is shown, the service's search is paused, and it is resumed when the screen pauses.
 * On submit, text containing a dot is passed to the service's connect on a fixed port. On success
 * the choice is saved to the wifi_config preferences and a PopFragmentEvent closes the screen. On
 * failure auto-discovery is turned back on.
 */
package wireless;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import com.cylenor.voltbot.activity.WirelessActivity;
import com.cylenor.voltrobot.R;

import com.cylenor.voltbot.event.PopFragmentEvent;

import java.util.Locale;

public class IpDomainFragment extends Fragment implements View.OnClickListener{

 private View rootView;
 private WirelessActivity activity;

 TextView ipDomainInput;
 Button submitButton;
 /**
  * Updated by the text watcher after each edit; onClick reads the input field itself, not this
  * value.
  */
 public String enteredDomain;
 @Override
 public void onAttach(Activity activity) {
   super.onAttach(activity);
   this.activity = (WirelessActivity) activity;

 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
   if (rootView == null) {
     rootView = inflater.inflate(R.layout.fragment_wireless_ip_domain, parent, false);
     ipDomainInput = (EditText) rootView.findViewById(R.id.ext_ipdomain);
     findViews();
     setupInput();
   }
   return rootView;
 }

 private void setupInput()
 {
   ipDomainInput.addTextChangedListener(new TextWatcher() {
     @Override
     public void beforeTextChanged(CharSequence s, int start, int count, int after) {

     }

     @Override
     public void onTextChanged(CharSequence s, int start, int before, int count) {

     }

     @Override
     public void afterTextChanged(Editable s) {
      enteredDomain = s.toString();
     }
   });

   submitButton.setOnClickListener(this);
 }

 private void findViews() {
  submitButton = (Button) rootView.findViewById(R.id.btn_ip_domain_submit);
 }

 @Override
 public void onResume() {
   super.onResume();

   // The search is paused here and resumed in onPause, so the two calls always come in pairs
   // around the time the screen is visible.
   activity.service.pauseSearch();
 }

 @Override
 public void onPause() {

   super.onPause();

   activity.service.resumeSearch();
 }

 @Override
 public void onClick(View v) {
  if (v.getId() == R.id.btn_ip_domain_submit) {
   String domain = ipDomainInput.getEditableText().toString();
   // Locale.US fixes the digit characters, so the saved port string is "3358" in every locale.
   String port = String.format(Locale.US, "%d", 3358);
   if (!domain.isEmpty() && domain.contains(".")) {

     if (activity.service != null) {
      // Auto-discovery is turned off before connecting so it does not replace the typed target;
      // the failure branch turns it back on.
      activity.service.disableAutoDiscover();
      if (activity.service.connect(domain, 3358)) {
       Toast.makeText(activity, "Setting " + domain + ":3358 as target to VoltBot.", Toast.LENGTH_SHORT).show();
       // Preferences are written only after connect succeeds, and User_Defined_IPDomain marks the
       // saved target as user-chosen.
       activity.putPreference("wifi_config", "User_Defined_IPDomain", "true");
       activity.putPreference("wifi_config", "User_IP", domain);
       activity.putPreference("wifi_config", "User_Port", port);
       activity.putPreference("wifi_config", "User_Protocol", "UDP");
       // ContainerFragment handles this event by popping the child back stack, which returns to
       // the info screen.
       EventBus.getDefault().post(new PopFragmentEvent());
      } else {
       activity.service.enableAutoDiscover();

       Toast.makeText(activity, "Setting failed, check input", Toast.LENGTH_SHORT).show();
      }
     }

   }
  }
 }
}
