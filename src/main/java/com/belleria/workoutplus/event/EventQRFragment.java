/*
 * Shows an event's numeric server code together with a QR image, both read from the fragment
 * arguments. newInstance stores the caller's bundle. onViewCreated looks up the two views, and
 * only afterwards does onActivityCreated run init to read ServerCode and qrcodeString and render
 * them. A missing or zero ServerCode leaves both views as inflated.
 */
package com.belleria.workoutplus.event;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;

public class EventQRFragment extends Fragment {

    public static final String TAG = EventQRFragment.class.getSimpleName();
    private ImageView mimgQRcode;
    private TextView mtvServerCode;

    private int mServerCode;
    private String mqrcodeString;

    public static EventQRFragment newInstance(Bundle arguments) {

        EventQRFragment fragment = new EventQRFragment();

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_event_qr, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findContentView();    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance is kept across configuration changes, so its fields survive while
        // the views are rebuilt.
        setRetainInstance(true);

        setViewListener();
        init();
    }

    private void findContentView() {


        mimgQRcode = (ImageView) getView().findViewById(R.id.imgQRcode);
        mtvServerCode = (TextView) getView().findViewById(R.id.tvServerCode);


    }

    private void setViewListener() {

        // Setting a listener, even a null one, makes the root view clickable, so taps on blank
        // areas are consumed here rather than passed to views behind it.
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

        Bundle bundle = getArguments();

        // qrcodeString is read only when ServerCode is present; otherwise both fields stay at
        // their defaults.
        if (bundle != null) {
            if (bundle.containsKey("ServerCode")) {

                mServerCode = bundle.getInt("ServerCode", 0);

                mqrcodeString = bundle.getString("qrcodeString", null);

            }
        }

        if (mServerCode == 0) {
            return;
        }

        mtvServerCode.setText( String.valueOf(mServerCode) );


        // The QR bitmap is requested at the pixel size of the qrcode_size dimension.
        int qrcode_size = getResources().getDimensionPixelSize(R.dimen.qrcode_size);


        Bitmap bitmap = Utils.createQRCode(  mqrcodeString,   qrcode_size);

        mimgQRcode.setImageBitmap(bitmap);
    }

    private void uninit() {

    }


}
