/*
 * Shows an audio playlist in a RecyclerView under a transport bar with play/pause, previous/next,
 * shuffle, repeat and a seek bar, and drives playback by binding to AudioService and sending it
 * intents. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved through the
 * Audio594341_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers three
 * receivers, and onStop saves, cancels, unbinds and unregisters in turn. updatePlayerUi,
 * AudioServiceReceiver and CacheSyncTask keep the bar and the list rows in step with the service
 * and cache state. The track context menu sets ringtone, notification or alarm sounds after
 * permission checks, shares, shows a track-info dialog and manages downloads.
 */
package com.renteNix;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renteNix.Playlist.AdvanceReason;
import com.renteNix.Playlist.ShuffleMode;
import com.renteNix.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so every row action and button press lands in the methods below.
 */
public class Audio594341 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Given to every PlaylistExpander built here as its playlistId.
	 */
	private static final String PLAYLIST_ID = "Audio594341/playlist_2";
	/**
	 * The file name sent with the load, save and expand intents to the playlist manager and used
	 * to build the load intent for download-then-play, so all of them work on one file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio594341_playlist.json";

	protected
	RecyclerView recyclerView;

	protected
	LinearLayoutManager layoutManager;

	private
	PlaylistManagerReceiver playlistReceiver;
	private
	SetRingtoneReceiver setRingtoneReceiver;

	private
	Playlist playlist;

	/**
	 * Static, so its value is shared by every instance of this screen.
	 */
	private static
	boolean enabled = true;

	/**
	 * Static and shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static
	AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private
	MenuItem refreshMenuItem;

	private
	CacheController cacheController;
	private
	boolean cacheBound;
	private
	AudioCacheService cacheService;

	private
	SeekBar seekBar;
	private
	TextView currentTimeView;
	private
	TextView totalTimeView;
	private
	TextView titleView;
	private
	ImageButton playButton;
	private
	ImageButton pauseButton;

	/**
	 * When true, the first track is played once both the playlist and the service are present.
	 * onCreate sets it to false, and each autoplay attempt clears it.
	 */
	private
	boolean autoLoadPending;

	/**
	 * Records a request for the refresh spinner made before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and it is kept across recreation through the instance state.
	 */
	private
	boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
	 * when the state is not restored.
	 */
	private
	boolean needRefreshAction;
	/**
	 * Chooses between building the playlist from resources and going through the manager service.
	 * It also decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private
	boolean playlistExpandable;

	/**
	 * Holds the last text given to setTrackTitle. Several checks compare it with the no_track
	 * string to decide whether the title may be overwritten.
	 */
	private
	String statusText;

	private
	LocalBroadcastManager localBroadcastManager;
	private
	AudioServiceReceiver audioReceiver;

	/**
	 * The running cache sync, which onStop cancels before the cache service is unbound.
	 */
	private
	CacheSyncTask cacheTask;

	/**
	 * One Toast is reused so that a new message replaces the one shown instead of queueing behind
	 * it.
	 */
	private
	Toast toast = null;

	/**
	 * -1 until onCreate fills it from AppInfo.getTitleId. The share actions use it to get the
	 * fallback title.
	 */
	int sourceId = -1;

	/**
	 * Holds the sound type, 1 ringtone, 2 notification or 3 alarm, while permission dialogs are
	 * open. It is also the permission request code, so the result handler can map back to the
	 * type. -1 means nothing is pending.
	 */
	private
	int permRequestCode = -1;
	/**
	 * The track position that goes with permRequestCode. It is read back after a permission grant
	 * or a return from the system settings screen.
	 */
	private
	int permRequestArg = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private
	PlayerType playerType = PlayerType.STREAM;

	private
	AudioService audioService;
	/**
	 * Set only when the player connection reports connected, and cleared on disconnect or in
	 * onStop.
	 */
	private
	boolean serviceBound = false;
	/**
	 * Set when bindService is called so that onStart does not bind a second time before the
	 * connection arrives. onStop unbinds when either this or serviceBound is set.
	 */
	private
	boolean serviceBindingPending = false;

	/**
	 * Both colors start equal and are recomputed by applyIconColors. Active controls use
	 * accentColor, and shuffle or repeat in their off state use inactiveColor.
	 */
	private
	int accentColor = 0xdfffffff;
	private
	int inactiveColor = 0xdfffffff;

	/**
	 * These flags gate both the context-menu entries and their handlers. Each is set to true here
	 * and not changed in this file.
	 */
	private
	boolean ringtoneEnabled = true;
	private
	boolean notificationEnabled = true;
	private
	boolean alarmEnabled = true;
	private
	boolean shareEnabled = true;

	private
	boolean shareIconEnabled = true;
	/**
	 * The visibility the blink timer applies to the current-time view on its next tick.
	 */
	private
	boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
	 * the metadata fallbacks use it to reach the UI from task callbacks.
	 */
	private final
	Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and current time once, then posts itself again after 1000 ms while
	 * the service is playing. The chain ends on the first tick that finds playback not running.
	 * updatePlayerUi starts it.
	 */
	private
	Runnable progressUpdater = new Runnable() {
		@Override
		public
		void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			// A position of -1 means the service has none to report. The bar gets -1 and the label
			// shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			// The next tick is scheduled only while playing, so a pause or stop ends the updates
			// without an explicit cancel.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	/**
	 * Each tick shows or hides the current-time label, so a paused track's time flashes. It starts
	 * when this playlist is paused and is stopped through stopBlinking.
	 */
	private
	BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public
		void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// The flag is flipped after it is applied, so ticks alternate between visible and
				// invisible.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Brings the service state into this screen when the bind completes. It updates the bar, then
	 * either gives the service this playlist or adopts the service's copy, then handles any
	 * pending autoplay.
	 */
	private
	ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public
		void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service. get() may yield null, which is why
			// the steps below check audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			updatePlayerUi();

			// A service already paused on this playlist restarts the blinking time label, because
			// the Paused broadcast may have been sent while this screen was not registered.
			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this screen's list with start
				// index 0 and auto start off, so binding alone does not start playback.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// When both hold the same playlist, the screen takes the service's instance so
					// that the current index and player state are one shared object. The adapter
					// is then pointed at it.
					if (playlist.isSamePlaylist(servicePlaylist)) {

						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// On connect the requested track plays only when the service is stopped, or paused
				// on another playlist, as in refreshPlaylistView. The index is then reset to -1 so a
				// later refresh doesn't play it again.
				if (autoPlayTrack >= 0) {
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoLoadPending = false;
				} else {
					// Unlike the autoPlayTrack branch and refreshPlaylistView, this path plays
					// track 0 without checking whether the service is stopped or paused.
					if (autoLoadPending) {
						playTrack(0);
						autoLoadPending = false;
					}
				}
			}

			// The icons come from getShuffleMode and getRepeatMode, which prefer the saved
			// preferences over the service's values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public
		void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference, so null checks on
			// it alone do not show that the service is connected.
			serviceBound = false;
		}
	};
	/**
	 * Connects to the cache service, selects the shared cache, merges in this screen's cache file
	 * and then starts a CacheSyncTask over the current playlist.
	 */
	private
	ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public
		void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The shared cache is selected before this screen's own cache file is passed to
			// mergeAndDeleteCache.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio594341_cache.dat");
			// The cache states of the items are synced once the cache is known.
			cacheTask = new CacheSyncTask();
			// The task reads the playlist and both services through this field, not through the
			// outer instance.
			cacheTask.activity = Audio594341.this;
			cacheTask.execute();
		}

		@Override
		public
		void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheController is dropped together with the binding.
			cacheController = null;
		}
	};

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
	 */
	private
	boolean retainingConfig;

	/**
	 * The vertical scroll of the track-info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it.
	 */
	int trackInfoScrollY;
	/**
	 * These texts fill the track-info dialog (id 2). They survive recreation through the instance
	 * state, and an empty or null one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. onPrepareDialog(3) starts the fetch from it, and a
	 * non-null value restored in onCreate counts as track info still being shown.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask metadataTask;
	/**
	 * A uri that isNewMetadata compares with a live stream's uri. A match skips the network fetch.
	 * It is restored from the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	private int displayRotation = -1;
	private int toolbarColor;

	boolean showingTrackInfo = false;
	private View trackInfoView;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 for none. The first
	 * attempt to use it resets it to -1, whether or not the track was played.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected
	boolean isParentReachable() {
		// Delegates to the shared checker with the key material.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public
	String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected
	boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected
	String getActivityTitleForAnalytics() {
		return getString(R.string.Audio594341_activity_title);
	}

	@Override
	protected
	boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected
	boolean isDetailActivity() {
		return false;
	}

	@Override
	protected
	void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected
	String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected
	void onUserLeaveHint() {
	}

	/**
	 * Builds the screen in a fixed order: the control bar stub and its listeners, the list, the
	 * restored state, the playlist source, the content ad, the display rotation and last the icon
	 * colors.
	 */
	@Override
	public
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean showTrackInfo = false;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio594341_activity_title);

		// The control bar is inflated from a ViewStub. setInflatedId(-1) leaves the inflated root
		// with the id from its own layout, and the stub is hidden if inflation returns nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayButtons toggles their
		// visibility on every state change.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// The previous, next, shuffle and repeat buttons all route to onClick, which tells them
		// apart by view id.
		ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		stopButton = (ImageButton) findViewById(R.id.next);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		stopButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		stopButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The title id is looked up only once per instance.
		if (sourceId == -1) {
			sourceId = AppInfo.getTitleId(this);
		}

		// Track info, status text and refresh flags are restored before the playlist path is
		// chosen, because the restored showingTrackInfo changes the cache age passed to
		// loadPlaylistFile.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch that was running at recreation also counts as showing track info, which
			// makes the saved playlist load with a maximum age of 0.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown at once, so the title does not flash no_track
			// before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The launch intent can request a track. refreshPlaylistView or the service connection
			// consumes the request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoLoadPending = false;

		// A load that is already running is left to finish. Otherwise an expandable playlist is
		// loaded from file and its result arrives by broadcast, while a fixed playlist is built
		// here at once.
		if (!Audio594341_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio594341_track_types, R.array.Audio594341_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved copy is accepted for a day unless track info is being restored.
				loadPlaylistFile(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
			} else {
				// The fixed playlist is built synchronously from the four resource arrays with
				// automatic advance and the saved modes, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_ID;

				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio594341_track_files, R.array.Audio594341_track_titles, R.array.Audio594341_track_descriptions, R.array.Audio594341_track_types);
				trackExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.activityClassName = getClass().getName();

				playlist = trackExpander.build();

				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh start, since a
			// restored bundle already carries them. The spinner returns if an expansion is still
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio594341_track_types, R.array.Audio594341_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio594341_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout mainAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, mainAdLayout);

		WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyIconColors to take the accent from the toolbar theme.
		applyIconColors(-1);
	}

	/**
	 * Colors the control bar. A toolbarColor of -1 takes the accent from the toolbar theme's
	 * primary color, and any other value is used as is. Note that -1 as ARGB is opaque white, so
	 * white passed in is also treated this way.
	 */
	private
	void applyIconColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
				accentColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		} else {
			accentColor = toolbarColor;
		}

		// The inactive color starts as the accent and is resolved against the toolbar theme when
		// there is one. If the theme lookup returns 0, both colors stay equal.
		inactiveColor = accentColor;
		int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
			inactiveColor = ThemeUtils.resolveColor(themedContext, accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageView2 = (ImageView) findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive color. updateShuffleIcon and updateRepeatIcon
		// later recolor them by mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Receives the toolbar palette. A colorPrimary of -1 leaves the bar background unchanged. The
	 * accentColor parameter hides the field of the same name and is passed to applyIconColors,
	 * which stores it there.
	 */
	@Override
	protected
	void onToolbarSwatchReady(int colorPrimary, int accentColor) {
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyIconColors(accentColor);
	}

	/**
	 * Lower-casing Audio gives the event name audio_event.
	 */
	private static
	String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the player and cache services and registers the three local receivers. Each step runs
	 * only when it is not already in place, so repeated starts do not double up.
	 */
	@Override
	public
	void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed. The START action carries player type 0.
		if (!serviceBound && !serviceBindingPending) {
			this.serviceBindingPending = true;

			Intent intent = new Intent("com.renteNix.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renteNix.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound while the screen is started.
		if (!cacheBound) {
			bindService(new Intent("com.renteNix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Registration happens only while the field is null, and onStop unregisters and nulls it,
		// so each registration is matched by one removal.
		if (audioReceiver == null) {
			// The service's state, now-playing text, position, track changes and errors are
			// handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.renteNix.broadcast.STATE_CHANGED");
			filter.addAction("com.renteNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renteNix.broadcast.POSITION_CHANGED");
			filter.addAction("com.renteNix.broadcast.TRACK_CHANGED");
			filter.addAction("com.renteNix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renteNix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renteNix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// The playlist manager's load, no-load, save, expand and error results are routed to
			// PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renteNix.Audio594341.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the service connects this shows the idle state: bar disabled, 0:00 and no_track.
		updatePlayerUi();
	}

	/**
	 * Only a manager-driven playlist is refreshed on return. An EXPANDED status from the manager
	 * triggers a new expansion, a SAVED one loads the file, and any other status does nothing.
	 */
	@Override
	protected
	void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus readStatus = Audio594341_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (readStatus == PlaylistStatus.SAVED) {
				// Accept the saved copy if it is at most 24 hours old.
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	public
	void onResume() {
		super.onResume();
	}

	@Override
	public
	void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the list scroll position, and with it the playlist's player state and current track,
	 * each time the screen leaves the foreground.
	 */
	@Override
	public
	void onPause() {
		super.onPause();

		saveListState();

		retainingConfig = false;
	}

	@Override
	public
	void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout mainAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, mainAdLayout);
	}

	/**
	 * Teardown runs in order: save the playlist unless a save is running, cancel the cache sync
	 * before unbinding the cache, unbind the player including a pending bind, unregister the
	 * receivers, then drop the cached views.
	 */
	@Override
	public
	void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio594341_PlaylistManager.isBusySaving(this)) {
				savePlaylist();
			}
		}

		// cancel(true) makes the sync loop stop at its next isCancelled check and suppresses its
		// onPostExecute.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound || serviceBindingPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindingPending = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached title view and seek bar are dropped so the next lookup finds them again. The
		// other view fields stay set.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A running metadata fetch is cancelled so it cannot post results to a destroyed screen.
	 */
	@Override
	public
	void onDestroy() {

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public
	Object onRetainCustomNonConfigurationInstance() {

		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate restores. The dialog scroll offset is read from the live view only
	 * while the info dialog is showing, and otherwise the last stored offset is written.
	 */
	@Override
	public
	void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				bundle.putInt("TrackInfoScrollY", scrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected
	void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays and save it to
	 * PLAYLIST_FILENAME afterwards. The template playlist carries the id, modes and class name.
	 * The result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast, and the spinner runs
	 * until then.
	 */
	private
	void expandPlaylist() {

		Intent intent = new Intent("com.renteNix.Audio594341.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594341_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_ID;

		expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.activityClassName = getClass().getName();

		// The template is stored in the manager's static slot before the service is started.
		Audio594341_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renteNix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594341_track_files);
		intent.putExtra("com.renteNix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594341_track_titles);
		intent.putExtra("com.renteNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594341_track_descriptions);
		intent.putExtra("com.renteNix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594341_track_types);

		intent.putExtra("com.renteNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.renteNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist later. It then restores the
	 * saved scroll position and plays the requested track when the service is stopped, or is
	 * paused on another playlist.
	 */
	private
	void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594341);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoLoadPending = false;
			} else {
				// autoLoadPending is cleared even when the service state blocked playback, so the
				// first track is tried only once.
				if (autoLoadPending) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
						playTrack(0);
					}
					autoLoadPending = false;
				}
			}
		}
	}

	/**
	 * Negative positions, such as a row no longer bound, are ignored.
	 */
	@Override
	public final
	void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the position as current, then asks the service to play it. It needs recyclerView to be
	 * set and quietly stops when the adapter has no item at that position. Without a service only
	 * the current index changes.
	 */
	private
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// The play intent targets the service's own class and action and carries the index.
			// startService keeps the service running apart from the binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.renteNix.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing the cached title view makes the next setTrackTitle look it up again.
			titleView = null;

			// If the service is not bound yet, it is bound with the same intent, and the
			// connection callback updates the bar. Otherwise the bar is updated now.
			if (!serviceBound) {
				this.serviceBindingPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Private preferences that hold REPEAT_MODE and PLAYLIST_MODE as enum names.
	 */
	private
	SharedPreferences getPrefs() {
		return getSharedPreferences("com.renteNix.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the icon and the saved preference
	 * in that order. The toast appears only for a non-empty message, and the menu passes null for
	 * none.
	 */
	private
	void applyRepeatMode(RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				// commit writes synchronously, so an immediate getRepeatMode reads the new value.
				prefsEditor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, reshuffling on
	 * SHUFFLE. The service copy is not shuffled again when matches reports it equal to the local
	 * one. Then the icon and the saved preference are updated.
	 */
	private
	void applyShuffleMode(ShuffleMode newPlaylistMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newPlaylistMode;
			if (newPlaylistMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newPlaylistMode;
			if ((newPlaylistMode == ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(newPlaylistMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", newPlaylistMode.name());
				prefsEditor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * The saved preference wins. Because the lookup falls back to OFF whenever the preferences
	 * exist, the playlist and service fallbacks only run if getPrefs returns null.
	 */
	private
	RepeatMode getRepeatMode() {
		RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = RepeatMode.OFF;
				}
			}
		}

		return result;
	}

	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as the default both in the preference
	 * lookup and as the last fallback.
	 */
	private
	ShuffleMode getShuffleMode() {
		ShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return result;
	}

	private
	RepeatMode getSavedRepeatMode() {
		RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored string that names no
			// RepeatMode.
			result = Playlist.RepeatMode.valueOf(value);
		}

		return result;
	}

	private
	ShuffleMode getSavedShuffleMode() {
		ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(value);
		}

		return result;
	}

	/**
	 * Scrolls to the index that saveListState stored in this activity's own preference file, or to
	 * the top if none is stored.
	 */
	private
	void restoreListScroll() {
		SharedPreferences properties = getPreferences(MODE_PRIVATE);
		if (properties != null) {
			int position = properties.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, together with the
	 * playlist's player state and current index.
	 */
	private
	void saveListState() {
		if (layoutManager == null) {
			return;
		}

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) {
			position = 0;
		}

		SharedPreferences properties = getPreferences(MODE_PRIVATE);
		if (properties != null) {
			SharedPreferences.Editor editor = properties.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Puts the share action on the toolbar or removes it. It keeps the refresh item only when
	 * needRefreshAction is set and starts a spinner that was requested before the menu existed.
	 */
	@Override
	public
	boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareIconEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio entries that match the current modes each time the menu opens. For example
	 * ONE_TRACK checks repeat_mode_single and SHUFFLE checks shuffle_mode_on.
	 */
	@Override
	public
	boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				ShuffleMode playlistMode = getShuffleMode();
				int menuItemId = playlistMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = shuffleMenu.findItem(menuItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						menuItemId = R.id.repeat_mode_off;
					}
					break;
					case ALL_TRACKS: {
						menuItemId = R.id.repeat_mode_all;
					}
					break;
					case ONE_TRACK: {
						menuItemId = R.id.repeat_mode_single;
					}
					break;
				}
				MenuItem repeatModeItem = shuffleMenu.findItem(menuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not claimed here fall through to the base class, because the result is handled ||
	 * super.
	 */
	@Override
	public
	boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			// The scroll position is saved before a new expansion so refreshPlaylistView can
			// restore it when the rebuilt list arrives.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;
			// Repeat entries are consumed only when a playlist exists. Otherwise the base class
			// sees them.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					applyRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					applyRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					applyRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			// Builds the share text. With a track loaded it uses the service's now-playing text,
			// unless that is empty or the no_track placeholder, plus the item's uri when it has
			// one. Otherwise it uses the playlist's current item, and when nothing was found it
			// falls back to the app title.
			case R.id.share: {
				String summary = "";
				if ((audioService != null) && (audioService.hasTrack())) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null) {
						if ((trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
							summary = getString(R.string.listening_to, trackTitle);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasUrl()) {
							if (summary.length() > 0) {
								// A space separates the title from the uri only when a title was
								// added. For example, now-playing Song A with an item that has a
								// url gives Song A, a space and the uri, inside listening_to.
								summary += " ";
							}
							summary += currentItem.uri;
						}
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						AudioItem currentItem = playlist.getCurrentItem();
						summary = buildNowPlayingText(currentItem);
					}
				}
				if (summary.length() == 0) {
					summary = getString(R.string.listening_to, AppInfo.getTitle(this, sourceId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, summary);
				startActivity(shareIntent);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_off: {
				applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;
			case R.id.shuffle_mode_on: {
				applyShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}
			break;
		}

		return (handled) || (super.onOptionsItemSelected(item));
	}

	/**
	 * True only when the service exists and holds the same playlist as this screen. Most handlers
	 * use it to decide whether to talk to the service or only to the local list.
	 */
	private
	boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false);
	}

	/**
	 * Each entry's item id is the row position and its group id is the action, which is how
	 * onContextItemSelected decodes them. Invalid positions produce no menu.
	 */
	@Override
	public final
	void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || (!playlist.isValidIndex(position))) {
			return;
		}

		// Menu group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices with a phone radio.
		if ((ringtoneEnabled) && (isPhoneDevice())) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// Further cache and playback entries are added by addCacheAndPlayerEntries, given the
		// playlist and both services.
		addCacheAndPlayerEntries(menu, position, playlist, audioService, cacheService);
	}

	/**
	 * The row position is the item id, and -1 goes to the base class. Groups 1 to 3 set sounds
	 * after permission checks, 4 shares, 6 opens track info, and 11 to 19 act on downloads and
	 * playback. Any other group goes to super.
	 */
	@Override
	public
	boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: {
				// Ringtone
				if (ringtoneEnabled) {
					// Writing system sound settings needs WRITE_SETTINGS first. saveWithPermission
					// then checks storage access, and otherwise the user is sent to the system
					// settings screen.
					if (canWriteSettings()) {
						saveWithPermission(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
			}
			break;
			case 2: {
				// Notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
			}
			break;
			case 3: {
				// Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
			}
			break;
			case 4: {
				// Share
				Intent shareIntent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							String summary = buildNowPlayingText(playlistItem);
							if (summary.length() == 0) {
								summary = getString(R.string.listening_to, AppInfo.getTitle(this, sourceId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, summary);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			}
			break;
			case 6: {
				// Track info
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						// The item is stored before showDialog(3) because onPrepareDialog for the
						// progress dialog reads it to start the fetch.
						pendingTrackItem = playlistItem;
						showDialog(3);
					}
				}
			}
			break;
			// Download, then play: only non-live streamable items qualify. The play intent is
			// wrapped in a PendingIntent that the cache service fires when the download completes.
			// Each PendingIntent gets its own RequestCodes.next() value so the two are not merged.
			case 11: {
				// Download and play when done
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(position);
					if ((downloadItem != null) && (downloadItem.isStreamable())) {
						if (!downloadItem.sourceType.isLive()) {
							int requestId = RequestCodes.next();

							Playlist requestPlaylist = playlist;
							String requestTitle = downloadItem.title;

							Intent playIntent = new Intent("com.renteNix.audio.action.PLAY", null, this, AudioService.class);

							playIntent.putExtra("com.renteNix.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.renteNix.extra.PLAYER_TYPE", 0);
							if (requestPlaylist != null) {
								playIntent.putExtra("com.renteNix.extra.PLAYLIST_ID", requestPlaylist.playlistId);
							}
							playIntent.putExtra("com.renteNix.extra.PLAYLIST_MANAGER_PREFIX", Audio594341_PlaylistManager.getActionPrefix());
							if ((requestTitle != null) && (!requestTitle.isEmpty())) {
								playIntent.putExtra("com.renteNix.extra.TITLE", requestTitle);
							}

							// The play intent also carries a PendingIntent that reloads the saved
							// playlist, so the service can get the list when it is started later
							// from outside this screen.
							Intent loadPlaylistIntent = Audio594341_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.renteNix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

							PendingIntent intent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (intent != null) {
								// A bound cache service queues the download directly. Otherwise
								// the DOWNLOAD action is started with the uri, the autoplay flag
								// and the play PendingIntent as extras.
								if (cacheService != null) {
									cacheService.queueDownload(downloadItem.uri, false, true, intent);
								} else {
									Intent downloadIntent = new Intent("com.renteNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.renteNix.extra.FROM_URI", downloadItem.uri);
									downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY_INTENT", intent);

									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();

							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;
			case 12: {
				// Download
				if (playlist != null) {
					AudioItem queuedItem = playlist.getItem(position);
					// A plain download is also limited to non-live streamable items, with autoplay
					// false on the unbound path.
					if ((queuedItem != null) && (queuedItem.isStreamable()) && (!queuedItem.sourceType.isLive())) {
						if (cacheService != null) {
							cacheService.download(queuedItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.renteNix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.renteNix.extra.FROM_URI", queuedItem.uri);
							downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY", false);

							startService(downloadIntent);
						}
					}
				}
			}
			break;
			case 13: {
				// Cancel download
				if ((playlist != null) && (cacheService != null)) {
					AudioItem cancelItem = playlist.getItem(position);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
			}
			break;
			case 14: {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case 15: {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case 16: {
				// Pause
				if (audioService != null) {
					// Pause and stop reach the service only when it holds this playlist and
					// isAvailable accepts the position. Otherwise the selection is consumed and
					// nothing happens.
					boolean isSamePlaylist = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
					boolean positionIsAvailable = (playlist != null) && (playlist.isAvailable(position));
					if ((isSamePlaylist) && (positionIsAvailable)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
			break;
			case 17: {
				// Stop
				if (audioService != null) {
					boolean isSamePlaylist = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
					boolean positionIsAvailable = (playlist != null) && (playlist.isAvailable(position));
					if ((isSamePlaylist) && (positionIsAvailable)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
			break;
			case 18: {
				// Play from the beginning
				boolean updatedProgress = false;
				// Play from the beginning seeks the service to 0 when it plays this playlist, and
				// resets the stored progress in the cache as well. On another playlist only the
				// cached progress is reset, and only when the cache is bound. The rows are redrawn
				// when either reset happened.
				if ((audioService != null) && (playlist != null)) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean positionIsAvailable = playlist.isAvailable(position);
					if ((isSamePlaylist) && (positionIsAvailable)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						updatedProgress = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							updatedProgress = true;
						}
					}
					if (updatedProgress) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19: {
				// Delete download
				if (playlist != null) {
					// Deleting works with or without the binding. Without it the DELETE action is
					// started with the item's uri.
					AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(deleteItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.renteNix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.renteNix.extra.FROM_URI", deleteItem.uri);

							startService(deleteIntent);
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Applies a ringtone, notification or alarm sound once storage access is granted. If access is
	 * missing it shows a rationale or requests the permission, using the type as the request code.
	 * If access is granted it sets the sound at once and clears the pending request.
	 */
	private
	void saveWithPermission(int type, int position) {
		permRequestCode = type;
		permRequestArg = position;

		// 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage write access is
		// missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public
					void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Inside the dialog the stored permRequestCode is the request
								// code, which equals the type passed in.
								ActivityCompat.requestPermissions(Audio594341.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permRequestCode);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE: {
								permRequestCode = -1;
								permRequestArg = -1;
							}
							break;
							default: {
								permRequestCode = -1;
								permRequestArg = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public
					void onCancel(DialogInterface dialog) {
						permRequestCode = -1;
						permRequestArg = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			switch (type) {
				case 1: {
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case 2: {
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case 3: {
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			permRequestCode = -1;
			permRequestArg = -1;
		}
	}

	/**
	 * The same listener serves both buttons, and its which argument tells OK and Cancel apart.
	 * Dismissing by back goes to the cancel listener.
	 */
	private
	void showPermissionDialog(String request, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(request).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 come from saveWithPermission and map to the three sound types, with the
	 * position read from permRequestArg. For example code 2 granted sets track permRequestArg as
	 * the notification sound. Any result clears the pending request.
	 */
	@Override
	public
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(permRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(permRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(permRequestArg, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		permRequestCode = -1;
		permRequestArg = -1;
	}

	/**
	 * Stores the request and asks the user to open the system write-settings screen for this
	 * package. The screen is started with request code 50, and onActivityResult resumes the
	 * request from there.
	 */
	private
	void requestSettingsPermission(int type, int position) {
		permRequestCode = type;
		permRequestArg = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public
			void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renteNix"));
						startActivityForResult(intent, 50);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE: {
						permRequestCode = -1;
						permRequestArg = -1;
					}
					break;
					default: {
						permRequestCode = -1;
						permRequestArg = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public
			void onCancel(DialogInterface dialog) {
				permRequestCode = -1;
				permRequestArg = -1;
			}
		});
	}

	/**
	 * Before Android M the WRITE_SETTINGS grant is given at install, so the check passes. From M
	 * on it depends on Settings.System.canWrite.
	 */
	private
	boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * Clears the fetch task and the pending item so the next track-info request starts fresh.
	 */
	@Override
	void stopTrackInfoProgress() {
		metadataTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Called when a metadata fetch ends. Its work is posted to the main thread, where it replaces
	 * the progress dialog with the info dialog. A stream result adds its description under the
	 * title and fills the status section with online state, listeners and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult result) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public
				void run() {
					removeDialog(3);

					String newLine = System.getProperty("line.separator");
					// A null result, or the object AudioResult.empty() returns, shows only the
					// title and hides the status section.
					if ((result != null) && (result != AudioResult.empty())) {
						if (result.getDescription().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + result.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						// online != 0 picks the online string. Each listener and bitrate figure is
						// formatted into its own resource string, one per line.
						trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared here, so their sections stay hidden in
					// this dialog. The description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml. For example lastBadHtml null and
	 * any non-null uri gives true, while a null uri gives false.
	 */
	private
	boolean isNewMetadata(String uri) {
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the fetch progress. The Activity keeps each
	 * created dialog until removeDialog, and onPrepareDialog refreshes its contents on every
	 * showDialog.
	 */
	@Override
	protected
	Dialog onCreateDialog(int id) {

		Dialog result = null;

		switch (id) {
			case 2: {

				LayoutInflater layoutInflater = LayoutInflater.from(this);
				View v = layoutInflater.inflate(R.layout.audio_track_info, null);

				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = v;

				result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(v).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public
					void onClick(DialogInterface dialog, int whichButton) {
						// Closing the dialog either way clears showingTrackInfo, so a later
						// recreation does not reopen it.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public
					void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public
					void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the fetch and drops the cached dialog. If
						// no task is running, the dialog is only dismissed.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}

	/**
	 * Each time the info dialog is shown, its text fields are refilled. Each showing of the
	 * progress dialog starts the fetch that suits the pending item.
	 */
	@Override
	protected
	void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);

		switch (id) {
			case 2:
				// The fields are filled only while showingTrackInfo is set and the view exists.
				if ((!showingTrackInfo) || (trackInfoView == null)) {
					return;
				}

				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section, its heading, rule and text, is hidden as a unit when its
				// value is null or empty, and is shown again when a value returns.
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
					if (headingTextView != null) {
						headingTextView.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingTextView != null) {
						headingTextView.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingTextView = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
					if (headingTextView != null) {
						headingTextView.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingTextView != null) {
						headingTextView.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingTextView = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
					if (headingTextView != null) {
						headingTextView.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingTextView != null) {
						headingTextView.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
					if (headingTextView != null) {
						headingTextView.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingTextView != null) {
						headingTextView.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingTextView = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
					if (headingTextView != null) {
						headingTextView.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingTextView != null) {
						headingTextView.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text. A scroll applied earlier would have no content height to move
							// in.
							scrollView.post(new Runnable() {
								@Override
								public
								void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			case 3:
				final AudioItem pendingItem = pendingTrackItem;
				if (pendingItem != null) {
					// Live streams fetch metadata only when isNewMetadata reports a uri other than
					// lastBadHtml. Otherwise the dialog opens with an empty result.
					if (pendingItem.sourceType.isLive()) {
						if (isNewMetadata(pendingItem.uri)) {
							pendingTrackItem = pendingItem;
							StreamMetadataTask.ResultListener listener = new Audio594341_StreamStatusListener(this, pendingItem);
							StreamMetadataTask streamTask = new StreamMetadataTask(listener);
							metadataTask = streamTask;
							streamTask.execute(pendingItem.uri);
						} else {
							showTrackInfo(pendingItem, AudioResult.empty());
						}
					} else {
						pendingTrackItem = pendingItem;
						TrackInfoCallback listener = new Audio594341_TrackTagsListener(this, pendingItem);
						// Assets are opened by file descriptor. For example playlist folder tracks
						// and uri a.mp3 give the asset path tracks/a.mp3, and an empty or null
						// folder uses the uri alone.
						if (pendingItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							metadataTask = assetTask;
							try {
								String playlistFolder = playlist.folder;
								String assetFilename;

								if (playlistFolder != null && !"".equals(playlistFolder)) {
									assetFilename = playlistFolder + '/' + pendingItem.uri;
								} else {
									assetFilename = pendingItem.uri;
								}

								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFilename);
								assetTask.execute(assetFileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;

								// without the file, what the playlist knows is shown
								if (handler != null) {
									handler.post(new Audio594341_PlainTrackInfo(this, pendingItem));
								}
							}
						} else {
							// Items that are neither live nor assets have their metadata read from
							// the uri by FileMetadataTask.
							FileMetadataTask fileTask = new FileMetadataTask(listener);
							metadataTask = fileTask;
							fileTask.execute(pendingItem.uri);
						}
					}
				} else {
					// With no pending item, the progress dialog is removed and the failure told.
					if (handler != null) {
						handler.post(new Audio594341_TrackInfoFailure(this));
					}
				}
				break;
		}
	}

	/**
	 * Returning from the write-settings screen (request 50), a granted permission resumes the
	 * stored request through saveWithPermission. Without it the stored request is cleared.
	 */
	@Override
	public
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permRequestCode != -1) && (permRequestArg != -1)) {
					saveWithPermission(permRequestCode, permRequestArg);
				}
			} else {
				permRequestCode = -1;
				permRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only an explicit PHONE_TYPE_NONE rules out a phone, so a missing TelephonyManager also
	 * counts as a phone.
	 */
	private
	boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid
	 * and the item is not a live stream. A ringtone also needs a phone device. The work is then
	 * handed to SetRingtoneService with the item, its folder and the sound type, and each failed
	 * check shows its own toast.
	 */
	private
	void setTrackAsSound(int position, int soundType) {
		AudioItem temp = null;

		if (isExternalStorageMounted()) {
			if (playlist != null) {

				if (playlist.isValidIndex(position)) {
					temp = playlist.getItem(position);
				} else {
					temp = null;
				}
				if (temp != null) {
					if (temp.sourceType.isLive()) {
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

					} else {
						if ((isPhoneDevice()) || (soundType != RingtoneManager.TYPE_RINGTONE)) {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.renteNix.SetRingtoneService.AUDIO_ITEM", temp);
							setRingtoneIntent.putExtra("com.renteNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.renteNix.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(soundType);
			String msg = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private
	String getSoundTypeName(int soundType) {
		String soundTypeName;

		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}

		return soundTypeName;
	}

	private static
	boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * For example title Song, artist A and year 1999 with no album give Song (A, 1999), and a url
	 * is appended after a space. An item without a title falls back to its uri. The result is
	 * always wrapped in the listening_to string, even when empty.
	 */
	private
	String buildNowPlayingText(AudioItem item) {
		String summary = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Parts join in artist, album, year order with commas, and the parentheses appear
				// only when at least one part exists.
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}

				summary = title;
				if (item.hasUrl()) {
					if (summary.length() > 0) {
						summary += " ";
					}
					summary += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					summary = item.uri;
				}
			}
		}

		summary = getString(R.string.listening_to, summary);

		return summary;
	}

	/**
	 * Play sends the playlist's current index, or 0 with no playlist, and pause and stop just send
	 * the action. Previous and next go through the service only when it plays this playlist, and
	 * otherwise move the local index and redraw. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public
	void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {

				// The service is given this playlist before the play intent, so the index refers
				// to this list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				i.putExtra("com.renteNix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.renteNix.extra.PLAYER_TYPE", 0);

				startService(i);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else {
			if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					// isPlayingCurrentPlaylist has already checked that audioService is not null.
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else {
					// Without this playlist in the service, only the local current index moves,
					// and the rows are redrawn to show the new highlight.
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;
					case ALL_TRACKS: {
						applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;
					case ONE_TRACK: {
						applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible.
	private
	void syncServicePlaylist(Playlist loadedPlaylist) {
		// The loaded list replaces the service's only if the service's list is equal to this
		// screen's or is the same playlist. When it does, the service's current track is found
		// again in the loaded list and its player state is copied across.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getDifferences();

				// At the receivers' call sites playlist already refers to loadedPlaylist, so this
				// compares the service's list with the newly loaded one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is still the one playing.
					// Otherwise the playing item is looked up in the loaded list by identity, then
					// by uri. For example index 3 holding a different item with the playing item
					// found at 5 sets the loaded index to 5.
					if ((servicePlaylistIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							servicePlaylistIndex = loadedPlaylist.indexOf(currentItem);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
						loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	public
	class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public
		void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.renteNix.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.renteNix.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED install the new playlist with the saved
	 * modes, sync it to the service and redraw the list. NOT_LOADED starts an expansion, and an
	 * expansion error stops the spinner.
	 */
	public
	class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public
		void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// This is worked out before the playlist is replaced, because it compares the
				// service's list with the old one. A service with no list counts as a match.
				boolean isCurrentPlaylist = audioService != null ? ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))) : false;

				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadedPlaylistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio594341_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedPlaylistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// After a load the list is saved again through savePlaylist.
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					// A service already paused on this playlist makes the time label blink, as on
					// connect.
					if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();
			} else if ("com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// The expansion path matches the load path but does not save, since expandPlaylist
				// asked the manager to save after expanding. It ends by stopping the spinner.
				boolean isCurrentPlaylist = audioService != null ? ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))) : false;

				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadedPlaylistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio594341_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loadedRepeatMode;
					playlist.shuffleMode = loadedPlaylistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.renteNix.Audio594341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.renteNix.Audio594341.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusStr = intent.getStringExtra("com.renteNix.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a status string that names no
					// PlaylistStatus. A missing extra is skipped by the null check.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_LOADING: {

						}
						break;
						case ERROR_SAVING: {

						}
						break;
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
						}
						break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Broadcasts from the service are ignored unless it is playing this screen's playlist, so
	 * another screen's playback does not change this bar.
	 */
	public
	class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public
		void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.renteNix.broadcast.STATE_CHANGED".equals(action)) {

				String stateStr = intent.getStringExtra("com.renteNix.extra.STATE");
				intent.getIntExtra("com.renteNix.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Playing: {
						updatePlayerUi();
						updatePlayButtons(true);
						stopBlinking();
					}
					break;
					case Paused: {
						// Paused keeps the title and position and starts the blink timer.
						// stopBlinking ends it on Playing, Stopped or Preparing.
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					break;
					case Stopped: {

						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlinking();

						// Stopping clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
					}
					break;
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					default:
						break;
				}

				// Every state change redraws the rows so the playing, paused or stopped markers
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.renteNix.broadcast.POSITION_CHANGED".equals(action)) {

				// Position updates apply only while the seek bar is cached. onStop clears it until
				// updatePlayerUi finds it again.
				if (seekBar != null) {

					int position = intent.getIntExtra("com.renteNix.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.renteNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String newNowPlayingText;

				newNowPlayingText = intent.getStringExtra("com.renteNix.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the no_track placeholder. A non-empty one that
				// arrives while the service is stopped becomes empty, unless the title already
				// shows the placeholder.
				if ((newNowPlayingText == null) || (newNowPlayingText.length() == 0)) {
					newNowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							newNowPlayingText = "";
						}
					}
				}

				setTrackTitle(newNowPlayingText);
			} else if ("com.renteNix.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.renteNix.broadcast.ERROR".equals(action)) {

				// Error messages replace the track title, and updatePlayerUi later keeps them,
				// since it overwrites the title only when none is set or it shows no_track.
				final String errorMessage = intent.getStringExtra("com.renteNix.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public
	class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public
		void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings the cached items' flags and statuses in line with the files on disk and the service's
	 * playback state, working on a background thread. It returns Boolean true when any row needs
	 * redrawing, and onPostExecute then refreshes the adapter.
	 */
	final
	class CacheSyncTask extends AsyncTask {
		Audio594341 activity;

		@Override
		protected final
		Object doInBackground(Object[] args) {

			boolean performUpdate = false;

			Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.cacheService != null)) {

				// The file checks below count a file as present only when Wi-Fi is connected, the
				// cache item names a file and that file exists on disk.
				boolean wifiAvailable = ConnectivityChecker.isWifiConnected();
				boolean downloadAllowed = ConnectivityChecker.isConnected();

				if (activity.audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// On another playlist an empty item takes the place of the current one, so
					// isSameTrack matches nothing and no row is taken as current.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					for (int i = 0; (i < playlistSize) && (!isCancelled()); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {

							final String uri = item.uri;
							boolean currentTrack = item.isSameTrack(currentItem);

							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A pinned item whose file check fails is unpinned.
								if (cacheItem.pinned) {
									boolean fileExists = ((wifiAvailable) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
									if (!fileExists) {
										activity.cacheService.setItemFlag(uri, false);
										performUpdate = true;
									}
								} else {
									// An unpinned item marked DOWNLOADED is pinned if its file
									// check passes, and reset to NONE otherwise. Either way the
									// rows are redrawn.
									CacheItem.Status status = cacheItem.status;
									if (status == CacheItem.Status.DOWNLOADED) {
										boolean fileExists = ((wifiAvailable) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
										if (fileExists) {
											activity.cacheService.setItemFlag(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
										}
										performUpdate = true;
									}
								}

								CacheItem.Status status = cacheItem.status;
								// Queued items start downloading once a connection exists, but
								// only streamable, non-live ones.
								if ((downloadAllowed) && (status == CacheItem.Status.QUEUED)) {
									if (!item.isStreamable()) {

									} else {
										if (!item.sourceType.isLive()) {
											activity.cacheService.download(item.uri);
										}
									}
								} else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))) {
									// An item still marked PLAYING or STREAMING that is not the
									// track the service is playing is set to STOPPED.
									if ((!isSamePlaylist) || (!currentTrack)) {

										activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
										performUpdate = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while it plays
							// and PAUSED while paused. A stopped service leaves the status as it
							// was.
							if ((isSamePlaylist) && (currentTrack)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
									}
									performUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									performUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the file checks run. The continue statements
					// skip the redraw flag for items that need no change.
					int playlistSize = playlist.size();
					for (int i = 0; (i < playlistSize) && (!isCancelled()); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {

							final String uri = item.uri;

							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									boolean fileExists = ((wifiAvailable) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
									if (fileExists) {
										continue;
									} else {
										activity.cacheService.setItemFlag(uri, false);
									}
								} else {
									CacheItem.Status status = cacheItem.status;
									if (status == CacheItem.Status.DOWNLOADED) {
										boolean fileExists = ((wifiAvailable) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()));
										if (fileExists) {
											activity.cacheService.setItemFlag(uri, true);
										} else {
											activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
										}
									} else {
										continue;
									}
								}

								performUpdate = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}

			return performUpdate;
		}

		@Override
		protected final
		void onCancelled() {

		}

		@Override
		protected final
		void onPostExecute(Object result) {

			// The background result is a Boolean, and a cancelled task never redraws.
			boolean performUpdate = (Boolean) result;
			if ((!isCancelled()) && (performUpdate)) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Without the refresh menu item the request is only remembered, and onCreateOptionsMenu starts
	 * the spinner when the item appears.
	 */
	private
	void startRefreshAnimation() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The pending request is cleared even when no menu item exists, so a later onCreateOptionsMenu
	 * does not start a spinner again.
	 */
	private
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the control bar from the service. While the service plays this playlist, the bar is
	 * enabled with the track's duration, title and position, the progress updater runs while
	 * playing and touch seeking is wired. Otherwise it shows a disabled bar, 0:00 and no_track.
	 */
	private
	void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when it is unset or shows the no_track
					// placeholder, so an error or stream title already shown is kept.
					if ((titleView == null) || (statusText == null)) {

						setTrackTitle(audioService.getNowPlayingText());
					} else {

						if (statusText.equals(getString(R.string.no_track))) {

							setTrackTitle(audioService.getNowPlayingText());
						}
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 from the service shows as 0:00.
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only on this playlist's playback. Programmatic
				// setProgress calls arrive with fromTouch false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public
					void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						if ((fromTouch) && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public
					void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public
					void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager accepts the saved file only if it is no older than maxAgeMilliSecs, and 0 is
	 * passed when track info is being restored. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private
	void loadPlaylistFile(long maxAgeMilliSecs) {

		Intent i = new Intent("com.renteNix.Audio594341.PlaylistManager.action.LOAD", null, this, Audio594341_PlaylistManager.class);

		i.putExtra("com.renteNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.renteNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(i);
	}

	/**
	 * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
	 * action starts the service.
	 */
	private
	void savePlaylist() {
		Intent i = new Intent("com.renteNix.Audio594341.PlaylistManager.action.SAVE", null, this, Audio594341_PlaylistManager.class);

		i.putExtra("com.renteNix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio594341_PlaylistManager.setCurrentPlaylist(playlist);

		startService(i);
	}

	/**
	 * The pause button shows only when playing is true and the service holds this playlist, and
	 * the play button shows otherwise. For example playing true on another playlist still shows
	 * play.
	 */
	private
	void updatePlayButtons(boolean playing) {

		boolean playbackActive = (playing) && (isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playbackActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playbackActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Every mode but SHUFFLE resets the icon and uses the inactive color. SHUFFLE only recolors
	 * with the accent.
	 */
	private
	void updateShuffleIcon(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SHUFFLE: {
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon, in
	 * the accent and inactive colors respectively.
	 */
	private
	void updateRepeatIcon(RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case ALL_TRACKS: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ONE_TRACK: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Null or empty messages are dropped. Otherwise the one reused Toast gets the new text and is
	 * shown again.
	 */
	private
	void showToast(String msg) {
		if ((msg == null) || (msg.length() <= 0)) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	private
	void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * The view is looked up lazily, so calls made before the control bar is inflated do nothing.
	 */
	private
	void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so later checks against no_track
	 * still see the intended text.
	 */
	private
	void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private
	void stopBlinking() {
		// The current-time view must already have been looked up. The view is forced visible after
		// the timer stops.
		if ((blinkTimer == null) || (currentTimeView == null)) {
			return;
		}

		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}
