/*
 * Drives an audio playlist screen: a RecyclerView of tracks above a control bar with play, pause,
 * previous, next, shuffle, repeat, a seek bar and time labels. The playlist is either built at
 * once from resource arrays or requested from Audio594339_PlaylistManager through LOAD, EXPAND and
 * SAVE intents, whose results come back as local broadcasts to PlaylistManagerReceiver. While
 * started, the activity binds AudioService and AudioCacheService and registers its receivers;
 * onStop undoes each of these steps. Playback broadcasts change the control bar only when the
 * service is playing this activity's playlist. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlist.
 */
package com.renteNix;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control-bar button, and the playlist adapter
 * calls back into it for row clicks and for building the long-press menu of a row.
 */
public class Audio594339 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // dialog ID constants
    private static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Both IDs go through the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * The loading dialog stays up while a metadata task runs. It is then removed and replaced by
     * the track info dialog, so the two are never shown together.
     */
    private static final int DIALOG_LOADING_TRACK_INFO_ID = 3;
    // time constants
    private static final String TIME_ZERO = "0:00";

    // Activity integration

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray() {
        // The array is read from resources on each call, so what it contains is set in the
        // resource file and not in this class.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isParentReachable() {
		// The check goes through the single static parentChecker that every instance of this
		// activity shares.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        // This is the same string resource that onCreate uses for the toolbar title, so analytics
        // and the visible title always match.
        return getString(R.string.Audio594339_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * -1 means not chosen yet. onCreate replaces it once with AppInfo.getTitleId, and the share
     * code later passes it to AppInfo.getTitle to build the generic listening message.
     */
    int playerStyle = -1; // ID of the current player style


    /* Set the content view. Just like onCreate of standard activity, but not necessarily in onCreate. */
    @Override
    protected void setContentView() {
        // onCreate looks up R.id.recycler in this layout and uses it without a null check, so
        // audio_main must contain that view; the music_controls stub and contentAdLayout are
        // looked up there as well.
        setContentView(R.layout.audio_main);
    }

    // view handles
    protected RecyclerView recyclerView;
    /**
     * Kept in a field so that saveListState and restoreListScroll can read and set the scroll
     * position after onCreate.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onCreateOptionsMenu, and only when the refresh action is kept. While it is null,
     * startRefreshAnimation cannot show the spinner, so it records the request in
     * startProgressOnReady.
     */
    private MenuItem refreshMenuItem;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True when a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu reads it and starts the spinner; it is saved in the instance state so
     * the request survives recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true only for
     * expandable playlists and is restored from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * onCreate must set this before onStart, because onStart registers all three receivers through
     * it and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True while the track info dialog is meant to be on screen. Its OK and cancel handlers clear
     * it. After recreation a true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance when a configuration change is under way, and
     * cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Whether the track resources have to be expanded by the playlist manager. It decides between
     * the load-or-expand path and a direct build in onCreate, and whether onStop and onRestart
     * touch the manager.
     */
    private boolean playlistExpandable;

    /**
     * Null until it is built or loaded. It can be swapped for the service's own instance in
     * onServiceConnected, or for the manager's loaded or expanded playlist in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Cleared to null when the cache service disconnects.
     */
    private CacheController cacheController;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirror of the text last given to setTrackTitle. It is saved across recreation and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog for the track info dialog. onSaveInstanceState reads the scroll
     * position of its scroll view and onPrepareDialog fills its fields.
     */
    private View trackInfoView;
    /**
     * Sound type of a permission flow still waiting for an answer: 1 ringtone, 2 notification, 3
     * alarm, or -1 for none. It is also used as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index the pending sound request applies to, or -1. It is always cleared together
     * with pendingPermissionRequest.
     */
    private int pendingPermissionItem = -1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// perform standard processing
    	super.onCreate(savedInstanceState);

        // get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set activity title
        setToolbarTitle(R.string.Audio594339_activity_title);


        // inflate the control bar
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // When the layout has the control bar stub, it is replaced by music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the stub does not impose an ID, so the inflated root keeps the ID from
            // its own layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            // If inflation returns nothing, the stub is hidden so that no empty space is reserved
            // for the bar.
            if (controls == null) {
                // shouldn't happen, but hide the controls if it does
                stub.setVisibility(View.GONE);
            }
        }

        // set up event handling
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons swaps their
            // visibility many times. The other buttons are looked up again whenever they are
            // needed.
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
        // Previous, next, shuffle and repeat all go to onClick(View), which tells them apart by
        // view ID; a button that is missing from the layout is skipped.
        ImageButton iButton = (ImageButton) findViewById(R.id.prev);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }
        iButton = (ImageButton) findViewById(R.id.next);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }
        iButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }
        iButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }

        // set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip a
        // layout pass when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // initialize playlist style
        if (playerStyle == -1) {
            // Computed only on the first pass, while the field still holds its -1 sentinel.
            playerStyle = AppInfo.getTitleId(this);
        }

        // restore state
        boolean restoredTrackInfo = false;
        // A non-null bundle means the activity is being recreated; only then is the state written
        // by onSaveInstanceState read back.
        if (savedInstanceState != null) {
            // restore whether track info being displayed
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // Records whether the info dialog was visible. It is widened below when a metadata
            // fetch was in progress, and later it forces a reload of the playlist.
            restoredTrackInfo = showingTrackInfo;
            // restore metadata status
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            // restore the track info being obtained for
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A restored pending item means the loading dialog was up. When the managed dialog is
            // shown again, onPrepareDialog finds this item and starts the metadata fetch again.
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
            }
            // restore track info
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            // A missing key gives scroll 0, because the key is written only when the dialog was
            // visible at save time.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // restore now playing text
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title is put back at once, so the control bar does not fall back to an
            // empty label before the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // restore status for refresh action setup
            startProgressOnReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            // restore need for refresh action
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            // restore playlist expandable flag
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // check for auto play request from another activity
        Intent intent = getIntent();
        // AutoPlayTrack holds a track index, or -1 for none. The request is used up by whichever
        // runs first with both a playlist and a service: refreshPlaylistView or
        // onServiceConnected.
        if (intent != null) {
            // see if we have a request to play
            autoPlayTrack = intent.getIntExtra(AutoPlayTrackExtra, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A new activity never starts with a pending generic auto-play.
        autoPlayPending = false;

        // load or prepare the playlist
        if (Audio594339_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is already loading or expanding, so no second request is sent; its
            // result arrives as a broadcast once onStart registers the receiver. Without a saved
            // state the flags are worked out here, because there is nothing to restore.
            if (savedInstanceState == null) {
                // playlist is already being loaded or expanded
                // see whether it supports being expanded again
                this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio594339_track_types,
                                R.array.Audio594339_track_files);
                // initialize button states
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion is still running, for example across a rotation, so the spinner is
            // shown again.
            if (Audio594339_PlaylistManager.isExpanding(this)) {
                // start the progress animation
                startRefreshAnimation();
            }
        } else {
            // see if the track list supports expansion
            this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio594339_track_types,
                            R.array.Audio594339_track_files);
            // see if we're dealing with an expandable track list
            if (this.playlistExpandable) {
                // need the refresh action
                this.needRefreshAction = true;
                // use a max age of 0 to force a reload if track info is shown or being obtained
                loadPlaylist((!showingTrackInfo && !restoredTrackInfo) ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // track list doesn't support expansion
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // assign playlist ID
                expander.playlistId = "Audio594339/playlist_1";
                // populate the playlist from the track resources
                expander = expander.withResources(this, R.array.Audio594339_track_files,
                        R.array.Audio594339_track_titles, R.array.Audio594339_track_descriptions,
                        R.array.Audio594339_track_types);
                // The built playlist gets the same advance, shuffle and repeat settings as the one
                // expandPlaylist hands to the manager, so both paths act alike.
                expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the saved preferences first, so a rebuilt
                // list keeps the user's last choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The playlist records which activity class built it.
                expander.activityClassName = this.getClass().getName();
                // This branch skips the manager entirely; the list is complete and shown at once.
                playlist = expander.build();
                // update the view with the new-found items
                refreshPlaylistView();
            }
        }

        // control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up ad stuff
        AdHelper.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

		// get the display and remember its rotation
		Display currentDisplay =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, in which case displayRotation keeps its -1.
		if (currentDisplay != null) {
			displayRotation = currentDisplay.getRotation();
		}
        // set the music control colors
        applyToolbarColors(-1);
    }

    /**
     * Works out activeTint and inactiveTint and paints the control bar with them. -1 means no
     * palette colour, so the theme is used. Because -1 is also the int value of opaque white
     * 0xFFFFFFFF, a white primary colour takes the theme path too. Shuffle and repeat start out
     * with the inactive tint until updateShuffleIcon and updateRepeatIcon tint them again.
     */
    private void applyToolbarColors(int primaryColor) {
        // apply color filters to music control buttons
        if (primaryColor == -1) {
            // no primary color from palette; use theme
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // A theme resource ID of 0 means the toolbar_theme attribute is not set. activeTint
            // then keeps its earlier value, which is the field's default on the first call.
            if (toolbarThemeId != 0) {
                // The active tint is the colour that contrasts with the toolbar theme's
                // background.
                activeTint = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId));
            }
        } else {
            // using primary color as source
            activeTint = primaryColor;
        }
        // Inactive starts out equal to active, so that without a toolbar theme the indicators look
        // the same as the other buttons.
        inactiveTint = activeTint;
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // theme found, use its text color as base for inactive tint
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId), activeTint);
        }
        // SRC_IN keeps each icon's shape and alpha but replaces its colour with the tint.
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive tint here; their icon updaters later switch to the
        // active tint when a mode is on.
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch had no background colour, so the bar keeps its current background
        // and only the foreground colours are updated.
        if (backgroundColor != -1) {
            // change background colors
            toolbarColor = backgroundColor;
            // R.id.music_controls is looked up as a LinearLayout, so the control bar's root must
            // be one.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch's text colour becomes the active tint; a text colour of -1 again falls back
        // to the theme.
        applyToolbarColors(textColor);
    }

    private static String buildEventName() {
    	// "Audio" lowercased gives "audio", so the result is always "audio_event".
    	return ("Audio".toLowerCase() + "_event");
    }

    // saved instance state keys
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Each key is written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same constant or the value comes back as its default.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra key for an int track index; onCreate reads it with -1 as the default, which
     * means no auto-play.
     */
    private static final String AutoPlayTrackExtra = "AutoPlayTrack";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = (1000L * 60L * 60L * 24L);

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing several
     * messages.
     */
    private Toast toast = null;
    /**
     * Translucent white is the starting tint, used until applyToolbarColors works out theme or
     * palette colours.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Which visibility the next blink tick shows; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * These switches decide which entries the track context menu offers and whether
     * onContextItemSelected acts on them; all four are on here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item always visible in the toolbar; when false, onCreateOptionsMenu removes
     * the item.
     */
    private boolean shareActionEnabled = true;
    /**
     * Built with the activity, so posted runnables run on the UI thread; metadata results are
     * passed through it before any dialog or view is touched.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation seen in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index waiting to be played once both playlist and service exist; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Background colour from the palette swatch, kept once it is applied to the control bar.
     */
    private int toolbarColor;

    /**
     * Asks the playlist manager service to build the full playlist from the resource arrays. First
     * it hands over a template playlist that carries the ID, modes and activity name, then it
     * sends EXPAND with the resource IDs. The result arrives as PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING; either one stops the spinner started here.
     */
    private void expandPlaylist() {
        // expand the playlist in the PlaylistManager
        Intent expandIntent = new Intent(
                "com.renteNix.Audio594339.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio594339_PlaylistManager.class);
        // create the expander and set parameters
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // assign playlist ID
        expander.playlistId = "Audio594339/playlist_1";
        // The template carries the current modes, so the expanded list starts in the same shuffle
        // and repeat state.
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // The template is given to the manager before the intent is sent, so it is already in
        // place when the EXPAND request is handled.
        Audio594339_PlaylistManager.setCurrentPlaylist(expander.build());
        // set the files and other resource IDs
        expandIntent.putExtra("com.renteNix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594339_track_files);
        // The four resource IDs match the arrays used for the direct build in onCreate, so both
        // paths read the same track data.
        expandIntent.putExtra("com.renteNix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594339_track_titles);
        expandIntent.putExtra("com.renteNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594339_track_descriptions);
        expandIntent.putExtra("com.renteNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594339_track_types);
        // save the final result
        expandIntent.putExtra("com.renteNix.PlaylistManager.extra.FILENAME",
                "Audio594339_playlist.json");
        // The expanded result is to be saved under the same file name that loadPlaylist and
        // savePlaylist use, which is why the EXPANDED handler does not save it again.
        expandIntent.putExtra("com.renteNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until the EXPANDED or ERROR_EXPANDING broadcast arrives, or until
        // onStop.
        startRefreshAnimation();
    }

    /**
     * Starts the load half of the chain. The manager reads the JSON file, and a file older than
     * maxAgeMillis is refused. The reply is PLAYLIST_LOADED, which swaps in the list, or
     * PLAYLIST_NOT_LOADED, which calls expandPlaylist. A max age of 0 therefore normally leads to
     * a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // load the playlist within the PlaylistManager
        Intent loadIntent = new Intent(
                "com.renteNix.Audio594339.PlaylistManager.action.LOAD",
                null, this, Audio594339_PlaylistManager.class);
        loadIntent.putExtra("com.renteNix.PlaylistManager.extra.FILENAME",
                "Audio594339_playlist.json");
        // Passed through unchanged; onCreate uses 0 to force a reload and one day otherwise.
        loadIntent.putExtra("com.renteNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands the activity's current playlist to the manager through its static holder, then asks
     * the service to write it to the shared JSON file. The broadcast PLAYLIST_SAVED needs no
     * action here.
     */
    private void savePlaylist() {
        // save the playlist within the PlaylistManager
        Intent saveIntent = new Intent(
                "com.renteNix.Audio594339.PlaylistManager.action.SAVE",
                null, this, Audio594339_PlaylistManager.class);
        saveIntent.putExtra("com.renteNix.PlaylistManager.extra.FILENAME",
                "Audio594339_playlist.json");
        // The list must be in the manager's holder before SAVE is handled, because the intent
        // carries only the file name.
        Audio594339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the current playlist in the RecyclerView, scrolls back to the saved position, and then
     * carries out a pending auto-play if a bound service exists. Auto-play starts only when the
     * service is stopped, or paused on some other playlist, so it never interrupts playback. For
     * example, with autoPlayTrack 3 and the service paused on this same playlist, nothing plays,
     * but the request is still cleared.
     */
    private void refreshPlaylistView() {
        // refresh the playlist view
        if (recyclerView == null) {
            // Before onCreate has set up the view there is nothing to refresh.
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter and passes this activity for its three listener
            // parameters; later calls only swap the playlist inside it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio594339));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // see if we have an index for a scroll position
        restoreListScroll();
        // see if we have a playlist to play
        if ((playlist != null) && (audioService != null)) {
            // A specific requested track has priority over the generic pending auto-play of track
            // 0.
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!matchingPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                // Both flags are cleared whether or not playback started, so an auto-play request
                // is acted on at most once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!matchingPlaylist))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /** Called when a playlist item is clicked. */
    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current in the local playlist. If the adapter has an item at that index
     * and a service reference exists, it hands the playlist to the service and sends a play intent
     * with TRACK_INDEX. Without a bound connection it binds first and leaves the UI update to
     * onServiceConnected; otherwise it updates the control bar at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is used without a null check, so this may only run after onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // With no item at that index or no service, only the local current index changes.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Every hand-off in this class resets startIndex to 0 and turns off auto-start, so the
            // service acts only on the explicit play intent.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.renteNix.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes updatePlayerUi treat the title as stale and
            // read the now-playing text again from the service.
            trackTitleView = null;
            // bindService uses the same intent; serviceBinding stops onStart from binding a second
            // time before the connection is made.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Binding callback for AudioService. On connect it reconciles this activity's playlist with
     * whatever the service is already playing, brings the control bar in line, and carries out a
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

    	  @Override
    	  public final void onServiceConnected(ComponentName className, IBinder binder) {
    		  // The binder holds the service through serviceRef; the null checks below allow for
    		  // get() returning null.
    		  audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
    		  serviceBound = true;
              // update the UI in case the player is running independent of this activity
              updatePlayerUi();
              // The current-time label blinks only when the service is paused on this activity's
              // own playlist.
              if ((audioService != null) && isServiceUsingPlaylist()
                      && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                  // blink the time text while paused
                  startTimeBlink();
              }
              if ((playlist != null) && (audioService != null)) {
                  // check whether the service is playing our playlist
                  Playlist audioServicePlaylist = audioService.getPlaylist();
                  // If the service already has a non-empty list that is the same playlist, the
                  // activity adopts the service's instance, so both share one current index and
                  // state. A different list in the service is left alone. A null or empty service
                  // list is given this activity's playlist.
                  if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                      // see if the service is running our playlist
                      if (playlist.isSamePlaylist(audioServicePlaylist)) {
                          // set our playlist to the service's playlist
                          playlist = audioServicePlaylist;
                          // The service is already on this list; resetting startIndex and
                          // auto-start keeps the hand-off rules the same as elsewhere.
                          audioService.startIndex = 0;
                          audioService.setAutoStart(false);
                          // pass the new playlist to the adapter
                          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                          if (adapter != null) {
                              adapter.setPlaylist(audioServicePlaylist);
                          }
                      }
                  } else {
                      // no playlist set in the service; give it ours
                      audioService.setPlaylist(playlist);
                      audioService.startIndex = 0;
                      audioService.setAutoStart(false);
                  }
                  // see if playback should be started after binding to the service
                  if (autoPlayTrack >= 0) {
                      // start playing the requested track, unless the service is playing, or
                      // paused on this playlist
                      if ((audioService.isStopped()) ||
                              ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())))) {
                          // The same rule as in refreshPlaylistView: play only if the service is
                          // stopped, or paused on another playlist.
                          playTrack(autoPlayTrack);
                      }
                      // clear flags
                      autoPlayTrack = -1;
                      autoPlayPending = false;
                  } else if (autoPlayPending) {
                      // Unlike the specific-track case, the generic pending request plays track 0
                      // here without checking the service's state.
                      playTrack(0);
                      autoPlayPending = false;
                  }
              }
              // The icons are refreshed once the service is known; getShuffleMode and
              // getRepeatMode can fall back to the service when no preferences are available.
              updateShuffleIcon(getShuffleMode());
              updateRepeatIcon(getRepeatMode());
    	}

    	  @Override
    	  public final void onServiceDisconnected(ComponentName className) {
              // Only the bound flag is cleared; the audioService reference stays until onDestroy
              // sets it to null.
              serviceBound = false;
          }
      };

    /**
     * Binding callback for AudioCacheService. Once connected, it starts a CacheSyncTask that
     * brings the cache flags of the playlist items in line with the files and the connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected before merging, so the activity's own cache file is
            // folded into that shared cache and then deleted.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio594339_cache.dat");
            // sync the cache states of the items now that the cache is known
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this field, so it has to be
            // set before execute.
            cacheSyncTask.activity = Audio594339.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache service reference itself is not cleared here; only the bound flag and the
            // controller are.
            cacheBound = false;
            // The cache controller is dropped with the connection.
            cacheController = null;
        }
    };

    // toggles the current time text on and off while paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the current-time label in turn. startTimeBlink and
            // stopTimeBlink start and stop the timer, and stopping also leaves the label visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and time label to the service position, then posts itself again one
        // second later only while the service is still playing. The loop therefore ends by itself
        // after a pause or stop; updatePlayerUi starts it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the position is unknown; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TIME_ZERO);
                    }
                    // The next tick is posted on the seek bar, so it runs on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Turns AudioService broadcasts into control-bar updates. It is registered in onStart through
     * the local broadcast manager and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the bound service is on this activity's playlist,
            // so playback of some other list never changes this control bar.
            String action = intent.getAction();
            // only refresh UI if we're dealing with the correct playlist
            if (!isServiceUsingPlaylist()) {
                return;
            }
            if ("com.renteNix.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws on an unknown name and on null.
                String playerStateString = intent.getStringExtra("com.renteNix.extra.STATE");
                intent.getIntExtra("com.renteNix.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playerStateString)) {
                    // Preparing shows the new title, switches to the pause button, stops any
                    // blinking and resets position and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(TIME_ZERO);
                        break;
                    // onStop clears the seekBar field, so it may have to be looked up again here.
                    case Stopped:
                        // reset the seek bar and time string
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(TIME_ZERO);
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is blanked, except when it already shows the no-track
                        // message, which is kept.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updatePlayerUi, which reads duration and position again
                    // and starts the once-a-second progress loop.
                    case Playing:
                        // reload the controls
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and makes the current-time label blink.
                    case Paused:
                        // update button
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so that each one shows the current
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renteNix.broadcast.POSITION_CHANGED".equals(action)) {
                // update the seek bar and time string
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.renteNix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.renteNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now playing text changed
                String nowPlayingText = intent.getStringExtra("com.renteNix.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track message. Any other text is
                // replaced with an empty string while the service is stopped, unless the title
                // already shows no-track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    // use "no track" if nothing was supplied
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    // while stopped, clear the text unless it's the "no track" message
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                // set the title
                setTrackTitle(nowPlayingText);
            } else if ("com.renteNix.broadcast.TRACK_CHANGED".equals(action)) {
            	// nothing to update when the track changes
            } else if ("com.renteNix.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the track title; a broadcast without a
                // message changes nothing.
                String errorMsg = intent.getStringExtra("com.renteNix.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Receiver type with an empty onReceive.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding marks a bindService call
     * that has been made. onStop unbinds when either is set, so each bindService call is matched
     * by one unbindService.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set on cache connection and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart and set back to null in onStop, so
     * the next start registers new ones.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Registered for the two ringtone service broadcasts; both branches leave the activity
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renteNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do when the ringtone was set
            } else if ("com.renteNix.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do on error
            }
        }
    }

    /**
     * Handles the results of the playlist manager: LOADED and EXPANDED swap in the new list and
     * line it up with the service, NOT_LOADED goes on to expandPlaylist, and ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The file load succeeded; the loaded list replaces the activity's playlist.
            if ("com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the playlist was loaded in the PlaylistManager

                // see if the audio service exists and isn't using another playlist
                boolean originalPlaylistMatchesServicePlaylist = true;
                // The flag is false when there is no service, or when the service holds a
                // different playlist. It stays true when the service has no playlist at all or
                // already has this one.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    originalPlaylistMatchesServicePlaylist = false;
                }

                // get the repeat and shuffle modes so they can be restored for the new playlist
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                // The modes are read before the swap and put back onto the loaded list, so a saved
                // file cannot undo the user's current shuffle and repeat choice.
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();

                // pull in the loaded playlist
                Playlist loadedPlaylist = Audio594339_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist and UI unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    // Aligns the new list's current index with the track the service is on before
                    // handing it to the service.
                    syncServicePlaylist(playlist);
                    // refresh the playlist view
                    refreshPlaylistView();
                    // update the shuffle and repeat icons
                    updateShuffleIcon(getShuffleMode());
                    // The freshly loaded list is saved at once, so the next load within the max
                    // age can reuse it.
                    updateRepeatIcon(getRepeatMode());
                    // asynchronously save the new playlist
                    savePlaylist();
                    // The flag is false whenever audioService is null, so this call only runs with
                    // a service present; it points the service at the new instance again with
                    // startIndex reset.
                    if (originalPlaylistMatchesServicePlaylist) {
                        // sync up the service playlist with the new one
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // make sure the bottom bar and UI are in sync with the player
                    updatePlayerUi();
                    // After a swap the blink state is set up again, matching onServiceConnected.
                    if ((audioService != null) && isServiceUsingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist; expand a new one
                expandPlaylist();
            } else if ("com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // see if the audio service exists and isn't using another playlist
                boolean originalPlaylistMatchesServicePlaylist = true;
                // Same ownership check as for LOADED, made before the expanded list replaces the
                // current one.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    originalPlaylistMatchesServicePlaylist = false;
                }
                // get the repeat and shuffle modes so they can be restored for the new playlist
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                // The modes are read before the swap and applied to the expanded list, as in the
                // LOADED case.
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                // pull in the expanded playlist
                Playlist expandedPlaylist = Audio594339_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);
                    // refresh the playlist view
                    refreshPlaylistView();
                    // update the shuffle and repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // No save is sent here; expandPlaylist already asked the manager to save after
                    // expanding.
                    if (originalPlaylistMatchesServicePlaylist) {
                        // sync up the service playlist with the new one
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do after the playlist is saved
            } else if ("com.renteNix.Audio594339.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name; valueOf throws on any other
                // text.
                String errorMessage =
                        intent.getStringExtra("com.renteNix.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion needs UI work: its spinner has to stop. Save and
                        // load errors are ignored.
                        case ERROR_EXPANDING:
                            // stop progress animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Moves the given playlist to the track the service is on and hands it to the service. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new list to the playlist field before calling, so playlist and
        // newPlaylist are the same object here. With no service or a null list, nothing happens.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            // When the service has no playlist, the alignment is skipped and the list is handed
            // over as it is.
            if (audioServicePlaylist != null) {
                Playlist.getDifferences();
                // If the service list is not equal to the activity's list and is also not the same
                // playlist, the service is playing something else, and the method returns without
                // touching the service.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own current index is reused as it is when it still points
                    // at the service's current item. Only otherwise is the item searched for in
                    // newPlaylist, first by item and then by URI. For example, an index of -1
                    // always leads to the search.
                    int position = audioServicePlaylist.getCurrentIndex();
                    if ((position == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        // find the service's current item in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            position = newPlaylist.indexOf(serviceItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            // With no current item in the service, the position is set to -1,
                            // which the validity check below rejects.
                            position = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes on the service's playback state whenever the service already
                // had a playlist, even an equal one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Returns true if a cached file exists for the given path. */
    private boolean hasCachedFile(String path) {
        // False when there is no cache service or the path is null or empty; otherwise the file
        // the cache service maps the name to has to exist on disk.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Runs on a background thread and walks the playlist, bringing each downloaded item's cache
     * flag and status in line with connectivity, existing files and the service's current track.
     * It returns true when anything changed, and onPostExecute then redraws the list. Raw
     * AsyncTask types are used, so the result comes back as Object and is cast to Boolean.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the caller before execute; every access goes through this field.
         */
        Audio594339 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshNeeded = false;
            // Without a playlist or a cache service nothing is reconciled and the result is false.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Connectivity is read once per run, so every item in one pass is judged against
                // the same connection state.
                boolean mobileConnection = ConnectivityChecker.isMobileConnection();
                boolean anyConnection = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    // When the service is on another playlist, an empty item stands in for its
                    // current track, so the track comparisons work on an object instead of null.
                    boolean servicePlaylistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = servicePlaylistMatches
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // Checking isCancelled on each pass lets onStop end the walk early.
                    for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String trackFile = item.uri;
                            boolean isServiceItem = item.isSameTrack(serviceItem);
                            // Only items the cache service reports as downloaded get their flag
                            // and status reconciled.
                            if (activity.audioCacheService.isDownloaded(trackFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackFile);
                                // A pinned item keeps its flag only while on a mobile connection
                                // with its cached file present; in every other case the flag is
                                // cleared and a redraw is requested.
                                if (cacheItem.pinned) {
                                    if (!(mobileConnection && activity.hasCachedFile(cacheItem.fileName))) {
                                        // clear download flag
                                        activity.audioCacheService.setItemFlag(trackFile, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // An unpinned DOWNLOADED item is flagged when on mobile with
                                    // its file present; otherwise its status drops to NONE. Both
                                    // cases count as a change.
                                    if (mobileConnection && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackFile, true);
                                    } else {
                                        // clear the item's status
                                        activity.audioCacheService.setItemStatus(trackFile,
                                                CacheItem.Status.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Any connection retries a QUEUED download, but only for
                                // streamable items that are not live streams.
                                if (anyConnection && (status == CacheItem.Status.QUEUED)) {
                                    // retry the queued download if the item isn't a live stream
                                    if ((item.isStreamable()) && (!(item.sourceType.isLive()))) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING))
                                        && (!servicePlaylistMatches || !isServiceItem)) {
                                    // the service is no longer playing this item
                                    activity.audioCacheService.setItemStatus(
                                            trackFile, CacheItem.Status.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            // update the status of the item the service is on
                            if (servicePlaylistMatches && isServiceItem) {
                                // For the service's own track, the row status follows the service:
                                // STREAMING or PLAYING while playing, PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(trackFile,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackFile,
                                                CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    // When the service is neither playing nor paused, this item is
                                    // left unchanged and no redraw is requested for it.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(trackFile,
                                            CacheItem.Status.PAUSED);
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                } else {
                    // With no playback service, the same pinned and downloaded rules apply, but no
                    // playing or queued statuses are changed.
                    int playlistSize = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String trackFile = item.uri;
                            if (activity.audioCacheService.isDownloaded(trackFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackFile);
                                if (cacheItem.pinned) {
                                    // A pinned file that is still usable on mobile is skipped, so
                                    // it neither changes nor triggers a redraw.
                                    if (mobileConnection && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(trackFile, false);
                                } else {
                                    // Unpinned items other than DOWNLOADED are skipped here.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mobileConnection && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackFile, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackFile,
                                                CacheItem.Status.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed to Boolean for onPostExecute.
            return refreshNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws. Otherwise a redraw happens only when a change was
            // reported and the list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // a change was detected; refresh the UI
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fields shown by the track info dialog. The metadata callbacks and showTrackInfo fill them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog reads
     * them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Called when the activity becomes visible. */
    @Override
    public void onStart() {
        // perform standard processing
        super.onStart();

        // read preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // start/bind the services
        if ((!serviceBound) && (!serviceBinding)) {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind again.
            serviceBinding = true;
            // bind playback service
            Intent serviceIntent = new Intent("com.renteNix.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is sent with the start intent, as in the other play requests in this
            // class.
            serviceIntent.putExtra("com.renteNix.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running, so the connection
            // callback can arrive even when nothing is playing.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bind the cache service while started
        if (!cacheBound) {
            // The cache service is bound anew each start; onStop unbinds it if the connection was
            // made.
            bindService(new Intent("com.renteNix.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // All five playback broadcast actions go to one receiver; the receiver itself checks
        // whether the service is on this playlist.
        if (audioServiceReceiver == null) {
            // set broadcast filter for intents generated by audio service
            IntentFilter filter = new IntentFilter("com.renteNix.broadcast.STATE_CHANGED");
            filter.addAction("com.renteNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renteNix.broadcast.POSITION_CHANGED");
            filter.addAction("com.renteNix.broadcast.TRACK_CHANGED");
            filter.addAction("com.renteNix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // set receiver for ringtone service broadcasts
        if (setRingtoneReceiver == null) {
            // set broadcast filter for intents generated by the ringtone service
            IntentFilter filter = new IntentFilter("com.renteNix.SetRingtoneService.RINGTONE_SET");
            // Only the two ringtone service actions are listened for.
            filter.addAction("com.renteNix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // active receiver for playlist manager events
        if (playlistManagerReceiver == null) {
            // set broadcast filter for intents generated by the playlist manager
            IntentFilter filter = new IntentFilter(
                    "com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // These actions carry the manager's results; NOT_LOADED matters because it leads to
            // expandPlaylist.
            filter.addAction("com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renteNix.Audio594339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renteNix.Audio594339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // update the player UI
        updatePlayerUi();
    }

    /** Called when the activity is restarted after being stopped. */
    @Override
    protected void onRestart() {
        // Only expandable playlists need to be requested again after the activity was stopped.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            // see if the next playlist request should be to load or expand
            PlaylistStatus status = Audio594339_PlaylistManager.getStatus(this);
            // After an expansion the manager is asked to expand again. After a save it is asked to
            // load, accepting a file up to one day old. Any other status sends no request.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Called when the activity loses the user's focus. */
    @Override
    public void onPause() {
    	// List position and player state are written on every pause, so restoreListScroll can find
    	// them later.
    	super.onPause();

        // remember the list position and player state
        saveListState();

        // reset configuration change flag
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
    	// The content ad is loaded into the same container onCreate used.
    	super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    /** Called when the activity stops. */
    @Override
    public void onStop() {
    	// Teardown order: save the list unless the manager is busy, cancel the cache task, unbind
    	// both services, unregister the receivers, drop cached views and stop the spinner.
    	super.onStop();

        // save the playlist if possible
        if (playlistExpandable) {
            // No save is started while the manager is still saving or expanding, so two writes to
            // the same file do not overlap.
            if (!Audio594339_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // cancel the cache sync
        if (cacheSyncTask != null) {
            // cancel(true) sets the flag that the loop in doInBackground checks, and stops
            // onPostExecute from redrawing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unbind the player service
        if (serviceBound || serviceBinding) {
            // Unbinding also happens while binding is still under way, because bindService was
            // already called for that connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // remove references to some UI elements
        trackTitleView = null;
        // The cached views are dropped so the helpers look them up again after the next start; the
        // title view is cleared as well, which makes updatePlayerUi refresh the title.
        seekBar = null;

        // make sure the refresh action isn't animating
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // cancel any running metadata task
        if (this.currentTask != null) {
            // A running metadata task is cancelled so that its callbacks do not show dialogs on a
            // finished activity.
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;

        // The service reference is cleared last, before the base class finishes destruction.
        audioService = null;
    	super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // flag the activity as being changed because of a config change
        configChanging = true;

        // The flag is only recorded here; the base class's retained object is returned unchanged.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// perform standard processing
    	super.onSaveInstanceState(outState);

        // save item for current metadata request, if any
        if (pendingTrackItem != null) {
            // The pending item is written only when one exists; onCreate then reads null for it.
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        // save current metadata status
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        // save whether showing track info dialog
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // save existing dialog's scroll position if showing
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            // The scroll position is read from the live dialog view, and only while the dialog is
            // showing.
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // save track info field values
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressOnReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        // These three flags let onCreate restore the refresh action state without asking the
        // manager again.
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // save the now playing text
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// The state itself is read back in onCreate.
    	super.onRestoreInstanceState(savedInstanceState);

        // the rest of the restore instance code is in onCreate()
    }

    /**
     * One private preferences file holds the shuffle and repeat modes, so every instance of this
     * activity sees the same choice.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.renteNix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it matters: the service, the local playlist, the icon and
     * the saved preference, then shows the optional message. An empty or null message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the local and the service playlist and reshuffles each one when
     * shuffling is turned on. The service's list is not shuffled a second time when it matches the
     * local one, which was just shuffled. Without a local playlist, the service's list is always
     * shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // shuffle the service's playlist unless it is the same one just shuffled
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins. Because getSavedRepeatMode returns OFF by default whenever the
     * preferences exist, the playlist, service and OFF fallbacks apply only if no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference first, then playlist, service, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        // OFF is the default for a missing key. A stored name that matches no RepeatMode constant
        // makes valueOf throw.
        return (preferences != null)
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        // SEQUENTIAL is the default for a missing key; an unknown stored name makes valueOf throw.
        return (preferences != null)
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListScroll() {
        // getPreferences uses a preferences file private to this activity class, separate from the
        // shared mode file.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Without a saved position the list scrolls to the top, index 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and then 0 is saved instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playlist's playback state and current index are saved along with the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is always shown in the toolbar with its share icon;
        // otherwise it is removed from the inflated menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // remove share action if that's not wanted
            menu.removeItem(R.id.share);
        }
        // see whether to add the manual refresh option
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // start progress display if necessary
            if (startProgressOnReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the current shuffle and repeat menu items

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // highlight the "on" or "off" item, depending on the shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkShuffleItemId = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    checkShuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem checkShuffleItem = shuffleSubMenu.findItem(checkShuffleItemId);
                if (checkShuffleItem != null) {
                    checkShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // highlight the item matching the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkRepeatItemId = R.id.repeat_mode_off;
                // OFF and any unknown mode leave the "off" item checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkRepeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkRepeatItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem checkRepeatItem = repeatSubMenu.findItem(checkRepeatItemId);
                if (checkRepeatItem != null) {
                    checkRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved first, so refreshPlaylistView can scroll back to it once
            // the expanded list arrives.
            case R.id.refresh:
                // save the current list state
                this.saveListState();
                // expand the playlist
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so after the mode is set the selection is
            // also passed on to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat changes from the menu are taken only when a playlist exists.
                if (playlist != null) {
                    // enable playlist repeat mode
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // enable single-track repeat mode
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // disable repeat mode
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop is sent to the service without checking which playlist it is playing.
                if (audioService != null) {
                    // send the intent to stop playback
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            // This item always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text comes from the first source available: the service's current track,
            // giving its title in listening_to plus its URL after a space; then the playlist's
            // selected item through describeTrack; then the generic message with the app title.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    // a track has been selected for playback
                    String trackTitle = audioService.getNowPlayingText();
                    // The title is left out when it is empty or is the no-track placeholder.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        // start with the title string
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    // append the track's URL if it has one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // the playlist has a track selected
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Used when neither branch produced any text.
                if (shareText.length() == 0) {
                    // use a generic listening message
                    shareText = getString(R.string.listening_to,
                            AppInfo.getTitle(this, playerStyle));
                }
                // set up and start the share intent
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /** Returns true if the activity has a reference to an audio service and the audio service is using the activity's playlist. */
    private boolean isServiceUsingPlaylist() {
        // The service counts as using this playlist only when both exist and isSamePlaylist
        // matches; a null service list leaves the answer to isSamePlaylist.
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /** Populates the long-press context menu for a playlist item. */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int viewId) {
        // viewId is the playlist index, and each entry stores it as its item ID. The group ID
        // names the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An index
        // outside the playlist gives an empty menu.
        if ((playlist != null) && (playlist.isValidIndex(viewId))) {

            // populate the context menu dynamically
            AudioItem item = playlist.getItem(viewId);
            if (item != null) {
                // The header shows the track title, and track info is offered only when the item
                // exists.
                menu.setHeaderTitle(item.title);
                menu.add(6, viewId, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // add options based on options set for this control
            if ((ringtoneEnabled) && (isPhoneAvailable())) {
                // Ringtone is offered only on devices that report a phone type.
                menu.add(1, viewId, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, viewId, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, viewId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, viewId, 0,
                        R.string.audio_context_menu_share);
            }
            // The cache and player entries depend on the playlist, the service and the cache
            // service, all passed in as they are now.
            addCacheAndPlayerEntries(menu, viewId, playlist, audioService, audioCacheService);
        }
    }

    /** Called when the user selects an item from a long-press context menu. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the item ID holds the playlist position
        int viewId = item.getItemId();
        // The menu item ID is the playlist index; -1 goes straight to the base class.
        if (viewId != -1) {
            Intent intent = null;
            boolean handled = false;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 first need permission to change system settings.
                // setRingtoneWithPermission then checks storage permission before the sound is
                // set.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, viewId);
                        } else {
                            requestWriteSettings(1, viewId);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, viewId);
                        } else {
                            requestWriteSettings(2, viewId);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, viewId);
                        } else {
                            requestWriteSettings(3, viewId);
                        }
                    }
                    break;
                // Shares the long-pressed item's description, or the generic message when that is
                // empty. A missing item or playlist shows an error toast instead.
                case 4: // share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(viewId);
                            if (item2 != null) {
                                // set up the share intent
                                String shareText = describeTrack(item2);
                                if (shareText.length() == 0) {
                                    // use a generic listening message
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getTitle(this, playerStyle));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        // start the share intent
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only the item is recorded here; showing the loading dialog makes onPrepareDialog
                // start the right metadata task.
                case 6: // get track info
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(viewId);
                        if (item2 != null) {
                            this.pendingTrackItem = item2;
                            this.showDialog(DIALOG_LOADING_TRACK_INFO_ID);
                        }
                    }
                    break;
                // Queues a download of a streamable, non-live item and hands over a PendingIntent
                // that plays it once the download completes. The play intent carries the index,
                // playlist ID, the manager's action prefix, the title, and a second PendingIntent
                // for reloading the playlist.
                case 11: // play
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(viewId);
                        if ((item2 != null) && (item2.isStreamable()) && (!item2.sourceType.isLive())) {
                            // Each PendingIntent gets its own request code from RequestCodes, so
                            // the play and load intents, which both target services, stay separate
                            // PendingIntents.
                            int requestCode = RequestCodes.next();
                            Playlist aPlaylist = this.playlist;
                            String name = item2.title;
                            // create the play request to send once the item is available
                            Intent playIntent = new Intent("com.renteNix.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.renteNix.extra.TRACK_INDEX", viewId);
                            playIntent.putExtra("com.renteNix.extra.PLAYER_TYPE", 0);
                            if (aPlaylist != null) {
                                playIntent.putExtra("com.renteNix.extra.PLAYLIST_ID", aPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.renteNix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio594339_PlaylistManager.getActionPrefix());
                            if ((name != null) && (!name.isEmpty())) {
                                playIntent.putExtra("com.renteNix.extra.TITLE", name);
                            }
                            // add the load playlist intent as an extra
                            Intent loadIntent = Audio594339_PlaylistManager.createLoadIntent(this,
                                    "Audio594339_playlist.json");
                            playIntent.putExtra("com.renteNix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            // queue the item and send the play intent once it is downloaded
                            if (pendingPlayIntent != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY set starts the cache service with
                                // the same play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(
                                            item2.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.renteNix.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.renteNix.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same as play, but without auto-play; live streams and items that cannot be
                // streamed are skipped.
                case 12: // download
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(viewId);
                        if ((item2 != null) && (item2.isStreamable()) && (!item2.sourceType.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.renteNix.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.renteNix.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: // cancel download
                    if ((this.playlist != null) && (audioCacheService != null)) {
                        AudioItem item2 = this.playlist.getItem(viewId);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the long-pressed track.
                case 14: // add
                    playTrack(viewId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // move
                    playTrack(viewId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the item is the current track of the playlist the
                // service is on.
                case 16: // pause
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrent(viewId))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(
                                new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrent(viewId))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
                    }
                    break;
                // On the current track, the service seeks to 0 and the cached progress is cleared.
                // On any other track, only the cached progress is cleared, and only when a cache
                // service exists. The rows are redrawn only when one of these ran.
                case 18: // reset progress
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (playlist.isCurrent(viewId))) {
                            // reset progress for the track being played
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            // reset player position to zero
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(viewId), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(viewId), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete from cache
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(viewId);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.renteNix.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.renteNix.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class; every known group returns true below,
                    // even when its checks prevented any action.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then makes sure storage permission is granted before setting the sound.
     * With permission missing it shows a rationale first when the platform asks for one, and uses
     * requestType as the request code, so onRequestPermissionsResult can map 1, 2 and 3 back to
     * ringtone, notification and alarm. With permission granted it sets the sound now and clears
     * the pending state.
     */
    private void setRingtoneWithPermission(int requestType, int viewId) {
        pendingPermissionRequest = requestType;
        pendingPermissionItem = viewId;
        // check permission first on Marshmallow and up
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // permission has not been granted yet; see if a rationale should be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show the rationale
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK asks for the permission using the stored request type as the
                            // code; cancel, any other button, or dismissing the dialog ends the
                            // flow and clears both pending fields.
                            case DialogInterface.BUTTON_POSITIVE:
                                // want the permission; request it
                                ActivityCompat.requestPermissions(Audio594339.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // done with permission request
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // done with permission request
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // no need for rationale; just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // already have the permission; do the work now
            switch (requestType) {
                case 1:
                    setAsSound(viewId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(viewId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(viewId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // done with permission request
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * One handler serves both buttons and tells them apart by the which argument; cancelling with
     * back or an outside tap goes to cancelHandler.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener handler,
                                         DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /** Called when the user has responded to a permission request. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResults) {
        // Codes 1 to 3 set the sound type they stand for on the stored item. Any other code goes
        // to the base class. Both pending fields are cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                // An empty result array, which an interrupted request produces, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted; save the file
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted; save the file
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted; save the file
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
                break;
        }
        // done with permission request
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Kept apart from request codes 1 to 3, so onActivityResult only reacts to the return from the
     * write-settings screen.
     */
    private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;

    /**
     * Stores the request, explains the need for the write-settings permission, and on OK opens the
     * system screen for this package. The answer arrives in onActivityResult.
     */
    private void requestWriteSettings(int requestType, int viewId) {
        pendingPermissionRequest = requestType;
        pendingPermissionItem = viewId;
        // explain why the write settings permission is needed
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // let the user grant the permission in the system settings
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI is the literal string "package:com.renteNix", so it has
                        // to match the application ID for the settings screen to open on this app.
                        i.setData(Uri.parse("package:com.renteNix"));
                        Audio594339.this.startActivityForResult(i, REQUEST_CODE_CHANGE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // done with permission request
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // done with permission request
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Before API 23 no runtime grant exists for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        // returns true if this version of Android doesn't need permission to write settings
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /** Called when the user returns from changing settings. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen, the stored request resumes if the permission is now
        // granted; this goes through setRingtoneWithPermission, which may still ask for storage
        // permission. Otherwise the request is dropped.
        if (requestCode == REQUEST_CODE_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
                    // have permission; do the work
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                // done with permission request
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Inflated without a parent, because the AlertDialog takes the view and lays it
                // out.
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // set flag to false if dialog gets dismissed
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // set flag to false if dialog is canceled
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate progress dialog. Cancelling it stops the running metadata task and
            // forgets the item, but only when a task exists.
            case DIALOG_LOADING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // cancel the running metadata task
                        if (Audio594339.this.currentTask != null) {
                            Audio594339.this.currentTask.cancel(true);
                            Audio594339.this.currentTask = null;
                            Audio594339.this.pendingTrackItem = null;
                            Audio594339.this.removeDialog(DIALOG_LOADING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time showDialog shows these IDs, so it is where the metadata fetch begins and
        // where the info fields are written into the view.
        switch (id) {
            case DIALOG_LOADING_TRACK_INFO_ID:
                final AudioItem item = this.pendingTrackItem;
                // Live streams use StreamMetadataTask, but only when isNewMetadata accepts the
                // URI; otherwise an empty result is shown. Assets and files use tag readers that
                // report title, album, artist and year.
                if (item != null) {
                    if (item.sourceType.isLive()) {
                        if (isNewMetadata(item.uri)) {
                            this.pendingTrackItem = item;
                            // get the stream's metadata
                            StreamMetadataTask metadataTask = new StreamMetadataTask(new StreamMetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(AudioResult result) {
                                    showTrackInfo(item, result);
                                }
                            });
                            this.currentTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        TrackMetadataListener metadataListener = new TrackMetadataListener() {
                            @Override
                            public void onMetadataLoaded(final String title, final String album,
                                                         final String artist, final String year) {
                                // The task state is cleared first, so the cancel handler and
                                // onSaveInstanceState no longer see a running fetch.
                                currentTask = null;
                                pendingTrackItem = null;
                                // Dialog and field updates are posted to mainHandler, so they run
                                // on the UI thread whatever thread delivers the callback.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_LOADING_TRACK_INFO_ID);
                                        // An empty or missing tag title falls back to the playlist
                                        // item's own title.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        // File and asset tracks have no stream status, so that
                                        // section is hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                        };
                        // handle asset and file types differently
                        if (item.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(metadataListener);
                            this.currentTask = metadataTask;
                            try {
                                // assets are opened relative to the playlist's folder
                                final String filePath = item.uri;
                                // Assets are opened under the playlist folder when it is set:
                                // folder "audio" and URI "a.mp3" give "audio/a.mp3", while a null
                                // or empty folder gives "a.mp3".
                                final String folder = playlist.folder;
                                String path = (folder != null && !"".equals(folder))
                                        ? folder + "/" + filePath : filePath;
                                // openFd throws IOException for a missing asset or one stored
                                // compressed; the catch then shows the track info from the item
                                // alone.
                                metadataTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.currentTask = null;
                                this.pendingTrackItem = null;
                                // couldn't get the asset; show what is known about the track
                                if (this.mainHandler != null) {
                                    this.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, AudioResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // item is a file
                            FileMetadataTask metadataTask = new FileMetadataTask(metadataListener);
                            this.currentTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item the loading dialog is closed through a post, which runs
                    // only after this prepare call has returned.
                    if (this.mainHandler != null) {
                        // nothing to get info for; close the progress dialog
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOADING_TRACK_INFO_ID);
                            }
                        });
                    }
                }
                break;

            case DIALOG_TRACK_INFO_ID:
                // The fields are written only when the dialog is flagged as showing and its view
                // exists.
                if ((showingTrackInfo) && (this.trackInfoView != null)) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title message.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // the artist, album, year, shoutcast, and description fields might be empty
                    View view = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the empty field
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // handle the album
                    view = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // handle the year
                    view = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // handle shoutcast fields
                    view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // and handle description fields
                    view = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // restore scroll position during layout
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio594339.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The item whose info is being fetched; it is saved and restored so the fetch can start again
     * after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; onDestroy and the loading dialog's cancel handler cancel it.
     */
    MetadataTask currentTask;
    /**
     * Volatile; onSaveInstanceState saves it, onCreate restores it, and isNewMetadata compares
     * URIs against it.
     */
    volatile String lastBadHtml;

    /** Fills in the track info fields from the item and stream result, then shows the track info dialog. */
    private void showTrackInfo(final AudioItem item, final AudioResult result) {
        // clear the task state
        this.currentTask = null;
        // The task state is cleared at once, before the posted UI work runs.
        this.pendingTrackItem = null;

        if (this.mainHandler != null) {
            // All field writes and dialog calls happen on the UI thread inside this posted
            // runnable.
            this.mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // make sure the progress dialog is dismissed
                    removeDialog(DIALOG_LOADING_TRACK_INFO_ID);

                    // title: title + stream song title if there is one
                    if ((result == null) || (result == AudioResult.empty())) {
                        // Without a stream result, the title is the item's own title and the
                        // stream status is empty.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            // A non-empty stream description follows the item title after a blank
                            // line made of two line separators.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // shoutcast status, listeners and bitrate
                        StringBuilder shoutcastStatus = new StringBuilder();
                        // An online value of 0 counts as offline; any other value counts as
                        // online.
                        if (result.online == 0) {
                            shoutcastStatus.append(getString(R.string.metadata_status_offline));
                        } else {
                            shoutcastStatus.append(getString(R.string.metadata_status_online));
                        }
                        shoutcastStatus.append(lineSeparator);
                        // The status block holds five lines: online state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each filled in
                        // from the result through its string resource.
                        shoutcastStatus.append(
                                getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners));
                        shoutcastStatus.append(lineSeparator);
                        shoutcastStatus.append(
                                getString(R.string.metadata_peak_listeners, result.peakListeners));
                        shoutcastStatus.append(lineSeparator);
                        shoutcastStatus.append(
                                getString(R.string.metadata_max_listeners, result.maxListeners));
                        shoutcastStatus.append(lineSeparator);
                        shoutcastStatus.append(
                                getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = shoutcastStatus.toString();
                    }

                    // Streams carry no tag data, so artist, album and year are blanked and their
                    // sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // reset scroll position
                    trackInfoScrollY = 0;
                    // show the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /** Returns true if the given source differs from the last loaded metadata. */
    boolean isNewMetadata(String mediaItemUrl) {
        // A null source is never new. Any source different from lastBadHtml, including when
        // that field is null, counts as new.
        return (mediaItemUrl != null) && (!mediaItemUrl.equals(lastBadHtml));
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as available; only an explicit PHONE_TYPE_NONE counts
        // as no phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Asks the ringtone service to set the given playlist item as a ringtone, notification or alarm sound. */
    private void setAsSound(int index, int type) {
        // Checks in order: external storage mounted, playlist present, valid index with an item,
        // not a live stream, and a phone for ringtones. Each failure shows its own toast and
        // stops. When all pass, SetRingtoneService is started with the item, folder and sound
        // type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.sourceType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds can be set without a phone; only ringtones are
                    // refused.
                    if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renteNix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renteNix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renteNix.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        // Alarm is handled outside the switch. Ringtone and notification map to their names, and
        // any other type throws, for example "Invalid type: 8" for type 8. The callers in this
        // class pass only the three RingtoneManager types.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or removed storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Builds the "listening to" text for sharing a track. */
    private String describeTrack(AudioItem item) {
        // Builds the text for a track: the title, then in brackets whichever of artist, album and
        // year are present, joined by ", ". For example, title "Song", no artist, album "LP" and
        // year "1999" give "Song (LP, 1999)". A URL follows after a space. Without a title the URI
        // is used alone, or an empty string. The result is always wrapped in listening_to.
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The space before the URL is added only when the title part is not empty.
                description = item.hasUrl()
                        ? ((title.length() > 0) ? title + " " : title) + item.uri
                        : title;
            } else {
                String source = item.uri;
                if ((source != null) && (source.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the playlist to the service and starts its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renteNix.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renteNix.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next are sent to the service.
                // Otherwise only the local selection moves and the rows are redrawn; with no
                // playlist an error toast is shown.
                if (isServiceUsingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isServiceUsingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button switches between SEQUENTIAL and SHUFFLE; any non-sequential
                // mode is switched off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // cycle through the repeat modes
                switch (getRepeatMode()) {
                    // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                    // again, with a toast for each step.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the progress layout in place of the refresh item. Without the item, the request is
     * stored in startProgressOnReady, and onCreateOptionsMenu starts the spinner once the menu
     * exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressOnReady = false;
            return;
        }
        // start once the menu item exists
        startProgressOnReady = true;
    }

    /**
     * The stored request is cleared even when there is no item, so a spinner does not start later
     * after the work has finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressOnReady = false;
    }

    /**
     * Brings the control bar in line with the service. When the service is on this playlist, the
     * seek bar is enabled, sized to the duration, given the position and a seek listener, and the
     * progress loop starts if playing. Otherwise everything is reset to zero, the title shows
     * no_track and the rows are redrawn.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServiceUsingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is read again when the cached title view was dropped, when
                    // no title was set yet, or when the title shows the no-track placeholder.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // An unknown position (-1) shows 0:00; an unknown duration (-1) shows 0:00 as
                    // the total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(TIME_ZERO);
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText(TIME_ZERO);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only while the
                // service still uses this playlist, while the time label follows the drag in any
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServiceUsingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons match the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText(TIME_ZERO);
            setTotalTimeText(TIME_ZERO);
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // This path also clears any blink and redraws the rows, so no row shows stale
            // playback.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only one of play and pause is visible at a time. Pause is shown only when playing is true
     * and the service is on this playlist; for example, playing true while the service is on
     * another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServiceUsingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and gets the active tint. SEQUENTIAL and any
            // other mode reset the drawable and get the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // Each mode sets its drawable and tint: OFF the plain icon with the inactive tint,
            // ONE_TRACK the repeat-one icon with the active tint, ALL_TRACKS the plain icon with
            // the active tint.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single Toast is created once and then has
     * its text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; a layout without the label makes this do
     * nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText. stopTimeBlink relies on this cached view to make the
     * label visible again.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is always updated, even when the label is missing, so saved state and the
     * no-track checks see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // The blink only stops once the label is known, and the label is then left visible, so it
        // never stays hidden after playback resumes.
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
