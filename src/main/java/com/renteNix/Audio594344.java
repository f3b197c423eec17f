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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so the adapter built in refreshList receives this activity for both
 * callbacks.
 */
public class Audio594344 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes string array, so changing
        // the navigation parents means editing that resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio594344_activity_title);
    }

    @Override
    protected void setContentView() {setContentView(R.layout.audio_main);}

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Kept in a field because onStart registers and onStop unregisters the three receivers
        // through this same local broadcast manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio594344_activity_title);

        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            // setInflatedId(-1) passes View.NO_ID, so the inflated root keeps the id declared in
            // its own layout instead of taking one from the stub; the stub is hidden if inflation
            // yields no view.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View mcRoot = musicControlsStub.inflate();
            if (mcRoot == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        //find important controls for the first time and enable
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        // Play and pause are cached in fields because setPlayPauseVisible toggles them repeatedly;
        // the other buttons only need their listener and stay local.
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) this.findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) this.findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        //recycler view
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes cannot change its own dimensions.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(Audio594344.this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks an unset theme colour; the value from AppInfo.getTitleId is later passed to
        // AppInfo.getTitle to build the fallback share text.
        if (this.themeColor == -1)
            this.themeColor = AppInfo.getTitleId(Audio594344.this);

        boolean needGetTrackInfo = false;
        // A non-null bundle means the activity is being recreated, so the fields written in
        // onSaveInstanceState are read back under the same keys; renaming a key in one place
        // without the other yields null, false or 0 here.
        if (bundle != null)
        {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");

            // A parcelled pending item means a track-info fetch was running when state was saved;
            // needGetTrackInfo then lowers the playlist max age below.
            this.pendingTrackInfoItem = bundle.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingTrackInfoItem != null)
                needGetTrackInfo = true;

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            this.statusText = bundle.getString(STATUS_TEXT);
            // setTrackTitle reassigns statusText and shows it if the title view is found, so the
            // restored status text reappears at once.
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);

            this.progressWhenReady = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            // -1 means no auto-play request; a value of 0 or more is consumed once, either in
            // refreshList or in onServiceConnected, whichever finds both a playlist and a bound
            // service.
            this.autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoStart = false;
        // When the manager service is idle the playlist source is chosen now; otherwise a load or
        // expansion already running will answer through PlaylistManagerReceiver.
        if (!Audio594344_PlaylistManager.isLoadingOrExpanding(Audio594344.this))
        {
            //check if playlist is expandable; if not, add static links to assets
            this.playlistExpandable = Playlist.isExpandable(
                    Audio594344.this, R.array.Audio594344_track_types, R.array.Audio594344_track_files);
            // An expandable playlist is requested asynchronously from Audio594344_playlist.json,
            // and the refresh action is kept in the menu so the user can force a new expansion.
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;

                boolean loadingTrackInfo = this.showingTrackInfo ||
                        needGetTrackInfo;

                long maxAgeMillis = 86400000; //24 hours
                // The max age drops from 86400000 ms, one day, to 0 when track info is showing or
                // pending after recreation.
                if (loadingTrackInfo)
                    maxAgeMillis = 0;

                this.loadPlaylist(maxAgeMillis);
            }
            else //not expandable
            {
                //populate playlist now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio594344.this);
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays (files, titles, descriptions, types) under the same playlistId string
                // that expandPlaylist uses.
                expander.playlistId = "Audio594344/playlist_3";
                Playlist.PlaylistExpander withResources = expander.withResources(Audio594344.this,
                        R.array.Audio594344_track_files,
                        R.array.Audio594344_track_titles,
                        R.array.Audio594344_track_descriptions,
                        R.array.Audio594344_track_types);
                withResources.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                // Shuffle and repeat modes come from the saved preferences, with the fallbacks in
                // getPlaylistMode and getRepeatMode when no preferences object is available.
                withResources.shuffleMode = this.getPlaylistMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.activityClassName = this.getClass().getName();
                this.playlist = withResources.build();

                // No manager broadcast follows this path, so the adapter is created here directly.
                this.refreshList();
            }
        }
        else //playlist is loading or expanding
        {
            // With no saved bundle the expandable and refresh-action flags are recomputed; after
            // recreation the values restored from the bundle are kept.
            if (bundle == null)
            {
                this.playlistExpandable = Playlist.isExpandable(
                        Audio594344.this, R.array.Audio594344_track_types, R.array.Audio594344_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The spinner started here is stopped by PlaylistManagerReceiver on PLAYLIST_EXPANDED
            // or on an ERROR broadcast with status ERROR_EXPANDING.
            if (Audio594344_PlaylistManager.isExpanding(Audio594344.this)) //expanding
            {
                //start refresh animation
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // getRotation returns one of the Surface rotation constants; lastRotation stays -1 when no
        // display is available.
        if (display != null)
            this.lastRotation = display.getRotation();

        // Passing -1 asks applyToolbarColors to derive the active colour from the toolbar theme
        // instead of using a given colour.
        this.applyToolbarColors(-1);
    }

    /**
     * Sets activeColor and inactiveColor, then tints the controls. With -1 the active colour is
     * the contrast colour of the toolbar_theme background; if that attribute resolves to 0, the
     * previous activeColor is kept, starting from the field initialiser. Transport buttons, title
     * and both times use the active colour; shuffle and repeat start with the inactive colour
     * until updateShuffleIndicator or updateRepeatIndicator retint them.
     */
    private void applyToolbarColors(int activeColor)
    {
        if (activeColor == -1)
        {
            int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                int theme = ThemeUtils.getBackgroundColor(this, attr);
                this.activeColor = ThemeUtils.getContrastColor(theme);
            }
        }
        else
        {
            this.activeColor = activeColor;
        }
        // Inactive defaults to active, so both indicators match the other controls when no toolbar
        // theme is present; with the attribute, ThemeUtils.getInactiveColor derives it from the
        // background and the active colour.
        this.inactiveColor = this.activeColor;

        int attr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) //has swatch-based toolbar frame
        {
            int theme = ThemeUtils.getBackgroundColor(this, attr);
            this.inactiveColor = ThemeUtils.getInactiveColor(theme, this.activeColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.activeColor);

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.activeColor);

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.activeColor);
    }

    /**
     * With a real swatch colour the music controls bar takes the toolbar colour; in every case the
     * status bar colour is passed on as the active colour, and -1 there falls back to the
     * theme-derived colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolBarColor, int statusBarColor)
    {
        if (toolBarColor != -1) //has swatch
        {
            this.toolbarColor = toolBarColor;

            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(statusBarColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * Resolves the player type, binds AudioService unless a bind is already bound or pending,
     * binds AudioCacheService, registers the three receivers, then refreshes the playback UI;
     * until onServiceConnected fires, audioService may still be null, so that first refresh can
     * show the disabled, no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding)
        {
            // serviceBinding is set before bindService so a second onStart, or a playTrack call
            // before onServiceConnected, does not bind a second time; onStop unbinds when either
            // flag is set.
            this.serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.renteNix.audio.action.START", null,
                    this, AudioService.class);
            audioServiceIntent.putExtra("com.renteNix.extra.PLAYER_TYPE", 0);
            this.bindService(audioServiceIntent, this.playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        //the cache service is bound while the screen is started
        if (!this.cacheServiceBound)
            this.bindService(new Intent("com.renteNix.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null, and onStop nulls
        // the field after unregistering, so every onStart/onStop pair registers and removes each
        // receiver once.
        if (this.audioServiceReceiver == null)
        {
            // The filter covers every action AudioServiceReceiver branches on: state, now-playing
            // text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.renteNix.broadcast.STATE_CHANGED");
            filter.addAction("com.renteNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renteNix.broadcast.POSITION_CHANGED");
            filter.addAction("com.renteNix.broadcast.TRACK_CHANGED");
            filter.addAction("com.renteNix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renteNix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renteNix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }

        if (this.playlistManagerReceiver == null)
        {
            // These five manager actions are the ones PlaylistManagerReceiver tests; a new action
            // sent by the manager has to be added both here and in the receiver.
            IntentFilter filter = new IntentFilter("com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renteNix.Audio594344.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }

        // Brings seek bar, times, title and play/pause state in line with whatever service state
        // is known at this point.
        this.updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are touched: EXPANDED status triggers a fresh expansion that
        // saves afterwards, SAVED triggers a load with a one-day max age, and any other status
        // leaves the current list as it is.
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio594344_PlaylistManager.getStatus(Audio594344.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                //expand again and save the playlist
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                //it's saved, so just load it
                this.loadPlaylist(86400000); //1 day
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The scroll position is saved on each pause so restoreListPosition in the next
        // refreshList brings the list back to the same row.
        super.onPause();

        this.saveListPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it when a configuration change
        // is under way.
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is written back only when the manager is neither saving nor expanding, so a
        // save does not overlap an expansion that was asked to save on its own.
        if (this.playlistExpandable && !Audio594344_PlaylistManager.isSavingOrExpanding(Audio594344.this))
            this.savePlaylist();

        // The cache sync task reads activity fields on a background thread, so it is cancelled
        // before the cache service is unbound; its loop checks isCancelled before each item.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.cacheServiceBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        // Unbinding when only serviceBinding is set also releases a bind that has not yet
        // connected, which a plain serviceBound check would miss.
        if (this.serviceBound || this.serviceBinding)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookup finds them again; a null trackTitleView also
        // makes updatePlaybackUi reset the title to the now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;

        //stop the refresh animation
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The running metadata task is cancelled and its reference dropped together with the
        // pending item; audioService is cleared as well because the binding has already been
        // released in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change, not a real exit, is in progress; onPause resets the
        // flag.
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is written only when a fetch is in flight, so onCreate can tell from
        // its presence that the fetch has to start again.
        if (this.pendingTrackInfoItem != null)
            bundle.putParcelable(GETTING_TRACK_INFO, this.pendingTrackInfoItem);
        bundle.putString("LastBad7Html", this.lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read live from the info dialog's scroll view while it is showing;
        // otherwise TrackInfoScrollY is not written and restores as 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);

        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        bundle.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the manager service to rebuild the playlist from resources. An expander without
     * resources, carrying id, advance, shuffle, repeat and activity class, is parked with
     * setCurrentPlaylist, while the four resource ids, the file name and SAVE_AFTER_EXPANDING set
     * to true travel as extras. The PLAYLIST_EXPANDED branch of the receiver, unlike the LOADED
     * one, does not call savePlaylist. The spinner runs until that broadcast or an expansion error
     * arrives.
     */
    private void expandPlaylist()
    {
        //get the intent service to do the expanding
        Intent serviceIntent = new Intent("com.renteNix.Audio594344.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio594344_PlaylistManager.class);

        //store playlist to build in manager service
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio594344.this);
        expander.playlistId = "Audio594344/playlist_3";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio594344_PlaylistManager.setCurrentPlaylist(expander.build());

        //send the audio resources only; playlist will be created in the service
        serviceIntent.putExtra("com.renteNix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594344_track_files);
        serviceIntent.putExtra("com.renteNix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594344_track_titles);
        serviceIntent.putExtra("com.renteNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594344_track_descriptions);
        serviceIntent.putExtra("com.renteNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594344_track_types);
        serviceIntent.putExtra("com.renteNix.PlaylistManager.extra.FILENAME", "Audio594344_playlist.json");
        serviceIntent.putExtra("com.renteNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        //start the intent service
        this.startService(serviceIntent);

        //start refresh animation
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. A pending auto-play is handled only while the service is bound. It starts a
     * track only if the service is stopped, or is paused on another playlist. In both cases the
     * auto-play flags are cleared, so a launch request is honoured at most once.
     */
    private void refreshList()
    {
        // Without the RecyclerView there is nothing to populate, and the auto-play check below is
        // skipped too.
        if (this.recyclerView == null)
            return;

        //populate audio item list
        if (this.recyclerView.getAdapter() == null)
        {
            // The adapter gets this activity as context, click listener and context-menu listener,
            // plus the current playlist and the row layout; later calls reuse it and only swap the
            // playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(Audio594344.this,
                    this, this, this.playlist, R.layout.audio_list_row_audio594344));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        this.restoreListPosition();

        // Without a bound service neither flag is touched, so a pending request stays set until
        // onServiceConnected handles it.
        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                Playlist playlistInService = this.audioService.getPlaylist();
                boolean playlistMatch = this.playlist.isSamePlaylist(playlistInService);

                if (this.audioService.isStopped() ||
                        this.audioService.isPaused() && !playlistMatch)
                    this.playTrack(this.autoPlayTrack);

                this.autoPlayTrack = -1;
                this.pendingAutoStart = false;
            }
            else if (this.pendingAutoStart)
            {
                Playlist playlistInService = this.audioService.getPlaylist();
                boolean playlistMatch = this.playlist.isSamePlaylist(playlistInService);

                if (this.audioService.isStopped() ||
                        this.audioService.isPaused() && !playlistMatch)
                    this.playTrack(0);

                this.pendingAutoStart = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
        {
            this.playTrack(position);
            Audio594344.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The local playlist's current index is set first, so the service receives a list already
     * pointing at the chosen track. The item is looked up through the adapter; with no adapter, no
     * item at that index, or no service, nothing plays. Before the play intent with TRACK_INDEX is
     * sent, the service receives the whole playlist, its startIndex is reset to 0 and auto-start
     * is turned off.
     */
    private void playTrack(int index)
    {
        //update current track index in play list
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem trackItem = adapter != null? adapter.getItem(index) : null;
        if (trackItem != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, Audio594344.this,
                    this.audioService.getClass());
            playIntent.putExtra(TRACK_INDEX, index);
            this.startService(playIntent);

            //set this to null to force a reset of title text
            this.trackTitleView = null;

            //bind service
            if (!this.serviceBound)
            {
                // If the service is not yet bound, the play intent itself is used to bind and
                // onServiceConnected refreshes the UI; when already bound the UI is refreshed at
                // once.
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else //bound ok; update views
            {
                this.updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getAppPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file, while the list position
        // uses getPreferences, whose file belongs to this activity class alone.
        return this.getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference in that order; a null or empty message shows no toast, which keeps the
     * options-menu path silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMsg)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;

        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0)
            this.showToast(statusMsg);
    }

    /**
     * Shuffling happens on the local list and separately on the service's list; the service's list
     * is reshuffled only when there is no local playlist or serviceList.matches(local) returns
     * false, and a matching list is left as is.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMsg)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist serviceList = this.audioService != null? this.audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null? !serviceList.matches(this.playlist) : true))
                serviceList.shuffle();
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (statusMsg != null && statusMsg.length() > 0)
            this.showToast(statusMsg);
    }

    /**
     * loadRepeatMode returns null only when no preferences object is available; otherwise it
     * yields the stored name or OFF, so the playlist, service and OFF fallbacks cover just that
     * case. A stored string that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for shuffle: stored PLAYLIST_MODE or SEQUENTIAL, with the
     * playlist, service and SEQUENTIAL fallbacks used only when preferences are null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = this.loadPlaylistMode();
        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = this.getAppPrefs();
        return prefs != null? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadPlaylistMode()
    {
        SharedPreferences prefs = this.getAppPrefs();
        return prefs != null? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition()
    {
        // Reads the row saved by saveListPosition, defaulting to the top row 0 on first run.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            // The first fully visible row is stored; when no row is fully visible, NO_POSITION is
            // replaced by 0 so the next restore scrolls to the top rather than to -1.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // The player state name and current index are stored alongside the scroll row
                    // when a playlist exists.
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareAsAction the share item is forced into the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (this.shareAsAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while needRefreshAction is set. startRefreshAnimation may
        // have run before the menu existed and left progressWhenReady set, so the spinner is
        // attached here once the item is available.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The shuffle submenu checks shuffle_mode_off for SEQUENTIAL and shuffle_mode_on for any
        // other mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                int id = R.id.shuffle_mode_on;
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;

                MenuItem item = shuffleSubmenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                // The repeat submenu checks the item matching the current mode; the default off id
                // covers any mode not listed in the switch.
                Playlist.RepeatMode mode = this.getRepeatMode();
                int id = R.id.repeat_mode_off; //default
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio594344.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text is built from the service when it has a track, else from the playlist's
            // current item through buildNowPlayingText, else from the app title. From the service,
            // a now-playing title that is empty or equal to no_track contributes nothing, and an
            // item with a URL appends a space and its uri.
            case R.id.share:
            {
                //share "listening to" text
                String titleText = "";
                if (this.audioService != null && this.audioService.hasTrack()) //get text from service
                {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        titleText = getString(R.string.listening_to, title);

                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl())
                    {
                        if (titleText.length() > 0)
                            titleText += " ";
                        titleText += trackItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) //get text from playlist
                {
                    titleText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // An empty result falls back to the listening_to string filled with the app title,
                // so a share intent is sent in every case.
                String text = titleText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getTitle(Audio594344.this, this.themeColor))
                        : titleText;

                //send
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            // The scroll row is saved before expansion so the reloaded list can return to it.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                Audio594344.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop: //options
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, Audio594344.this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            // Shuffle choices leave handled false, so the superclass also sees them; repeat
            // choices count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        // Items not handled above go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is bound and its playlist is the same playlist as the local one,
     * whether or not it is playing; receivers and controls use it to ignore state that belongs to
     * another playlist.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return this.audioService != null && this.playlist != null &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Context menu group ids: the group picks the action while the item id carries the track
     * index. The ringtone, notification and alarm ids double as permission request codes in
     * requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int MENU_ID_RINGTONE = 1;
    private static final int MENU_ID_NOTIFICATION = 2;
    private static final int MENU_ID_ALARM = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_INFO = 6;

    /**
     * Group ids for the cache and player entries, matched in onContextItemSelected.
     */
    private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_DOWNLOAD = 12;
    private static final int MENU_ID_REMOVE = 13;
    private static final int MENU_ID_PLAY = 14;
    private static final int MENU_ID_TOGGLE = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_RESET = 18;
    private static final int MENU_ID_DELETE = 19;

    /**
     * Each entry uses the action as group id and the track index as item id, which
     * onContextItemSelected reads back as position. An invalid index produces no entries. The info
     * entry needs a real item, and the ringtone entry also needs a device with a phone radio; the
     * player and cache entries come from addCacheAndPlayerEntries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index))
        {
            AudioItem playItem = this.playlist.getItem(index);
            if (playItem != null)
            {
                menu.setHeaderTitle(playItem.title);

                menu.add(MENU_ID_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.isPhoneDevice())
            {
                menu.add(MENU_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed)
                menu.add(MENU_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmAllowed)
                menu.add(MENU_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

            if (this.shareAllowed)
                menu.add(MENU_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            this.addCacheAndPlayerEntries(menu, index, this.playlist, this.audioService, this.cacheService);
        }
    }

    /**
     * position comes from the item id set in onCreateTrackContextMenu; -1 and unknown groups go to
     * the superclass, and every recognised group returns true even when its guard let nothing
     * happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Sound-setting entries pass two gates: without write-settings access the user is
                // sent to the system screen first, and onActivityResult resumes with
                // requestStoragePermission once access is granted.
                case MENU_ID_RINGTONE:
                    if (this.ringtoneAllowed)
                    {
                        if (this.canWriteSettings())
                            this.requestStoragePermission(MENU_ID_RINGTONE, position);
                        else
                            this.requestWriteSettings(MENU_ID_RINGTONE, position);
                    }
                    break;
                case MENU_ID_NOTIFICATION:
                    if (this.notificationAllowed)
                    {
                        if (this.canWriteSettings())
                            this.requestStoragePermission(MENU_ID_NOTIFICATION, position);
                        else
                            this.requestWriteSettings(MENU_ID_NOTIFICATION, position);
                    }
                    break;
                case MENU_ID_ALARM:
                    if (this.alarmAllowed)
                    {
                        if (this.canWriteSettings())
                            this.requestStoragePermission(MENU_ID_ALARM, position);
                        else
                            this.requestWriteSettings(MENU_ID_ALARM, position);
                    }
                    break;
                // Offered for streamable, non-live items. A PendingIntent is built that will start
                // the play action with the track index, playlist id, manager action prefix and
                // title, plus a nested PendingIntent that loads Audio594344_playlist.json; each
                // takes its own request code from RequestCodes.next. A bound cache service queues
                // the download with that intent; when unbound, a DOWNLOAD intent with AUTOPLAY
                // true carries it instead.
                case MENU_ID_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        AudioItem playItem = this.playlist.getItem(position);
                        if (playItem != null && playItem.isStreamable() && !playItem.sourceType.isLive()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = playItem.title;
                            Intent playIntent = new Intent("com.renteNix.audio.action.PLAY", null, Audio594344.this,
                                    AudioService.class);
                            playIntent.putExtra(TRACK_INDEX, position);
                            playIntent.putExtra("com.renteNix.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.renteNix.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.renteNix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio594344_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.renteNix.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio594344_PlaylistManager.createLoadIntent(Audio594344.this,
                                    "Audio594344_playlist.json");
                            playIntent.putExtra("com.renteNix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio594344.this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(Audio594344.this, requestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                if (this.cacheService != null)
                                    this.cacheService.queueDownload(playItem.uri, false, true, playPendingIntent);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.renteNix.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renteNix.extra.FROM_URI", playItem.uri);
                                    downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                Audio594344.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio594344.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_ID_INFO:
                    if (this.playlist != null) {
                        AudioItem playItem = this.playlist.getItem(position);
                        if (playItem != null)
                        {
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog reads pendingTrackInfoItem to decide what to fetch
                            // and posts the failure runnable when it is null.
                            this.pendingTrackInfoItem = playItem;
                            //onPrepareDialog starts fetching the track info
                            this.showDialog(3);
                        }
                    }
                    break;
                // A plain download without auto-play goes through the bound cache service or, when
                // unbound, through a DOWNLOAD intent with AUTOPLAY false.
                case MENU_ID_DOWNLOAD: //streaming audio
                    if (this.playlist != null)
                    {
                        AudioItem playItem = this.playlist.getItem(position);
                        if (playItem != null && playItem.isStreamable() &&
                                !playItem.sourceType.isLive()) //only allow download of non-live media
                        {
                            if (this.cacheService != null)
                                this.cacheService.download(playItem.uri);
                            else
                            {
                                Intent downloadIntent = new Intent("com.renteNix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.renteNix.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.renteNix.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENU_ID_SHARE:
                    // Shares the tapped item's text; a missing item or playlist is reported with a
                    // toast and nothing is sent.
                    if (this.shareAllowed)
                    {
                        if (this.playlist != null) {
                            AudioItem playItem = this.playlist.getItem(position);
                            if (playItem != null) {
                                String nowPlayingText = this.buildNowPlayingText(playItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppInfo.getTitle(Audio594344.this, this.themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Audio594344.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio594344.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; while it is unbound nothing
                // happens.
                case MENU_ID_REMOVE:
                    if (this.playlist != null && this.cacheService != null)
                    {
                        AudioItem playItem = this.playlist.getItem(position);
                        if (playItem != null)
                        {
                            this.cacheService.cancelDownload(playItem.uri);
                        }
                    }
                    break;
                // Deleting the cached file uses the bound service or, when unbound, a DELETE
                // intent carrying the item's uri.
                case MENU_ID_DELETE:
                    if (this.playlist != null)
                    {
                        AudioItem playItem = this.playlist.getItem(position);
                        if (playItem != null)
                        {
                            if (this.cacheService != null)
                                this.cacheService.deleteCachedFile(playItem.uri);
                            else
                            {
                                Intent deleteIntent = new Intent("com.renteNix.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.renteNix.extra.FROM_URI", playItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Play and toggle both start the tapped track through playTrack.
                case MENU_ID_PLAY:
                    this.playTrack(position);
                    Audio594344.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case MENU_ID_TOGGLE:
                    this.playTrack(position);
                    Audio594344.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the tapped track is the current one in the
                // service's copy of this same playlist, so other rows cannot pause a different
                // track.
                case MENU_ID_PAUSE:
                    if (this.audioService != null && this.playlist != null &&
                            (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    this.playlist.isCurrent(position)))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, Audio594344.this,
                                this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case MENU_ID_STOP:
                    if (this.audioService != null && this.playlist != null &&
                            (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    this.playlist.isCurrent(position)))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Audio594344.this,
                                this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // Reset rewinds the current track to 0 and clears its saved progress; for any
                // other track only the stored progress is cleared, which needs the cache service.
                // The rows are redrawn only when something was reset.
                case MENU_ID_RESET:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrent(position);
                        boolean handled = false;

                        if (current)
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null)
                                this.cacheService.setItemProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                            handled = true;
                        }

                        if (handled)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Hold the sound type and track index across the write-settings screen and the permission
     * prompt; -1 in either means nothing is pending, and onActivityResult resumes only when both
     * are set.
     */
    private int permissionRequestCode = -1; //used for handling unavailable settings, to continue
    private int permissionTrackIndex = -1; //used for handling unavailable settings, to continue

    /**
     * Remembers the request first. If the storage permission is missing, it shows a rationale
     * dialog or asks directly, and the answer arrives in onRequestPermissionsResult under the same
     * code; if already granted, it sets the sound at once and clears the pending pair.
     */
    private void requestStoragePermission(int type, int position)
    {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = position;

        {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(Audio594344.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    this.showPermissionDialog(
                            getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // permissionRequestCode still holds the type stored
                                            // above, so the result returns under MENU_ID_RINGTONE,
                                            // MENU_ID_NOTIFICATION or MENU_ID_ALARM.
                                            ActivityCompat.requestPermissions(Audio594344.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    Audio594344.this.permissionRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            // Declining clears the pending pair so a later
                                            // onActivityResult cannot replay the request.
                                            Audio594344.this.permissionRequestCode = -1;
                                            Audio594344.this.permissionTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    Audio594344.this.permissionRequestCode = -1;
                                    Audio594344.this.permissionTrackIndex = -1;
                                }
                            });
                } else { //no prior prompts for permission
                    ActivityCompat.requestPermissions(Audio594344.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            type);
                }
            } else {
                switch (type) {
                    case MENU_ID_RINGTONE:
                        // permissionTrackIndex was just set from position, so this uses the tapped
                        // track.
                        this.setRingtoneOrSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case MENU_ID_NOTIFICATION:
                        this.setRingtoneOrSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case MENU_ID_ALARM:
                        this.setRingtoneOrSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                }

                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
    }

    /**
     * One handler serves both buttons and tells them apart by the which argument; a back press or
     * outside touch goes to the separate cancel handler.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonHandler,
                                      DialogInterface.OnCancelListener cancelHandler)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler) //DialogInterface.OnCancelListener
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The three sound ids are the request codes passed to requestPermissions; other codes
        // belong to the superclass.
        switch (requestCode)
        {
            case MENU_ID_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneOrSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_ID_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneOrSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ID_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneOrSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    //asks the user to allow this app to change system settings
    private void requestWriteSettings(int type, int position)
    {
        // Stores the pending pair, then offers the system ACTION_MANAGE_WRITE_SETTINGS screen for
        // this package; its result arrives in onActivityResult under request code 50.
        this.permissionRequestCode = type;
        this.permissionTrackIndex = position;

        this.showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renteNix"));
                                Audio594344.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio594344.this.permissionRequestCode = -1;
                                Audio594344.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio594344.this.permissionRequestCode = -1;
                        Audio594344.this.permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime write-settings check, so access counts as granted; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Receives SetRingtoneService results for the two actions registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renteNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renteNix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager replies. LOADED and EXPANDED adopt the manager's current playlist with the
     * saved modes, sync it into the service, and refresh rows and indicators; NOT_LOADED falls
     * back to expansion; an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService turns false when there is no service or when the service holds a
                // different playlist, so the direct setPlaylist below runs only for a bound
                // service whose playlist is absent or the same one, and never on a null service.
                if (Audio594344.this.audioService == null
                        || Audio594344.this.audioService.getPlaylist() != null
                        && !Audio594344.this.audioService.getPlaylist().isSamePlaylist(Audio594344.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio594344.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio594344.this.getPlaylistMode();
                // A null current playlist leaves everything unchanged and skips the save and UI
                // refresh.
                Playlist loadedPlaylist = Audio594344_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // this.playlist is replaced before syncServicePlaylist runs, so inside that
                    // method this.playlist and its argument are the same list.
                    Audio594344.this.playlist = loadedPlaylist;
                    Audio594344.this.playlist.repeatMode = repeatMode;
                    Audio594344.this.playlist.shuffleMode = shuffleMode;
                    Audio594344.this.syncServicePlaylist(Audio594344.this.playlist);
                    Audio594344.this.refreshList();
                    Audio594344.this.updateShuffleIndicator(Audio594344.this.getPlaylistMode());
                    Audio594344.this.updateRepeatIndicator(Audio594344.this.getRepeatMode());
                    // The loaded list is written back through savePlaylist, which also makes it
                    // the manager's current playlist.
                    Audio594344.this.savePlaylist();
                    if (updateService) {
                        Audio594344.this.audioService.setPlaylist(Audio594344.this.playlist);
                        Audio594344.this.audioService.startIndex = 0;
                    }
                    Audio594344.this.updatePlaybackUi();
                    // A service paused on this playlist restarts the blinking time.
                    if (Audio594344.this.audioService != null && Audio594344.this.isCurrentPlaylistPlaying()
                            && Audio594344.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio594344.this.blinker != null)
                            Audio594344.this.blinker.start();
                    }
                }
                return;
            }
            if ("com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so an expansion is requested, with
                // SAVE_AFTER_EXPANDING set.
                Audio594344.this.expandPlaylist();
                return;
            }
            // The same condition as for LOADED decides updateService. Unlike LOADED, this branch
            // calls neither savePlaylist nor updatePlaybackUi, and it stops the spinner even when
            // the manager has no current playlist.
            if ("com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio594344.this.audioService == null
                        || Audio594344.this.audioService.getPlaylist() != null
                        && !Audio594344.this.audioService.getPlaylist().isSamePlaylist(Audio594344.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio594344.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio594344.this.getPlaylistMode();
                Playlist expandedPlaylist = Audio594344_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio594344.this.playlist = expandedPlaylist;
                    Audio594344.this.playlist.repeatMode = repeatMode;
                    Audio594344.this.playlist.shuffleMode = shuffleMode;
                    Audio594344.this.syncServicePlaylist(Audio594344.this.playlist);
                    Audio594344.this.refreshList();
                    Audio594344.this.updateShuffleIndicator(Audio594344.this.getPlaylistMode());
                    Audio594344.this.updateRepeatIndicator(Audio594344.this.getRepeatMode());
                    if (updateService) {
                        Audio594344.this.audioService.setPlaylist(Audio594344.this.playlist);
                        Audio594344.this.audioService.startIndex = 0;
                    }
                }
                Audio594344.this.stopRefreshAnimation();
                return;
            }
            // Only the ERROR action reaches the status check; PLAYLIST_SAVED and unknown actions
            // do nothing.
            if (!"com.renteNix.Audio594344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renteNix.Audio594344.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.renteNix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; save and load errors
                    // return without UI change and an expansion error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio594344.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //hands the given playlist to the audio service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new list nothing happens; a service with no playlist simply
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getDifferences();
                // When the service's list already equals this.playlist no index mapping is done;
                // otherwise a different playlist id means the service keeps its own list and the
                // method returns without handing anything over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when the item there is the
                    // service's current item; otherwise that item is looked up in the new list,
                    // first as an item, then by uri. Example: the service index is 4 but its
                    // current item has uri c, which sits at index 2 of the new list, so index 2
                    // becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list copies the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Clears the fetch state without removing or showing any dialog.
     */
    @Override
    void stopTrackInfoProgress()
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /**
     * Clears the fetch state at once, then posts the UI work to handler, which was created with
     * the activity, so a result delivered on another thread touches dialogs on the activity's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (this.handler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Audio594344.this.removeDialog(3);
                    // With a non-empty result the title gains the stream description after two
                    // line breaks, and a shoutcast block of five lines is built: online or offline
                    // status, current and unique listeners, peak, maximum and bitrate, separated
                    // by the platform line separator. Otherwise only the item title is used and
                    // the shoutcast text is empty.
                    if (result != null && result != AudioResult.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0)
                            Audio594344.this.trackInfoTitle = item.title + lineEnding + lineEnding + result.getDescription();
                        else
                            Audio594344.this.trackInfoTitle = item.title;

                        String shoutcast = "";
                        shoutcast += getString(result.online != 0?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineEnding;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnding;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnding;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                        Audio594344.this.trackInfoShoutcast = shoutcast;
                    } else {
                        Audio594344.this.trackInfoTitle = item.title;
                        Audio594344.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the item's description fills the description section and scrolling starts at
                    // the top.
                    Audio594344.this.trackInfoArtist = "";
                    Audio594344.this.trackInfoAlbum = "";
                    Audio594344.this.trackInfoYear = "";
                    Audio594344.this.trackInfoDescription = item.description;
                    Audio594344.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the dialog only while that flag is set.
                    Audio594344.this.showingTrackInfo = true;
                    Audio594344.this.showDialog(2);

                    Audio594344.this.isNewTrackLink(item.uri);
                }
            };
            this.handler.post(r);
        }
    }

    /**
     * Returns true for a non-null url that differs from lastBadHtml, and false for a null url.
     * With lastBadHtml null, any non-null url counts as new.
     */
    private boolean isNewTrackLink(String url)
    {
        boolean match = false;
        if (url != null)
        {
            match = !url.equals(this.lastBadHtml);
        }

        return match;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset; OK and cancel both clear
            // showingTrackInfo, which those two methods consult.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio594344.this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio594344.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio594344.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case 3:
                // An indeterminate progress dialog shown while metadata is fetched; the fetch
                // itself starts in the id 3 branch of onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(Audio594344.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling tears down only while a task is running. Once the task is
                        // done, the dialog is removed through showTrackInfo instead.
                        if (Audio594344.this.trackInfoTask != null) {
                            Audio594344.this.trackInfoTask.cancel(true);
                            Audio594344.this.trackInfoTask = null;
                            Audio594344.this.pendingTrackInfoItem = null;

                            Audio594344.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is refilled from the trackInfo fields on each show while showingTrackInfo is
        // set and its view exists; dialog 3 starts a metadata fetch each time it is prepared.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title falls back to track_has_no_title.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                            titleTextView.setText(this.trackInfoTitle);
                        else
                            titleTextView.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description follow one pattern: heading,
                    // divider line and text are shown together when the text is non-empty and
                    // hidden together otherwise.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The restore scroll is posted so it runs after the new text is laid
                            // out; scrolling at once could be limited by the old content height.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio594344.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (this.pendingTrackInfoItem != null) //prevent infinite loop
                {
                    final AudioItem toSend = this.pendingTrackInfoItem;

                    // Live streams are queried for server metadata through StreamMetadataTask
                    // unless the url matches lastBadHtml, in which case the empty result is shown
                    // straight away.
                    if (toSend.sourceType.isLive()) {
                        if (this.isNewTrackLink(toSend.uri)) {
                            //start network task and pass playItem.url to it
                            this.pendingTrackInfoItem = toSend;

                            StreamMetadataTask.ResultListener callbacks = new Audio594344_StreamStatusListener(this, toSend);

                            StreamMetadataTask streamTask = new StreamMetadataTask(callbacks);
                            trackInfoTask = streamTask;
                            streamTask.execute(toSend.uri);
                        } else { //already know this is no good
                            this.showTrackInfo(toSend, AudioResult.empty());
                        }
                    } else { //file is on device
                        // Local items read their tags: assets through AssetMetadataTask on an
                        // asset file descriptor, anything else through FileMetadataTask on the
                        // uri.
                        this.pendingTrackInfoItem = toSend;

                        TrackInfoCallback callbacks = new Audio594344_TrackTagsListener(this, toSend);

                        if (toSend.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                            trackInfoTask = assetTask;
                            try {
                                String url = toSend.uri;
                                // Asset paths get the playlist folder as prefix when one is set:
                                // folder music and uri a.mp3 open music/a.mp3.
                                String folder = this.playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                assetTask.execute(afd);
                            } catch (IOException ioe) {
                                // The fetch state is cleared before the fallback is posted, so
                                // cancelling the progress dialog afterwards finds no task to stop.
                                ioe.printStackTrace();

                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;

                                // without the file, the item's own title and description are shown
                                if (this.handler != null) {
                                    this.handler.post(new Audio594344_PlainTrackInfo(this, toSend));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callbacks);
                            trackInfoTask = fileTask;
                            fileTask.execute(toSend.uri);
                        }
                    }
                } else if (this.handler != null) //no track selected: the failure is told
                {
                    this.handler.post(new Audio594344_TrackInfoFailure(this));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings uses. If access was granted and a pair
        // is still pending, the flow continues to the storage permission step; if not, the pair is
        // cleared.
        if (requestCode == 50) {
            if (this.canWriteSettings())
            {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1)
                    this.requestStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
            }
            else
            {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats the device as a phone when no TelephonyManager is returned or its phone type is
     * anything but PHONE_TYPE_NONE.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return true;
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, item
     * not a live stream, and no ringtone on a device without a phone radio. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type;
     * each failure shows its own toast.
     */
    private void setRingtoneOrSound(int index, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (this.playlist != null)
            {
                AudioItem selectedItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.sourceType.isLive())
                    {
                        Toast.makeText(Audio594344.this,
                                this.getString(R.string.unable_to_set_live_stream, getTrackTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio594344.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio594344.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.renteNix.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.renteNix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.renteNix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio594344.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio594344.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio594344.this,
                    this.getString(R.string.unable_to_set_no_external_storage, getTrackTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for the error toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getTrackTypeLabel(int trackType) {
        switch (trackType) {
            case (RingtoneManager.TYPE_RINGTONE):
                return this.getString(R.string.ringtone);
            case (RingtoneManager.TYPE_NOTIFICATION):
                return this.getString(R.string.notification_sound);
            case (RingtoneManager.TYPE_ALARM):
                return this.getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + trackType);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share line. A titled item gets a parenthesised suffix from album, artist and year
     * in that order, comma separated: title T with artist R and year Y gives T (R, Y), and with
     * album A and year Y gives T (A, Y). An item with a URL appends its uri after a space. An
     * untitled item uses just its uri, and a null item or missing uri leaves the text empty before
     * it goes into listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", " + artist;
                            if (haveYear)
                                title += ", " + year;
                        }
                        else //album and year
                        {
                            if (haveYear)
                                title += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear) //year only
                    {
                        title += year;
                    }
                    title += ")";
                }

                text = title;
                if (item.hasUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                    text = title;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Receives AudioService broadcasts; each one is ignored unless the service's playlist is this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Audio594344 audioActivity = Audio594344.this;
            if (!audioActivity.isCurrentPlaylistPlaying())
                return;

            if ("com.renteNix.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.renteNix.extra.STATE");
                intent.getIntExtra("com.renteNix.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be a PlaybackState name; a null extra makes
                // it throw NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    case Preparing:
                    {
                        // Preparing shows the pause button, stops any blink and rewinds the
                        // displayed progress to 0:00, while the title switches to the service's
                        // now-playing text.
                        if (Audio594344.this.audioService != null)
                            Audio594344.this.setTrackTitle(Audio594344.this.audioService.getNowPlayingText());
                        Audio594344.this.setPlayPauseVisible(true);
                        Audio594344.this.resetTimeBlink();
                        if (Audio594344.this.seekBar != null) {
                            Audio594344.this.seekBar.setProgress(0);
                        }
                        Audio594344.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again because onStop drops the cached
                        // reference.
                        if (Audio594344.this.seekBar == null)
                            Audio594344.this.seekBar = (SeekBar) Audio594344.this.findViewById(R.id.seekbar);
                        if (Audio594344.this.seekBar != null) {
                            Audio594344.this.seekBar.setProgress(0);
                        }
                        Audio594344.this.setCurrentTime("0:00");

                        Audio594344.this.setPlayPauseVisible(false);
                        Audio594344.this.resetTimeBlink();

                        // A stopped player clears the title unless it already shows no_track.
                        if (Audio594344.this.statusText != null && !Audio594344.this.statusText.equals(Audio594344.this.getString(R.string.no_track)))
                            Audio594344.this.setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        // Playing runs the full refresh, which also posts the once-a-second
                        // progress updater.
                        Audio594344.this.updatePlaybackUi();
                        Audio594344.this.setPlayPauseVisible(true);
                        Audio594344.this.resetTimeBlink();
                        break;
                    }
                    case Paused:
                        Audio594344.this.setPlayPauseVisible(false);
                        // Paused blinks the current time until resetTimeBlink stops it.
                        if (Audio594344.this.blinker != null)
                            Audio594344.this.blinker.start();
                        break;
                }

                // Every state change redraws the rows so they reflect the new player state.
                RecyclerView.Adapter adapter = Audio594344.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.renteNix.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar reference is cached; the
                // label shows the position formatted by TimeFormat.
                if (Audio594344.this.seekBar != null) {
                    int pos = intent.getIntExtra(SEEK_POSITION, 0);
                    Audio594344.this.seekBar.setProgress(pos);
                    Audio594344.this.setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.renteNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.renteNix.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text becomes an empty title while the
                // service is stopped and the current title is something other than no_track,
                // matching the clearing done for the Stopped state.
                if (statusString == null || statusString.length() == 0)
                    statusString = Audio594344.this.getString(R.string.no_track);
                else if (Audio594344.this.audioService != null &&
                        Audio594344.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio594344.this.statusText != null &&
                        !Audio594344.this.statusText.equals(Audio594344.this.getString(R.string.no_track)))
                    statusString = "";
                Audio594344.this.setTrackTitle(statusString);
            } else if ("com.renteNix.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.renteNix.broadcast.ERROR".equals(action)) {
                // Error messages take the title slot; a null message leaves the title unchanged.
                String statusMessage = intent.getStringExtra("com.renteNix.extra.ERROR_MESSAGE");
                if (statusMessage != null)
                    Audio594344.this.setTrackTitle(statusMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * REPEAT_MODE and PLAYLIST_MODE hold enum names in the APP_PREFS_NAME file; the other keys are
     * shared by onCreate and onSaveInstanceState.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Name of the preferences file used by getAppPrefs for the shuffle and repeat modes.
     */
    private static final String APP_PREFS_NAME = "com.renteNix.AudioActivity";

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate assigns it from AppInfo.getTitleId.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Starting colours, kept as they are when the theme has no toolbar_theme attribute.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int lastRotation = -1;

    /**
     * Created with the activity, so runnables posted from showTrackInfo and onPrepareDialog run on
     * the activity's thread.
     */
    private final Handler handler = new Handler();

    /**
     * Non-null while a metadata fetch is pending or running; saved across recreation so the fetch
     * can restart.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, cancelled from onDestroy and from the progress dialog's cancel
     * handler.
     */
    MetadataTask trackInfoTask;
    /**
     * True from the moment dialog 2 is shown until OK or cancel; it controls filling and saving of
     * that dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Compared by isNewTrackLink; volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Start requests consumed in refreshList or onServiceConnected; autoPlayTrack -1 means none.
     */
    private boolean pendingAutoStart;
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * Set during a configuration change and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * The list shown by the adapter; onServiceConnected may swap it for the service's instance of
     * the same playlist.
     */
    private Playlist playlist;

    protected android.support.v7.widget.RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private CacheController cacheController;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * serviceBinding is true between bindService and onServiceConnected; serviceBound is true from
     * connection until onStop or onServiceDisconnected.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Null until cacheConnection connects; several cache actions fall back to intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Gates for the context-menu entries and their handlers; all start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;

    private Toast toast = null ;

    static private boolean enabled = true;

    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //string constants
    private static final String TRACK_INDEX = "com.renteNix.extra.TRACK_INDEX"; //attach audio track index to intent
    private static final String SEEK_POSITION = "com.renteNix.extra.SEEK_POSITION"; //attach seek position to position-changed broadcast

    /**
     * Next visibility the blinker applies to the current time.
     */
    private boolean blinkVisible = false;

    /**
     * On connection the service is taken from the binder, the UI refreshed, and a pause on this
     * playlist starts the blink. A service with no or an empty playlist receives the local one; a
     * service holding the same playlist supplies its own instance, which replaces the local list
     * and the adapter's, so both share one current index and state. Pending auto-play is handled
     * last, then the indicators are updated.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            Audio594344.this.updatePlaybackUi();
            if (Audio594344.this.audioService != null &&
                    Audio594344.this.isCurrentPlaylistPlaying() &&
                    Audio594344.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio594344.this.blinker != null)
                    Audio594344.this.blinker.start();
            }

            // Nothing in this block runs without a local playlist; the shuffle and repeat
            // indicators below are updated either way.
            if (Audio594344.this.playlist != null && Audio594344.this.audioService != null) {
                Playlist servicePlaylist = Audio594344.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio594344.this.audioService.setPlaylist(Audio594344.this.playlist);
                    Audio594344.this.audioService.startIndex = 0;
                    Audio594344.this.audioService.setAutoStart(false);
                } else if (Audio594344.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio594344.this.playlist = servicePlaylist;
                    Audio594344.this.audioService.startIndex = 0;
                    Audio594344.this.audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) Audio594344.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Auto-play from the launching intent, or a pending start, runs at most once
                // because both flags are cleared after use. The requested track starts only on a
                // stopped service, or one paused on another playlist.
                if (Audio594344.this.autoPlayTrack >= 0) {
                    if (Audio594344.this.audioService.isStopped() || (Audio594344.this.audioService.isPaused()
                            && !Audio594344.this.playlist.isSamePlaylist(Audio594344.this.audioService.getPlaylist())))
                        Audio594344.this.playTrack(Audio594344.this.autoPlayTrack);
                    Audio594344.this.autoPlayTrack = -1;
                    Audio594344.this.pendingAutoStart = false;
                } else if (Audio594344.this.pendingAutoStart) {
                    Audio594344.this.playTrack(0);
                    Audio594344.this.pendingAutoStart = false;
                }
            }

            //update toggle buttons
            Audio594344.this.updateShuffleIndicator(Audio594344.this.getPlaylistMode());
            Audio594344.this.updateRepeatIndicator(Audio594344.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the shared audio_cache.dat is selected and this screen's Audio594344_cache.dat
     * is merged into it and deleted; CacheSyncTask then reconciles item states in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            Audio594344.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio594344.this.cacheServiceBound = true;
            Audio594344.this.cacheService.selectCache("audio_cache.dat");
            Audio594344.this.cacheService.mergeAndDeleteCache("Audio594344_cache.dat");
            //sync the cache states of the items now that the cache is known
            Audio594344.this.cacheSyncTask = new CacheSyncTask();
            Audio594344.this.cacheSyncTask.activity = Audio594344.this;
            // onStop cancels this task before unbinding the cache service.
            Audio594344.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio594344.this.cacheServiceBound = false;
            Audio594344.this.cacheController = null;
        }
    };

    //blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it: starting from false, the first
            // tick hides the time, the second shows it, and so on.
            if (Audio594344.this.currentTimeView != null) {
                if (Audio594344.this.blinkVisible)
                    Audio594344.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio594344.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio594344.this.blinkVisible = !Audio594344.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position every 1000 ms while it is playing. It reposts itself on the seek
     * bar only while isPlaying is true, so pausing or stopping ends the loop; a position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = Audio594344.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Audio594344.this.seekBar.setProgress(seekPosition);
                        Audio594344.this.setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        Audio594344.this.seekBar.setProgress(seekPosition);
                        Audio594344.this.setCurrentTime("0:00");
                    }

                    if (Audio594344.this.audioService.isPlaying())
                        Audio594344.this.seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * True only when the cache service is bound, the key is non-empty and the file at the
     * service's path exists on disk.
     */
    private boolean cachedFileExists(String fileKey)
    {
        return this.cacheService != null && fileKey != null && fileKey.length() > 0
                && new File(this.cacheService.getFilePath(fileKey)).exists();
    }

    /**
     * Reconciles cache flags and statuses with the files on disk and with the player, off the main
     * thread; the result reports whether anything changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio594344 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean anyDeleted = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // isAllowed holds the Wi-Fi state and is checked before the file, so fileExists is
                // false whenever Wi-Fi is not connected: a pinned item then loses its flag and a
                // downloaded one is set to NONE.
                boolean isAllowed = ConnectivityChecker.isWifiConnected();
                boolean isConnected = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used as current,
                    // so isSameTrack is false for every row.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.isSameTrack(currentItem);
                            // For downloaded items, a pinned one whose file is gone loses its
                            // flag; an unpinned DOWNLOADED one gets the flag when the file exists,
                            // otherwise status NONE.
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = isAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        anyDeleted = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = isAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    anyDeleted = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // A queued item resumes downloading when online if streamable and
                                // not live; a PLAYING or STREAMING status left on a track that is
                                // no longer current becomes STOPPED.
                                if (isConnected && status == CacheItem.Status.QUEUED) {
                                    if (item.isStreamable() && !item.sourceType.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isSamePlaylist || !isSameTrack) {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        anyDeleted = true;
                                    }
                                }
                            }

                            // The current track's row takes STREAMING or PLAYING from the service,
                            // or PAUSED; each such update marks the result as changed.
                            if (isSamePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    anyDeleted = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    anyDeleted = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = isAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        anyDeleted = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = isAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    anyDeleted = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return anyDeleted;
        }

        @Override
        protected final void onPostExecute(Boolean deleted) {
            // A cancelled task leaves the rows alone; otherwise they are redrawn when any status
            // or flag changed.
            if (!this.isCancelled()) {
                if (deleted && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Asks the manager to load the saved playlist, passing the file name and maximum age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.renteNix.Audio594344.PlaylistManager.action.LOAD", null,
                this, Audio594344_PlaylistManager.class);
        serviceIntent.putExtra("com.renteNix.PlaylistManager.extra.FILENAME", "Audio594344_playlist.json");
        serviceIntent.putExtra("com.renteNix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    /**
     * The list is placed in the manager's static current playlist before the SAVE intent starts,
     * the same slot the receiver reads after LOADED and EXPANDED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.renteNix.Audio594344.PlaylistManager.action.SAVE", null,
                this, Audio594344_PlaylistManager.class);
        serviceIntent.putExtra("com.renteNix.PlaylistManager.extra.FILENAME", "Audio594344_playlist.json");
        Audio594344_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Without a menu item yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        }
        else
            this.progressWhenReady = true;
    }

    /**
     * Clears any deferred request too, so a later menu build does not start a spinner.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        this.progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each time since onStop drops it. When the service plays this
     * playlist, the bar is enabled, its max is the duration, and position and times come from the
     * service; otherwise the bar is disabled and zeroed, the title set to no_track and the rows
     * redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The title is replaced by the now-playing text only when no title view is
                    // cached, no status is set, or the status is no_track, so an error or status
                    // message stays in place.
                    this.seekBar.setMax(this.audioService.getDuration());

                    //only do this if we're not dealing with a title other than track title
                    if (this.trackTitleView == null || this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track)))
                        this.setTrackTitle(this.audioService.getNowPlayingText());

                    // A -1 from getPosition or getDuration is shown as 0:00.
                    int seekPosition = this.audioService.getPosition();
                    if (seekPosition != -1) {
                        {
                            this.seekBar.setProgress(seekPosition);
                            this.setCurrentTime(TimeFormat.format(seekPosition));
                        }
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormat.format(duration);
                        this.setTotalTime(totalTime);
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else { //no track loaded
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service plays this playlist; the time
                // label follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio594344.this.audioService != null) {
                            if (Audio594344.this.isCurrentPlaylistPlaying())
                                Audio594344.this.audioService.seekTo(progress);
                            Audio594344.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service's isPlaying.
                this.setPlayPauseVisible(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayPauseVisible(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.resetTimeBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * playing is forced false unless the service plays this playlist; a playing state hides play
     * and shows pause, any other state shows play and hides pause.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        //set whether play button is visible
        {
            playing = playing && this.isCurrentPlaylistPlaying();

            if (this.playButton == null)
                this.playButton = (ImageButton) this.findViewById(R.id.play);
            if (this.playButton != null) {
                if (playing)
                    this.playButton.setVisibility(View.GONE);
                else
                    this.playButton.setVisibility(View.VISIBLE);
            }

            if (this.pauseButton == null)
                this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
            if (this.pauseButton != null) {
                if (playing)
                    this.pauseButton.setVisibility(View.VISIBLE);
                else
                    this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and any other mode reset the
     * shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, OFF
     * in the inactive colour and ALL_TRACKS in the active one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int tintColor = ThemeUtils.getThemeColor(Audio594344.this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(tintColor);

                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused so rapid taps replace the message instead of queuing new toasts; empty
     * messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(Audio594344.this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Views are looked up on first use and cached.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Last title text passed to setTrackTitle, kept even when no view exists; it is saved,
     * restored and compared with no_track to decide whether the title may be replaced.
     */
    private String statusText;

    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinker and makes the time visible again, so the time is not left hidden
     * mid-blink. Nothing happens until the time view has been found.
     */
    private void resetTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches the control buttons. Play hands the local playlist to the service and plays its
     * current index, or 0 without a playlist; pause and stop send the service's own actions.
     */
    @Override
    public void onClick(View v) {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, Audio594344.this,
                            this.audioService.getClass());
                    playIntent.putExtra(TRACK_INDEX, this.playlist != null? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.renteNix.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    Audio594344.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, Audio594344.this,
                            this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Audio594344.this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the local selection moves and the rows are redrawn, and with no playlist a toast
                // reports it.
                if (this.isCurrentPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, Audio594344.this,
                            this.audioService.getClass());
                    this.startService(prevIntent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Audio594344.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {

                if (this.isCurrentPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, Audio594344.this,
                            this.audioService.getClass());
                    this.startService(nextIntent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Audio594344.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a
                // toast.
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                switch (mode) {
                    case SEQUENTIAL:
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }

            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
