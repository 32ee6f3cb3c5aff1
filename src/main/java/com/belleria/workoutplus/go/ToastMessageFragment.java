/*
 * Shows or hides a one-line challenge banner, choosing its text by comparing an int with
 * GoActivity.ChallengeStatus ordinals. newInstance puts the value in the arguments bundle,
 * onCreateView finds the TextView and applies it, and setMessage can be called again at any time
 * to change it.
 */
package com.belleria.workoutplus.go;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belleria.workoutplus.R;

/**
 * A banner over the map that tells a challenger whether they are ahead or behind. The action is a
 * GoActivity.ChallengeStatus ordinal; NONE hides the banner.
 */
public class ToastMessageFragment extends Fragment {
    public static final String TAG = ToastMessageFragment.class.getSimpleName();

    /**
     * Null until onCreateView has run, which is the case setMessage checks for.
     */
    private TextView mtvMessage;

    public static ToastMessageFragment newInstance(int action) {
        ToastMessageFragment fragment = new ToastMessageFragment();

        Bundle args = new Bundle();
        args.putInt("action", action);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_toast_message, container, false);
        mtvMessage = (TextView) view.findViewById(R.id.tvMessage);
        setMessage(getArguments().getInt("action"));
        return view;
    }

    public void setMessage(int action) {
        // Saved before the null check, so a value set while there is no view yet is applied when
        // onCreateView runs. This needs the arguments bundle that newInstance creates.
        getArguments().putInt("action", action);
        if (mtvMessage == null) return;

        if (action == GoActivity.ChallengeStatus.WIN.ordinal()) {
            mtvMessage.setText(R.string.toast_challenge_ahead);
            mtvMessage.setVisibility(View.VISIBLE);
        } else if (action == GoActivity.ChallengeStatus.LOSE.ordinal()) {
            mtvMessage.setText(R.string.toast_challenge_behind);
            mtvMessage.setVisibility(View.VISIBLE);
        } else {
            mtvMessage.setVisibility(View.GONE);
        }
    }
}
