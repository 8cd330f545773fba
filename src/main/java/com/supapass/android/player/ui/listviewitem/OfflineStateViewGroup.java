/*
 * Shows a track row's offline state as one line of text inside a frame. The constructor adds the
 * text view and starts the frame hidden. Each setOfflineState call either hides the frame or sets
 * the status text and shows it.
 */
package com.supapass.android.player.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;

import unnamed.DownloadHelper;

/**
 * A track row's offline state: hidden when there is none, else the download status (with the
 * progress while downloading).
 */
public class OfflineStateViewGroup extends FrameLayout {

    private final TextView statusView;

    public OfflineStateViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        statusView = new TextView(context);
        addView(statusView);
        // Starts hidden, so a row shows nothing until a state with a status is set.
        setVisibility(GONE);
    }

    /** @param toi null clears the state */
    public void setOfflineState(DownloadHelper.TrackOfflineInfo toi) {
        if (toi == null || toi.getStatus() == null) {
            setVisibility(GONE);
            return;
        }
        switch (toi.getStatus()) {
            case DOWNLOADING:
                // Negative progress is shown as 0; for example, -5 gives 0 in the downloading
                // string.
                statusView.setText(getResources().getString(R.string.offline_state_downloading, Math.max(0, toi.getProgress())));
                break;
            case CACHED:
                statusView.setText(R.string.offline_state_cached);
                break;
            case ERRORED:
                statusView.setText(R.string.offline_state_errored);
                break;
            case REQUESTED_QUEUED:
                statusView.setText(R.string.offline_state_queued);
                break;
            case REQUESTED_DOWNLOADS_PAUSED:
                statusView.setText(R.string.offline_state_paused);
                break;
        }
        // Reached for every non-null status, so the frame is visible whenever a status is given.
        setVisibility(VISIBLE);
    }
}
