/*
 * Keeps a fragment's values in its argument Bundle so they survive recreation. Setters write into
 * the arguments and create the Bundle on first write. Getters return null or false for absent
 * keys. onSaveInstanceState copies each key in argumentKeys into the saved state, and onCreate and
 * onCreateView copy them back only where the fragment lacks them. The artist travels as JSON under
 * one of those keys and is parsed lazily by getArtist, which runs from onCreate, onResume and
 * after a late restore. Connectivity statuses flow from the application's checker through an Rx
 * chain into ConnectivityObserver and on to onConnectivityChanged, and onDestroy ends that
 * subscription; an idle page scroll hands autoShowNoConnectivityError to the host activity.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.database.model.Artist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * Base class for SupaPassPlayer support fragments (as opposed to Framework fragments)
 * 
 * Persists fragment arguments across saved instance state and provides general functionality that all
 * fragments share
 */
public abstract class SupaPassPlayerBaseFragment extends SupaPassBaseFragment implements PageChangeListener
{
	/**
	 * Static logger for copyArgumentToBundle, which is static and so has no instance logger to
	 * use.
	 */
	private static final Logger classLogger = new Logger( SupaPassPlayerBaseFragment.class );
	
	/**
	 * The tag carries the concrete subclass's simple name, so output from different fragments can
	 * be told apart.
	 */
	private final Logger logger = new Logger( "SupaPassPlayerSupportFragment("+ this.getClass().getSimpleName() +")" );
	
	/**
	 * Only keys listed here are copied into saved state and restored from it. Subclasses append
	 * their own keys, and they must do so before onSaveInstanceState or onCreate runs for those
	 * keys to be covered.
	 */
	protected List<String> argumentKeys = new ArrayList<String>();
	
	/**
	 * Construction time, shown next to createdTime only in the onCreateView debug text.
	 */
	private final long createdAt = System.currentTimeMillis();
	
	/**
	 * Stamped at the start of onCreate and stays 0 until then.
	 */
	private long createdTime;

	/**
	 * Passed to the host activity each time the page scroll goes idle. Subclasses set it to choose
	 * whether that activity shows its no-connectivity error by itself.
	 */
	protected boolean autoShowNoConnectivityError = false;
	
	/**
	 * Filled lazily by getArtist from the JSON argument. Once it is non-null it is returned as is,
	 * so a later setArtist changes the argument but not this cache.
	 */
	protected Artist artist;
	
	/**
	 * The connectivity subscription that subscribeToConnectivity makes, ended in onDestroy.
	 */
	private Subscription connectivitySubscription;
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	
	public SupaPassPlayerBaseFragment()
	{
		super();
		
		// Every subclass persists at least the page id and the artist JSON; these are the only
		// keys registered here.
		this.argumentKeys.add( "fragment_page_id" );
		// param keys that are the same as ARG keys are automatically persisted
		this.argumentKeys.add( "arg_artist_json" );
		
		if ( this.logger.isDebugEnabled() ) new StringBuilder( "new fragment constructed: " ).append( this );
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// utils
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/* convenience */
	
	
	protected static SupaPassPlayerApplication getPlayerApplication()
	{
		return SupaPassPlayerApplication.getInstance();
	}
	
	
	/**
	 * Reads the controller registered on the host activity. MediaControllerCompat returns null
	 * when none has been set there.
	 */
	protected final MediaControllerCompat getMediaController()
	{
		return MediaControllerCompat.getMediaController( this.getActivity() );
	}
	
	
	/**
	 * Same as getComponent, applied to this fragment's own activity.
	 */
	protected final FragmentManager getPlayerComponent()
	{
		return getComponent( this.getActivity() );
	}
	
	
	public static FragmentManager getComponent( final FragmentActivity activity )
	{
		return activity.getSupportFragmentManager();
	}
	
	
	/**
	 * While the fragment is detached getActivity() is null, and the cast of null succeeds, so
	 * callers get null and must check for it.
	 */
	protected ActionBarCastActivity getActionBarCastActivity()
	{
		return ( ActionBarCastActivity )this.getActivity();
	}
	
	
	/* convenience */
	
	
	protected final String getStringArgument( final String argumentKey )
	{
		// Null both when there is no argument Bundle and when the key is absent.
		final Bundle arguments = this.getArguments();
		if ( arguments != null )
		{
			return arguments.getString( argumentKey );
		}
		return null;
	}
	
	
	/**
	 * An absent key reads as false. Use getBooleanArgumentOrNull to tell absent from a stored
	 * false.
	 */
	protected final boolean getBooleanArgument( final String argumentKey )
	{
		final Boolean boolVal = getBooleanArgumentOrNull( argumentKey );
		if ( boolVal == null )
		{
			return false;
		}
		return boolVal;
	}
	
	
	protected final boolean hasArgument( final String argumentKey )
	{
		final Bundle arguments = this.getArguments();
		if ( arguments != null )
		{
			return arguments.containsKey( argumentKey );
		}
		return false;
	}


	/**
	 * Null only when the key is absent, so a stored false comes back as Boolean.FALSE.
	 */
	protected final Boolean getBooleanArgumentOrNull( final String argumentKey )
	{
		final Bundle arguments = this.getArguments();
		if (
			arguments != null
			&&
			arguments.containsKey( argumentKey )
		)
		{
			return arguments.getBoolean( argumentKey );
		}
		return null;
	}
	
	
	/**
	 * Static form of getBooleanArgumentOrNull that works on any fragment; YouTubePlayerFragment
	 * reads its fullscreen flag through it.
	 */
	public static final Boolean getBooleanArgumentFrom( final Fragment fragment, final String argumentKey )
	{
		final Bundle arguments = fragment.getArguments();
		if (
			arguments != null
			&&
			arguments.containsKey( argumentKey )
		)
		{
			return arguments.getBoolean( argumentKey );
		}
		return null;
	}
	
	
	/**
	 * The boxed result lets callers tell an absent key (null) from a stored 0.
	 */
	protected final Integer getIntegerArgument( final String argumentKey )
	{
		final Bundle arguments = this.getArguments();
		if (
			arguments != null
			&&
			arguments.containsKey( argumentKey )
		)
		{
			return arguments.getInt( argumentKey );
		}
		return null;
	}
	
	
	protected final Long getLongArgument( final String argumentKey )
	{
		final Bundle arguments = this.getArguments();
		if (
			arguments != null
			&&
			arguments.containsKey( argumentKey )
		)
		{
			return arguments.getLong( argumentKey );
		}
		return null;
	}
	
	
	protected final Bundle getBundleArgument( final String argumentKey )
	{
		final Bundle arguments = this.getArguments();
		if ( arguments != null )
		{
			return arguments.getBundle( argumentKey );
		}
		return null;
	}
	
	
	/**
	 * Untyped read, so copyArgumentToBundle can pick the put method from the value's runtime
	 * class.
	 */
	private static Object getArgument( final Fragment fragment, final String argumentKey )
	{
		final Bundle arguments = fragment.getArguments();
		if ( arguments != null )
		{
			return arguments.get( argumentKey );
		}
		return null;
	}
	
	
	/**
	 * A null value removes the key rather than storing null, and no Bundle is created just to
	 * record a removal. For example, setStringArgument(f, "artist_name", null) on a fragment
	 * without arguments leaves its arguments null.
	 */
	public static final void setStringArgument( final Fragment fragment, final String argumentKey, final String argumentValue )
	{
		Bundle arguments = fragment.getArguments();
		if ( argumentValue != null )
		{
			if ( arguments == null )
			{
				arguments = new Bundle();
				fragment.setArguments( arguments );
			}
			arguments.putString( argumentKey, argumentValue );
		}
		else if ( arguments != null )
		{
			arguments.remove( argumentKey );
		}
	}
	
	
	protected final void setStringArgumentValue( final String argumentKey, final String argumentValue )
	{
		setStringArgument( this, argumentKey, argumentValue );
	}
	

	/**
	 * Creates and attaches an argument Bundle on first write, so callers need not check for one.
	 */
	public static final void setBooleanArgument( final Fragment fragment, final String argumentKey, final boolean argumentValue )
	{
		Bundle arguments = fragment.getArguments();
		if ( arguments == null )
		{
			arguments = new Bundle();
			fragment.setArguments( arguments );
		}
		arguments.putBoolean( argumentKey, argumentValue );
	}
	
	
	public final void setBooleanArgumentValue( final String argumentKey, final boolean argumentValue )
	{
		setBooleanArgument( this, argumentKey, argumentValue );
	}

	
	/**
	 * The value is stored as an int, which getIntegerArgument reads back boxed.
	 */
	public static final void setIntegerArgument( final Fragment fragment, final String argumentKey, final Integer argumentValue )
	{
		Bundle arguments = fragment.getArguments();
		if ( arguments == null )
		{
			arguments = new Bundle();
			fragment.setArguments( arguments );
		}
		arguments.putInt( argumentKey, argumentValue );
	}
	
	
	protected final void setIntegerArgumentValue( final String argumentKey, final Integer argumentValue )
	{
		setIntegerArgument( this, argumentKey, argumentValue );
	}

	
	private static void setLongArgument( final Fragment fragment, final String argumentKey, final Long argumentValue )
	{
		Bundle arguments = fragment.getArguments();
		if ( arguments == null )
		{
			arguments = new Bundle();
			fragment.setArguments( arguments );
		}
		arguments.putLong( argumentKey, argumentValue );
	}
	
	
	protected final void setLongArgumentValue( final String argumentKey, final Long argumentValue )
	{
		setLongArgument( this, argumentKey, argumentValue );
	}
	
	
	/**
	 * Does nothing when the fragment has no arguments.
	 */
	public static final void removeArgument( final Fragment fragment, final String argumentKey )
	{
		final Bundle arguments = fragment.getArguments();
		if ( arguments != null )
		{
			arguments.remove( argumentKey );
		}
	}
	
	
	protected final void removeArgumentValue( final String argumentKey )
	{
		removeArgument( this, argumentKey );
	}
	
	
	/**
	 * Unlike the string setter, a null value is stored under the key here rather than removing it.
	 */
	protected final void setParcelableArgument( final String argumentKey, final Parcelable argumentValue )
	{
		Bundle arguments = this.getArguments();
		if ( arguments == null )
		{
			arguments = new Bundle();
			this.setArguments( arguments );
		}
		arguments.putParcelable( argumentKey, argumentValue );
		
	}
	
	
	/**
	 * Copies one argument and keeps its type. Bundle is tested before Parcelable because Bundle
	 * itself implements Parcelable, so nested Bundles go through putBundle. Absent or null values
	 * are skipped, and any type other than the six listed is logged and not copied.
	 */
	private static void copyArgumentToBundle( final Fragment fragment, final Bundle bundle, final String argumentKey )
	{
		final Object argumentValue = getArgument( fragment, argumentKey );
		if ( argumentValue != null )
		{
			if ( argumentValue instanceof Bundle )
			{
				bundle.putBundle( argumentKey, ( Bundle )argumentValue );
			}
			else if ( argumentValue instanceof Parcelable )
			{
				bundle.putParcelable( argumentKey, ( Parcelable )argumentValue );
			}
			else if ( argumentValue instanceof Integer )
			{
				bundle.putInt( argumentKey, ( Integer )argumentValue );
			}
			else if ( argumentValue instanceof Long )
			{
				bundle.putLong( argumentKey, ( Long )argumentValue );
			}
			else if ( argumentValue instanceof Boolean )
			{
				bundle.putBoolean( argumentKey, ( Boolean )argumentValue );
			}
			else if ( argumentValue instanceof String )
			{
				bundle.putString( argumentKey, ( String )argumentValue );
			}
			else
			{
				if ( classLogger.isErrorEnabled() ) classLogger.error( "copyArgumentToSavedInstanceState()", "argument '"+ argumentKey +"' is of an unexpected class: "+ argumentValue.getClass().getName(), new Throwable() );
			}
		}
	}
	
	
	/**
	 * The value is saved under the same key it has in the arguments; restoreArguments reads it
	 * back under that key.
	 */
	private final void saveArgument( final Bundle savedInstanceState, final String argumentKey )
	{
		copyArgumentToBundle( this, savedInstanceState, argumentKey );
	}
	
	
	/**
	 * If the fragment doesn't already have the relevant argument set, this sets it (using setArguments() if
	 * there are no arguments yet) from an instance state
	 * 
	 * @param savedInstanceState
	 * 
	 * @return true if the argument was restored
	 */
	private final boolean restoreArgument( final Bundle savedInstanceState, final String argumentKeyInInstanceState, final String argumentKeyOnFragment )
	{
		if ( savedInstanceState != null )
		{
			final Bundle arguments = this.getArguments();
			// A value already on the fragment wins, so saved state never overwrites arguments the
			// fragment has at that moment. A key that is present but holds null counts as missing.
			if ( ( arguments != null ? arguments.get( argumentKeyOnFragment ) : null ) == null )
			{
				final Object bundleParamValue = savedInstanceState.get( argumentKeyInInstanceState );
				if ( bundleParamValue != null )
				{
					Bundle fragArgs = arguments;
					// Attaching a new Bundle lets a fragment recreated with no arguments still get
					// the saved values back.
					if ( fragArgs == null )
					{
						fragArgs = new Bundle();
						this.setArguments( fragArgs );
					}
					// Same types, in the same Bundle-before-Parcelable order, as in copyArgumentToBundle.
					if ( bundleParamValue instanceof Bundle )
					{
						fragArgs.putBundle( argumentKeyOnFragment, ( Bundle )bundleParamValue );
					}
					else if ( bundleParamValue instanceof Parcelable )
					{
						fragArgs.putParcelable( argumentKeyOnFragment, ( Parcelable )bundleParamValue );
					}
					else if ( bundleParamValue instanceof Integer )
					{
						fragArgs.putInt( argumentKeyOnFragment, ( Integer )bundleParamValue );
					}
					else if ( bundleParamValue instanceof Long )
					{
						fragArgs.putLong( argumentKeyOnFragment, ( Long )bundleParamValue );
					}
					else if ( bundleParamValue instanceof Boolean )
					{
						fragArgs.putBoolean( argumentKeyOnFragment, ( Boolean )bundleParamValue );
					}
					else
					{
						fragArgs.putString( argumentKeyOnFragment, ( String )bundleParamValue );
					}
					if ( this.logger.isErrorEnabled() ) this.logger.error( "setArgumentFromSavedInstanceState()", "argument '"+ argumentKeyOnFragment +"' was not set but state bundle contained '"+ argumentKeyInInstanceState +"', setting to: "+ bundleParamValue, new Throwable() );
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Calls restoreArgument() with savedInstanceState for each key in the field 'argumentKeys'
	 * 
	 * @param savedInstanceState
	 * 
	 * @return true if any of the params were missing and were restored
	 */
	private boolean restoreArguments( final Bundle savedInstanceState )
	{
		if ( this.logger.isDebugEnabled() ) new StringBuilder( "called, savedInstanceState: '" ).append( savedInstanceState ).append( "', params: " ).append( argumentKeys );
		
		// The result is true as soon as any one key is restored, but every key is still tried.
		boolean wasAnythingRestored = false;
		
		if ( savedInstanceState != null )
		{
			if ( this.argumentKeys != null )
			{
				for ( final String argumentKey : this.argumentKeys )
				{
					if ( restoreArgument( savedInstanceState, argumentKey, argumentKey ) )
					{
						wasAnythingRestored = true;
					}
				}
			}
		}
		
		return wasAnythingRestored;
	}
	
	
	/**
	 * Mirror of restoreArguments; nothing is saved when the state Bundle or the key list is null.
	 */
	private void saveArguments( final Bundle savedInstanceState )
	{
		if (
			savedInstanceState != null
			&&
			this.argumentKeys != null
		)
		{
			for ( final String argumentKey : this.argumentKeys )
			{
				saveArgument( savedInstanceState, argumentKey );
			}
		}
	}
	
	
	 /////////////////////////////////////////////////////////////////////////////////////////////////////
	// fragment lifecycle
	 /////////////////////////////////////////////////////////////////////////////////////////////////////


	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		this.createdTime = System.currentTimeMillis();
		
		super.onCreate( savedInstanceState );
		
		// Restoring must come before loadArtist, so that a recreated fragment whose arguments lack
		// the artist JSON can parse it from saved state.
		restoreArguments( savedInstanceState );
		
		loadArtist();
	}
	
	
	@Override
	public void onResume()
	{
		if ( this.logger.isDebugEnabled() ) new StringBuilder( "called. isHidden(): " ).append( this.isHidden() ).append( ", isInLayout(): " ).append( this.isInLayout() ).append( ", isVisible: " ).append( this.isVisible() ).append( ", isAdded(): " ).append( this.isAdded() ).append( ", getUserVisibleHint(): " ).append( this.getUserVisibleHint() ).append( ", this: " ).append( this );
		
		// Runs on every resume. Once the artist is cached, getArtist returns it without parsing
		// again, so repeat calls cost only the log line.
		loadArtist();
		
		super.onResume();
	}
	
	
	@Override
	public void onSaveInstanceState( final Bundle savedInstanceState )
	{
		// Copies each registered argument into the outgoing state, which onCreate or onCreateView
		// later passes back to restoreArguments.
		saveArguments( savedInstanceState );
		
		super.onSaveInstanceState( savedInstanceState );
	}
	
	
	@Override
	public void onDestroy()
	{
		// Stops connectivity callbacks from reaching a destroyed fragment. The field is still null
		// if subscribeToConnectivity was never called or got no observable.
		if ( this.connectivitySubscription != null ) this.connectivitySubscription.unsubscribe();
		
		super.onDestroy();
	}
	
	
	@Override
	public View onCreateView( final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState )
	{
		if ( this.logger.isDebugEnabled() ) new StringBuilder( "instanceCreated " ).append( new Date( this.createdAt ) ).append( ", onCreateCalled: " ).append( new Date( this.createdTime ) ).append( ", now: " ).append( new Date( System.currentTimeMillis() ) );
		
		// if fragment args were not available when onCreate() was called, try again now
		// if arguments were restored re-load the artist
		if ( restoreArguments( savedInstanceState ) )
		{
			loadArtist();
		}
		
		final View view = super.onCreateView( inflater, container, savedInstanceState );
		
		return view;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// artist
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	protected void loadArtist()
	{
		// Logs the id and forces the lazy parse. The returned artist is dropped here because
		// getArtist stores it in the artist field.
		this.logger.log( "artistId: "+ this.getArtistId() );
		getArtist();
	}
	
	
	@Override
	public String toString()
	{
		return super.toString() + ", getArgumentArtistId: '"+ this.getArtistId() +"', getStringArgument(ARG_LIST_HEADER): '"+ this.getStringArgument( "list_header" ) +"', getArgumentArtistPrimaryColour: '"+ this.getArtistPrimaryColour() +"'";
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// fragment params
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public final Integer getArtistId()
	{
		// Reads "artist_id", which is not in argumentKeys, so this class does not copy it into
		// saved state.
		return getIntegerArgument( "artist_id" );
	}
	
	
	public final void setArtistId( final Integer artistId )
	{
		// A null id is ignored and leaves any stored id in place.
		if ( artistId != null )
		{
			this.setIntegerArgumentValue( "artist_id", artistId );
		}
	}
	
	
	public final String getArtistPrimaryColour()
	{
		return this.getStringArgument( "artist_primary_colour" );
	}
	
	
	public final void setArtistPrimaryColour( final String artistPrimaryColour )
	{
		this.setStringArgumentValue( "artist_primary_colour", artistPrimaryColour );
	}
	
	
	public final String getArtistName()
	{
		return this.getStringArgument( "artist_name" );
	}
	
	
	public final void setArtistName( final String artistName )
	{
		this.setStringArgumentValue( "artist_name", artistName );
	}
	
	
	public final void setArtist( final Artist artist )
	{
		// A null artist removes the JSON argument, through the null handling in setStringArgument.
		if ( artist != null ) this.setArtistJson( artist.getJSONString() );
		else this.setArtistJson( (String )null );
	}
	
	
	private void setArtistJson( final String artistJson )
	{
		this.setStringArgumentValue( "arg_artist_json", artistJson );
	}
	
	
	private final String getArtistJson()
	{
		return this.getStringArgument( "arg_artist_json" );
	}
	
	
	public final void setFragmentPageId( final Integer fragmentPageId )
	{
		this.setIntegerArgumentValue( "fragment_page_id", fragmentPageId );
	}
	
	
	protected final Artist getArtist()
	{
		// parse the artist from its JSON argument once and cache it
		if ( this.artist == null )
		{
			final String artistJson = this.getArtistJson();
			
			// Null or empty JSON returns null and leaves the cache untouched.
			if ( artistJson != null && ( !artistJson.isEmpty() ) )
			{
				try
				{
					// If parsing throws, the error is logged and artist stays null, so the next
					// call tries the parse again.
					artist = Artist.createFromJSON( artistJson );
				}
				catch ( final Throwable t )
				{
					if ( this.logger.isErrorEnabled() ) this.logger.error( "getArtist()", "Artist.createFromJSON() threw exception trying to parse json from argument: '"+ artistJson +"'", t );
				}
			}
			else return null;
		}
		
		return artist;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// connectivity
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	protected final void subscribeToConnectivity( final Scheduler scheduler )
	{
		// If the checker offers no observable, nothing is subscribed and connectivitySubscription
		// stays as it was.
		final Observable<ApiClientManager.ClientStatus> connectivityObservable = getPlayerApplication().getInternetAvailabilityChecker().observeChanges();
		if ( connectivityObservable != null )
		{
			// distinctUntilChanged keeps a repeated identical status from reaching the observer,
			// which runs on the given scheduler. The status object is live, so it is compared by
			// what it reports.
			this.connectivitySubscription = connectivityObservable.distinctUntilChanged( new Func1<ApiClientManager.ClientStatus, Boolean>()
				{
					@Override
					public final Boolean call( final ApiClientManager.ClientStatus status )
					{
						// The key for distinctUntilChanged. Statuses reporting true, true, false,
						// true reach the observer as true, false, true.
						return status.isInternetAvailable();
					}
				} )
				.observeOn( scheduler )
				.doOnSubscribe( new Action0()
				{
					@Override
					public final void call()
					{
						if ( logger.isDebugEnabled() )
						{
						}
					}
				} )
				.subscribe( new ConnectivityObserver() );
		}
	}
	
	
	/**
	 * Receives each distinct status on the scheduler passed to subscribeToConnectivity and hands
	 * it to the enclosing fragment.
	 */
	public final class ConnectivityObserver extends Subscriber<Object>
	{
		protected ConnectivityObserver()
		{
			super();
		}
		
		
		@Override
		public final void onNext( final Object clientStatus )
		{
			// The cast assumes every emitted item is an ApiClientManager.ClientStatus. Anything else
			// throws ClassCastException.
			this.notifyConnectivityChanged( ( ApiClientManager.ClientStatus )clientStatus );
		}
		
		
		@Override
		public final void onCompleted()
		{
			if ( logger.isDebugEnabled() )
			{
			}
		}
		
		
		@Override
		public final void onError( final Throwable e )
		{
			// The error is only logged. By Rx rules no further items follow an error, so the
			// fragment gets no more changes until subscribeToConnectivity is called again.
			if ( logger.isErrorEnabled() ) logger.error( "connectivityObserver.onError()", "connectivityChange observable errored", e );
		}
		
		
		/**
		 * Forwards a connectivity change to the enclosing fragment
		 * 
		 * @param clientStatus
		 */
		private void notifyConnectivityChanged( final ApiClientManager.ClientStatus clientStatus )
		{
			if ( logger.isDebugEnabled() ) new StringBuilder( "connectivity changed, calling onInternetConnectivityChange()... Thread: " ).append( Thread.currentThread().getName() );
			// Runs on the scheduler's thread, so overrides of onConnectivityChanged must be fine
			// with that thread.
			SupaPassPlayerBaseFragment.this.onConnectivityChanged( clientStatus );
		}
	}
	
	
	/**
	 * Override in subclass to make use of connectivity updates
	 */
	protected void onConnectivityChanged( final ApiClientManager.ClientStatus status )
	{
		// The default ignores every update.
		return;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// paging
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	@Override
	public void onNextPage( )
	{
		if ( this.logger.isDebugEnabled() ) new StringBuilder( "called on " ).append( this );
	}
	
	
	@Override
	public final void onPageLoadStarted( )
	{
		if ( this.logger.isDebugEnabled() ) new StringBuilder( "called on " ).append( this );
	}
	

	@Override
	public void onPrevPage( )
	{
		if ( this.logger.isDebugEnabled() ) new StringBuilder( "called on " ).append( this );
	}
	
	
	@Override
	public void onPageScrollStateChanged( final int scrollState )
	{
		if ( this.logger.isDebugEnabled() ) new StringBuilder( "called with scrollState: " ).append( scrollState ).append( ", this: " ).append( this );
		
		// Only state 0 is handled; every other scroll state does nothing here.
		switch ( scrollState )
		{
			// idle: has finished scrolling
			case 0:
			{
				if ( this.logger.isDebugEnabled() ) new StringBuilder( "called, setting autoShowNoConnectivityError to '" ).append( this.autoShowNoConnectivityError ).append( "'..." );
				final ActionBarCastActivity actionBarCastActivity = this.getActionBarCastActivity();
				// The activity is null once the fragment is detached; the error branch then logs
				// with a stack trace.
				if ( actionBarCastActivity != null ) actionBarCastActivity.setAutoShowNoConnectivityError( this.autoShowNoConnectivityError );
				else
					if ( this.logger.isErrorEnabled() ) this.logger.error( "onPageSelected()", "getActionBarCastActivity() returned null on this: "+ this, new Throwable() );
				break;
			}
		}
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// menu
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public String getContextualMediaId()
	{
		if ( this.logger.isDebugEnabled() ) new StringBuilder( "ARG_CONTEXTUAL_MEDIA_ID: " ).append( this.getStringArgument( "contextual_media_id" ) );
		// Null when no contextual media id has been set.
		return this.getStringArgument( "contextual_media_id" );
	}
	
	
	public void setContextualMediaId( final String mediaId )
	{
		// Passing null removes the id, through setStringArgument.
		this.setStringArgumentValue( "contextual_media_id", mediaId );
	}
	
	
	@Override
	public void setHasOptionsMenu( final boolean shouldShowMenu )
	{
		super.setHasOptionsMenu( shouldShowMenu );
	}
	
	
	@Override
    public void onCreateOptionsMenu( final Menu menu, final MenuInflater menuInflater )
	{
		super.onCreateOptionsMenu( menu, menuInflater );
		
		// The settings item is only ever made visible, never hidden here, so when this returns
		// false the menu's own setting stands. A menu without R.id.menu_item_settings is left as
		// it is.
		if ( this.shouldShowSettingsMenu() )
		{
			final MenuItem settingsItem = menu.findItem( R.id.menu_item_settings );
			if ( settingsItem != null ) settingsItem.setVisible( true );
		}
	}
	
	
	/**
	 * Override in child fragments to show the settings menu item
	 */
	public boolean shouldShowSettingsMenu()
	{
		return false;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// overrides
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Override in child fragments; false by default
	 */
	public boolean onBackPressed()
	{
		return false;
	}
}
