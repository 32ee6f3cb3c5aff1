/*
 * Binds a list of news items to RecyclerView rows with a title, text and picture. Row clicks are
 * detected through ItemClickSupport, which is attached to the parent RecyclerView when a holder is
 * created. Clicks are reported by position to the optional NewsListener. Items without a picture
 * show a default news icon.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.news.NewsData;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.view.ItemClickSupport;

import java.util.List;

/**
 * News list view
 *
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsHolder> {

    public static final String TAG = NewsAdapter.class.getSimpleName();

    private Context context;
    private List<NewsData> mlist;
    private NewsListener mNewsListener = null;


    /**
     * Receives the position of a clicked news row.
     */
    public interface  NewsListener {
        void onSelected(int position);

    }

    public NewsAdapter(Context context,  List<NewsData> list) {

        super();
        this.context = context;
        this.mlist = list;

    }

    public void setNewsListener(NewsListener newsListener) {
        mNewsListener = newsListener;
    }

    @Override
    public NewsAdapter.NewsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);
        NewsHolder newsHolder = new NewsHolder(view);


        // The click handler is attached to the RecyclerView, not to the row view, and is set again
        // each time a holder is created. ItemClickSupport supplies the clicked position.
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo((RecyclerView) parent);
        itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Clicks are dropped while no listener is set.
                if (mNewsListener != null)
                    mNewsListener.onSelected(position);
            }
        });

        return newsHolder;

    }

    @Override
    public void onBindViewHolder(NewsHolder holder, int position) {
        NewsData newsData = getItem(position);
        holder.tvTitle.setText(newsData.title);
        holder.tvText.setText(newsData.content);
        // Both branches set the image, so a recycled row does not keep the previous item's
        // picture.
        if (newsData.hasPicture())
            holder.ivImg.setImageBitmap(newsData.picture);
        else
            holder.ivImg.setImageResource(R.drawable.icon_news_01);
    }

    @Override
    public int getItemCount() {
        return mlist.size();
    }

    public NewsData getItem(int position) {
        return mlist.get(position);
    }

    class NewsHolder extends RecyclerView.ViewHolder {
        /**
         * Views of one news row, looked up once when the holder is created.
         */
        TextView tvTitle,tvText;
        ImageView ivImg;

        public NewsHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvText = (TextView) itemView.findViewById(R.id.tvText);
            ivImg = (ImageView) itemView.findViewById(R.id.ivImg);
        }
    }

}
