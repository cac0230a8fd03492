package com.dorvinex.common.notation;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.dorvinex.common.R;

/**
 * Bar with an undo button that hides itself five seconds after it was shown.
 */
public class UndoBar {

    private final Handler handler = new Handler();
    private final View view;
    private final UndoListener listener;
    private final TextView messageView;
    private final ViewPropertyAnimator animator;

    private CharSequence message;
    private Parcelable savedState;

    /**
     * The auto-hide fades the bar out rather than hiding it at once.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide(false);
        }
    };

    /**
     * The bar starts hidden, which calls listener.onHidden() during construction, so the listener
     * must be ready by then.
     */
    public UndoBar(final View parent, final UndoListener listener) {
        view = parent;
        animator = ViewPropertyAnimator.animate(view);
        this.listener = listener;
        messageView = (TextView) view.findViewById(R.id.undobar_message);
        final View undo = view.findViewById(R.id.undobar_button);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide(false) clears savedState only when the fade ends, so onUndo still receives
                // it; hide(true) here would pass null.
                hide(false);
                listener.onUndo(savedState);
            }
        });
        // Start hidden
        hide(true);
    }

    /**
     * Hides the undo bar and notifies the listener.
     *
     * @param immediate whether to hide the undo bar immediately
     */
    public void hide(final boolean immediate) {
        // Cancels any pending auto-hide so it cannot run again after this hide.
        handler.removeCallbacks(hideRunnable);
        if (immediate) {
            view.setVisibility(View.GONE);
            ViewHelper.setAlpha(view, 0);
            message = null;
            savedState = null;
        } else {
            animator.cancel();
            final int duration = view.getResources()
                    .getInteger(android.R.integer.config_shortAnimTime);
            animator.alpha(0).setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                    message = null;
                    savedState = null;
                }
            });
        }
        // Called on every hide, before any fade finishes and even when the bar is already hidden.
        listener.onHidden();
    }

    /**
     * Cancels any previous animations, replaces the text
     * and animates in the bar.
     *
     * @param immediate whether to immediately show the undo bar
     */
    @SuppressLint("NewApi")
    public void show(final boolean immediate, final CharSequence message, final Parcelable savedState) {
        this.savedState = savedState;
        this.message = message;
        messageView.setText(this.message);
        // A new show replaces the message and state and restarts the five-second timer.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 5 * 1000);

        view.setVisibility(View.VISIBLE);

        // Drops the fade-out listener before cancelling, so its end handler cannot set GONE after
        // this show.
        if (immediate) {
            animator.setListener(null).cancel();
            view.setAlpha(1);
        } else {
            animator.setListener(null).cancel();
            final int duration = view.getResources()
                    .getInteger(android.R.integer.config_shortAnimTime);
            animator.alpha(1)
                    .setDuration(duration)
                    .setListener(null);
        }
    }

    public interface UndoListener {
        void onUndo(Parcelable savedState);

        void onHidden();
    }
}
