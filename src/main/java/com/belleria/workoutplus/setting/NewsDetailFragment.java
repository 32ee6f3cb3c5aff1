/*
 * Shows one news item from NewsActivity's list as a card drawn over the list. The host passes the
 * item's index in the arguments. After the view is inflated and its widgets are found, init reads
 * the item from the activity's shared mlist. It then fills in the title, formatted time, content
 * and picture, and sizes the card to the image once layout has run. The fragment must be attached
 * to a NewsActivity, and its instance is retained across configuration changes.
 */
package com.belleria.workoutplus.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.news.NewsData;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;

public class NewsDetailFragment extends Fragment {
    public final static String TAG = NewsDetailFragment.class.getSimpleName();

    private NewsActivity mActivity;
    private NewsData mNewsData;

    private CardView mCardView;
    private ImageView mivImg;
    private TextView mtvTitle;
    private TextView mtvText;
    private TextView mtvContent;

    public static NewsDetailFragment newInstance(Bundle args) {
        NewsDetailFragment fragment = new NewsDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host activity makes this cast throw ClassCastException; init relies on
        // mActivity to reach mlist.
        mActivity = (NewsActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findContentView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With the instance retained, fields such as mNewsData keep their values when the view is
        // rebuilt.
        setRetainInstance(true);
        setViewListener();
        init();
    }

    private void findContentView() {
        mCardView =(CardView)getView().findViewById(R.id.cardView);

        mivImg = (ImageView) getView().findViewById(R.id.ivImg);
        mtvTitle = (TextView) getView().findViewById(R.id.tvTitle);
        mtvText = (TextView) getView().findViewById(R.id.tvText);
        mtvContent = (TextView) getView().findViewById(R.id.tvContent);
    }

    private void setViewListener() {
        // setOnClickListener makes the root view clickable even with a null listener, so taps on
        // the detail are consumed instead of reaching the list underneath.
        getView().setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        uninit();
    }

    private void init() {

        try {
            Bundle bundle = getArguments();
            int position = bundle.getInt("position");
            // A missing argument bundle or an index past the end of mlist throws here. The
            // exception is only printed, and mNewsData keeps its earlier value (null on the first
            // run), so the return below skips filling the views.
            mNewsData = mActivity.mlist.get(position);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (mNewsData==null)return;

        mtvTitle.setText(mNewsData.title);
        mtvContent.setText(mNewsData.content);
        mtvText.setText(Utils.getDateTime("yyyy/MM/dd HH:mm", mNewsData.dateTimeMS));
        mivImg.setImageBitmap(mNewsData.picture);

        // set cardView layout
        mivImg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps the relayout caused by setLayoutParams from
                // calling it again.
                mivImg.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The cast requires the card's parent to be a LinearLayout.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mCardView.getLayoutParams();
                lp.height = mivImg.getHeight();
                mCardView.setLayoutParams(lp);
            }
        });

    }

    private void uninit() {

    }
}
