/*
 * Splits the screen into two tabs, a curve navigation child and a port child, switched by two
 * bottom buttons. Both children are created in onCreate, added once to the content container when
 * the view is first built, and afterwards only shown or hidden, so each keeps its state. A button
 * press recolors the icons and texts. When the tab actually changes, it also swaps visibility and
 * tells each child through setActive which one is now in front.
 */
package app.index;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.channel.CurveNavFragment;
import app.ui.PortFragment;

import com.cylenor.voltbot.activity.MainActivity;

public class IndexFragment extends Fragment implements View.OnClickListener {

    private MainActivity mainActivity;
    private View rootView;
    /**
     * currentFragment tracks which child is shown; onClick compares against it to skip a swap to
     * the tab already in front.
     */
    CurveNavFragment curveFragment;
    PortFragment portFragment;
    Fragment currentFragment;
    Button curveButton;
    Button portButton;
    ImageView curveImage;
    ImageView portImage;
    TextView curveText;
    TextView portText;

    private void initViews() {
        curveButton = (Button) rootView.findViewById(com.cylenor.voltrobot.R.id.btn_curve);
        portButton = (Button) rootView.findViewById(com.cylenor.voltrobot.R.id.btn_port);
        curveImage = (ImageView) rootView.findViewById(com.cylenor.voltrobot.R.id.img_curve);
        portImage = (ImageView) rootView.findViewById(com.cylenor.voltrobot.R.id.img_port);
        curveText = (TextView) rootView.findViewById(com.cylenor.voltrobot.R.id.txt_curve);
        portText = (TextView) rootView.findViewById(com.cylenor.voltrobot.R.id.txt_port);

        curveImage.setBackgroundResource(com.cylenor.voltrobot.R.mipmap.activity_main_bottom_curve_icon_active);
        // Active tab text uses 0xFF2CAACE and inactive 0xFF2B71A1, the same colors onClick
        // applies.
        curveText.setTextColor(0xFF2CAACE);
        portText.setTextColor(0xFF2B71A1);

        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        // Both children go into the same container in one transaction with port hidden, so the
        // curve tab is the one visible at start.
        transaction.add(com.cylenor.voltrobot.R.id.content, portFragment).hide(portFragment).add(com.cylenor.voltrobot.R.id.content, curveFragment);
        currentFragment = curveFragment;
        transaction.commit();
    }

    private void bindListeners() {
        curveButton.setOnClickListener(this);
        portButton.setOnClickListener(this);
    }

    /**
     * Uses show and hide rather than replace, so neither child is removed or recreated on a
     * switch.
     */
    private void switchFragments(Fragment fragmentToShow, Fragment fragmentToHide) {
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.show(fragmentToShow).hide(fragmentToHide);
        transaction.commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // New children are made on every creation; they are only added to the container when
        // onCreateView first inflates the view.
        this.curveFragment = new CurveNavFragment();
        this.portFragment = new PortFragment();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated once; later calls return the same view, so the children are not added a second
        // time.
        if (rootView == null) {
            rootView = inflater.inflate(com.cylenor.voltrobot.R.layout.fragment_index, container, false);
            initViews();
            bindListeners();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.cylenor.voltrobot.R.id.btn_curve:
                curveImage.setBackgroundResource(com.cylenor.voltrobot.R.mipmap.activity_main_bottom_curve_icon_active);
                portImage.setBackgroundResource(com.cylenor.voltrobot.R.mipmap.activity_main_bottom_port_icon);
                curveText.setTextColor(0xFF2CAACE);
                portText.setTextColor(0xFF2B71A1);
                // Icons and colors are reapplied on every press, but the transaction and setActive
                // calls only run on an actual tab change.
                if (currentFragment != curveFragment) {
                    currentFragment = curveFragment;
                    switchFragments(curveFragment, portFragment);
                    // setActive runs right after commit, which schedules the transaction rather
                    // than running it immediately.
                    portFragment.setActive(false);
                    curveFragment.setActive(true);
                }
                break;

            case com.cylenor.voltrobot.R.id.btn_port:
                curveImage.setBackgroundResource(com.cylenor.voltrobot.R.mipmap.activity_main_bottom_curve_icon);
                portImage.setBackgroundResource(com.cylenor.voltrobot.R.mipmap.activity_main_bottom_port_icon_active);
                curveText.setTextColor(0xFF2B71A1);
                portText.setTextColor(0xFF2CAACE);
                if (currentFragment != portFragment) {
                    currentFragment = portFragment;
                    switchFragments(portFragment, curveFragment);
                    curveFragment.setActive(false);
                    portFragment.setActive(true);
                }
                break;
        }
    }
}
