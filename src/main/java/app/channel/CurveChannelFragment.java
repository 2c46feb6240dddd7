/*
 * Shows live current and voltage readings for four channels, and a plotted curve for the selected
 * channel, by polling the device service. On each ClockEvent, if this fragment and its parent are
 * visible and resumed and more than 10 time units have passed, it sends two curve requests and one
 * power request through activity.service. The replies come back on the main thread as
 * CurveDataEvent and PowerReadingEvent. CurveDataEvent stores one series and multiplies it element
 * by element with a later one to feed curveView, while PowerReadingEvent updates the bars, labels
 * and voltage texts. selectedCurve, set by the four curve buttons, decides which channel is
 * requested and which replies are kept, and EventBus registration lasts from onResume to onPause.
 */
package app.channel;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cylenor.voltbot.util.CommandEncoder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.view.CurveNewView;
import com.cylenor.voltbot.view.PowerBarLabelView;
import com.cylenor.voltbot.view.PowerBarView;
import com.cylenor.voltrobot.R;

import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import com.cylenor.voltbot.event.ClockEvent;
import com.cylenor.voltbot.event.Command;
import com.cylenor.voltbot.event.CurveDataEvent;
import com.cylenor.voltbot.event.PowerReadingEvent;

public class CurveChannelFragment extends Fragment implements View.OnClickListener {
	private Button channelButton;
	private Button curveButton1;
	private Button curveButton2;
	private Button curveButton3;
	private Button curveButton4;

	private CurveNewView curveView;

	private PowerBarView powerBar1;
	private PowerBarView powerBar2;
	private PowerBarView powerBar3;
	private PowerBarView powerBar4;
	private PowerBarLabelView powerLabel1;
	private PowerBarLabelView powerLabel2;
	private PowerBarLabelView powerLabel3;
	private PowerBarLabelView powerLabel4;

	private TextView voltageText1;
	private TextView voltageText2;
	private TextView voltageText3;
	private TextView voltageText4;

	public String title;
	public String previousTitle;

	/**
	 * Zero-based channel index from 0 to 3. onResume uses it to index powerBars, so it must stay
	 * in that range. Titles show it plus one.
	 */
	int selectedCurve = 0;
	/**
	 * Latest readings kept from PowerReadingEvent so that onResume can redraw them. Voltages are
	 * in hundredths of a volt and currents in hundredths of an amp. They stay all zero until the
	 * first reading arrives.
	 */
	public int [] voltages = new int[4];
	public int [] currents = new int[4];

	private PowerBarView [] powerBars;
	private PowerBarLabelView [] labelViews;
	private TextView [] voltageViews;

	/**
	 * Each series is the reply data with its first element dropped. baseValues comes from type-0
	 * replies, and currentValues comes from every other type.
	 */
	int baseValues [];
	int currentValues [];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only once and reused when the fragment's view is recreated, so
		// initViews and bindListeners also run only on that first inflate.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_curve, container, false);

			initViews();
			bindListeners();
		}

		return rootView;
	}

	private void initViews() {
			channelButton = (Button)rootView.findViewById(R.id.btn_channel_curve);
			curveButton1 = (Button)rootView.findViewById(R.id.btn_curve_1);
			curveButton2 = (Button)rootView.findViewById(R.id.btn_curve_2);
			curveButton3 = (Button)rootView.findViewById(R.id.btn_curve_3);
			curveButton4 = (Button)rootView.findViewById(R.id.btn_curve_4);

		curveView = (CurveNewView)rootView.findViewById(R.id.cv_power);

		powerBar1 = (PowerBarView)rootView.findViewById(R.id.power_bar_1);
		powerBar2 = (PowerBarView)rootView.findViewById(R.id.power_bar_2);
		powerBar3 = (PowerBarView)rootView.findViewById(R.id.power_bar_3);
		powerBar4 = (PowerBarView)rootView.findViewById(R.id.power_bar_4);

		powerLabel1  = (PowerBarLabelView)rootView.findViewById(R.id.power_bar_label_1);
		powerLabel2  = (PowerBarLabelView)rootView.findViewById(R.id.power_bar_label_2);
		powerLabel3  = (PowerBarLabelView)rootView.findViewById(R.id.power_bar_label_3);
		powerLabel4  = (PowerBarLabelView)rootView.findViewById(R.id.power_bar_label_4);

		voltageText1 = (TextView)rootView.findViewById(R.id.voltage_1);
		voltageText2 = (TextView)rootView.findViewById(R.id.voltage_2);
		voltageText3 = (TextView)rootView.findViewById(R.id.voltage_3);
		voltageText4 = (TextView)rootView.findViewById(R.id.voltage_4);

		// Marks the first bar as active so it matches the default selectedCurve of 0.
		powerBar1.setActive(true);

		powerBars= new PowerBarView[]{powerBar1,powerBar2,powerBar3,powerBar4};
		voltageViews = new TextView[]{voltageText1,voltageText2,voltageText3,voltageText4};
		labelViews = new PowerBarLabelView[] {powerLabel1,powerLabel2,powerLabel3,powerLabel4};

		for (int i = 0; i < 4; i++) {
			// Before any reading, each bar sits at progress 50 with a 0.0A label, and each voltage
			// reads 0.00V.
			powerBars[i].setProgressLabel(50, String.format(Locale.US, "%1.1fA", 0.0f));
			voltageViews[i].setText(String.format(Locale.US, "%1.2fV", 0.0f));
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
		// Fills the channel number into the resource format, so channel index 0 appears as 1.
		title =  String.format(Locale.US,this.activity.getResources().getString(R.string.curve_N_Power), selectedCurve+1);

		// Saves the activity's current title so onDestroy can put it back.
		previousTitle=this.activity.topLabel.getText().toString(); 
	}

	private MainActivity activity;
	private View rootView;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_channel_curve: {
				// CurveNavFragment receives this Command and shows the new fragment for the
				// selected channel, but only while it is visible.
				EventBus.getDefault().post(new Command(ChannelCurveSwitchFragment.newInstance(selectedCurve)));
				break;
			}
			case R.id.btn_curve_1: {
				selectedCurve = 0;
				deactivateBars();
				powerBar1.setActive(true);
				break;
			}

			case R.id.btn_curve_2: {
				selectedCurve = 1;
				deactivateBars();
				powerBar2.setActive(true);
				break;
			}
			case R.id.btn_curve_3: {
				selectedCurve = 2;
				deactivateBars();
				powerBar3.setActive(true);
				break;
			}
			case R.id.btn_curve_4: {
				selectedCurve = 3;
				deactivateBars();
				powerBar4.setActive(true);
				break;
			}
		}

		// Runs after every click, including the channel button, so the title always matches
		// selectedCurve.
		title =  String.format(Locale.US,activity.getResources().getString(R.string.curve_N_Power), selectedCurve+1);
		activity.topLabel.setText(title);
	}

	private void deactivateBars() {
		powerBar1.setActive(false);
		powerBar2.setActive(false);
		powerBar3.setActive(false);
		powerBar4.setActive(false);
	}

	private void bindListeners() {
		channelButton.setOnClickListener(this);
		curveButton1.setOnClickListener(this);
		curveButton2.setOnClickListener(this);
		curveButton3.setOnClickListener(this);
		curveButton4.setOnClickListener(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(CurveDataEvent event) {
		// Drops replies for any other channel, including replies that arrive after the selection
		// has changed.
		if (event.channel != selectedCurve) return;

		if (event.timeType ==  1) {
			final int type = event.type;
			final int [] data = event.data;

			if (type==0) {
				baseValues = Arrays.copyOfRange(data,1,data.length);
			}
			else {
				currentValues = Arrays.copyOfRange(data,1,data.length);
						float [] values = new float[currentValues.length];
						for (int i = 0;i<currentValues.length;i++) {
							// Needs a type-0 reply to have already stored baseValues with at least
							// as many entries as currentValues. Example: base 200 and current 5000
							// give 200*5000/10000 = 100.0.
							values[i] = baseValues[i]*currentValues[i]/10000f;
						}
						curveView.setData(values, 60, 2, 1);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Restores the saved title only if it was not empty.
		if (!"".equals(previousTitle))
		activity.topLabel.setText(previousTitle); 
	}



	/**
	 * ClockEvent time of the last poll, used to space polls more than 10 units apart.
	 */
	private long lastUpdate=0;

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(PowerReadingEvent event) {
		String firstReply = activity.service.firstReply;
		// The service's first reply is read as hex; an empty reply counts as 0. Below 0x8080 the
		// full scale is 400, otherwise 800. For example, "8080" parses to 32896 and selects 800.
		int firstReplyValue = "".equals(firstReply) ? 0 : Integer.parseInt(firstReply,16);
		int maxCurrent = firstReplyValue<0x8080 ? 400 : 800;

		for (int i = 0; i < 4; i++) {
			// Shown with one decimal place: a raw value of 1234 becomes round(123.4)/10 = 12.3A.
			float current =  Math.round(event.currents[i]/10f)/10f;
			int value = event.currents[i];
			// Clamps the raw value to 0..maxCurrent for the bar only; the label still shows the
			// unclamped current.
			if (value < 0) value=0;
		if (value > maxCurrent) value = maxCurrent;
			float volts = event.voltages[i] / 100.0f;
			// Converts the value to a percentage of full scale, so 200 out of 400 gives 50. The
			// label mode is 4 or 8 depending on maxCurrent.
			powerBars[i].setProgressLabel(value * 100 / maxCurrent, String.format(Locale.US, "%1.1fA", current) );
			labelViews[i].setLabelMode(maxCurrent/100);
			voltageViews[i].setText(String.format(Locale.US, "%1.2fV", volts));

			// Keeps references to the event's arrays rather than copies.
			voltages = event.voltages;
			currents = event.currents;
		}
	}


	private byte[] buildCommand(int curve,int cell,int action) {
		// Writes curve, cell and action as two hex digits each, after "b1" and before "00". For
		// example, curve 2, cell 1, action 1 gives "b102010100", which is then turned into bytes.
		return CommandEncoder.hexToBytes(String.format(Locale.US, "b1%02x%02x%02x00", curve,cell,action));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ClockEvent event) {

		// Polls only while this fragment and its parent are both user-visible, not hidden and
		// resumed.
		if (getUserVisibleHint() &&
				getParentFragment().getUserVisibleHint() &&
				!getParentFragment().isHidden()&&
				!isHidden() &&
				isResumed()) {
			// Using the absolute difference also allows a new poll if the clock goes backwards.
			if (Math.abs(event.time - lastUpdate) > 10) {
				lastUpdate = event.time;
				if (activity != null && activity.service != null) {					// request curve data and power readings

					// Each request carries an event instance that receives the reply, so the two
					// curve requests come back as CurveDataEvent and the power request as
					// PowerReadingEvent.
					activity.service.sendTextWithCallback(buildCommand(selectedCurve, 0, 1), new CurveDataEvent());
					activity.service.sendTextWithCallback(buildCommand(selectedCurve, 1, 1), new CurveDataEvent());
					activity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "b0%02x000000", 0x04)), new PowerReadingEvent());
				}
			}
		} 
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops all three handlers while paused; onResume registers again.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// CurveNavFragment.setActive can call onResume directly, and EventBus throws if the same
		// subscriber registers twice.
		if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

		title =  String.format(Locale.US,activity.getResources().getString(R.string.curve_N_Power), selectedCurve+1);
		// Only the active tab sets the title; the hidden curve tab also resumes with the index.
		if (((CurveNavFragment) getParentFragment()).enabled) activity.topLabel.setText(title);

		// Sends the requests right away instead of waiting for the next clock tick.
		if (getUserVisibleHint() &&
				getParentFragment().getUserVisibleHint() &&
				!getParentFragment().isHidden() &&
				!isHidden() &&
				isResumed()) {
			if (activity != null && activity.service != null) {					// request curve data and power readings
				activity.service.sendTextWithCallback(buildCommand(selectedCurve, 0, 1), new CurveDataEvent());
				activity.service.sendTextWithCallback(buildCommand(selectedCurve, 1, 1), new CurveDataEvent());
				activity.service.sendTextWithCallback(CommandEncoder.hexToBytes(String.format(Locale.US, "b0%02x000000", 0x04)), new PowerReadingEvent());
			}

			// Redraws the stored readings with a fixed 400 scale, clamped to 0..400 as the event
			// handler clamps, and label mode 4. The next PowerReadingEvent applies the 800 scale
			// where it is needed.
			for (int i = 0; i < 4; i++) {
				float current =  Math.round(currents[i]/10f)/10f;
				powerBars[i].setProgressLabel(Math.min(Math.max(currents[i], 0), 400) * 100 / 400, String.format(Locale.US, "%1.1fA", current) );
				labelViews[i].setLabelMode(4);
				float volts = voltages[i]/100f;
				voltageViews[i].setText(String.format(Locale.US, "%1.2fV", volts));
			}
			deactivateBars();
			// Brings the highlighted bar back in line with selectedCurve after the redraw.
			powerBars[selectedCurve].setActive(true);
		}

	}
}
