package com.belleria.workoutplus.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

/**
 * Watches the window of a view for the soft keyboard opening and closing. The keyboard counts as
 * open while it hides more than 15% of the screen height. On closing, the listeners get the
 * watched view, so they can read what was typed into it.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed(View view);
    }

    private final List<SoftKeyboardStateListener> mListeners = new LinkedList<>();
    private final View mView;
    private boolean mIsSoftKeyboardOpened = false;

    public SoftKeyboardStateHelper(View view) {
        mView = view;
        mView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = mView.getRootView().getHeight();
        int keyboardHeight = screenHeight - visible.bottom;

        if (!mIsSoftKeyboardOpened && keyboardHeight > screenHeight * 0.15) {
            mIsSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : mListeners) {
                listener.onSoftKeyboardOpened(keyboardHeight);
            }
        } else if (mIsSoftKeyboardOpened && keyboardHeight <= screenHeight * 0.15) {
            mIsSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : mListeners) {
                listener.onSoftKeyboardClosed(mView);
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.add(listener);
    }
}
