/*
 * Drives Channel 3's curve detail screen against a Unit. The channel-curve button opens a
 * ViewPager2 of four chart pages, one per time range, and each page polls b1 for its own range
 * while it is in view. Page views are found through the pager's inner RecyclerView, and chart
 * fields (values, timeIndex, pointCount) are read by reflection through getField. The test then
 * checks tap-to-expand, long-press copy, live updates after the set values change, the switch to a
 * larger voltage scale, and that leaving the screen removes every page.
 */
package com.cylenor.voltbot;

import static com.cylenor.voltbot.Unit.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.cylenor.voltbot.activity.MainActivity;
import com.cylenor.voltbot.util.CommandEncoder;
import com.cylenor.voltrobot.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The channel-curve button opens four time-range pages of charts; tap expands, long-press copies. */
@RunWith(RobolectricTestRunner.class)
public class CurveDetailTest {
    /**
     * Assigned inside the first wait, since the pager exists only once the detail screen is shown.
     */
    private ViewPager2 pager;

    @Test
    public void curveDetailShowsFourRangesExpandsAndCopies() throws Exception {
        try (Unit unit = new Unit("--on", "1,3")) {
            MainActivity activity = unit.startApp();
            // --on 1,3 switches Channel 3 on; its curve button is chosen before the channel-curve
            // button.
            click(activity, R.id.btn_curve_3);
            click(activity, R.id.btn_channel_curve);
            Unit.waitFor("the pager", 5000, () -> (pager = activity.findViewById(R.id.viewpager)) != null);
            // Waits until page 3 has a bound view holder that contains its power chart.
            Unit.waitFor("the pages", 5000, () -> page(3) != null && page(3).findViewById(R.id.cv_power) != null);
            assertEquals(4, pager.getAdapter().getItemCount());
            // The screen opens on index 1, the minutes page.
            assertEquals(1, pager.getCurrentItem());
            assertEquals("Channel 3, minutes", activity.topLabel.getText().toString());

            // Only the page in view polls, so each page gets its data once it is shown.
            int[] counts = {60, 60, 60, 144};
            String[] titles = {"Channel 3, seconds", "Channel 3, minutes", "Channel 3, hours", "Channel 3, days"};
            for (int t = 0; t < 4; t++) {
                pager.setCurrentItem(t);
                // Idling lets the page change settle and its timer run before the request is
                // awaited.
                RunMain.idle(1000);
                // The request starts 02 for Channel 3's index and 01, then the page index t as its
                // time range.
                unit.waitForLine("b1 0201" + String.format("%02x", t) + "00 .*");
                int page = t;
                Unit.waitFor("page " + t + "'s power", 10000, () -> chart(page, R.id.cv_power, "values") != null);
                float[] watts = new float[counts[t]];
                // Each point is 6.0 W, the 5.0 V and 1.2 A asserted below multiplied together.
                Arrays.fill(watts, 6.0f);
                assertArrayEquals(watts, chart(t, R.id.cv_power, "values"), 0.001f);
                assertEquals(5.0f, ((float[]) chart(t, R.id.cv_voltage, "values"))[0], 0.001f);
                assertEquals(1.2f, ((float[]) chart(t, R.id.cv_current, "values"))[0], 0.001f);
                // timeIndex equals the page position, so page t charts time range t.
                assertEquals(t, (int) chart(t, R.id.cv_current, "timeIndex"));
                assertEquals(counts[t], (int) chart(t, R.id.cv_current, "pointCount"));
                assertEquals(titles[t], activity.topLabel.getText().toString());
            }
            pager.setCurrentItem(1);
            RunMain.idle(1000);
            assertEquals("Channel 3, minutes", activity.topLabel.getText().toString());

            View page = page(1);
            page.findViewById(R.id.cv_current).performClick();
            // A tap on the current chart raises its row weight to 5.
            assertEquals(5f, ((LinearLayout.LayoutParams) page.findViewById(R.id.rtl_current).getLayoutParams()).weight, 0f);
            // The summaries fill in separately, so wait for both texts before reading them.
            Unit.waitFor("the summaries", 15000, () -> text(page, R.id.txt_energy).startsWith("Energy")
                    && text(page, R.id.txt_time).startsWith("Avg Voltage"));
            assertEquals("Avg Voltage: 5.00 V", text(page, R.id.txt_time));
            // Only digits and dots are kept, so the labels and units in the texts do not matter.
            assertEquals(20.0, Double.parseDouble(text(page, R.id.txt_capacity).replaceAll("[^0-9.]", "")), 0.01);
            assertEquals(360.0, Double.parseDouble(text(page, R.id.txt_energy).replaceAll("[^0-9.]", "")), 0.01);

            assertTrue(page.findViewById(R.id.cv_power).performLongClick());
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The copy is the minutes page's 60 power values, each written as 6.00 and a space,
            // then one newline.
            assertEquals(String.join("", Collections.nCopies(60, "6.00 ")) + "\n",
                    clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Copied Power data into ClipBoard", ShadowToast.getTextOfLatestToast());

            // Tapping another chart puts current's weight back to 1 and shows that chart's name in
            // txt_time.
            page.findViewById(R.id.cv_voltage).performClick();
            assertEquals("Voltage", text(page, R.id.txt_time));
            assertEquals(1f, ((LinearLayout.LayoutParams) page.findViewById(R.id.rtl_current).getLayoutParams()).weight, 0f);

            // Channel 3 set to 3.25 V / 0.75 A reads 0.30 A: the seconds page in view keeps
            // getting its voltage and current requests and shows the new samples.
            pager.setCurrentItem(0);
            RunMain.idle(1000);
            // Only lines logged after this mark are counted, so earlier pages' requests are left
            // out.
            int mark = unit.lines.size();
            // 45 01 is 325 (3.25 V) and 4b 00 is 75 (0.75 A), low byte first.
            activity.service.sendText(CommandEncoder.hexToBytes("41020245014b00"));
            Unit.waitFor("the new samples", 5000,
                    () -> Math.abs(last(chart(0, R.id.cv_voltage, "values")) - 3.25f) < 0.001f
                            && Math.abs(last(chart(0, R.id.cv_current, "values")) - 0.3f) < 0.001f);
            Unit.waitFor("the seconds page's requests", 5000,
                    () -> count(unit, mark, "b1 02000000 .*") >= 3 && count(unit, mark, "b1 02010000 .*") >= 3);

            // 40 V is past 90% of the largest voltage scale, so the chart takes that scale (up to 36V).
            activity.service.sendText(CommandEncoder.hexToBytes("410202a00f4b00"));
            Unit.waitFor("the 40 V samples", 5000, () -> Math.abs(last(chart(0, R.id.cv_voltage, "values")) - 40f) < 0.001f);
            View voltage = page(0).findViewById(R.id.cv_voltage);
            List<String> labels = new ArrayList<>();
            // A Canvas subclass records every drawText call, so the axis labels can be checked
            // without reading pixels.
            voltage.draw(new Canvas(Bitmap.createBitmap(voltage.getWidth(), voltage.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    labels.add(text);
                }
            });
            assertTrue("the 40 V scale's labels: " + labels, labels.contains("36V"));

            click(activity, R.id.btn_system);
            assertEquals("Curve 3 Power", activity.topLabel.getText().toString());
            // Leaving through the system button removes every pager fragment from the support
            // manager.
            assertEquals("pages left", 0, activity.getSupportFragmentManager().getFragments().size());
        }
    }

    /**
     * The pager's only child is its RecyclerView; returns null while that position has no bound
     * holder.
     */
    private View page(int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Reads a private chart field by reflection; throws if the page is not bound.
     */
    private <T> T chart(int position, int id, String field) {
        return getField(page(position).findViewById(id), field);
    }

    private static float last(float[] values) {
        return values[values.length - 1];
    }

    /**
     * Counts matches among lines from index from onward while holding the list's lock.
     */
    private static long count(Unit unit, int from, String regex) {
        synchronized (unit.lines) {
            return unit.lines.subList(from, unit.lines.size()).stream().filter(line -> line.matches(regex)).count();
        }
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
