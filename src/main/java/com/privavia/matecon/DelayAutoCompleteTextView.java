/*
 * Delays an AutoCompleteTextView's filtering until typing pauses. The widget calls
 * performFiltering on each text change; it shows the loading indicator and reschedules a single
 * delayed message. The Handler then runs the real filter, and onFilterComplete hides the
 * indicator.
 */
package com.privavia.matecon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * An AutoCompleteTextView that filters only once typing has paused, showing a loading indicator
 * while it waits and filters.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;
    /**
     * Wait in milliseconds after the last keystroke. Example: keys at 0, 300 and 600 ms cancel the
     * first two messages, so filtering runs once, at 1350 ms.
     */
    private static final int AUTOCOMPLETE_DELAY = 750;

    private ProgressBar mLoadingIndicator;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The text may have become too short while waiting.
            if (!enoughToFilter()) {
                if (mLoadingIndicator != null)
                    mLoadingIndicator.setVisibility(View.GONE);
                return;
            }
            // Calls the parent's filter directly, bypassing this class's override, which would
            // only reschedule the message. arg1 carries the key code and obj the text.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (mLoadingIndicator != null)
            mLoadingIndicator.setVisibility(View.VISIBLE);
        // Each keystroke restarts the wait.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), AUTOCOMPLETE_DELAY);
    }

    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null)
            mLoadingIndicator.setVisibility(View.GONE);
        super.onFilterComplete(count);
    }
}
