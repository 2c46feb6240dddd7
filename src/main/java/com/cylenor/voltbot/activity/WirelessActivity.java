/*
 * Shows the wireless screen in the same main layout: the bluetooth button is hidden, the system
 * button reads "end", and a ContainerFragment fills the content area. The activity binds to the
 * UDP service, without starting it, for as long as it lives. While the system button reads "end"
 * it brings MainActivity forward; otherwise it posts a PopFragmentEvent, and popFragment sets the
 * "end" label again once the back stack is empty.
 */
package com.cylenor.voltbot.activity;

import wireless.ContainerFragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltrobot.R;

import org.greenrobot.eventbus.EventBus;
import com.cylenor.voltbot.event.PopFragmentEvent;

public class WirelessActivity  extends AppCompatActivity implements View.OnClickListener {
	private static final String logTag = MainActivity.class.getSimpleName();
    public Button systemButton;
    Button bluetoothButton;
    public TextView topLabel;
    public LinearLayout backgroundLayout;
    public VoltBot_UDP_Service service = null;   // communication service

    private void bindClickListeners() {
    	systemButton.setOnClickListener(this);
    }

    private void initViews() {
        bluetoothButton = (Button) findViewById(R.id.btn_bluetooth);
        // Invisible rather than gone, so the button keeps its place in the layout.
        bluetoothButton.setVisibility(View.INVISIBLE);
    	systemButton = (Button) findViewById(R.id.btn_system);
        systemButton.setText(getResources().getString(R.string.end));
        systemButton.setBackgroundResource(R.drawable.activity_main_top_selector_return);
    	
    	topLabel = (TextView) findViewById(R.id.tv_top);
    	
		backgroundLayout = (LinearLayout) findViewById(R.id.background);
		
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Added without a back stack entry, so the stack count is zero while only the container is
		// shown.
		transaction.add(R.id.content, new ContainerFragment());
		transaction.commit();
    }
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_system:
	        // The "end" text means no fragment is stacked, so the button leaves this screen
	        // instead of popping.
	        if ((getResources().getText(R.string.end)).equals(systemButton.getText())) {
                final Intent intent = new Intent(this, MainActivity.class);
                // Brings the existing MainActivity back to the front rather than building a fresh
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
	        } else {
	        	EventBus.getDefault().post(new PopFragmentEvent());
	        } 
	        break;
		default:
			break;
		}
	}

    /**
     * 弹出Fragment
     */
    public void popFragment() {
        FragmentManager manager = getFragmentManager();
		manager.popBackStackImmediate();
		// Sets the "end" label again only once nothing remains on the back stack.
		if (manager.getBackStackEntryCount() == 0) {
            systemButton.setText(getResources().getString(R.string.end));
			systemButton.setBackgroundResource(R.drawable.activity_main_top_selector_return);
		}
    }

    /**
     * Writes synchronously with commit and returns whether the write reached storage.
     */
    public boolean putPreference(String file, String key, String value){
        SharedPreferences settings = getSharedPreferences(file, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (key.isEmpty()) { key = ""; }
        if (value.isEmpty()) { value = ""; }
        editor.putString(key, value);

        // Commit the edits!
        return editor.commit();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((VoltBot_UDP_Service.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binds without startService, so the service's run time is set by MainActivity's start and
        // stop calls; unbinding in onDestroy only drops this binding.
        bindService(new Intent(this, VoltBot_UDP_Service.class), serviceConnection, Service.BIND_AUTO_CREATE);
        initViews();
        bindClickListeners();
    }

    @Override
    protected void onStart () {
        super.onStart();
    }

    @Override
    protected void onStop () {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
        service = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
