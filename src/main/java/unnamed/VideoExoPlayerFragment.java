/*
 * Plays one video through an ExoPlayerLocalPlayback held by a retained fragment, and moves its
 * picture between the fragment's inline layout and the activity's fullscreen layout. The playback
 * settings (post id, public URL, ratio, resume position, autoplay, cellular override, title,
 * duration) are kept in the fragment arguments, so loadArtist can rebuild the fields after
 * re-creation. setupVideoView binds the surface, frame and controller widget, and startPlayback
 * needs them. startPlayback then builds the player, its control wrapper and the PlaybackInfo the
 * widget shows, and prepares either a URL fetched through VideoStreamSubscriber or the public URL.
 * The anonymous PlaybackListener feeds player state, errors and video size back into that info
 * object and into the surface's keep-screen-on flag.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.video.DummySurface;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.SupaPassMediaControllerWidget;
import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fragment that plays a video with ExoPlayer, either inline or in the activity's fullscreen layout.
 */
public final class VideoExoPlayerFragment extends SupaPassPlayerBaseFragment implements
		FeedItemDetailFragment.FullscreenableVideo, SupaPassMediaControllerWidget.ControllerListener {
	
	
	/**
	 * The video's height-to-width ratio.
	 */
	private Float ratio;

    /**
     * Writes the id to both the field and the arguments, so after re-creation loadArtist reads it
     * back through getPostId.
     */
    public void setPostId(Integer postId) {
        mPostId = postId;
        setIntegerArgumentValue(ARG_POST_ID, postId);
    }

    /**
     * Reads from the arguments rather than mPostId; a null result makes startPlayback fall back to
     * the public URL.
     */
    private Integer getPostId() {
        return getIntegerArgument(ARG_POST_ID);
    }

    private static final String ARG_VIDEO_DURATION = "ARG_VIDEO_DURATION";
    /**
     * Position handed to the next startPlayback as its seek target; null starts without a seek.
     * saveResumePosition keeps it in step with the arguments.
     */
    private Long resumeAtPosition;

    /**
     * Sets an AspectRatioFrameLayout to the inverse of the given height-to-width value, because
     * that layout takes width over height. For example, 0.5625 becomes about 1.7778 (16:9). Any
     * other view is only logged. aspectRatio must not be null; setupVideoView checks this before
     * calling.
     */
    public static void setFrameLayoutAspect(View view, Logger logger, Float aspectRatio) {
		if (view instanceof AspectRatioFrameLayout) {
			if (logger.isDebugEnabled())
				logger.log("setting video_frame's AspectRatioFrameLayout aspectRatio to: " + aspectRatio);
			final AspectRatioFrameLayout frame = (AspectRatioFrameLayout) view;
	    	// The inversion turns the stored height-to-width value back into width over height,
	    	// e.g. 0.75 becomes about 1.3333 (4:3).
	    	final float requestedAspectRatio = 1f / aspectRatio;
			frame.setAspectRatio(requestedAspectRatio);
		} else {
			if (logger.isErrorEnabled())
				logger.error("setFrameLayoutAspect()", "cannot set video_frame ratio to " + aspectRatio + " because view is not an AspectRatioFrameLayout nor has PercentLayoutParams: " + view, new Throwable());
		}
	}
	
	/**
	 * Inner class, so it reads the outer fragment's current mExoPlayerLocalPlayback each time
	 * isBusy is asked rather than a copy taken at construction.
	 */
	public final class PlaybackInfo extends SupaPassMediaControllerWidget.DefaultMediaPlaybackInfo {
		PlaybackInfo(final PlaybackControl exoControl, String title, boolean isFullscreen) {
			super(exoControl, title, isFullscreen);
		}
		
		@Override
		public Boolean isBusy() {
			Boolean result = super.isBusy();
			// Only a null or false answer from the base is replaced; a true from the base is
			// returned unchanged. prepareVideoForPost sets the connecting state while the stream
			// URL is fetched, so the controller shows busy during that wait.
			if (result == null || Boolean.FALSE.equals(result)) {
				// still connecting counts as busy
				if (mExoPlayerLocalPlayback != null && mExoPlayerLocalPlayback.getPlaybackState() == PlaybackStateCompat.STATE_CONNECTING) {
					result = Boolean.TRUE;
				}
			}
			return result;
		}
	}
	
	// STATICS
	
	private static final String ARG_VIDEO_AUTOPLAY = "ARG_VIDEO_AUTOPLAY";

	private static final String ARG_POST_ID = "ARG_POST_ID";

	private static final String ARG_VIDEO_RATIO = "ARG_VIDEO_RATIO";
	
	private static final String ARG_VIDEO_RESUME_POSITION = "ARG_VIDEO_RESUME_POSITION";

	private static final String ARG_FORCE_PLAYBACK_ON_CELLULAR_DATA = "ARG_FORCE_PLAYBACK_ON_CELLULAR_DATA";

    private static final String ARG_VIDEO_TITLE = "ARG_VIDEO_TITLE";

	private static final String ARG_VIDEO_PUBLIC_URL = "ARG_VIDEO_PUBLIC_URL";

	/**
	 * Class-wide logger, used by the static helpers and by callbacks that may act on another
	 * instance found through findVideoFragment3.
	 */
	protected static Logger sLog = new Logger(VideoExoPlayerFragment.class.getSimpleName());

	/**
	 * Separate logger for every keep-screen-on change, so those calls can be traced on their own.
	 */
	protected static Logger screenOnLog = new Logger("screenOn.trace");

    /**
     * Adds nine keys to the inherited argumentKeys list: the eight ARG_ constants plus
     * "artist_id".
     */
    public VideoExoPlayerFragment() {
		super();
		argumentKeys.add(ARG_VIDEO_AUTOPLAY);
		argumentKeys.add("artist_id");
		argumentKeys.add(ARG_POST_ID);
		argumentKeys.add(ARG_VIDEO_RATIO);
		argumentKeys.add(ARG_VIDEO_RESUME_POSITION);
		argumentKeys.add(ARG_VIDEO_DURATION);
		argumentKeys.add(ARG_FORCE_PLAYBACK_ON_CELLULAR_DATA);
		argumentKeys.add(ARG_VIDEO_TITLE);
		argumentKeys.add(ARG_VIDEO_PUBLIC_URL);
	}

	
    /**
     * Per-instance logger; VideoStreamSubscriber also logs through it.
     */
    protected Logger instanceLog = new Logger(this);

	/**
	 * Package-visible so VideoStreamSubscriber can prepare it once the stream URL arrives. It is
	 * null between releasePlayer and the next startPlayback, and every user checks for that.
	 */
	ExoPlayerLocalPlayback mExoPlayerLocalPlayback;
    private final boolean fullscreenDefault = false;
	private SurfaceView mSurfaceView;
	/**
	 * Loaded from the arguments in loadArtist. onResume consumes it once, in the field and the
	 * argument. onPause sets the argument again while the player is set to play.
	 */
	private boolean mAutoPlay;
	private Integer mPostId;
	/**
	 * Last URL passed to prepare. startPlayback compares it with the player's prepared URL to
	 * avoid restarting a load of the same URL that is still buffering or connecting.
	 */
	String mExoPlayerLastUrl = null;
	/**
	 * Loaded from the arguments and set by forcePlaybackOnCellular; while true,
	 * checkStreamingAllowed turns a cellular refusal into OK.
	 */
	private boolean mUserHasForcedPlaybackOnCellularData = false;
	
	/**
	 * The outermost container of the fragment.
	 */
	private ViewGroup mFragmentContentView;

	/**
	 * The root of the video view currently in use. In fullscreen it lives in the activity's fullscreen layout.
	 */
	private ViewGroup mVideoRootView;

	/**
	 * Frame whose aspect ratio follows the video; rebound by setupVideoView and cleared in
	 * onDestroyView.
	 */
	private AspectRatioFrameLayout mVideoFrame;

	/**
	 * Present while a player exists. startPlayback creates and registers it; releasePlayer and
	 * onDestroy unregister and clear it.
	 */
	private AudioCapabilitiesReceiver mAudioCapabilitiesReceiver;
	
	/**
	 * Transport controls found under the current video root; null after onDestroyView until
	 * setupVideoView runs again.
	 */
	private SupaPassMediaControllerWidget mediaControllerWidget;
	
	/**
	 * Set in onDestroyView when the views go away during a configuration change with a player and
	 * surface attached. setupVideoView reads it to defer the surface switch and then clears it.
	 */
	private boolean mWasPlayingBeforeOrientationChange = false;
	
	private int mOrientationState = Configuration.ORIENTATION_UNDEFINED;
	
	/**
	 * Indicates whether or not the video is being shown fullscreen
	 */
	private boolean mIsFullscreen = fullscreenDefault;
	
	/**
	 * State object shared with the controller widget. It outlives player re-creation:
	 * startPlayback and onPlayerInstanceChanged swap its playback control, and onPlayerReleased
	 * clears it.
	 */
	private SupaPassMediaControllerWidget.MediaPlaybackInfo mMediaPlaybackInfo;

	private FeedItemViewModel feedItemViewModel;
	
	/**
	 * Wraps the current SimpleExoPlayer. It is replaced in onPlayerInstanceChanged and cleared in
	 * onPlayerReleased, so it never points at a released player for long.
	 */
	private ExoPlayerControl mExoPlayerControl;

	/**
	 * Weak so the fragment doesn't keep a listener alive; a collected listener is skipped in
	 * onVideoSizeChanged.
	 */
	private WeakReference<FloatCallback> mAspectRatioListenerRef;

	/**
	 * Implementation of {@link PlaybackSources.PlaybackListener} for receiving notifications of the player state
	 * changes.
	 */
	private final PlaybackSources.PlaybackListener mExoPlayerLocalPlaybackCallback = new PlaybackSources.PlaybackListener() {

		@Override
		public boolean onPlaybackCompleted() {
			if (mMediaPlaybackInfo != null) {
				mMediaPlaybackInfo.onPlaybackEnded();
			}
			if (screenOnLog.isDebugEnabled()) {
				screenOnLog.log("Video over so calling setKeepScreenOn(false) on mSurfaceView");
			}
			mSurfaceView.setKeepScreenOn(false);
            return false;
		}

		@Override
		public void onPlaybackStateChanged(int state) {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("called with playbackState: " + state + " (" + PlayerInfo.getPlaybackStateNames() +
                        "), mMediaPlaybackInfo.isMediaLoaded(): " + mMediaPlaybackInfo.isMediaLoaded());
			if (mExoPlayerLocalPlayback != null) {
				if (instanceLog.isDebugEnabled())
					instanceLog.log("mExoPlayerLocalPlayback.getPlaybackState(): " + mExoPlayerLocalPlayback.getPlaybackState() + " (" + PlayerInfo.getExoPlayerStateNames() + ")");
			} else {
				if (instanceLog.isDebugEnabled())
					instanceLog.log("mExoPlayerLocalPlayback is null");
			}
			// A playing or paused report that arrives while the info still says the media is not
			// loaded goes to onMediaNotLoaded instead of a state update. Every other combination
			// goes to setPlaybackState.
			if ((state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED)
                    && mMediaPlaybackInfo != null && !mMediaPlaybackInfo.isMediaLoaded()) {
                if (instanceLog.isDebugEnabled()) {
                    instanceLog.log("playing or paused before the media is loaded");
                }
                mMediaPlaybackInfo.onMediaNotLoaded();
            } else {
                mMediaPlaybackInfo.setPlaybackState(state);
            }
			if (mSurfaceView != null) {
				// Keeps the screen awake for playing, buffering and connecting, all of which are
				// still heading towards visible video; any other state, such as paused, stopped or
				// error, lets it turn off.
				if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING ||
                        state == PlaybackStateCompat.STATE_CONNECTING) {
					if (screenOnLog.isDebugEnabled()) {
						screenOnLog.log("Video playing, calling setKeepScreenOn(true)");
					}
					mSurfaceView.setKeepScreenOn(true);
				} else {
					if (screenOnLog.isDebugEnabled()) {
						screenOnLog.log("Video not playing, calling setKeepScreenOn(false)");
					}
					mSurfaceView.setKeepScreenOn(false);
				}
			}
		}

		@Override
		public void onError(String error) {
            // The message is wrapped in an ExoPlaybackException only so the logger gets a
            // throwable with a stack trace.
            String errorMsg = "onError() called with '" + error + "', VideoExoPlayerFragment postId: '" +
                        mPostId + "', mMediaPlaybackInfo: " + mMediaPlaybackInfo;
            if (instanceLog.isErrorEnabled()) {
                instanceLog.error("mExoPlayerLocalPlaybackCallback.onError(s)", errorMsg, ExoPlaybackException.createForRemote(errorMsg));
            }
            // Saves the current position as the resume point, so a later play request with no
            // start position continues from there.
            saveResumePosition(mMediaPlaybackInfo.getSeekPosition());
            if (mMediaPlaybackInfo != null) {
                // A null message leaves the controller without a specific error text, unlike the
                // two-argument onError, which picks a string resource.
                mMediaPlaybackInfo.onPlaybackError((String) null);
            }
			if (screenOnLog.isDebugEnabled()) {
				screenOnLog.log("onError() called, calling setKeepScreenOn(false)");
			}
			mSurfaceView.setKeepScreenOn(false);
		}

		@Override
		public void onError(String s, Throwable t) {
			if (instanceLog.isErrorEnabled()) {
                instanceLog.error("mExoPlayerLocalPlaybackCallback.onError(s, t)", s +
                        ", VideoExoPlayerFragment mPostId: '" + mPostId + "', mMediaPlaybackInfo: " + mMediaPlaybackInfo +
                        ", mExoPlayerPrepareLastCalledWithUrl: '" + mExoPlayerLastUrl + "'",
                        t);
            }
            if (mMediaPlaybackInfo != null) {
                String errorMsg = null;
                // Default used when no more specific case below matches.
                Integer errorMsgId = R.string.video_streaming_error_other;
                DownloadHelper.DownloadDisallowedReason l_DownloadDisallowedReason
                        = checkStreamingAllowed(getPlayerApplication(), mUserHasForcedPlaybackOnCellularData);
                if (l_DownloadDisallowedReason == DownloadHelper.DownloadDisallowedReason.OK) {
                    // InvalidResponseCodeException is a subclass of HttpDataSourceException, so it
                    // has to be tested first or every bad status code would fall into the timeout
                    // branch.
                    if (t instanceof HttpDataSource.InvalidResponseCodeException) {
                        int responseCode = ((HttpDataSource.InvalidResponseCodeException) t).responseCode;
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                                errorMsgId = R.string.video_streaming_error_http_500;
                                break;
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                errorMsgId = R.string.video_streaming_error_http_401;
                                break;
                            case HttpURLConnection.HTTP_FORBIDDEN:
                                errorMsgId = R.string.video_streaming_error_http_403;
                                break;
                            case HttpURLConnection.HTTP_NOT_FOUND:
                                errorMsgId = R.string.video_streaming_error_http_404;
                                break;
                            default:
                                errorMsgId = R.string.video_streaming_error_http_other;
                                break;
                        }
                    } else if (t instanceof HttpDataSource.HttpDataSourceException) {
                        // a timeout arrives wrapped in an HttpDataSourceException
                        Throwable cause = t.getCause();
                        if (cause != null && cause instanceof SocketTimeoutException) {
                            errorMsgId = R.string.video_streaming_error_timeout;
                        }
                    }
                } else {
                    // getErrorMessageResId gives null for reasons without a string, leaving
                    // errorMsg null below.
                    errorMsgId = getErrorMessageResId(l_DownloadDisallowedReason);
                }
                if (errorMsgId != null) {
                    errorMsg = getString(errorMsgId);
                }
                // Saved before the error is reported, so a retry from the controller, which passes
                // a null start, resumes at this position.
                saveResumePosition(mMediaPlaybackInfo.getSeekPosition());
                if (instanceLog.isDebugEnabled()) {
                    instanceLog.log("set resumeAtPosition to: '" + resumeAtPosition +
                            "'. Calling mMediaPlaybackInfo.onPlaybackError('" + errorMsg + "')...");
                }
                mMediaPlaybackInfo.onPlaybackError(errorMsg);
            }
			if (screenOnLog.isDebugEnabled()) {
				screenOnLog.log("onError() called, calling setKeepScreenOn(false)");
			}
			mSurfaceView.setKeepScreenOn(false);
		}

		@Override
		public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
			AspectRatioFrameLayout viewToResize = mVideoFrame;
			
			if (instanceLog.isDebugEnabled())
				instanceLog.log("called, new width: " + width + ", height: " + height + ", pixelWidthHeightRatio: " + pixelWidthHeightRatio + ", viewToResize: " + viewToResize);
			
			float ratio_widthToHeight = 1; // default value
			if (height == 0) {
				if (instanceLog.isErrorEnabled())
					instanceLog.error("mExoPlayerLocalPlaybackCallback.onVideoSizeChanged()", "called with a zero: new width: " + width + ", height: " + height + ", pixelWidthHeightRatio: " + pixelWidthHeightRatio, new Throwable());
			} else {
				// The pixel ratio corrects for non-square pixels; e.g. 720x576 with a ratio of
				// 1.4222 gives 1024/576, about 1.7778, the same 16:9 frame.
				float videoAspectRatio = (width * pixelWidthHeightRatio) / height;
				ratio_widthToHeight = 1 / videoAspectRatio;
			}
			
			// No frame exists between onDestroyView and the next setupVideoView; the ratio is
			// still saved below.
			if (viewToResize != null) {
				if (instanceLog.isDebugEnabled())
					instanceLog.log("calling setFrameLayoutAspect(view: " + viewToResize + ", ratio: " + ratio_widthToHeight + ")...");
				setFrameLayoutAspect(viewToResize, instanceLog, ratio_widthToHeight);
			}
			
			// Also stored in the arguments, so a recreated view gets the frame ratio back through
			// loadArtist and setupVideoView.
			VideoExoPlayerFragment.this.setRatio(ratio_widthToHeight);

			if (instanceLog.isDebugEnabled())
				instanceLog.log("if AspectRatioListener is set will call it with ratio: " + ratio_widthToHeight + "... (mAspectRatioListenerWR: " + mAspectRatioListenerRef + ")");
			if (mAspectRatioListenerRef != null) {
				FloatCallback aspectRatioListener = mAspectRatioListenerRef.get();
				if (aspectRatioListener != null) {
					aspectRatioListener.onFloatChanged(ratio_widthToHeight);
				}
			}
		}

		@Override
		public void onPlayerReleased() {
			if (instanceLog.isDebugEnabled()) {
				instanceLog.log("Callback: called, dumping: ", new Throwable());
			}
			if (mExoPlayerControl != null) {
                mExoPlayerControl = null;
			}
			if (mMediaPlaybackInfo != null) {
                mMediaPlaybackInfo.onPlayerReleased();
                ((SupaPassMediaControllerWidget.DefaultMediaPlaybackInfo) mMediaPlaybackInfo).setPlaybackControl(null);
            }
		}

        @Override
        public void onPlayerInstanceChanged(SimpleExoPlayer exoPlayer) {
            // the parameter may differ from getExoPlayer(), so the latest instance is the one used
            SimpleExoPlayer exoPlayerToUse;
            final SimpleExoPlayer latestExoPlayer = mExoPlayerLocalPlayback.getExoPlayer();
            if (instanceLog.isDebugEnabled())
                instanceLog.log("mExoPlayerLocalPlayback.getExoPlayer() returned: " + latestExoPlayer);
            if (exoPlayer != latestExoPlayer) {
                if (instanceLog.isErrorEnabled())
                    instanceLog.error("mExoPlayerLocalPlaybackCallback.onPlayerInstanceChanged()", "exoPlayer mismatch - " +
                            "paramExoPlayer: " + exoPlayer + ",  mExoPlayerLocalPlayback.getExoPlayer(): " + mExoPlayerLocalPlayback.getExoPlayer());
                exoPlayerToUse = latestExoPlayer;
            } else {
                exoPlayerToUse = exoPlayer;
            }
            // A null player leaves both the field and the info without a control until the next
            // instance arrives.
            if (exoPlayerToUse != null) {
                if (instanceLog.isDebugEnabled())
                    instanceLog.log("setting mExoPlayerControl to new ExoPlayerControl with exoPlayer from mExoPlayerLocalPlayback.getExoPlayer(): " + exoPlayerToUse);
                mExoPlayerControl = new ExoPlayerControl(exoPlayerToUse);
            } else {
                if (instanceLog.isDebugEnabled())
                    instanceLog.log("setting mExoPlayerControl to null");
                mExoPlayerControl = null;
            }
            // Points the existing info at the new control, so the widget keeps its state while
            // driving the new player.
            if (mMediaPlaybackInfo != null) {
                ((SupaPassMediaControllerWidget.DefaultMediaPlaybackInfo) mMediaPlaybackInfo).setPlaybackControl(mExoPlayerControl);
            }
        }
    };
	
	@Override
	public void onAttach(final Context activityContext) {
		if (instanceLog.isVerboseEnabled())
			instanceLog.log("called. mIsFullscreen: " + mIsFullscreen);
        super.onAttach(activityContext);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (instanceLog.isVerboseEnabled())
			instanceLog.log("called. mIsFullscreen: " + mIsFullscreen);
        super.onCreate(savedInstanceState);

		// Keeps this instance, with its player, control and info, across activity re-creation;
		// only the views are rebuilt. onPause and onDestroyView both test isChangingConfigurations
		// so that the player survives that case.
		setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (instanceLog.isDebugEnabled())
			instanceLog.log("called. mIsFullscreen: " + mIsFullscreen + ", getArgumentDuration(): " + getVideoDuration() + ". calling super('" + super.getClass().getSimpleName() + "').onCreateView()...");
		super.onCreateView(inflater, container, savedInstanceState);
		if (instanceLog.isDebugEnabled())
			instanceLog.log("super('" + super.getClass().getSimpleName() + "').onCreateView() returned.");
		
		// The inline layout is inflated every time, since it is what the fragment returns even
		// when the video is shown fullscreen.
		mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.fragment_video_player, container, false);
		
		// Looked up on each view creation because the hosting activity may be a new instance; the
		// activity layout must contain this container.
		final ViewGroup fullscreenControlsLayoutContainer = (ViewGroup)getActivity().findViewById(R.id.activity_fullscreen_video_layout_container);
		ViewGroup vrw_temp = mFragmentContentView;
		// In fullscreen the video views are bound to the activity's fullscreen layout, which gets
		// the player layout inflated into it only when empty; otherwise the inline views are used.
		if (mIsFullscreen) {
			vrw_temp = (ViewGroup) getActivity().findViewById(R.id.activity_fullscreen_video_layout);
			if (vrw_temp.getChildCount() == 0) {
				// has no fragment inserted, so inflate a new one
				vrw_temp = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_video_player,
                        (ViewGroup) fullscreenControlsLayoutContainer.findViewById(R.id.activity_fullscreen_video_layout));
			} else {
				if (instanceLog.isDebugEnabled())
					instanceLog.log("vrw_temp inflated already");
			}
		}
		final ViewGroup vrw = vrw_temp;
		
		// Only the layout in use is shown: the fullscreen container while fullscreen, and the
		// inline surface otherwise.
		fullscreenControlsLayoutContainer.setVisibility(mIsFullscreen ? View.VISIBLE : View.INVISIBLE);
		mFragmentContentView.findViewById(R.id.surface_view).setVisibility(mIsFullscreen ? View.GONE : View.VISIBLE);

		// changeSurface is true so a player kept over a configuration change is moved onto the new
		// surface.
		setupVideoView(vrw, true);
		
		return mFragmentContentView;
	}
	
	@Override
	protected void loadArtist() {
		super.loadArtist();

		mAutoPlay = getBooleanArgument(ARG_VIDEO_AUTOPLAY);
		mPostId = getPostId();

		String ratioStr = getStringArgument(ARG_VIDEO_RATIO);
		if (ratioStr != null && !ratioStr.isEmpty()) {
			ratio = Float.parseFloat(ratioStr);
		} else {
			ratio = null;
		}
		
		// Null when no position was ever saved, which makes startPlayback prepare without a seek.
		resumeAtPosition = getLongArgument(ARG_VIDEO_RESUME_POSITION);
		
		mUserHasForcedPlaybackOnCellularData = getBooleanArgument(ARG_FORCE_PLAYBACK_ON_CELLULAR_DATA);
		
		if (instanceLog.isDebugEnabled())
			instanceLog.log("done - autoPlay: " + mAutoPlay + ", mRatio: " + ratio + ", mResumeAtPosition: " + resumeAtPosition + ", mUserHasForcedPlaybackOnCellularData: " + mUserHasForcedPlaybackOnCellularData);
	}

	/**
	 * Call back for when the user touches the surface - will toggle
	 * controls' visibility
	 */
	private void toggleControls() {
		if (mediaControllerWidget != null) {
			if (mediaControllerWidget.isShowing()) {
				hideControls();
			} else {
				showControls();
			}
		}
	}

	/**
	 * Public so the system UI listener can show the controls of the instance it finds through
	 * findVideoFragment3.
	 */
	public void showControls() {
		if (mediaControllerWidget != null) {
			mediaControllerWidget.show();
		}
	}

	private void hideControls() {
		mediaControllerWidget.hide();
	}

	/**
	 * Starts playback with the {@link ExoPlayerLocalPlayback}, creating it if needed. If the same url is
	 * already loaded, just continues; otherwise prepares it again.
	 *
	 * @param context Application's context
	 * @param seekTo position to resume at, may be null
     * @param startPlaying whether playback starts once prepared
     */
	private void startPlayback(final Context context, final Long seekTo, boolean startPlaying) {
		if (instanceLog.isDebugEnabled()) {
			instanceLog.log("called. mExoPlayerLocalPlayback: " + mExoPlayerLocalPlayback + ", mMediaPlaybackInfo: " + mMediaPlaybackInfo + ", mExoPlayerControl: " + mExoPlayerControl + ", mSurfaceView: " + mSurfaceView);
		}
		if (instanceLog.isDebugEnabled())
			instanceLog.log("mAudioCapabilitiesReceiver already: " + mAudioCapabilitiesReceiver);
		// Created with each player. releasePlayer and onDestroy clear it.
		if (mAudioCapabilitiesReceiver == null) {
			mAudioCapabilitiesReceiver = new AudioCapabilitiesReceiver(getContext().getApplicationContext(), new AudioCapabilitiesReceiver.Listener() {
				@Override
				public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
					// Nothing to rebuild when no player exists.
					if (mExoPlayerLocalPlayback == null) {
						return;
					}
					// Position, play state and backgrounded flag are read before releasePlayer,
					// because the player is gone afterwards.
					boolean wasBackgrounded = mExoPlayerLocalPlayback.isBackgrounded();
					boolean wasPlaying = mExoPlayerLocalPlayback.isPlayWhenReady();
					saveResumePosition((long) mExoPlayerLocalPlayback.getCurrentPosition());
					// releasePlayer also unregisters this receiver; the startPlayback call below
					// registers a new one.
					releasePlayer();
					// a new player for the new audio output, where the old one was
					startPlayback(getContext().getApplicationContext(), resumeAtPosition, wasPlaying);
					// Applied after startPlayback because that call creates the new player this
					// flag goes to.
					mExoPlayerLocalPlayback.setBackgrounded(wasBackgrounded);
				}
			});
			mAudioCapabilitiesReceiver.register();
		}
		// A player kept from earlier, e.g. across a configuration change, is reused with its
		// listener already set.
		if (mExoPlayerLocalPlayback == null) {
			final SupaPassPlayerApplication application = SupaPassPlayerApplication.getInstance();
			mExoPlayerLocalPlayback = new ExoPlayerLocalPlayback(context, application.getPlayerConfiguration());
			mExoPlayerLocalPlayback.setPlaybackListener(mExoPlayerLocalPlaybackCallback);
		} else {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("mExoPlayerLocalPlayback already set: " + mExoPlayerLocalPlayback);
		}

		// The player inside ExoPlayerLocalPlayback may not exist yet; the control then stays null
		// and onPlayerInstanceChanged installs it later.
		if (mExoPlayerControl == null) {
			final SimpleExoPlayer player = mExoPlayerLocalPlayback.getExoPlayer();
			if (player != null) {
				mExoPlayerControl = new ExoPlayerControl(player);
			}
		}
		// On reuse only the control is swapped, so the widget keeps the existing info's state,
		// such as seek position and duration.
		if (mMediaPlaybackInfo == null) {
			mMediaPlaybackInfo = new PlaybackInfo(mExoPlayerControl, getStringArgument(ARG_VIDEO_TITLE), isFullscreen());
		} else {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("mMediaPlaybackInfo already set (duration: " + mMediaPlaybackInfo.getDuration()+ "), setting mExoPlayerControl in it" +
                        "... " + mExoPlayerControl);
			((SupaPassMediaControllerWidget.DefaultMediaPlaybackInfo) mMediaPlaybackInfo).setPlaybackControl(mExoPlayerControl);
		}
		// Requires a bound widget, so setupVideoView must have run since the last onDestroyView.
		mediaControllerWidget.setMediaPlaybackInfo(mMediaPlaybackInfo, this);
		if (instanceLog.isDebugEnabled())
			instanceLog.log("mMediaPlaybackInfo.getSeekPosition(): " + mMediaPlaybackInfo.getSeekPosition() + ", mMediaPlaybackInfo.getDuration(): " + mMediaPlaybackInfo.getDuration());
		mVideoFrame.setVisibility(View.VISIBLE);
		mSurfaceView.setVisibility(View.VISIBLE);
		// Skips preparing only when the player is buffering or connecting and its prepared URL
		// equals the last URL given to prepare; then only play-when-ready changes. Example: a
		// second play tap while the same stream is still buffering just sets play-when-ready
		// instead of restarting the load, while a paused or stopped player is prepared again.
		if (!((mExoPlayerLocalPlayback.getPlaybackState() == PlaybackStateCompat.STATE_BUFFERING || mExoPlayerLocalPlayback.getPlaybackState() == PlaybackStateCompat.STATE_CONNECTING) && (mExoPlayerLastUrl != null && mExoPlayerLastUrl.equals(mExoPlayerLocalPlayback.getPreparedUrl())))) {
			Long finalSeekTo;
			if (seekTo != null) {
				finalSeekTo = seekTo;
			} else {
				finalSeekTo = null;
			}
			if (instanceLog.isDebugEnabled())
				instanceLog.log("calling mExoPlayerLocalPlayback.prepareVideo(mPostId: " + mPostId + ", seekTo: " + finalSeekTo + ", startPlaying: " + startPlaying + ", mSurfaceView: " + mSurfaceView + ", mSurfaceView.getHolder().getSurface().isValid(): " + mSurfaceView.getHolder().getSurface().isValid() + ",  mFragmentContentView.findViewById(R.id.surface_view): " + mFragmentContentView.findViewById(R.id.surface_view) + ")...");
			// A post id takes priority: its stream URL is fetched asynchronously, and the public
			// URL argument is used only when there is no post id.
			if (mPostId != null) {
				prepareVideoForPost(context, mPostId, finalSeekTo, mSurfaceView, startPlaying);
			} else {
				String url = getPublicUrl();
				if (url != null) {
					PlaybackSources.PlaybackSourceType protocol = PlayerInfo.detectSourceType(url);
					if (instanceLog.isDebugEnabled())
						instanceLog.log("postId is null, url: '" + url + "', protocol: '" + protocol + "', calling " +
                                "prepare()...");
					if (mExoPlayerLocalPlayback != null) {
						// Recorded before prepare so a later startPlayback can recognise this URL
						// as the one already loading.
						mExoPlayerLastUrl = url;
						mExoPlayerLocalPlayback.prepare(context, url, true,
								protocol, finalSeekTo, null, null, mSurfaceView.getHolder().getSurface(), startPlaying);
					}
				} else {
					if (instanceLog.isErrorEnabled())
						instanceLog.error("prepare()", "mPostId is null and getArgumentVideoPublicUrl() returned null.", new Throwable());
				}
			}
		} else {
			mExoPlayerLocalPlayback.setPlayWhenReady(startPlaying);
		}
		// Shown after each request so the user sees the busy or playing state right away.
		mediaControllerWidget.show();
		if (startPlaying) {
            mSurfaceView.setKeepScreenOn(true);
        }
		// Called on every path, including when only play-when-ready changed.
		mMediaPlaybackInfo.onPrepareRequested();
	}

    private void prepareVideoForPost(final Context context, final Integer postId, final Long seekTo,
                                     final SurfaceView surfaceView, final boolean startPlaying) {
        if (instanceLog.isDebugEnabled())
            instanceLog.log("calling mExoPlayerLocalPlayback.setPlaybackState(PlaybackStateCompat.STATE_CONNECTING, true)... " +
					"Thread: " + Thread.currentThread().getName());
		// Set before the API call so PlaybackInfo.isBusy reports busy while the URL is fetched.
		mExoPlayerLocalPlayback.setPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
        // The context is cast to the application class, so callers must pass the application
        // context, as startPlayback's callers do.
        SupaPassPlayerApplication application = (SupaPassPlayerApplication)context;
        // The request runs on the IO scheduler and the result is delivered on the main thread,
        // where VideoStreamSubscriber calls prepare on the player.
        application.getApiClient().getVideoStream(postId, getArtistId()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new VideoStreamSubscriber(this, postId, context, seekTo, surfaceView, startPlaying));
    }

	/**
	 * Updates the field, the view model and the arguments together; a null position removes the
	 * argument.
	 */
	public void saveResumePosition(Long position) {
		resumeAtPosition = position;
        saveResumePositionArg(resumeAtPosition);
	}

	/**
	 * Release the player resources
	 */
	private void releasePlayer() {
		// Also unregisters the receiver; startPlayback registers a new one.
		if (mAudioCapabilitiesReceiver != null) {
			mAudioCapabilitiesReceiver.unregister();
			mAudioCapabilitiesReceiver = null;
		}

		// Clearing the field makes the next onResume or play request build a new player through
		// startPlayback.
		if (mExoPlayerLocalPlayback != null) {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("calling mExoPlayerLocalPlayback.stopAndRelease()...", new Throwable());
            mExoPlayerLocalPlayback.stopAndRelease();
			mExoPlayerLocalPlayback.setPlaybackListener((PlaybackSources.PlaybackListener) null);
			mExoPlayerLocalPlayback = null;
		}
	}

	@Override
	public void onStart() {
        super.onStart();
		// Connectivity changes arrive on the main thread through onConnectivityChanged, which
		// forwards them to the widget.
		subscribeToConnectivity(AndroidSchedulers.mainThread());
		
		// replace the surface view with a fresh one at the same position
		if (mSurfaceView != null) {
			final ViewGroup parent = (ViewGroup) mSurfaceView.getParent();
			if (parent != null) {
				// The index is kept so the new view takes the old one's place among its siblings.
				final int surfaceIndex = parent.indexOfChild(mSurfaceView);
				parent.removeView(mSurfaceView);
				final SurfaceView surfaceViewRecreated = new SurfaceView(getActivity());
				// Same id as the one replaced, so later lookups of surface_view find the new view.
				surfaceViewRecreated.setId(R.id.surface_view);
				
				final SurfaceView oldSurfaceView = mSurfaceView;
				mSurfaceView = null;
				parent.addView(surfaceViewRecreated, surfaceIndex);
				// Passing the old view explicitly makes setSurfaceView release it and register
				// the surface callback on the new one.
				setSurfaceView(oldSurfaceView, surfaceViewRecreated);
				
			}
		}
	}

	@Override
	public void onResume() {
		if (instanceLog.isDebugEnabled())
			instanceLog.log("called, orientation: " + getResources().getConfiguration().orientation + " (land: " + Configuration.ORIENTATION_LANDSCAPE + "), isChangingConfigurations: " +
                    getActivity().isChangingConfigurations() + ", mIsFullscreen: " + mIsFullscreen + ", mExoPlayerLocalPlayback: " + mExoPlayerLocalPlayback + ", mSurfaceView: " + mSurfaceView + (mExoPlayerLocalPlayback == null ? "" : ", mExoPlayerLocalPlayback.getPlaybackState(): " + mExoPlayerLocalPlayback.getPlaybackState() + " (" + PlayerInfo.getPlaybackStateNames() + "), mExoPlayer: " + mExoPlayerLocalPlayback.getExoPlayer() + ", getExoPlayerState: " + mExoPlayerLocalPlayback.getExoPlayerState() + " (" + PlayerInfo.getExoPlayerStateNames() + ")"));
		super.onResume();
		
		if (mExoPlayerLocalPlayback == null) {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("mExoPlayerLocalPlayback: " + mExoPlayerLocalPlayback + ", checking member vars set from arguments - postId: '" + getPostId() + "', mResumeAtPosition: " + resumeAtPosition + ", autoPlay: " + mAutoPlay);
			
			startPlayback(getContext().getApplicationContext(), resumeAtPosition, mAutoPlay);
			if (mAutoPlay) {
				mAutoPlay = false;
				setAutoPlay(false);
			}
		} else {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("mExoPlayerLocalPlayback already set, calling setBackgrounded(false): " + mExoPlayerLocalPlayback);
			mExoPlayerLocalPlayback.setBackgrounded(false);
		}
	}

	/**
	 * Nothing extra is saved here; the fragment's state lives in its arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onPause() {
		if (instanceLog.isDebugEnabled())
			instanceLog.log("called. mIsFullscreen: " + mIsFullscreen);
        super.onPause();
		if (instanceLog.isDebugEnabled())
			instanceLog.log("super.onPause() returned. mExoPlayerLocalPlayback: " + mExoPlayerLocalPlayback);
		
		if (mExoPlayerLocalPlayback != null) {

			int progress = mExoPlayerLocalPlayback.getCurrentPosition();
			// A zero position is not written, so a position saved earlier stays in the arguments.
			if (progress > 0) {
				saveResumePositionArg((long) progress);
			}
			saveDuration(mExoPlayerLocalPlayback.getDuration());
			if (mExoPlayerLocalPlayback.isPlayWhenReady()) {
				// Makes the next onResume start playing again because the player was set to play.
				setAutoPlay(true);
				if (instanceLog.isDebugEnabled())
					instanceLog.log("mExoPlayerLocalPlayback was playing when saving progress");
			} else {
				if (instanceLog.isDebugEnabled())
					instanceLog.log("mExoPlayerLocalPlayback was NOT playing when saving progress", new Throwable());
			}

			if (mediaControllerWidget != null) {
				mediaControllerWidget.setSeekPosition(progress);
			}
			mMediaPlaybackInfo.setSeekPosition((long) progress);
		} else {
			if (instanceLog.isErrorEnabled())
				instanceLog.error("onPause()", "mExoPlayerLocalPlayback is null", new Throwable());
		}

        final boolean changingConfigurations = getActivity().isChangingConfigurations();
		if (instanceLog.isDebugEnabled())
			instanceLog.log("changingConfigurations: " + changingConfigurations + ", orientation: " + getResources().getConfiguration().orientation + " (land: " + Configuration.ORIENTATION_LANDSCAPE + ")");
		// The player is released except during a configuration change, when the retained fragment
		// keeps it for the rebuilt views.
		if (!changingConfigurations) {
			if (instanceLog.isDebugEnabled()) {
				instanceLog.log("changingConfigurations: " + changingConfigurations + " and enableBackgroundAudio: " + false + ", calling releasePlayer()...");
			}
			releasePlayer();
		}
		if (instanceLog.isDebugEnabled())
			instanceLog.log("done. mIsFullscreen: " + mIsFullscreen);
	}

	public void resetMediaInfo() {
		if (mMediaPlaybackInfo != null) {
			mMediaPlaybackInfo.reset();
		}
	}
	
	@Override
	public void onStop() {
		if (instanceLog.isDebugEnabled())
			instanceLog.log("called. isChangingConfigurations: " + getActivity().isChangingConfigurations());
        if (mSurfaceView != null) {
			if (screenOnLog.isDebugEnabled())
				screenOnLog.log("calling setKeepScreenOn(false) on mSurfaceView: " + mSurfaceView + " (getKeepScreenOn already: " + mSurfaceView.getKeepScreenOn() + ")...");
			mSurfaceView.setKeepScreenOn(false);
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		if (instanceLog.isDebugEnabled())
			instanceLog.log("called. isChangingConfigurations: " + getActivity().isChangingConfigurations());
		
		// View references are dropped so the retained instance holds no views of an activity being
		// torn down.
		mVideoRootView = null;

		if (mFragmentContentView != null) {
			unregisterSystemUiListener();
		}
		mFragmentContentView = null;

		mVideoRootView = null;
		mVideoFrame = null;

		mediaControllerWidget = null;
		
		// During a configuration change the player keeps a surface on API 17 and above, or has its
		// surface cleared below that. setupVideoView reattaches it once the new view exists.
		if (mExoPlayerLocalPlayback != null && mSurfaceView != null) {
			if (getActivity().isChangingConfigurations()) {
				mWasPlayingBeforeOrientationChange = true;
				
				if (Build.VERSION.SDK_INT >= 17) {
					if (instanceLog.isDebugEnabled())
						instanceLog.log("API " + Build.VERSION.SDK_INT + ", setting exoplayer's surface as new DummySurface...");
					// keep the player on a placeholder surface while the configuration changes
					final DummySurface surface = DummySurface.newInstanceV17(getContext(), false);
					mExoPlayerLocalPlayback.setSurface(surface);
				} else {
					mExoPlayerLocalPlayback.clearSurface();
				}
					
			} else {
				// Outside a configuration change the player is detached from a surface that is
				// about to be released.
				mExoPlayerLocalPlayback.clearSurface();
			}
		}
        // Passing two nulls releases the current surface, removes the surface callback and leaves
        // mSurfaceView null.
        setSurfaceView(null, null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (instanceLog.isDebugEnabled()) {
			instanceLog.log("called. isChangingConfigurations: " + getActivity().isChangingConfigurations() + ", getRetainInstance(): " + getRetainInstance(), new Throwable());
		}
		super.onDestroy();

		if (mAudioCapabilitiesReceiver != null) {
			mAudioCapabilitiesReceiver.unregister();
			mAudioCapabilitiesReceiver = null;
		}
		if (mExoPlayerLocalPlayback != null && mExoPlayerLocalPlaybackCallback != null) {
			mExoPlayerLocalPlayback.removePlaybackListener(mExoPlayerLocalPlaybackCallback);
		}
		
	}

    @Override
    public void onDetach() {
        if (instanceLog.isDebugEnabled())
            instanceLog.log("called. isChangingConfigurations: " + getActivity().isChangingConfigurations());
        if (mediaControllerWidget != null) {
            mediaControllerWidget.hide();
        }
        super.onDetach();
    }

	/**
	 * Finds the fragment currently showing video: the current page of a FeedItemDetailFragment, or
	 * the video fragment of an ArtistVideoFragment shown by a ChannelFragment. Every other case
	 * returns null. The result can be a different instance from the caller.
	 */
	public final static VideoExoPlayerFragment findVideoFragment3(ActionBarCastActivity activity) {
        Fragment mainFragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
		
		if (mainFragment != null && mainFragment instanceof FeedItemDetailFragment) {
            FeedItemDetailFragment sellerPageFragment = (FeedItemDetailFragment) mainFragment;
			Fragment sellerPageCurrentTabFragment = sellerPageFragment.getCurrentFragment();
			if (sellerPageCurrentTabFragment != null && sellerPageCurrentTabFragment instanceof VideoExoPlayerFragment) {
				return (VideoExoPlayerFragment) sellerPageCurrentTabFragment;
			}
		} else if (mainFragment != null && mainFragment instanceof ChannelFragment) {
			Fragment currentFrag = ((ChannelFragment) mainFragment).getCurrentFragment();
			if (currentFrag instanceof ArtistVideoFragment) {
				Fragment infoFragment2 = ((ArtistVideoFragment)currentFrag).getVideoFragment();
				if (infoFragment2 != null && infoFragment2 instanceof VideoExoPlayerFragment) {
					return (VideoExoPlayerFragment) infoFragment2;
				}
			} else {
				if (sLog.isDebugEnabled())
					sLog.log("returning null, ChannelFragment's current tabbed fragment is not an InfoFragment but: " + currentFrag);
			}
		} else {
			if (sLog.isDebugEnabled())
				sLog.log("returning null, mainFragment is not a FeedItemDetailFragment or a ChannelFragment but: " + mainFragment);
		}
		return null;
	}

    @Override
	protected void onConnectivityChanged(ApiClientManager.ClientStatus c) {
		if (sLog.isDebugEnabled()) {
			sLog.log("called, internetAvailabilityChecker: " + c + ", mMediaControllerWidgetOverlay: " + mediaControllerWidget);
		}
		super.onConnectivityChanged(c);
		if (mediaControllerWidget != null) {
			mediaControllerWidget.onConnectivityChanged();
		}
	}

	@Override
	public void onPlayRequested(SupaPassMediaControllerWidget mediaController, Long startFrom) {
		if (startFrom == null) {
			startFrom = resumeAtPosition;
		}
		startPlayback(mediaController.getContext().getApplicationContext(), startFrom, true);
	}

	@Override
	public boolean onFullscreenChange() {
		toggleFullscreen();
		if (mMediaPlaybackInfo != null) {
			mMediaPlaybackInfo.setFullscreen(mIsFullscreen);
		}
		if (mediaControllerWidget != null) {
			if (sLog.isDebugEnabled()) {
				sLog.log("calling mMediaControllerWidgetOverlay.onFullscreenUpdated(" + mIsFullscreen + ")...");
			}
			mediaControllerWidget.onFullscreenUpdated(mIsFullscreen);
		}
		return mIsFullscreen;
	}

	/**
	 * Example: on a cellular connection with streaming disallowed the checker gives
	 * CELLULAR_DOWNLOAD_DISALLOWED, which becomes OK when the user has forced playback;
	 * NO_CONNECTION and every other reason are returned unchanged.
	 */
	public static final DownloadHelper.DownloadDisallowedReason checkStreamingAllowed(
            SupaPassPlayerApplication application, boolean userHasForcedPlaybackOnCellularData) {
        DownloadHelper.DownloadDisallowedReason l_DownloadDisallowedReason =
				application.getInternetAvailabilityChecker().getDisallowVideoStreamingReason();
		
		if (sLog.isDebugEnabled()) {
			sLog.log("getInternetAvailabilityChecker().getDisallowVideoStreamingReason() returned: " + l_DownloadDisallowedReason);
		}
		
		if (l_DownloadDisallowedReason == DownloadHelper.DownloadDisallowedReason.CELLULAR_DOWNLOAD_DISALLOWED
				&& userHasForcedPlaybackOnCellularData) {
			l_DownloadDisallowedReason = DownloadHelper.DownloadDisallowedReason.OK;
		}
		return l_DownloadDisallowedReason;
	}

	/**
	 * Only NO_CONNECTION and CELLULAR_DOWNLOAD_DISALLOWED have a string; every other reason, OK
	 * included, gives null, and callers then show no text.
	 */
	public static Integer getErrorMessageResId(DownloadHelper.DownloadDisallowedReason l_DownloadDisallowedReason) {
        Integer errorMsgId;
        switch (l_DownloadDisallowedReason) {
            case NO_CONNECTION:
                errorMsgId = R.string.video_not_streaming_no_internet_connection;
                break;
            case CELLULAR_DOWNLOAD_DISALLOWED:
                errorMsgId = R.string.video_not_streaming_cellular_disabled;
                break;
            default:
                errorMsgId = null;
                break;
        }
        return errorMsgId;
    }


    @Override
	public boolean isUserForcedCellular() {
		if (instanceLog.isDebugEnabled())
			instanceLog.log("mUserHasForcedPlaybackOnCellularData: " + mUserHasForcedPlaybackOnCellularData);
		return mUserHasForcedPlaybackOnCellularData;
	}

	@Override
	public void forcePlaybackOnCellular() {
		mUserHasForcedPlaybackOnCellularData = true;
		setBooleanArgumentValue(ARG_FORCE_PLAYBACK_ON_CELLULAR_DATA, true);
	}

	/**
	 * Writes only the argument; the mAutoPlay field follows on the next loadArtist.
	 */
	public void setAutoPlay(boolean autoPlay) {
		setBooleanArgumentValue(ARG_VIDEO_AUTOPLAY, autoPlay);
	}

	/**
	 * Null whenever no player exists; moveVideoToContainer's runnable checks for that.
	 */
	public PlayerInfo getPlayback() {
		return mExoPlayerLocalPlayback;
	}

	public void setTitle(String title) {
        // Stored under the title key and passed as the title to PlaybackInfo.
        setStringArgumentValue(ARG_VIDEO_TITLE, title);
	}

	/**
	 * Stored as Float.toString text, e.g. "0.5625", which loadArtist parses back; the value must
	 * not be null because toString is called on it.
	 */
	public void setRatio(Float ratio) {
		this.ratio = ratio;
        setStringArgumentValue(ARG_VIDEO_RATIO, ratio.toString());
	}

	/**
	 * Sets a listener notified of the video's aspect ratio. It is held weakly.
	 *
     * @param aspectRatioListener the listener, or null to clear it
	 */
	public void setAspectRatioListener(FloatCallback aspectRatioListener) {
		if (aspectRatioListener == null) {
			mAspectRatioListenerRef = null;
		} else {
			mAspectRatioListenerRef = new WeakReference<FloatCallback>(aspectRatioListener);
		}
	}

	/**
	 * Attached to the whole video root so touches and keys anywhere on the video reach the
	 * controller.
	 */
	private void setupTouchListeners(final View v) {
		// Call back for when the user touches the surface - will toggle controls visibility
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// A press toggles the controls and the release performs a click; returning true
				// claims every touch event so the rest of the gesture keeps coming here.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					toggleControls();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					view.performClick();
				}
				return true;
			}

		});

		v.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (instanceLog.isDebugEnabled()) {
					instanceLog.log("onKey() called");
				}
				// Back, escape and menu are left unhandled so the activity still gets them.
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode ==  KeyEvent.KEYCODE_MENU) {
					return false;
				} else {
					// other keys go to the media controller
					return mediaControllerWidget.dispatchKeyEvent(event);
				}
			}
			
		});
	}
	
	/**
	 * Makes newSurfaceView the watched surface. A null old view means the current mSurfaceView.
	 * The old view loses the callback and keep-screen-on, and its Surface is released. Mismatched
	 * arguments are only logged. Example: setupVideoView passes (null, found view) so the current
	 * surface is released; onDestroyView passes (null, null) and ends with no surface.
	 */
	private void setSurfaceView(SurfaceView oldSurfaceView, SurfaceView newSurfaceView) {
		if (oldSurfaceView != null) {
			if (oldSurfaceView == newSurfaceView && instanceLog.isErrorEnabled()) {
				instanceLog.error("setSurfaceView() called with oldSurfaceView == newSurfaceView", new Throwable());
			}
		}
		if (newSurfaceView == mSurfaceView && instanceLog.isErrorEnabled())
			instanceLog.error("setSurfaceView() called with newSurfaceView == mSurfaceView", new Throwable());
		
		if (oldSurfaceView == null) {
			oldSurfaceView = mSurfaceView; 
		} else {
			if (mSurfaceView != null && mSurfaceView != oldSurfaceView && instanceLog.isErrorEnabled())
				instanceLog.error("setSurfaceView() called with oldSurfaceView '" + oldSurfaceView + "' which is not mSurfaceView '" + mSurfaceView + "'.", new Throwable());
		}
		
		if (oldSurfaceView != null) {
			oldSurfaceView.getHolder().removeCallback(surfaceCallback);
			if (screenOnLog.isDebugEnabled())
				screenOnLog.log("calling oldSurfaceView.setKeepScreenOn(false)... (oldSurfaceView: " + oldSurfaceView + ")");
			oldSurfaceView.setKeepScreenOn(false);
			// Releases the old view's Surface object; the player must already be on another
			// surface, which changeSurface, setSurface or clearSurface arrange.
			oldSurfaceView.getHolder().getSurface().release();
		}
		
		mSurfaceView = newSurfaceView;
		
		if (mSurfaceView != null) {
			mSurfaceView.getHolder().addCallback(surfaceCallback);
		}
	}
	
	/**
	 * When the system bars return (visibility flag 0), shows the controls of the video fragment
	 * currently found in the activity, which may be another instance. Registered only on the video
	 * root while fullscreen.
	 */
	private final View.OnSystemUiVisibilityChangeListener systemUiVisibilityListener = new View.OnSystemUiVisibilityChangeListener() {
		
		@Override
		public void onSystemUiVisibilityChange(int vis) {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("Callback: system UI visibility changed");
			if (vis == View.SYSTEM_UI_FLAG_VISIBLE) {
				VideoExoPlayerFragment videoFragment = findVideoFragment3(getActionBarCastActivity());
				if (videoFragment != null) {
					videoFragment.showControls();
				} else {
					if (instanceLog.isDebugEnabled())
						instanceLog.log("videoFragment is null, doing nothing.");
				}
			} else {
				if (instanceLog.isDebugEnabled())
					instanceLog.log("called with vis of not visible (" + vis + ")");
			}
		}
	};
	
	/**
	 * Only checks that callbacks come from the current surface and logs otherwise; the player's
	 * surface is switched elsewhere through changeSurface.
	 */
	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("called with SurfaceHolder: " + holder);
			if (mSurfaceView == null || !holder.equals(mSurfaceView.getHolder())) {
				if (instanceLog.isErrorEnabled())
					instanceLog.error("surfaceCreated()", "called with SurfaceHolder: '" + holder + "' but VideoExoPlayerFragment" +
                            ".mSurfaceView" +
							(mSurfaceView == null ? " is null" : "'s holder is: " + mSurfaceView.getHolder()),
                            new Throwable());
			}
			
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("called with SurfaceHolder: " + holder);
			if (mSurfaceView == null || holder != mSurfaceView.getHolder()) {
				if (instanceLog.isErrorEnabled())
					instanceLog.error("surfaceChanged()", "called with SurfaceHolder: '" + holder + "' but VideoExoPlayerFragment.mSurfaceView" +
							(mSurfaceView == null ? " is null" : "'s holder is: " + mSurfaceView.getHolder()), new Throwable());
			}
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("called with SurfaceHolder: " + holder);
			// A destroy on the current holder is logged as an error, because the fragment expects
			// to have moved to another surface through setSurfaceView first.
			if (mSurfaceView != null && holder == mSurfaceView.getHolder()) {
				if (instanceLog.isErrorEnabled())
					instanceLog.error("surfaceDestroyed()", "called with SurfaceHolder: '" + holder + "' which is still set in mSurfaceView.", new Throwable());
			}
		}
	};
	
	/**
	 * Will return true if the fullscreen controls container is visible
	 * @return true if the fullscreen container is visible, false otherwise
	 */
	private final boolean isControlsContainerVisible() {
	    final View fullscreenLayout = getActivity().findViewById(R.id.activity_fullscreen_video_layout_container);
		if (fullscreenLayout.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public final boolean isFullscreen() {
		return mIsFullscreen;
	}

	@Override
	public final void setFullscreen(boolean fullscreen, boolean simulateClick) {
        // Example: simulateClick true and a value differing from the current one calls
        // toggleFullscreen, which moves the views. Any other call only sets the flag, as
        // moveVideoToContainer's runnable does once the views have already moved.
        boolean invertFullscreen = simulateClick && mIsFullscreen != fullscreen;
		if (invertFullscreen) {
			toggleFullscreen();
		} else {
			mIsFullscreen = fullscreen;
		}
	}

	/*
	 * Moves the video between the inline layout and the activity's fullscreen layout.
	 */
	private final void toggleFullscreen() {
		if (instanceLog.isDebugEnabled())
			instanceLog.log("called, thread: " + Thread.currentThread());
		
		@SuppressWarnings("unused")
		final ActionBarCastActivity activity = getActionBarCastActivity();
		// The direction is decided from what is on screen now, not from the flag.
		final boolean isFullscreenShown = isControlsContainerVisible();
		ViewGroup videoFullscreenContainer = (ViewGroup) getActivity().findViewById(R.id.activity_fullscreen_video_layout);
		VideoExoPlayerFragment videoFragment = findVideoFragment3(getActionBarCastActivity());
		// Without a video fragment in the activity nothing moves and the flag keeps its value.
		if (videoFragment == null) {
			if (instanceLog.isWarnEnabled())
				instanceLog.log("toggleFullscreen called but videoFragment is null. this is a known issue case and should be handled", new Throwable());
			return;
		}
		// On entry the views move first, so the listener is registered on the fullscreen root; on
		// exit the listener is removed from that root before the views move back.
		if (!isFullscreenShown) {
			moveVideoToContainer(isFullscreenShown);
			getActionBarCastActivity().onVideoFullscreenEntered();
			registerSystemUiListener();
		} else {
			unregisterSystemUiListener();
			getActionBarCastActivity().onVideoFullscreenExited();

			moveVideoToContainer(isFullscreenShown);
		}
		
		// Updated right away, although the surface switch and view rebinding run later in a posted
		// runnable.
		mIsFullscreen = !isFullscreenShown;
	}
	
	private void registerSystemUiListener() {
		// No-op when the fragment has no video root bound.
		if (mVideoRootView != null) {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("registering new ExoOnSystemUiVisibilityChangeListener() on mFragmentContentView: " + mFragmentContentView);
			mVideoRootView.setOnSystemUiVisibilityChangeListener(systemUiVisibilityListener);
		}
	}
	
	private void unregisterSystemUiListener() {
		if (mVideoRootView != null) {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("clearing systemUiVisibilityChangeListener() on mFragmentContentView: " + mFragmentContentView);
			mVideoRootView.setOnSystemUiVisibilityChangeListener(null);
		}
	}
	
	private final void moveVideoToContainer(boolean isFullscreenVideoShown) {

		final VideoExoPlayerFragment videoExoPlayerFragment = findVideoFragment3(getActionBarCastActivity());
		final ViewGroup oldContainer;
		ViewGroup newRoot;
		final ViewGroup newContainer;
		if (!isFullscreenVideoShown) {
			// moving the video from the fragment's layout to the activity's fullscreen layout
			oldContainer = (ViewGroup) videoExoPlayerFragment.getView().getParent();

            newContainer = (ViewGroup) getActivity().findViewById(R.id.activity_fullscreen_video_layout_container);

            // A player layout already inflated into the fullscreen layout by onCreateView or an
            // earlier move is reused.
            newRoot = (ViewGroup) newContainer.findViewById(R.id.fragment_video_player_root);
            if (newRoot == null) {
                // not inflated into the fullscreen layout yet
                if (instanceLog.isDebugEnabled())
                    instanceLog.log("making newContainer visible before inflating R.layout.fragment_video_player into it: " + newContainer);
                newContainer.setVisibility(View.VISIBLE);
                newRoot = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_video_player,
                        (ViewGroup) newContainer.findViewById
                                (R.id.activity_fullscreen_video_layout));
            }
		} else {
			// moving the video from the activity's fullscreen layout back to the fragment's layout
			oldContainer = (ViewGroup) getActivity().findViewById(R.id.activity_fullscreen_video_layout_container);

			// Going back inline, the fragment's own view becomes the root and its parent the
			// container shown again.
			newRoot = (ViewGroup) videoExoPlayerFragment.getView();
			newContainer = (ViewGroup) newRoot.getParent();
			if (instanceLog.isDebugEnabled())
				instanceLog.log("newRoot (videoExoPlayerFragment.getView()): " + newRoot);
			if (instanceLog.isDebugEnabled())
				instanceLog.log("newContainer (newRoot.getParent()): " + newContainer);
		}
		final SurfaceView finalNewSurfaceView = (SurfaceView) newRoot.findViewById(R.id.surface_view);
		if (instanceLog.isDebugEnabled())
			instanceLog.log("making newContainer visible: " + newContainer);
		newContainer.setVisibility(View.VISIBLE);

		if (instanceLog.isDebugEnabled())
			instanceLog.log("making finalNewSurfaceView visible: " + finalNewSurfaceView);
		finalNewSurfaceView.setVisibility(View.VISIBLE);

		final View finalOldContainer = oldContainer;
		final ViewGroup finalNewRoot = newRoot;
		UiUtils.postOnMainThreadDelayed(new Runnable() {

			@Override
			public void run() {
				// Looked up again when the runnable runs, since the fragment or its player may
				// have changed since the move was posted.
				final VideoExoPlayerFragment videoFragment2 = findVideoFragment3(getActionBarCastActivity());
				PlayerInfo exoPlayerLocalPlayback2 = videoFragment2.getPlayback();
				if (exoPlayerLocalPlayback2 != null) {
					
					if (instanceLog.isDebugEnabled())
						instanceLog.log("calling exoPlayerLocalPlayback.changeSurface() to switch surface to newSurfaceView: " + finalNewSurfaceView);
					// The player is moved onto the new surface before the old container is hidden.
					exoPlayerLocalPlayback2.changeSurface(finalNewSurfaceView.getHolder());

					if (instanceLog.isDebugEnabled())
						instanceLog.log("surface switched to finalNewSurfaceView");
					
					if (instanceLog.isDebugEnabled())
						instanceLog.log("setting oldContainer to GONE... '" + finalOldContainer + "'");
					finalOldContainer.setVisibility(View.GONE);
					final View oldSurfaceView = finalOldContainer.findViewById(R.id.surface_view);
					if (instanceLog.isDebugEnabled())
						instanceLog.log("setting oldContainer's surfaceView to GONE... '" + oldSurfaceView + "'");
					oldSurfaceView.setVisibility(View.GONE);
					
					// Sets only the flag, without simulating a click, so no second move is
					// triggered.
					videoFragment2.setFullscreen(!isFullscreenVideoShown, false);
					
					if (instanceLog.isDebugEnabled())
						instanceLog.log("replacing videoExoPlayerFragment's view references to base off finalNewRoot '" + finalNewRoot + "'....");
					// changeSurface is false because the surface was already switched above;
					// rebinding releases the previously current surface through setSurfaceView.
					videoFragment2.setupVideoView(finalNewRoot, false);
					
					if (instanceLog.isDebugEnabled())
						instanceLog.log("view references replaced");

                    if (exoPlayerLocalPlayback2.isPlaying()) {
                        if (screenOnLog.isDebugEnabled())
                            screenOnLog.log("playing, setting new surfaceView to keep the screen on: '" + finalNewSurfaceView + "'");
						finalNewSurfaceView.setKeepScreenOn(true);
					}
					instanceLog.log("Done zooming video");
				}
			}
		}, 0L);
	}
	

	private void setupVideoView(ViewGroup newVideoRootView, boolean changeSurface) {
		// Rebinds every view reference, then aligns an existing player with the new views.
		// changeSurface true moves the player at once, or, right after a configuration change,
		// through a posted runnable once the new view is on screen. The control and info are
		// created if missing and handed to the widget, which is shown unless playing. The
		// configuration-change flag is cleared at the end on every path.
		if (instanceLog.isDebugEnabled())
			instanceLog.log("called with new videoRootView '" + newVideoRootView + "', changeSurface: " + changeSurface + ". mIsFullscreen: " + mIsFullscreen);
		// Rebinds every view reference to the given root. setSurfaceView then releases the
		// previously current surface.
		mVideoRootView = newVideoRootView;
		mVideoFrame = (AspectRatioFrameLayout) mVideoRootView.findViewById(R.id.video_frame);
		
		setSurfaceView(null, (SurfaceView) mVideoRootView.findViewById(R.id.surface_view));
		
		// The ratio comes from the arguments or from an earlier onVideoSizeChanged; without it the
		// frame keeps its layout default.
		if (ratio != null) {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("setting video_frame's ratio to: " + ratio);
			setFrameLayoutAspect(mVideoFrame, instanceLog, ratio);
		} else {
			if (instanceLog.isErrorEnabled())
				instanceLog.error("setupVideoView()", "cannot set video_frame size because mRatio is null", new Throwable());
		}
		
		
		mediaControllerWidget = (SupaPassMediaControllerWidget) mVideoRootView.findViewById(R.id.transport_controls_inline);
		if (mIsFullscreen) {
			// The inline controller is told about fullscreen because it is reused in the
			// fullscreen layout.
			mediaControllerWidget.onFullscreenUpdated(true);
		}
		
		setupTouchListeners(mVideoRootView);

		if (mExoPlayerLocalPlayback != null) {
			if (instanceLog.isDebugEnabled())
				instanceLog.log("mExoPlayerLocalPlayback is already set: '" + mExoPlayerLocalPlayback + "', changeSurface: " + changeSurface);
			if (changeSurface) {
				if (!mWasPlayingBeforeOrientationChange) {
					if (instanceLog.isDebugEnabled())
						instanceLog.log("changeSurface is true, wasPlayingBeforeOrientationChange: " + mWasPlayingBeforeOrientationChange + ", calling mExoPlayerLocalPlayback.changeSurface('" + mSurfaceView + "', true)...");
					mExoPlayerLocalPlayback.changeSurface(mSurfaceView.getHolder());
				} else {
					// posted so the surface is switched once the new view is on screen
					UiUtils.postOnMainThreadDelayed(new Runnable() {

						@Override
						public void run() {

							if (instanceLog.isDebugEnabled())
								instanceLog.log("changeSurface and wasPlayingBeforeOrientationChange is true, calling mExoPlayerLocalPlayback.changeSurface('" + mSurfaceView + "', true) inside POSTed runnable...");
							if (mExoPlayerLocalPlayback != null) {
								if (mSurfaceView != null) {
									mExoPlayerLocalPlayback.changeSurface(mSurfaceView.getHolder());

									if (screenOnLog.isDebugEnabled())
										screenOnLog.log("just switched surface due to orientation change. calling setKeepScreenOn(true) on mSurfaceView: " + mSurfaceView + " (getKeepScreenOn already: " + mSurfaceView.getKeepScreenOn() + ")...");
									mSurfaceView.setKeepScreenOn(true);
								} else {
									if (instanceLog.isErrorEnabled())
										instanceLog.error("setupVideoView runnable", "mSurfaceView is null!", new Throwable());
								}
							} else {
								if (instanceLog.isErrorEnabled())
									instanceLog.error("setupVideoView runnable", "mExoPlayerLocalPlayback is null!", new Throwable());
							}
						}
						
					}, 0L);
					if (instanceLog.isDebugEnabled())
						instanceLog.log("changeSurface and wasPlayingBeforeOrientationChange is true, POSTed Runnable to call mExoPlayerLocalPlayback.changeSurface('" + mSurfaceView + "', true) when the view is onscreen...");
				}
			}
			if (mExoPlayerLocalPlayback.isPlaying()) {
				if (screenOnLog.isDebugEnabled())
					screenOnLog.log("calling mSurfaceView.setKeepScreenOn(true)... mSurfaceView: " + mSurfaceView);
				mSurfaceView.setKeepScreenOn(true);
			}

			// A newly created control means any existing info was built around an older one, so
			// the info is rebuilt as well.
			if (mExoPlayerControl == null) {
				if (instanceLog.isDebugEnabled())
					instanceLog.log("mExoPlayerControl not already set, creating new one around exoPlayer: " + mExoPlayerLocalPlayback.getExoPlayer());
				mExoPlayerControl = new ExoPlayerControl(mExoPlayerLocalPlayback.getExoPlayer());
				mMediaPlaybackInfo = null;
			}
			if (mMediaPlaybackInfo == null) {
				if (instanceLog.isDebugEnabled())
					instanceLog.log("mMediaPlaybackInfo not already set, creating new one, mIsFullscreen: " + mIsFullscreen + "...");
				mMediaPlaybackInfo = new PlaybackInfo(mExoPlayerControl, getStringArgument(ARG_VIDEO_TITLE), mIsFullscreen);
			} else {
				if (instanceLog.isDebugEnabled())
					instanceLog.log("mMediaPlaybackInfo already set. mMediaPlaybackInfo.isPlaying(): " + mMediaPlaybackInfo.isPlaying() + ", mMediaPlaybackInfo.isBusy(): " + mMediaPlaybackInfo.isBusy());
			}

            if (instanceLog.isDebugEnabled())
                instanceLog.log("setting mMediaPlaybackInfo in mMediaControllerWidgetOverlay... mMediaPlaybackInfo: " +
                        mMediaPlaybackInfo);
            mediaControllerWidget.setMediaPlaybackInfo(mMediaPlaybackInfo, this);

            // Controls stay visible while not playing, e.g. paused or ended, and are hidden during
            // playback.
            if (!mMediaPlaybackInfo.isPlaying()) {
                mediaControllerWidget.show();
            } else {
                if (instanceLog.isDebugEnabled())
                    instanceLog.log("playing so hiding mMediaControllerWidgetOverlay. Progress: " + mMediaPlaybackInfo
                            .getSeekPosition()
                            + "/" + mMediaPlaybackInfo.getDuration() + ", isAtEnd(): " + mMediaPlaybackInfo.isAtEnd());
                mediaControllerWidget.hide();
            }
        }
        // Cleared so the deferred switch happens once per configuration change.
        mWasPlayingBeforeOrientationChange = false;
    }
	
	private String getPublicUrl() {
		return getStringArgument(ARG_VIDEO_PUBLIC_URL);
	}

	public void setPublicUrl(String publicUrl) {
		setStringArgumentValue(ARG_VIDEO_PUBLIC_URL, publicUrl);
	}
	
	/**
	 * The post being played; the resume position saved here is also kept in it.
	 */
	public void setFeedItemViewModel(FeedItemViewModel feedItemViewModel) {
		this.feedItemViewModel = feedItemViewModel;
	}

	private void saveResumePositionArg(Long position) {
		// The view model is updated even with null; only the argument is removed for null.
		if (feedItemViewModel != null) {
			feedItemViewModel.setResumePosition(position);
		}
		if (position != null) {
			setLongArgumentValue(ARG_VIDEO_RESUME_POSITION, position);
		} else {
			removeArgumentValue(ARG_VIDEO_RESUME_POSITION);
		}
	}

	/**
	 * A null duration removes the argument, so a stale length isn't carried into the next view.
	 */
	private void saveDuration(Long duration) {
		if (duration != null) {
			setLongArgumentValue(ARG_VIDEO_DURATION, duration);
		} else {
			removeArgumentValue(ARG_VIDEO_DURATION);
		}
	}

	private Long getVideoDuration() {
		return getLongArgument(ARG_VIDEO_DURATION);
	}

    @Override
    public void onFullscreenEnabled() {
        if (mIsFullscreen) {
			UiUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (instanceLog.isDebugEnabled())
						instanceLog.log("called, enabling fullscreen");
					getActionBarCastActivity().onVideoFullscreenEntered();
					registerSystemUiListener();
				}
			});
        }
    }

    @Override
    public void onFullscreenDisabled() {
        if (mIsFullscreen) {
			UiUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (instanceLog.isDebugEnabled())
						instanceLog.log("called, disabling fullscreen");
					unregisterSystemUiListener();
					getActionBarCastActivity().onVideoFullscreenExited();
				}
			});
        }
    }


}
