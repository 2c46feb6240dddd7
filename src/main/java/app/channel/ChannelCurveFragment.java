/*
 * Shows one channel's voltage, current and power curves for a single time range and keeps them
 * refreshed. Requests go out through the activity's service in onStart and on each throttled
 * ClockEvent. CurveDataEvent replies for the same channel and time range arrive on the main
 * thread. A voltage reply fills the voltage curve. A current reply fills the current curve and,
 * once voltage samples exist, the derived power curve along with the capacity and energy totals.
 * Tapping a curve enlarges its panel and the next tap restores all three; a long press toggles the
 * statistics labels and copies that curve's samples to the clipboard.
 */
package app.channel;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cylenor.voltbot.activity.MainActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.cylenor.voltbot.event.ClockEvent;
import com.cylenor.voltbot.event.CurveDataEvent;
import com.cylenor.voltbot.util.CommandEncoder;
import com.cylenor.voltbot.view.CurveNewView;
import com.cylenor.voltrobot.R;

import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

public class ChannelCurveFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    private MainActivity mainActivity;

    private View rootView;

    /**
     * Read from the arguments in onCreate; replies whose channel differs from this value are
     * dropped.
     */
    private int channelIndex;
    /**
     * Range 0 to 3; it selects the sample spacing and curve scale in the reply handler and is sent
     * in every request.
     */
    private int timeType;

    /**
     * Gates only the immediate request in onStart; the clock-tick handler has its own visibility
     * checks.
     */
    boolean visibleToUser;

    private CurveNewView voltageCurve;
    private CurveNewView currentCurve;
    private CurveNewView powerCurve;

    private TextView voltageLabel;
    private TextView currentLabel;
    private TextView powerLabel;

    private RelativeLayout voltageLayout;
    private RelativeLayout currentLayout;
    private RelativeLayout powerLayout;

    /**
     * Latest decoded samples, null until the first matching reply of each kind; powerData stays
     * null until a current reply arrives after some voltage reply.
     */
    float[] voltageData;
    float[] currentData;
    float[] powerData;

    /**
     * Params object taken from the voltage panel at view creation; resetViews applies this same
     * object to all three panels.
     */
    ViewGroup.LayoutParams defaultLayoutParams;

    int[] sampleSteps = new int[]{10, 20, 90, 290};

    /**
     * layoutExpanded is true while one panel is enlarged; highlighted decides whether replies
     * write statistics into the labels, and long presses flip it only while expanded.
     */
    boolean layoutExpanded = false;
    boolean highlighted = false;

    /**
     * Time of the last ClockEvent that triggered a request, compared against each new tick for
     * throttling.
     */
    long lastEventTime = 0;

    /**
     * Totals from the most recent replies: capacity and energy are the current and power sums
     * times the time-range scale, totalTime is the paired sample count times that scale, and
     * avgVoltage is the mean voltage sample.
     */
    float totalTime = 0;
    float avgVoltage = 0;
    float capacity = 0;
    float energy = 0;

    private ClipboardManager clipboardManager;
    private ClipData clipData;

    // Builds the encoded curve request for a channel, data type and this fragment's time range.
    private byte[] buildCommand(int channel, int type) {
        // The hex text is "b1", then channel, type and time range as two lowercase hex digits
        // each, then "00"; e.g. channel 2, type 1, timeType 3 gives "b102010300", five bytes. Each
        // value must lie in 0 to 255 to keep its two-digit slot.
        String bodyCmd = String.format(Locale.US, "b1%02x%02x%02x00", channel, type, timeType);
        return CommandEncoder.hexToBytes(bodyCmd);
    }

    /**
     * Handlers sit on the curve views rather than the surrounding panels, so onClick and
     * onLongClick switch on the curve ids.
     */
    private void bindListeners() {
        voltageCurve.setOnClickListener(this);
        currentCurve.setOnClickListener(this);
        powerCurve.setOnClickListener(this);

        voltageCurve.setOnLongClickListener(this);
        currentCurve.setOnLongClickListener(this);
        powerCurve.setOnLongClickListener(this);
    }

    private void initViews() {
        voltageCurve = (CurveNewView) rootView.findViewById(R.id.cv_voltage);
        currentCurve = (CurveNewView) rootView.findViewById(R.id.cv_current);
        powerCurve = (CurveNewView) rootView.findViewById(R.id.cv_power);

        // Starts each curve empty; the third argument 0, 1, 2 is the same kind index the reply
        // handler passes for voltage, current and power.
        voltageCurve.setData(null, 1, 0, timeType);
        currentCurve.setData(null, 1, 1, timeType);
        powerCurve.setData(null, 1, 2, timeType);

        voltageLabel = (TextView) rootView.findViewById(R.id.txt_time);
        currentLabel = (TextView) rootView.findViewById(R.id.txt_capacity);
        powerLabel = (TextView) rootView.findViewById(R.id.txt_energy);

        voltageLayout = (RelativeLayout) rootView.findViewById(R.id.rtl_voltage);
        currentLayout = (RelativeLayout) rootView.findViewById(R.id.rtl_current);
        powerLayout = (RelativeLayout) rootView.findViewById(R.id.rtl_power);

        // Captured before any click changes params, so resetViews can restore the unexpanded size.
        defaultLayoutParams = voltageLayout.getLayoutParams();

        AssetManager assetManager = mainActivity.getResources().getAssets();
        Typeface typeFace = Typeface.createFromAsset(assetManager, "fonts/MFYueHei.OTF");
        voltageLabel.setTypeface(typeFace);
        currentLabel.setTypeface(typeFace);
        powerLabel.setTypeface(typeFace);
    }

    /**
     * Pages must be created here, since onCreate reads both values back from the arguments bundle
     * under these keys.
     */
    public static ChannelCurveFragment newInstance(int channel, int timeType) {
        ChannelCurveFragment fragment = new ChannelCurveFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("channel", channel);
        arguments.putInt("timeType", timeType);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so no curve data or clock ticks are handled
        // while stopped.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Collapses any enlarged panel and shows the plain titles in faint white (alpha 0x30); runs on
     * every start and on a tap while expanded.
     */
    void resetViews() {
        layoutExpanded = false;
        highlighted = false;

        voltageLabel.setText("Voltage");
        currentLabel.setText("Current");
        powerLabel.setText("Power");

        voltageLabel.setTextColor(0x30FFFFFF);
        currentLabel.setTextColor(0x30FFFFFF);
        powerLabel.setTextColor(0x30FFFFFF);

        voltageLayout.setLayoutParams(defaultLayoutParams);
        currentLayout.setLayoutParams(defaultLayoutParams);
        powerLayout.setLayoutParams(defaultLayoutParams);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run again after onStop, and the check keeps this fragment from being
        // registered twice, which EventBus refuses with an exception.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        resetViews();

        // Asks for voltage (type 0) before current (type 1), so if replies arrive in that order
        // the current reply can pair with fresh voltage samples for power.
        if (visibleToUser && mainActivity != null) {
            if (mainActivity.service != null) {
                mainActivity.service.sendTextWithCallback(buildCommand(channelIndex, 0), new CurveDataEvent());
                mainActivity.service.sendTextWithCallback(buildCommand(channelIndex, 1), new CurveDataEvent());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; its service, resources and system services are used for
        // requests, the font and the clipboard.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelIndex = getArguments().getInt("channel");
        timeType = getArguments().getInt("timeType");
    }

    @Override
    public void onClick(View v) {
        ViewGroup.LayoutParams currentParams;
        LinearLayout.LayoutParams layoutParams;
        switch (v.getId()) {
            case R.id.cv_voltage:
                // While any panel is enlarged, a tap on any curve collapses all panels instead of
                // switching which one is enlarged.
                if (layoutExpanded) {
                    resetViews();
                    break;
                }
                // Labels become fully transparent (alpha 0) until a later reply writes statistics
                // into them at alpha 0x80.
                voltageLabel.setTextColor(0x00FFFFFF);
                currentLabel.setTextColor(0x00FFFFFF);
                powerLabel.setTextColor(0x00FFFFFF);
                currentParams = voltageLayout.getLayoutParams();
                // Keeps width and height and sets weight 5, which enlarges this panel against its
                // siblings in the LinearLayout parent; the other panels keep their params.
                layoutParams = new LinearLayout.LayoutParams(currentParams.width,
                        currentParams.height, 5);
                voltageLayout.setLayoutParams(layoutParams);

                // Enlarging also turns highlighting on, so the following replies fill the
                // statistics labels.
                layoutExpanded = true;
                highlighted = true;
                break;

            case R.id.cv_current:
                if (layoutExpanded) {
                    resetViews();
                    break;
                }
                voltageLabel.setTextColor(0x00FFFFFF);
                currentLabel.setTextColor(0x00FFFFFF);
                powerLabel.setTextColor(0x00FFFFFF);
                currentParams = currentLayout.getLayoutParams();
                layoutParams = new LinearLayout.LayoutParams(currentParams.width,
                        currentParams.height, 5);
                currentLayout.setLayoutParams(layoutParams);

                layoutExpanded = true;
                highlighted = true;
                break;

            case R.id.cv_power:
                if (layoutExpanded) {
                    resetViews();
                    break;
                }
                voltageLabel.setTextColor(0x00FFFFFF);
                currentLabel.setTextColor(0x00FFFFFF);
                powerLabel.setTextColor(0x00FFFFFF);
                currentParams = powerLayout.getLayoutParams();
                layoutParams = new LinearLayout.LayoutParams(currentParams.width,
                        currentParams.height, 5);
                powerLayout.setLayoutParams(layoutParams);

                layoutExpanded = true;
                highlighted = true;
                break;

            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CurveDataEvent reply) {
        // Every page's requests share the CurveDataEvent type, so this filter keeps each page to
        // its own channel and time range.
        if (reply.channel != this.channelIndex || reply.timeType != this.timeType)
            return;

        // scale is the time per sample used for capacity, energy and totalTime, and dataScale goes
        // to every curve: 0.1/60, 1/60, 60/60 and 600/144 for timeType 0 to 3, while other values
        // keep the first pair.
        float scale = 0.1f;
        int dataScale = 60;

        switch (timeType) {
            case 0:
                scale = 0.1f;
                dataScale = 60;
                break;
            case 1:
                scale = 1.0f;
                dataScale = 60;
                break;
            case 2:
                scale = 60.0f;
                dataScale = 60;
                break;
            case 3:
                scale = 600.0f;
                dataScale = 144;
                break;
        }

        // data[0] holds the sample count and data[1..count] the samples in hundredths; e.g. {3,
        // 500, 510, 520} gives 5.00, 5.10, 5.20 and an average of 5.10. A count of 0 makes the
        // average 0/0, which is NaN in float arithmetic.
        if (reply.type == 0) {
            voltageData = new float[reply.data[0]];
            float total = 0;
            for (int i = 0; i < voltageData.length; i++) {
                voltageData[i] = reply.data[i + 1] / 100.0f;
                total += voltageData[i];
            }
            avgVoltage = total / voltageData.length;

            voltageCurve.setData(voltageData, dataScale, 0, this.timeType);
            if (layoutExpanded && highlighted) {
                voltageLabel.setText(String.format(Locale.US, "Avg Voltage: %2.2f V", avgVoltage));
                voltageLabel.setTextColor(0x80FFFFFF);
            }
        } else {
            // Every type other than 0 is treated as current and decoded the same way as voltage.
            currentData = new float[reply.data[0]];
            float total = 0;
            for (int i = 0; i < currentData.length; i++) {
                currentData[i] = reply.data[i + 1] / 100.0f;
                total += currentData[i];
            }
            // Capacity is the sample sum times the sample spacing divided by 3.6; e.g. with
            // timeType 1 (scale 1.0), samples summing to 36 give 10.
            capacity = total * scale / 3.6f;

            currentCurve.setData(currentData, dataScale, 1, this.timeType);
            if (layoutExpanded && highlighted) {
                currentLabel.setText(String.format(Locale.US, "Capacity: %8.4f mAh", capacity));
                currentLabel.setTextColor(0x80FFFFFF);
            }

            // Power needs voltage samples; until a voltage reply has arrived, current replies
            // update only the current curve and capacity.
            if (voltageData == null)
                return;

            // Samples are paired by index and cut to the shorter array; e.g. 60 current and 58
            // voltage samples give 58 power points, and with timeType 2 a totalTime of 58 × 60 =
            // 3480.
            int count = Math.min(currentData.length, voltageData.length);

            powerData = new float[count];
            float totalPower = 0;
            for (int i = 0; i < count; i++) {
                powerData[i] = voltageData[i] * currentData[i];
                totalPower += powerData[i];
            }
            // Energy is the summed products times the sample spacing; e.g. 5.00 × 0.20 plus 5.10 ×
            // 0.20 sums to 2.02, which at scale 0.1 gives 0.202.
            energy = totalPower * scale;

            powerCurve.setData(powerData, dataScale, 2, this.timeType);
            totalTime = count * scale;
            if (layoutExpanded && highlighted) {
                powerLabel.setText(String.format(Locale.US, "Energy: %8.4f J(Ws)", energy));
                powerLabel.setTextColor(0x80FFFFFF);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClockEvent event) {
        if (this.isHidden() || !this.isVisible() || !this.isResumed())
            return;

        // Ticks within 10 units of the last handled tick, in either direction, are ignored to
        // throttle refresh requests. Only the page in view polls: ViewPager2 resumes just that one.
        if (Math.abs(event.time - lastEventTime) <= 10) return;
        // With lastEventTime starting at 0, a first tick at time 8 is skipped, while one at 15
        // sends requests and becomes the new reference.
        lastEventTime = event.time;

        if (mainActivity != null && mainActivity.service != null) {
            mainActivity.service.sendTextWithCallback(buildCommand(channelIndex, 0), new CurveDataEvent());
            mainActivity.service.sendTextWithCallback(buildCommand(channelIndex, 1), new CurveDataEvent());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Toggling only happens while expanded; switching it on leaves the labels transparent
        // until the next reply repaints them at alpha 0x80.
        switch (v.getId()) {
            case R.id.cv_voltage:
            case R.id.cv_current:
            case R.id.cv_power:
                if (layoutExpanded) {
                    highlighted = !highlighted;
                    if (!highlighted) {
                        voltageLabel.setTextColor(Color.TRANSPARENT);
                        currentLabel.setTextColor(Color.TRANSPARENT);
                        powerLabel.setTextColor(Color.TRANSPARENT);
                    }
                }
                break;
            default:
                break;
        }
        // Copying needs all three arrays, so nothing is copied and false is returned until a
        // voltage reply and then a current reply have produced power data.
        if (voltageData == null || currentData == null || powerData == null) return false;
        StringBuilder stringBuilder = new StringBuilder("");
        Toast toast;
        switch (v.getId()) {
            case R.id.cv_voltage:
                if (voltageData.length > 0) {
                    // Each sample becomes two decimals plus a space, e.g. 5.1 gives "5.10 ", and
                    // the text ends with a newline; the clip label names the curve.
                    for (float sample : voltageData)
                        stringBuilder.append(String.format(Locale.US, "%2.2f ", sample));
                    stringBuilder.append("\n");
                    clipboardManager = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipData = ClipData.newPlainText("Voltage", stringBuilder.toString());
                    clipboardManager.setPrimaryClip(clipData);
                    toast = Toast.makeText(mainActivity, "Copied Voltage data into ClipBoard", Toast.LENGTH_SHORT);
                } else
                    toast = Toast.makeText(mainActivity, "No data to be copied", Toast.LENGTH_SHORT);
                toast.show();
                return true;

            case R.id.cv_current:
                if (currentData.length > 0) {
                    for (float sample : currentData)
                        stringBuilder.append(String.format(Locale.US, "%2.2f ", sample));
                    stringBuilder.append("\n");
                    clipboardManager = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipData = ClipData.newPlainText("Current", stringBuilder.toString());
                    clipboardManager.setPrimaryClip(clipData);
                    toast = Toast.makeText(mainActivity, "Copied Current data into ClipBoard", Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(mainActivity, "No data to be copied", Toast.LENGTH_SHORT);
                }
                toast.show();
                return true;

            case R.id.cv_power:
                if (powerData.length > 0) {
                    for (float sample : powerData)
                        stringBuilder.append(String.format(Locale.US, "%4.2f ", sample));
                    stringBuilder.append("\n");
                    clipboardManager = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipData = ClipData.newPlainText("Power", stringBuilder.toString());
                    clipboardManager.setPrimaryClip(clipData);
                    toast = Toast.makeText(mainActivity, "Copied Power data into ClipBoard", Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(mainActivity, "No data to be copied", Toast.LENGTH_SHORT);
                }
                toast.show();
                return true;

            default:
                return false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view and its listeners are built once per instance, and the same view is returned
        // whenever the pager asks for this page's view again.
        if (rootView == null) {
            rootView = inflater.inflate(com.cylenor.voltrobot.R.layout.fragment_channel_curve, container, false);
            initViews();
            bindListeners();
        }
        return rootView;
    }
}
