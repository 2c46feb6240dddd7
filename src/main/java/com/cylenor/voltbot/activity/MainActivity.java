/*
 * Runs the main screen: it binds to and starts the UDP communication service, shows an index
 * fragment in the content area, and swaps in a navigation fragment from the top system button. A
 * background startup runnable waits for the service binding. It then enables host auto discovery,
 * or connects to a user-set IP and port read from the "wifi_config" preferences, and finally
 * schedules a 100 ms poll task. The poll task posts one shared ClockEvent on the EventBus while
 * connected. BroadcastMessage events update the bluetooth button and show toasts, while the
 * destroyed, paused and ready flags are shared between the UI thread, the startup thread and the
 * timer thread.
 */
package com.cylenor.voltbot.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.Subscribe;

import app.index.IndexFragment;
import app.update.NavigationFragment;

import com.cylenor.voltbot.service.VoltBot_UDP_Service;
import com.cylenor.voltrobot.R;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import com.cylenor.voltbot.event.BroadcastMessage;
import com.cylenor.voltbot.event.ClockEvent;
import com.cylenor.voltbot.event.PopFragmentEvent;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private Thread startupThread;

    private Button bluetoothButton;
    public Button systemButton;
    public TextView topLabel;
    public LinearLayout backgroundLayout;

    /**
     * Set on the main thread by serviceConnection; the startup task sleeps in a loop until it
     * becomes non-null.
     */
    public VoltBot_UDP_Service service = null;   // communication service


    String  userDefinedIpDomain = "";            // Has user tried to input host domain and IP:Port
    String  userIp = "";                         // Host IP if specified
    String  userPort = "";                       // Host Port if specified
    String  userProtocol = "";                   // protocol to use

    /**
     * The timer's single thread runs pollTask; it is scheduled only at the end of the startup
     * task.
     */
    Timer timer = new Timer();                   // timer to use for polling service outputs
    /**
     * One instance is reused: pollTask posts it and then resets it on every tick that passes its
     * checks.
     */
    ClockEvent trackingEvent = new ClockEvent(); // Event posted to the EventBus by the poll timer

    IndexFragment contentFragment;               // main screen fragment

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the service's LocalBinder, which hands back the service object
            // itself.
            service = ((VoltBot_UDP_Service.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * Connected shows the disconnect label and the connected icon; not connected restores the
     * bluetooth label and the plain icon.
     */
    private void setBluetoothConnected(boolean connected) {
        if (connected) {
            bluetoothButton.setText(getResources().getString(R.string.menu_disconnect));
            bluetoothButton.setBackgroundResource(R.mipmap.activity_main_top_btn_bluetooth_connected);
        } else {
            bluetoothButton.setText(getResources().getString(R.string.bluetooth));
            bluetoothButton.setBackgroundResource(R.mipmap.activity_main_top_btn_bluetooth);
        }
    }

    private void bindClickListeners() {
        systemButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
    }

    /**
     * Needs contentFragment to be created first, as onCreate does. The index fragment is added
     * without a back stack entry, so popping the stack brings it back.
     */
    private void initViews() {
        systemButton = (Button) findViewById(R.id.btn_system);
        bluetoothButton = (Button) findViewById(R.id.btn_bluetooth);

        topLabel = (TextView) findViewById(R.id.tv_top);
        backgroundLayout = (LinearLayout) findViewById(R.id.background);

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.content, contentFragment);
        transaction.commit();
    }

    /**
     * 添加Fragment
     */
    public void showFragment(Fragment fragment) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Replacing with a back stack entry lets popFragment restore the previous fragment. The
        // "back" text set just below is the marker that onClick and onKeyDown test to tell that a
        // fragment is stacked.
        transaction.replace(R.id.content, fragment).addToBackStack(fragment.getTag());
        transaction.commit();
        systemButton.setText(getResources().getString(R.string.back));
        systemButton.setBackgroundResource(R.drawable.activity_main_top_selector_return);
        backgroundLayout.setBackground(getResources().getDrawable(R.mipmap.system_main_background));
    }

    /**
     * Returns an empty string when the key is absent from the file.
     */
    public String getPreference(String file, String key) {
        SharedPreferences settings = getSharedPreferences(file, Activity.MODE_PRIVATE);
        return settings.getString(key, "");
    }

    /**
     * 弹出Fragment
     */
    public void popFragment() {
        // Pops one entry at once and always resets the system button to its "system" look, however
        // many entries remain.
        FragmentManager manager = getFragmentManager();
        manager.popBackStackImmediate();
        systemButton.setText(getResources().getString(R.string.system));
        systemButton.setBackgroundResource(R.drawable.activity_main_top_selector_system);
        backgroundLayout.setBackground(getResources().getDrawable(R.mipmap.system_main_background));
    }

    /**
     * Writes synchronously with commit and returns whether the write reached storage.
     */
    public boolean putPreference(String file, String key, String value){
        SharedPreferences settings = getSharedPreferences(file, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (key.isEmpty()) { key = ""; }
        if (value.isEmpty()) { value = ""; }
        editor.putString(key, value);

        // Commit the edits!
        return editor.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_system:
                // The button's current text picks the action: "back" posts a PopFragmentEvent for
                // a subscriber to handle, and any other text opens the navigation fragment.
                if (getResources().getText(R.string.back).equals(systemButton.getText())) {
                    EventBus.getDefault().post(new PopFragmentEvent());
                } else {
                    showFragment(new NavigationFragment());
                }
                break;
            case R.id.btn_bluetooth:
                // Opens the wireless screen.
                final Intent intent = new Intent(this, WirelessActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        setContentView(R.layout.activity_main);

        // bind to and start the communication service
        final Intent intent = new Intent(this, VoltBot_UDP_Service.class);
        // The same "is_main" extra is built again in onDestroy for stopService.
        intent.putExtra("is_main", true);
        bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
        // Binding with BIND_AUTO_CREATE and also starting the service keeps it running until
        // stopService, not just while bound.
        startService(intent);

        contentFragment = new IndexFragment(); // main screen fragment
        initViews();
        bindClickListeners();

        // Start the startup thread unless one is already running.
        //
        if (( startupThread == null ) || ( ! startupThread.isAlive() )) {
            // Cleared so that pollTask does not cancel the timer as soon as it starts.
            destroyed = false;
            startupThread = new Thread(startupTask);
            startupThread.start();
        }

    }

    /**
     * destroyed is set by onDestroy and read by the timer thread; paused is flipped by onPause and
     * onResume and checked by pollTask.
     */
    private boolean destroyed = false;
    private boolean paused    = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds first, then sends stopService, so no binding from this activity keeps the
        // started service alive.
        unbindService(serviceConnection);
        // Matches the call to startService in MainActivity.onCreate.
        final Intent intent = new Intent(this, VoltBot_UDP_Service.class);
        intent.putExtra("is_main", true);
        stopService(intent);
        service = null;

        // On its next tick, the timer thread sees this flag and cancels the timer.
        destroyed = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final BroadcastMessage event) {
        final String action = event.getAction();
        Toast toast;
        if ("com.cylenor.voltbot.ACTION_CONNECTED".equals(action)) {
            setBluetoothConnected(true);
            toast = Toast.makeText(this, getResources().getString(R.string.connected), Toast.LENGTH_SHORT);
        } else if ("com.cylenor.voltbot.ACTION_DISCONNECTED".equals(action)) {
            setBluetoothConnected(false);
            toast = Toast.makeText(this, getResources().getString(R.string.disconnected), Toast.LENGTH_SHORT);
        } else if ("com.cylenor.voltbot.ACTION_APP_IS_NEWER".equals(action)) {
            setBluetoothConnected(true);
            toast = Toast.makeText(this, getResources().getString(R.string.app_newer), Toast.LENGTH_LONG);
        } else if ("com.cylenor.voltbot.ACTION_VOLTBOT_IS_NEWER".equals(action)) {
            setBluetoothConnected(true);             // Lets the user cancel the connection
            toast = Toast.makeText(this, getResources().getString(R.string.voltbot_newer), Toast.LENGTH_LONG);
        } else if ("com.cylenor.voltbot.ACTION_NO_REPLY".equals(action)) {
            setBluetoothConnected(false);
            toast = Toast.makeText(this, getResources().getString(R.string.no_reply), Toast.LENGTH_LONG);
        } else if ("com.cylenor.voltbot.ACTION_NO_HOST".equals(action)) {
            setBluetoothConnected(false);
            toast = Toast.makeText(this, getResources().getString(R.string.no_host), Toast.LENGTH_LONG);
        } else {
            return;
        }
        toast.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first press of the back key. While a fragment is stacked, it posts
        // PopFragmentEvent and consumes the key; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if ((getResources().getText(R.string.back)).equals(systemButton.getText())) {
                EventBus.getDefault().post(new PopFragmentEvent());
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /** Wakes any thread waiting on the startup task.
     *
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Object.notify needs the caller to hold startupTask's monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (startupTask) {
            startupTask.notify();
        }
    }

    @Override
    protected void onStart () {
        // Registering here and unregistering in onStop means events reach this activity only
        // between onStart and onStop.
        EventBus.getDefault().register(this);         // allows EventBus delivery of events for this activity
        super.onStart();
    }

    @Override
    protected void onStop () {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // This task runs in the background during startup: it waits for the service to be bound,
    // sets up host discovery or the user's target, and starts the poll timer.
    //
    private final Runnable startupTask = new Runnable() {
        @Override
        public void run() {
            // Checks every 200 ms; after 100 checks, about 20 seconds without a binding, it
            // finishes the activity and ends the process with status 255.
            int ticks = 0;
            while (service == null) {
                try {
                    //noinspection BusyWait
                    Thread.sleep(200);
                } catch (InterruptedException ignored) { }
                ticks++;
                if (ticks == 100) {     // 20 second is pretty long
                    finish();
                    System.exit(255);
                }
            }

            // with nothing queued and no connection, turn on notifications and UDP auto discovery
            if (( VoltBot_UDP_Service.getInstance().isSendQueueEmpty() ) &&
                ( ! VoltBot_UDP_Service.getInstance().isConnected()  ))    {
                VoltBot_UDP_Service.getInstance().enableNotifications();
                VoltBot_UDP_Service.getInstance().enableAutoDiscover();    // scan local net for host
                // announce we are on
                new Thread(new Runnable() {
                    public void run() {
                        Looper.prepare();
                        Toast.makeText(MainActivity.this, R.string.host_tracking_on, Toast.LENGTH_SHORT).show();
                        new Handler(Looper.myLooper()).postDelayed(quitLooperTask, 3500);
                        Looper.loop();
                    }
                }).start();
            }

            // If user has input target IP/Host/Domain/Port, use it
            //
            SharedPreferences settings = getSharedPreferences("wifi_config", Activity.MODE_PRIVATE);
            // Defaults to "false", so a missing setting skips the manual connect.
            userDefinedIpDomain = settings.getString("User_Defined_IPDomain", "false");
            userIp              = settings.getString("User_IP", "");
            userPort            = settings.getString("User_Port", "");
            userProtocol        = settings.getString("User_Protocol", "");
            // port stays 0 when userPort is empty or not a number, for example "" or "80a". Zero
            // skips the manual connect.
            int port = 0;
            if (userDefinedIpDomain.equals("true")) {
                if ((userIp != null) && (userIp.contains("."))) {
                    if (userPort != null) {
                        try {
                            port = Integer.parseInt(userPort);
                        } catch (NumberFormatException ignored) { }
                        // Example: User_Port "5000" gives port 5000, so auto discovery is turned
                        // off and a connect is tried. If the connect fails, auto discovery is
                        // turned back on.
                        if ((port != 0) && (userProtocol != null)) {
                            VoltBot_UDP_Service.getInstance().disableAutoDiscover();
                            boolean result = VoltBot_UDP_Service.getInstance().connect(userIp, port);
                            if (result) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        Looper.prepare();
                                        Toast.makeText(MainActivity.this, "Setting " + userIp + " as target IP.", Toast.LENGTH_SHORT).show();
                                        new Handler(Looper.myLooper()).postDelayed(quitLooperTask, 3500);
                                        Looper.loop();
                                    }
                                }).start();
                            } else {
                                VoltBot_UDP_Service.getInstance().enableAutoDiscover();
                            }
                        }
                    }
                }
            }
            // First run at once, then every 100 ms.
            timer.scheduleAtFixedRate(pollTask, 0, 100);            // Start timer to poll the service for events



            // Set last, so pollTask returns early until discovery or the manual connect has been
            // set up.
            ready = true;
        }
    };

    boolean ready = false;
    // Scheduled by the startup task; posts the clock event while connected and in the foreground
    TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            // Cancelling stops future runs only; this run still goes on to the checks below.
            if (destroyed) {
                // If activity is being destroyed, this timer and task has to go too
                timer.cancel();
                Log.d("timer:", "timer terminated");
            }
            if (!ready) {
                return;
            }
            // Posts only when the activity is not paused, the service instance exists and is
            // connected, and some subscriber is registered for ClockEvent.
            if (!paused && VoltBot_UDP_Service.getInstance() != null && VoltBot_UDP_Service.getInstance().isConnected()
                    && EventBus.getDefault().hasSubscriberForEvent(ClockEvent.class)) {
                // We are connected and listeners for the clock event are present ... send the event and reset the object
                EventBus.getDefault().post(trackingEvent);
                trackingEvent.reset();
            }
        }
    };

    // Ends a toast thread's looper once its short toast has been shown and hidden.
    private final Runnable quitLooperTask = new Runnable() {
        @Override
        public void run() {
            // quitSafely lets messages already due run first; Looper.loop then returns and the
            // toast thread ends.
            Looper.myLooper().quitSafely();
        }
    };

    private final Runnable noopTask = new Runnable() {
        @Override
        public void run() {
        }
    };

}
