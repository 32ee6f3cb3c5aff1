package com.example.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belleria.stubs.server.LocalServers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** News logs in to the local FTP server (news-server.example via stubs/hosts) and fetches both seeded articles. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void downloadsBothArticlesAndReportsThemNew() throws Exception {
        LocalServers.start();
        final List<Object> result = new ArrayList<>();
        News news = new News(RuntimeEnvironment.getApplication(), ModuleType.WorkoutPlus);
        news.setNewsListener(new NewsListener() {
            @Override
            public void onResult(ArrayList<NewsData> list, boolean isNew) {
                result.add(list);
                result.add(isNew);
            }
        });
        news.start();
        for (long end = System.currentTimeMillis() + 20000; result.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        @SuppressWarnings("unchecked")
        List<NewsData> articles = (List<NewsData>) result.get(0);
        assertEquals(2, articles.size());
        assertEquals("New indoor routes", articles.get(0).title.trim());
        assertEquals("Firmware 1.2.0", articles.get(1).title.trim());
        assertTrue(articles.get(1).content.contains("firmware update"));
        assertTrue(articles.get(0).hasPicture());
        assertTrue(articles.get(0).dateTimeMS > 0);
        assertEquals(Boolean.TRUE, result.get(1));
        File local = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("News"), "en/article_2/content.txt");
        assertTrue(local.isFile());
    }
}
