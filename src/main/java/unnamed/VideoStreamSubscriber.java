/*
 * Handles the result of the video-stream API call started by prepareVideoForPost, preparing the
 * fragment's player with the returned URL, the seek position, the surface and the play flag. A
 * null or empty URL becomes a NoContentException passed to onError, which logs it and puts the
 * player into the error state.
 */
package unnamed;

import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.SurfaceView;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.kit.exception.NoContentException;

import rx.Subscriber;

/**
 * Takes Object items; onNext treats each one as a VideoStream.
 */
final class VideoStreamSubscriber extends Subscriber<Object> {
        final SurfaceView surfaceView;
        final StreamSource.StreamOptions options;
        final StreamSource.StreamCallback callback;
        final Long seekTo;
        final Context context;
        final Integer postId;
        final boolean startPlaying;
        final VideoExoPlayerFragment fragment;

        VideoStreamSubscriber(VideoExoPlayerFragment fragment, Integer postId, Context context, Long seekTo,
                              SurfaceView surfaceView, boolean startPlaying) {
            this.fragment = fragment;
            this.postId = postId;
            this.context = context;
            this.seekTo = seekTo;
            // Callback and options are always null and are passed to prepare as such.
            callback = null;
            options = null;
            this.surfaceView = surfaceView;
            this.startPlaying = startPlaying;
        }

        @Override
        public void onNext(Object stream) {
            VideoStream playbackInfo = (VideoStream) stream;
            prepareFromStream(playbackInfo);
        }

        private void prepareFromStream(final VideoStream playbackInfo) {
            String videoStreamUrl = playbackInfo.url;

            // A non-empty URL is prepared; the empty case is reported as missing content rather
            // than passed to the player.
            if (videoStreamUrl != null && videoStreamUrl.length() != 0) {
                PlaybackSources.PlaybackSourceType protocol = PlayerInfo.detectSourceType
                        (videoStreamUrl);
                if (fragment.instanceLog.isDebugEnabled()) {
                    fragment.instanceLog.log("called, postId: " + postId + ", url: '" +
                            videoStreamUrl + "', protocol: '" + protocol + "', calling prepare()...");
                }
                // The player may have been released since the request, e.g. by onPause; the URL is
                // then dropped.
                if (fragment.mExoPlayerLocalPlayback != null) {
                    fragment.mExoPlayerLastUrl = videoStreamUrl;
                    fragment.mExoPlayerLocalPlayback.prepare(context, videoStreamUrl, true, protocol, seekTo, callback,
                            options, surfaceView.getHolder().getSurface(), startPlaying);
                }
            } else {
                onError(new NoContentException("call to " + "getVideoStream for artist " + fragment.getArtistId()
                        + " postId '" + postId + "' returned null url"));
            }
        }

        @Override
        public void onCompleted() {
            if (fragment.instanceLog.isDebugEnabled()) {
                fragment.instanceLog.log("called, postId: " + postId);
            }
        }

        @Override
        public void onError(Throwable t) {
            final Logger logger = fragment.instanceLog;
            logger.prepareReport();
            if (t instanceof NoContentException) {
                fragment.instanceLog.error(t);
            } else if (((SupaPassPlayerApplication) context).getInternetAvailabilityChecker().isConnected()) {
                fragment.instanceLog.prepareReport();
                fragment.instanceLog.error("getStreamUrlThenPrepare.onError(): " +
                        "postId: " + postId, t);
            }
            if (fragment.mExoPlayerLocalPlayback != null) {
                fragment.mExoPlayerLocalPlayback.setPlaybackState(PlaybackStateCompat.STATE_ERROR);
            }
        }

    }
