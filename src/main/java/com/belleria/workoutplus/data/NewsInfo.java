/*
 * Pairs a news list with a flag saying whether it is new. setList copies the given entries into
 * the owned list, which getList returns directly, and it expects a non-null argument.
 */
package com.belleria.workoutplus.data;

import com.example.news.NewsData;

import java.util.ArrayList;

public class NewsInfo {
    private boolean isNew;
    private ArrayList<NewsData> newsDataList;

    public NewsInfo() {
        newsDataList = new ArrayList<>();
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setList(ArrayList<NewsData> list) {
        newsDataList.clear();
        newsDataList.addAll(list);
    }

    public ArrayList<NewsData> getList() {
        return newsDataList;
    }
}
