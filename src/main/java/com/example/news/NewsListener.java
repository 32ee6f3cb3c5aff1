/*
 * Receives loaded articles and whether downloaded content is newer than the stored time.
 */
package com.example.news;

import java.util.ArrayList;

public interface NewsListener
{
    void onResult( ArrayList< NewsData > clArticleList, boolean bIsNew );
}
