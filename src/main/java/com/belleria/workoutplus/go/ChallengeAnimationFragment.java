/*
 * Plays a one-shot race animation in which two rider images slide across the screen at different
 * speeds while each cycles through three bike frames. onCreateView reads a challenge-status
 * ordinal from the arguments, gives the 5000 ms duration to one image and 6500 ms to the other,
 * and starts both translate sets. A shared listener posts a frame-switching Runnable for each
 * image on a main-thread Handler when its set starts. When the first set ends, the listener
 * cancels both Runnables and removes this fragment. onDestroyView also cancels the Runnables, so
 * no frame update touches a view that is gone.
 */
package com.belleria.workoutplus.go;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.belleria.workoutplus.R;

public class ChallengeAnimationFragment extends Fragment {
    public static final String TAG = ChallengeAnimationFragment.class.getSimpleName();
    private static final long DurationMillis_WIN = 5000;
    /**
     * Slower duration. The 5000 ms set ends first and removes the fragment, so an image using this
     * value never reaches the end of its path.
     */
    private static final long DurationMillis_LOSE = 6500;

    private ImageView mimgP1;
    private ImageView mimgP2;
    private Animation manimationP1;
    private Animation manimationP2;
    /**
     * Both sets share this one listener, so onAnimationStart tells them apart by object identity
     * against manimationP1 and manimationP2.
     */
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animation == manimationP1) {
                mImageSwitcherHandler.post(mImageSwitcherRunnableP1);
            } else if (animation == manimationP2) {
                mImageSwitcherHandler.post(mImageSwitcherRunnableP2);
            }
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Whichever set ends first (the 5000 ms one) stops both frame loops; onDestroyView
            // also stops them if the view goes away before then.
            mImageSwitcherHandler.removeCallbacks(mImageSwitcherRunnableP1);
            mImageSwitcherHandler.removeCallbacks(mImageSwitcherRunnableP2);

            // commitAllowingStateLoss lets the removal go through even if the end callback arrives
            // after the activity has saved its state, where a plain commit would throw.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .remove(ChallengeAnimationFragment.this)

                    .commitAllowingStateLoss();
        }
        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    /**
     * The int is stored under "ChallengeStatus" and onCreateView compares it with
     * GoActivity.ChallengeStatus ordinals, so LOSE and WIN are the only values it acts on.
     */
    public static ChallengeAnimationFragment newInstance(int dashboard_setting_position) {
        ChallengeAnimationFragment fragment = new ChallengeAnimationFragment();

        Bundle args = new Bundle();
        args.putInt("ChallengeStatus", dashboard_setting_position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_challenge_animation, null, false);
        mimgP1 = (ImageView) view.findViewById(R.id.imgP1);
        mimgP2 = (ImageView) view.findViewById(R.id.imgP2);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Both sets travel the screen width plus two image widths. For example, a 1080 px screen
        // and a 120 px image give a toXDelta of 1320 px.
        int width = dm.widthPixels;
        float iamgeWidth = getResources().getDimension(R.dimen.width_slide_image);
        int ChallengeStatus = getArguments().getInt("ChallengeStatus");

        // On LOSE the second image gets the 5000 ms duration and so finishes first; WIN swaps the
        // two durations.
        if(ChallengeStatus == GoActivity.ChallengeStatus.LOSE.ordinal()) {

            manimationP1 = createAnimationSet(
                    DurationMillis_LOSE,
                    0,
                    iamgeWidth+width+iamgeWidth,
                    mimgP1.getTop(),
                    mimgP1.getTop(),
                    mAnimationListener);

            manimationP2 = createAnimationSet(
                    DurationMillis_WIN,
                    0,
                    iamgeWidth+width+iamgeWidth,
                    mimgP2.getTop(),
                    mimgP2.getTop(),
                    mAnimationListener);
        } else if (ChallengeStatus == GoActivity.ChallengeStatus.WIN.ordinal()){
            manimationP1 = createAnimationSet(
                    DurationMillis_WIN,
                    0,
                    iamgeWidth+width+iamgeWidth,
                    mimgP1.getTop(),
                    mimgP1.getTop(),
                    mAnimationListener);
            manimationP2 = createAnimationSet(
                    DurationMillis_LOSE,
                    0,
                    iamgeWidth+width+ iamgeWidth,
                    mimgP2.getTop(),
                    mimgP2.getTop(),
                    mAnimationListener);
        }
        // Once drawing begins, the listener's onAnimationStart posts each image's frame Runnable,
        // so the frame cycling and the slide start together.
        mimgP1.startAnimation(manimationP1);
        mimgP2.startAnimation(manimationP2);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes pending frame posts so neither Runnable calls setImageResource after the view is
        // destroyed, for example when the user leaves before 5000 ms.
        mImageSwitcherHandler.removeCallbacks(mImageSwitcherRunnableP1);
        mImageSwitcherHandler.removeCallbacks(mImageSwitcherRunnableP2);
        super.onDestroyView();
    }

    /**
     * Wraps one TranslateAnimation, played once over the given duration, in an AnimationSet that
     * carries the listener. Callbacks therefore receive the set object itself, which is what the
     * listener compares against the fields.
     */
    private AnimationSet createAnimationSet(long Duration,
                                            float fromXDelta,
                                            float toXDelta,
                                            float fromYDelta,
                                            float toYDelta,
                                            Animation.AnimationListener listener) {
        Animation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta,toYDelta);

        animation.setDuration(Duration);
        animation.setRepeatCount(0);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);
        animationSet.setAnimationListener(listener);

        return animationSet;
    }

    /**
     * Frame counters run 1, 2, 3 and wrap back to 1; they keep their position between Runnable
     * runs.
     */
    private int animationCounterP1 = 1;
    private int animationCounterP2 = 1;
    /**
     * A main-looper Handler, so frame changes run on the UI thread. Both Runnables are posted to
     * it, which lets removeCallbacks cancel each one by reference.
     */
    private Handler mImageSwitcherHandler = new Handler(Looper.getMainLooper());
    private Runnable mImageSwitcherRunnableP1 = new Runnable() {
        @Override
        public void run() {

            // Post-increment picks the current frame before advancing. At 3 the case shows frame
            // three, the counter becomes 4, 4 % 4 gives 0, and the check below resets it to 1.
            switch (animationCounterP1++) {
                case 1:
                    mimgP1.setImageResource(R.drawable.bike_man_1a);
                    break;
                case 2:
                    mimgP1.setImageResource(R.drawable.bike_man_2a);
                    break;
                case 3:
                    mimgP1.setImageResource(R.drawable.bike_man_3a);
                    break;
            }

            animationCounterP1 %= 4;
            if (animationCounterP1 == 0) {
                animationCounterP1 = 1;
            }

            // Shows a new frame every 200 ms, so one three-frame cycle takes 600 ms. This
            // continues until onAnimationEnd or onDestroyView removes the callback.
            mImageSwitcherHandler.postDelayed(this, 200);
        }
    };

    /**
     * Same three-frame, 200 ms cycle as the first Runnable, applied to the second image with the b
     * drawables and its own counter.
     */
    private Runnable mImageSwitcherRunnableP2 = new Runnable() {
        @Override
        public void run() {

            switch (animationCounterP2++) {
                case 1:
                    mimgP2.setImageResource(R.drawable.bike_man_1b);
                    break;
                case 2:
                    mimgP2.setImageResource(R.drawable.bike_man_2b);
                    break;
                case 3:
                    mimgP2.setImageResource(R.drawable.bike_man_3b);
                    break;
            }

            animationCounterP2 %= 4;
            if (animationCounterP2 == 0) {
                animationCounterP2 = 1;
            }

            mImageSwitcherHandler.postDelayed(this, 200);
        }
    };
}
