/*
 * Shows a YouTube video inside a fragment and keeps the video id, autoplay flag, resume position,
 * duration and fullscreen flag as fragment arguments, through the static setters of
 * SupaPassPlayerBaseFragment. When no player is held, onStart initialises one from those
 * arguments. PlayerInitializationListener then stores the player it receives, attaches the
 * fullscreen and state listeners, and either loads or cues the video. onStop writes the current
 * position back and decides whether playback should start by itself next time. The player field is
 * cleared when initialisation fails, when playback errors, or when the player throws
 * IllegalStateException in onStop, so the next onStart can initialise again.
 */
package unnamed;

import java.util.logging.Level;

public final class YouTubePlayerFragment extends YouTubeFragmentBase implements FeedItemDetailFragment.FullscreenableVideo
{
	private final Logger logger = new Logger( Level.FINE, this );
	
	/**
	 * Set only in PlayerInitializationListener.onInitialized. While it is null, onStart
	 * initialises a player.
	 */
	private YouTubeVideoPlayer player;
	
	/**
	 * Fullscreen changes reported by the player only update the argument. Passing false stops the
	 * change from being sent back to the same player.
	 */
	private final YouTubeVideoPlayer.FullscreenListener fullscreenListener = new YouTubeVideoPlayer.FullscreenListener()
	{
		@Override
		public final void onFullscreen( final boolean fullscreen )
		{
			YouTubePlayerFragment.this.setFullscreen( fullscreen, /* shouldUpdatePlayer = */false );
		}
	};
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// initialisation
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public static YouTubePlayerFragment newInstance()
	{
		final YouTubePlayerFragment fragment = new YouTubePlayerFragment();
		return fragment;
	}
	
	
	public YouTubePlayerFragment()
	{
		super();
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// fragment lifecycle
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Initializes the player for the video with an ID, with autoplay and the resume position
	 * 
	 * @param youTubeId
	 * @param autoplay
	 * @param resumePosition
	 */
	private final void initializePlayer( final String youTubeId, final boolean autoplay, final int resumePosition )
	{
		if ( this.logger.isDebugEnabled() ) new StringBuilder( "called with youTubeId '" ).append( youTubeId ).append( "'" );
		
		// Storing the id lets a recreated fragment's onStart find it.
		SupaPassPlayerBaseFragment.setStringArgument( this, "ARG_YOUTUBE_ID", youTubeId );
		

		// The listener keeps the id, autoplay flag and position given here, for use in
		// onInitialized.
		super.initialize( "YOUR_YOUTUBE_API_KEY", new PlayerInitializationListener( youTubeId, autoplay, resumePosition ) );
	}
	
	
	@Override
	public final void onStop()
	{
		if ( this.player != null )
		{
			try
			{
				this.setResumePosition( this.player.getCurrentTimeMillis() );
				// During a configuration change the current playing state becomes the autoplay
				// argument, so a video that was playing keeps playing in the recreated fragment.
				// Otherwise autoplay is removed, and the next start cues the video without playing
				// it.
				if ( this.getActivity().isChangingConfigurations() )
				{
					this.setAutoplay( this.player.isPlaying() );
				}
				else
				{
					this.clearAutoplay();
				}
				if ( this.logger.isDebugEnabled() ) new StringBuilder( "set argument ARG_VIDEO_RESUME_POSITION: " ).append( this.player.getCurrentTimeMillis() );
			}
			catch ( final IllegalStateException e )
			{
				this.logger.isErrorEnabled();
				// player was released elsewhere, release local handle to it
				this.player = null;
			}
		}
		
		super.onStop();
	}
	
	
	@Override
	public final void onStart()
	{
		super.onStart();
		
		if ( this.player == null )
		{
			// getArguments() is used without a null check, so the fragment needs an argument
			// Bundle before onStart; setYouTubeId creates one.
			final String youTubeId = this.getArguments().getString( "ARG_YOUTUBE_ID" );
			if ( youTubeId != null )
			{
				// Absent values default to no autoplay and position 0, the start of the video.
				final boolean autoplay = this.getArguments().getBoolean( "ARG_VIDEO_AUTOPLAY", false );
				final int resumePosition = this.getArguments().getInt( "ARG_VIDEO_RESUME_POSITION", 0 );
				
				if ( this.logger.isDebugEnabled() ) new StringBuilder( "mYouTubePlayer null, ARG_VIDEO_AUTOPLAY: " ).append( autoplay ).append( ", ARG_VIDEO_RESUME_POSITION: " ).append( resumePosition ).append( ", calling initialize()..." );
				
				this.initializePlayer( youTubeId, autoplay, resumePosition );
			}
			else
			{
				if ( this.logger.isErrorEnabled() ) this.logger.error( "onStart()", "argument 'ARG_YOUTUBE_ID' not set.", new Throwable() );
			}
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// video lifecycle
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	final class PlayerInitializationListener implements YouTubeVideoPlayer.InitializationListener
	{
		final String youTubeId;
		/**
		 * Cleared after the first load, so a further onInitialized call on this listener cues the
		 * video instead of playing it.
		 */
		boolean autoplay = false;
		int resumePosition;
		
		
		public PlayerInitializationListener( final String youTubeId, final boolean autoplay, final int resumePosition )
		{
			super();
			
			this.youTubeId = youTubeId;
			this.autoplay = autoplay;
			this.resumePosition = resumePosition;
		}
		
		
		@Override
		public final void onInitialized( final YouTubeVideoPlayer player )
		{
			if ( YouTubePlayerFragment.this.logger.isDebugEnabled() ) new StringBuilder( "called for youTubeId '" ).append( this.youTubeId ).append( "', autoplay: " ).append( this.autoplay );
			
			// initialise globally
			YouTubePlayerFragment.this.player = player;
			player.setOnFullscreenListener( YouTubePlayerFragment.this.fullscreenListener );
			
			// Clearing bit 1 keeps every other flag. For example, flags 3 become 3 & ~1 = 2, so
			// the player keeps control of system UI but not of orientation.
			if ( YouTubePlayerFragment.this.logger.isDebugEnabled() ) new StringBuilder( "fullscreenControlFlags initially: " ).append( player.getFullscreenControlFlags() ).append( " (FULLSCREEN_FLAG_CONTROL_ORIENTATION: 1, FULLSCREEN_FLAG_CONTROL_SYSTEM_UI: 2)" );
			/* turn off orientation control (flag 1) only */
			player.setFullscreenControlFlags( player.getFullscreenControlFlags() & ~1 );
			if ( YouTubePlayerFragment.this.logger.isDebugEnabled() ) new StringBuilder( "fullscreenControlFlags now: " ).append( player.getFullscreenControlFlags() ).append( " (FULLSCREEN_FLAG_CUSTOM_LAYOUT: 8)" );
			
			// A fullscreen argument saved earlier is applied again to the new player; an absent or
			// false argument leaves the player's default.
			if ( Boolean.TRUE.equals( YouTubePlayerFragment.this.getFullscreenArgument() ) ) player.setFullscreen( true );
			
			player.setPlayerStateListener( new YouTubeVideoPlayer.PlayerStateListener()
			{
				@Override
				public final void onError( final YouTubeVideoPlayer.PlaybackError errorReason )
				{
					if ( YouTubePlayerFragment.this.logger.isErrorEnabled() ) YouTubePlayerFragment.this.logger.error( "YouTubePlayer errored on id '"+ PlayerInitializationListener.this.youTubeId +"': "+ errorReason );
					// Dropping the handle lets the next onStart initialise a new player.
					YouTubePlayerFragment.this.player = null;
				}
				
				@Override
				public final void onLoaded()
				{
					// The duration is stored as an argument once the video has loaded; player is
					// the effectively final parameter of onInitialized.
					YouTubePlayerFragment.this.setDuration( player.getDurationMillis() );
				}
			} );
			
			if ( this.autoplay )
			{
				if ( YouTubePlayerFragment.this.logger.isDebugEnabled() )
				{
				}
				// loadVideo starts playback at resumePosition, while cueVideo below prepares the
				// same position without playing.
				player.loadVideo( this.youTubeId, this.resumePosition );
				
				this.autoplay = false;
			}
			else
			{
				if ( YouTubePlayerFragment.this.logger.isDebugEnabled() )
				{
				}
				player.cueVideo( this.youTubeId, this.resumePosition );
			}
		}
		
		
		@Override
		public final void onInitializationFailed()
		{
			// With the handle null, the next onStart tries to initialise again.
			YouTubePlayerFragment.this.player = null;
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// video params
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public final void setYouTubeId( final String youTubeId )
	{
		SupaPassPlayerBaseFragment.setStringArgument( this, "ARG_YOUTUBE_ID", youTubeId );
	}
	
	
	public final void setAutoplay( final boolean autoplay )
	{
		SupaPassPlayerBaseFragment.setBooleanArgument( this, "ARG_VIDEO_AUTOPLAY", autoplay );
	}
	
	
	/**
	 * Changes only the argument, never the player; use the two-argument form to change the player
	 * too.
	 */
	public final void setFullscreen( final boolean fullscreen )
	{
		SupaPassPlayerBaseFragment.setBooleanArgument( this, "ARG_VIDEO_FULLSCREEN", fullscreen );
	}
	
	
	@Override
	public final boolean isFullscreen()
	{
		// An absent argument counts as not fullscreen.
		return Boolean.TRUE.equals( this.getFullscreenArgument() );
	}
	
	
	@Override
	public final void setFullscreen( final boolean fullscreen, final boolean shouldUpdatePlayer )
	{
		if (
			shouldUpdatePlayer
			&&
			this.player != null
		)
		{
			this.player.setFullscreen( fullscreen );
		}
		this.setFullscreen( fullscreen );
	}
	
	
	public final Boolean getFullscreenArgument()
	{
		return SupaPassPlayerBaseFragment.getBooleanArgumentFrom( this, "ARG_VIDEO_FULLSCREEN" );
	}
	
	
	/**
	 * Removes the autoplay argument
	 */
	private void clearAutoplay()
	{
		SupaPassPlayerBaseFragment.removeArgument( this, "ARG_VIDEO_AUTOPLAY" );
	}
	
	
	/**
	 * Null removes the position, so onStart falls back to 0.
	 */
	public final void setResumePosition( final Integer resumePosition )
	{
		if ( resumePosition != null )
		{
			SupaPassPlayerBaseFragment.setIntegerArgument( this, "ARG_VIDEO_RESUME_POSITION", resumePosition );
		}
		else
		{
			SupaPassPlayerBaseFragment.removeArgument( this, "ARG_VIDEO_RESUME_POSITION" );
		}
	}
	
	
	public final void setDuration( final Integer duration )
	{
		if ( duration != null )
		{
			SupaPassPlayerBaseFragment.setIntegerArgument( this, "ARG_VIDEO_DURATION", duration );
		}
		else
		{
			SupaPassPlayerBaseFragment.removeArgument( this, "ARG_VIDEO_DURATION" );
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// playback control
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public final void releasePlayer()
	{
		// Only pauses a playing video and keeps the player handle. Any Throwable from the player
		// is swallowed, so callers never see it.
		if ( this.player != null )
		{
			try
			{
				if ( this.player.isPlaying() )
				{
					this.player.pause();
				}
			}
			catch ( final Throwable t )
			{
				// failures from the player are ignored
			}
		}
	}
}
