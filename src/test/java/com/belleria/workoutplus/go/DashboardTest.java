package com.belleria.workoutplus.go;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.MyLineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The ride's dashboards: the pager holds each dashboard page once, the value cells and live charts follow the
 * trainer's readings, and a long press opens DashboardSettingActivity, whose choice the dashboard shows from then on.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Rider r;

    @After
    public void tearDown() {
        if (r != null) r.quit();
    }

    /** Long-presses the item, picks the entry in the settings screen, goes back and rides on. */
    private void choose(int listId, int position, String entry) {
        AbsListView list = r.top().findViewById(listId);
        View item = list.getChildAt(position);
        list.getOnItemLongClickListener().onItemLongClick((AdapterView) list, item, position, list.getAdapter().getItemId(position));
        r.run(300);
        assertTrue(r.top() instanceof DashboardSettingActivity);
        r.tap(R.id.list, entry);
        r.top().onBackPressed();
        r.run(300);
        assertTrue(r.top() instanceof GoActivity);
    }

    /** Whether the live chart of the chart row holds at least the given number of readings. */
    private boolean charted(int position, int readings) {
        View row = ((AbsListView) r.top().findViewById(R.id.listView2)).getChildAt(position);
        MyLineChart chart = row.findViewById(R.id.chart);
        return chart.getData() != null && chart.getData().getDataSetCount() > 0 && line(position).getEntryCount() >= readings;
    }

    /** The live chart's line in the chart row. */
    private ILineDataSet line(int position) {
        View row = ((AbsListView) r.top().findViewById(R.id.listView2)).getChildAt(position);
        return ((MyLineChart) row.findViewById(R.id.chart)).getData().getDataSetByIndex(0);
    }

    @Test
    public void settingsChooseWhatDashboardsShow() throws Exception {
        r = Rider.start(true);
        r.tap(R.id.gridFunc, r.app.getString(R.string.title_FreeRide));
        r.countdown();
        assertTrue(r.rideUntil(20, new Rider.Condition() {
            @Override
            public boolean holds() {
                return charted(1, 3);
            }
        }));
        // one page: the free ride's dashboard, once
        ViewPager pager = r.top().findViewById(R.id.viewPager);
        assertEquals(1, pager.getChildCount());
        assertEquals(R.id.layoutDashboard2, pager.getChildAt(0).getId());
        final AbsListView grid = r.top().findViewById(R.id.gridView2);
        assertTrue(Rider.texts(grid.getChildAt(2)).startsWith(r.app.getString(R.string.cadence_Title) + " 90 "));
        final View charts = r.top().findViewById(R.id.listView2);
        assertTrue(Rider.texts(charts).contains(r.app.getString(R.string.power_Title)));
        ILineDataSet power = line(1);
        assertTrue(power.getEntryCount() >= 3);
        for (int i = 0; i < power.getEntryCount(); i++) assertEquals(80, power.getEntryForIndex(i).getY(), 0.5);

        choose(R.id.gridView2, 0, r.app.getString(R.string.kilocalorie_Title));
        assertTrue(r.rideUntil(10, new Rider.Condition() {
            @Override
            public boolean holds() {
                return Rider.texts(grid.getChildAt(0)).startsWith(r.app.getString(R.string.kilocalorie_Title));
            }
        }));

        choose(R.id.listView2, 0, r.app.getString(R.string.cadence_Title));
        assertTrue(r.rideUntil(10, new Rider.Condition() {
            @Override
            public boolean holds() {
                return Rider.texts(((AbsListView) charts).getChildAt(0)).startsWith(r.app.getString(R.string.cadence_Title))
                        && charted(0, 1) && Math.abs(line(0).getEntryForIndex(line(0).getEntryCount() - 1).getY() - 90) < 0.5;
            }
        }));
    }
}
