/*
 * Drives the More tab through Screens: more() switches to that tab and taps a named row to open a
 * screen. One test edits the profile's FTP, max HR and unit, then checks the zones, all-time
 * totals, saved preferences and test-workout buttons. Another checks the about screen's version
 * and the terms and privacy links for several default locales. The third waits for the news
 * download to post its notification, then opens the news list and one article. text() adds a
 * newline to each TextView's text so several fields join into one string.
 */
package com.belleria.workoutplus.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.host.Services;
import com.belleria.workoutplus.LocalService;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.data.Plan;
import com.belleria.workoutplus.db.DataBaseUtils;
import com.belleria.workoutplus.history.Rides;
import com.belleria.workoutplus.my.Screens;
import com.belleria.workoutplus.training.ItemDetailActivity;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile, the about screen and the news screen, each opened from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAboutNewsTest {

    /**
     * Selects the More item through the bottom navigation view, runs 500 so the tab is shown, then
     * taps the list row whose text is row and returns the activity that opens.
     */
    private static Activity more(Screens app, String row) {
        ((BottomNavigationViewEx) app.top().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
        app.run(500);
        return app.tap((ListView) app.top().findViewById(R.id.list), row, false);
    }

    /** FTP and max HR with their zones, km/mi, the all-time totals, and the FTP and HR test workouts. */
    @Test
    public void profileEditsZonesUnitsTotalsAndTests() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Screens app = Screens.start();
        // Two rides, one 40 days ago and one today; 10 + 5 gives the 15:00 total and the count of
        // 2, so the older ride is included in the all-time totals.
        Rides.ride(Screens.day(-40, 7), 10, "4701", null, null);
        Rides.ride(Screens.day(0, 7), 5, "4702", null, null);
        Activity profile = more(app, context.getString(R.string.setting_profile));
        assertTrue(profile instanceof ProfileActivity);
        assertEquals(context.getString(R.string.UnLogin), ((TextView) profile.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("7.18km\n15:00\n2\n150 kcal\n", text(profile, R.id.tvStatisticsContext1) + text(profile, R.id.tvStatisticsContext2)
                + text(profile, R.id.tvStatisticsContext3) + text(profile, R.id.tvStatisticsContext4));
        // With no FTP set, the field shows 200.
        assertEquals("200", text(profile, R.id.etFTP).trim());
        // The zone bounds follow from FTP 200: zone 7 starts above 1.5 × 200 = 300, and zone 6
        // runs from 241 to 300 because 1.2 × 200 = 240.
        assertTrue(text(profile, R.id.tvFTPRank).startsWith("Zone7   >300\nZone6   241-300\n"));
        // Zone 5 starts above 171, which is 0.9 × 190, the stored max HR checked when the profile
        // closes.
        assertTrue(text(profile, R.id.tvHRRank).startsWith("Zone5   >171\n"));

        // the test workouts come from the catalogue, which is not downloaded yet
        profile.findViewById(R.id.imgbtnTestFTP).performClick();
        // Before the plan catalogue is downloaded, the FTP test button only shows a toast and the
        // profile stays on top.
        assertEquals(context.getString(R.string.data_importing), ShadowToast.getTextOfLatestToast());
        assertTrue(app.run(0) instanceof ProfileActivity);
        // Starts the catalogue download in the service and waits until plans 1012 and 1015 are
        // both in the database.
        context.startService(new Intent(context, LocalService.class).setAction("DOWNLOAD_ALL_PLAN"));
        app.await("the catalogue", () -> DataBaseUtils.queryDataFromId(context, 1012).size() + DataBaseUtils.queryDataFromId(context, 1015).size() == 2);
        Activity test = app.click(R.id.imgbtnTestHR);
        assertTrue(test instanceof ItemDetailActivity);
        // The HR test button opens plan 1015 and the FTP test button opens plan 1012, each passed
        // as the Plan extra.
        assertEquals(1015, ((Plan) test.getIntent().getSerializableExtra("Plan")).getId());
        app.back();
        test = app.click(R.id.imgbtnTestFTP);
        assertEquals(1012, ((Plan) test.getIntent().getSerializableExtra("Plan")).getId());
        app.back();

        EditText ftp = (EditText) profile.findViewById(R.id.etFTP);
        ftp.setText("250");
        // The editor action commits the new FTP and redraws the zones: 1.5 × 250 = 375 and 1.2 ×
        // 250 = 300, so zone 6 is 301-375.
        ftp.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(text(profile, R.id.tvFTPRank).startsWith("Zone7   >375\nZone6   301-375\n"));
        // max HR left empty: the stored one stays
        ((EditText) profile.findViewById(R.id.etHR)).setText("");

        profile.findViewById(R.id.layoutUnit).performClick();
        app.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(context.getString(R.string.unit_Miles), text(profile, R.id.tvUnitValue).trim());
        assertEquals("Miles", Utils.getUnitSwitchType(context));

        // Leaving the profile saves it: FTP becomes 250, while the emptied max HR field leaves 190
        // in place.
        Activity main = app.back();
        assertEquals(250, context.getSharedPreferences("Profile", 0).getInt("FTP", 0));
        assertEquals(190, context.getSharedPreferences("Profile", 0).getInt("HR", 0));
        // The More list shows the new FTP once the profile closes.
        assertTrue(Screens.texts(main.findViewById(R.id.list)).contains("FTP\n250\n"));
    }

    /** The version, and the terms and privacy pages for the phone's language. */
    @Test
    public void aboutShowsVersionAndOpensLocalPages() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Screens app = Screens.start();
        Activity about = more(app, context.getString(R.string.setting_about));
        // Cuts the last 11 characters from the title so that only the version text is compared.
        assertEquals(context.getString(R.string.version, "1.0.0.102 "), text(about, R.id.tv_title).substring(0, text(about, R.id.tv_title).length() - 11));
        // The default locale is saved and restored in finally, so the locale changes made here end
        // with this test.
        Locale locale = Locale.getDefault();
        try {
            about.findViewById(R.id.btnTermsOfService).performClick();
            // In the default test locale the terms link uses the gb path.
            assertEquals("https://www.vendor.example/gb/terms", shadowOf(context).getNextStartedActivity().getDataString());
            Locale.setDefault(Locale.GERMANY);
            about.findViewById(R.id.btnPrivacy).performClick();
            assertEquals("https://www.vendor.example/de/policy", shadowOf(context).getNextStartedActivity().getDataString());
            Locale.setDefault(Locale.TAIWAN);
            about.findViewById(R.id.btnTermsOfService).performClick();
            assertEquals("https://www.vendor.example/tw/terms", shadowOf(context).getNextStartedActivity().getDataString());
            // Chinese outside Taiwan has no page of its own
            Locale.setDefault(Locale.CHINA);
            about.findViewById(R.id.btnPrivacy).performClick();
            assertEquals("https://www.vendor.example/gb/policy", shadowOf(context).getNextStartedActivity().getDataString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** News: fetched over FTP at the start, announced, marked new in More, listed with their detail. */
    @Test
    public void newsDownloadedAtStartAreListedWithTheirDetail() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Screens app = Screens.start();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the news notification, id 4, which is posted once the start-up download has
        // finished; the article files are then on disk under News/en.
        app.await("the news", () -> shadowOf(notifications).getNotification(4) != null);
        assertTrue(new File(context.getExternalFilesDir("News"), "en/article_2/title.txt").exists());
        Notification notification = shadowOf(notifications).getNotification(4);
        // Tapping the notification starts an intent whose start_activity extra names NewsActivity.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewsActivity.class.getName(), tapped.getStringExtra("start_activity"));

        // The More row for news carries the new-news mark on a second line while unread news
        // exists.
        Activity news = more(app, context.getString(R.string.setting_news) + "\n" + context.getString(R.string.new_news));
        assertTrue(news instanceof NewsActivity);
        RecyclerView list = (RecyclerView) news.findViewById(R.id.recycler_view);
        String titles = Screens.texts(list);
        assertTrue(titles, titles.startsWith("New indoor routes\n"));
        assertTrue(titles, titles.contains("\nFirmware 1.2.0\n"));
        // Tapping the second row opens that article's detail fragment inside the same activity.
        app.click(list.getChildAt(1));
        NewsDetailFragment detail = (NewsDetailFragment) ((NewsActivity) news).getSupportFragmentManager().findFragmentByTag(NewsDetailFragment.TAG);
        assertEquals("Firmware 1.2.0", ((TextView) detail.getView().findViewById(R.id.tvTitle)).getText().toString().trim());
        assertTrue(((TextView) detail.getView().findViewById(R.id.tvContent)).getText().toString().startsWith("A trainer firmware update is out."));
        // The article's image has been decoded into a bitmap, not just given a placeholder.
        assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) detail.getView().findViewById(R.id.ivImg)).getDrawable()).getBitmap());
        // Back closes the article, not the list
        assertTrue(app.back() instanceof NewsActivity);
        // After back, the detail fragment has been removed from the activity.
        assertEquals(null, ((NewsActivity) news).getSupportFragmentManager().findFragmentByTag(NewsDetailFragment.TAG));
    }

    /**
     * Appends a newline so that several fields can be joined and compared as one string.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString() + "\n";
    }
}
