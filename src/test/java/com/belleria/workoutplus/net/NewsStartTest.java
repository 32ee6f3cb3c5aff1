/*
 * Starts the app with the local servers and waits for the news fetch to post its notification. The
 * test then checks three places the news reaches: the More tab's label, the notification, and the
 * article files kept on external storage. Opening the notification goes through MainActivity and
 * must end with NewsActivity on top.
 */
package com.belleria.workoutplus.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belleria.host.Services;
import com.belleria.host.Start;
import com.belleria.workoutplus.MainActivity;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.setting.NewsActivity;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start fetches the news over FTP (GET_NEWS); More marks it new; the notification opens NewsActivity. */
@RunWith(RobolectricTestRunner.class)
public class NewsStartTest {

    @Test
    public void newsAtStartIsMarkedAndItsNotificationOpensTheArticles() throws Exception {
        Activity main = Net.start();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The loop polls the shadow notification manager for id 4. If it never appears, until
        // still returns after 20 s, and the later getNotification(4) fails on null.
        Net.until(20000, () -> shadowOf(manager).getNotification(4) != null);

        BottomNavigationViewEx nav = (BottomNavigationViewEx) main.findViewById(R.id.navigation);
        // Selecting More builds that tab's views, so the settle is needed before reading its text.
        nav.setSelectedItemId(R.id.navigation_more);
        Services.settle(300);
        String more = Net.texts(main.getWindow().getDecorView());
        // Net.texts joins each visible TextView's text with a '|', so this checks that the
        // new-news mark is the very next text after the news entry.
        assertTrue(more, more.contains(main.getString(R.string.setting_news) + "|" + main.getString(R.string.new_news)));

        Notification news = shadowOf(manager).getNotification(4);
        assertEquals(main.getString(R.string.new_news), shadowOf(news).getContentText().toString());
        // getSavedIntent reads the Intent wrapped in the PendingIntent without firing it.
        // Start.launch then runs it, so MainActivity itself must forward to the articles.
        Intent opened = shadowOf(news.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        Activity top = Start.launch(opened);

        assertTrue(top instanceof NewsActivity);
        String shown = Net.texts(top.getWindow().getDecorView());
        // Two articles are held; the third is missing on the server, which ends the list.
        assertTrue(shown, shown.contains("New indoor routes") && shown.contains("Firmware 1.2.0"));
        // each article is kept on the phone: its title, text and picture, the picture byte for byte
        File kept = main.getExternalFilesDir("News");
        assertTrue(new File(kept, "en/article_2/content.txt").isFile());
        // The fixture path is relative to the test's working directory. Whole-file byte equality
        // proves the picture was stored unchanged.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/news/WorkoutPlus/en/article_1/picture.jpg").toPath()),
                Files.readAllBytes(new File(kept, "en/article_1/picture.jpg").toPath()));
    }
}
