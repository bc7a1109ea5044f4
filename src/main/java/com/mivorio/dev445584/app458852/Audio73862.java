/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a transport bar with seek bar, play,
 * pause, previous, next, shuffle and repeat controls, and per-track context actions such as
 * sharing, track info, downloads and setting a ringtone, notification or alarm sound. Playback
 * lives in AudioService, which is bound in onStart and unbound in onStop. The local playlist and
 * the service's playlist are reconciled on connect and on every playlist broadcast, and most
 * transport actions reach the service only when it holds the same playlist. A playlist is built
 * straight from resource arrays, or, when expandable, is loaded, expanded and saved by
 * Audio73862_PlaylistManager, which is driven by intents and answers through broadcasts handled by
 * PlaylistManagerReceiver. Shuffle and repeat modes are kept in shared preferences and pushed to
 * both playlists, while track info is fetched by background tasks whose results return through
 * handler posts into managed dialogs.
 */
package com.mivorio.dev445584.app458852;

import android.Manifest;
import android.app.Dialog;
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
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.lang.ref.WeakReference;

/**
 * The activity is the click listener for every transport button and the adapter's listener for row
 * selection (onTrackSelected) and row context menus (onCreateTrackContextMenu).
 */
public class Audio73862 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackSelectionListener,
        AudioListAdapter.TrackContextMenuListener
{
  protected RecyclerView recyclerView = null;
  protected LinearLayoutManager layoutManager = null;
  private static boolean firstRun = true;
  /**
   * Display rotation captured at the end of onCreate; stays -1 when no default display is found.
   */
  private int rotation = -1;
  private String statusText;
  /**
   * -1 means not yet resolved, and onCreate then fills it from the theme; it is passed to
   * ThemeResolver.getAppName when share text has to fall back to naming the app.
   */
  int accentColor = -1;
  
  /**
   * Whether the options menu keeps its refresh item. It is restored from saved state when there is
   * one, and otherwise follows whether the playlist is expandable.
   */
  private boolean refreshNeeded;
  /**
   * Set when showRefreshProgress runs before the menu exists, so onCreateOptionsMenu can show the
   * spinner once refreshItem is available; it is saved across rotation so a running refresh keeps
   * its spinner.
   */
  private boolean progressPending;
  /**
   * The refresh menu item while the menu includes it, else null; its action view is swapped for a
   * progress spinner while the playlist is being expanded.
   */
  private MenuItem refreshItem = null;
  /**
   * PLAYLIST_PACKAGE_DIR + PLAYLIST_ID forms the expander id in both onCreate and expandPlaylist,
   * so both ways of building the playlist give it the same id.
   */
  private static final String PLAYLIST_ID = "playlist_458852_445584_73862";
  private static final String PLAYLIST_PACKAGE_DIR = "Audio73862/";
  /**
   * File name handed to the playlist manager for LOAD, EXPAND and SAVE, so all three requests work
   * on one stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio73862_playlist.json";
  /**
   * Index name the cache service is asked to load as soon as its connection arrives.
   */
  private static final String CACHE_INDEX_FILENAME = "Audio73862_cache.dat";
  
  /**
   * A URL compared by hasNewHtml: a live stream whose URI equals it skips the network lookup and
   * gets empty details. It is kept across rotation under the LastBad7Html key, and volatile so a
   * write from another thread is visible here.
   */
  volatile String lastBadHtml;
  /**
   * Permission-flow bookkeeping: the menu group (1 to 3) and the track position waiting for
   * permission, or -1 when nothing is pending. Completion, refusal and cancelling the dialogs
   * reset both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  /**
   * True while the track info dialog is meant to be visible; cleared by the dialog's OK and cancel
   * handlers, and saved so the dialog's scroll offset is captured on rotation.
   */
  boolean showingTrackInfo;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retaining;
  /**
   * When true, the first track is played once the service is available, from onServiceConnected or
   * refreshList; onCreate always starts it as false.
   */
  private boolean refreshPending;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private int swatchColor;
  /**
   * Tint of the transport buttons, title and time labels; this default stands until
   * applyThemeColors finds a toolbar theme or is given a text color.
   */
  private int themeColor = 0xDFFFFFFF;
  /**
   * Muted tint for inactive shuffle and repeat indicators, derived from themeColor in
   * applyThemeColors.
   */
  private int toolbarTint = 0xDFFFFFFF;
  /**
   * Static, so one helper is shared by all instances of this activity.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  /**
   * serviceBound is set when the player connection arrives; serviceConnecting is set from the bind
   * request until onStop, so onStart does not bind a second time while a connection is pending.
   * onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceConnecting = false;
  /**
   * The playlist the list shows. After onServiceConnected it may be the very instance the service
   * holds, so index changes made here are then seen by the service too.
   */
  private Playlist playlist;
  /**
   * Service reference unwrapped on connect. It is kept after unbinding and only cleared in
   * onDestroy, so a non-null value does not by itself mean the connection is live; serviceBound
   * tracks that.
   */
  private AudioService audioService;
  /**
   * Set by cacheConnection; the download and delete context actions fall back to intents for
   * AudioCacheService when it is null.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheStatusTask cacheStatusTask;
  private CacheBinding cacheLoader;
  /**
   * Feature switches: the first four decide which context menu entries are added and acted on, and
   * shareMenuEnabled decides whether the options menu keeps its share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Receivers registered in onStart and unregistered and nulled in onStop; a null field means that
   * receiver is not registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * The visibility the next blink tick applies to the elapsed-time label.
   */
  private boolean blinkOn = false;
  /**
   * Whether the playlist comes through the playlist manager rather than straight from resources;
   * saved across rotation and checked in onStop and onRestart.
   */
  private boolean playlistExpandable;
  
  /**
   * Created with the activity, so posted runnables run on the thread that built it, the main
   * thread for an activity; the track info callbacks rely on it to touch dialogs.
   */
  private final Handler handler = new Handler();
  
  // Toggles the current time display while playback is paused.
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the label's visibility and the flag, so two ticks restore the label; the
      // timing comes from BlinkController, started by startBlinking and stopped by stopBlinking.
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        
        blinkOn = !blinkOn;
      }
    }
  });
  
  /**
   * Keeps the seek bar and elapsed-time label in step with playback once a second. It reschedules
   * itself only while the service reports playing, so it dies out after a pause or stop and is
   * started again by updateSeekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    
    @Override
    public void run()
    {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          
          // A position of -1 means the service has no position to report; the label then reads
          // 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  
  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static helper, passing the "material" key.
    return parentChecker.isParentReachable(this, "material");
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    // Class names from a resource array, handed to the base activity on request.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  /* Service Connections */
  
  private ServiceConnection playerConnection = new ServiceConnection() {
    
    // Unwraps the service, refreshes the seek bar and blink state, then reconciles playlists. A
    // service with no tracks is handed this playlist; a service already holding the same playlist
    // is kept, and this activity and its adapter switch to the service's instance so both share
    // one current index; a service playing a different playlist is left alone. A pending refresh
    // then starts track 0 and the mode indicators are redrawn.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder must be a ServiceBinder, or the cast throws ClassCastException.
      audioService =
              (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      
      AudioService.PlaybackState playerState = audioService.getState();
      
      if (playerState == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      
      if (playlist != null) {
        if ((audioService != null)) {
          Playlist servicePlaylist = audioService.getPlaylist();
          
          // A service playlist with getTrackCount() of 0 is treated the same as no playlist at
          // all.
          if ((servicePlaylist == null) || (servicePlaylist.getTrackCount() == 0)) {
            audioService.setPlaylist(playlist);
            // Resetting the error count and the pending resume gives the service a fresh start on
            // the handed-over playlist.
            audioService.errorCount = 0;
            audioService.setResumePending(false);
          } else if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            
            // The adapter is pointed at the shared instance so its rows reflect the service's
            // current track.
            AudioListAdapter audioListAdapter =
                    (AudioListAdapter)recyclerView.getAdapter();
            
            if (audioListAdapter != null) {
              audioListAdapter.setPlaylist(servicePlaylist);
            }
          }
          
          if (refreshPending) {
            playTrack(0);
            refreshPending = false;
          }
        }
      }
      
      updateModeIndicators();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag changes; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService =
              (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheServiceBound = true;
      // Loading the cache index is queued as soon as the service is reachable.
      cacheService.queueLoad(CACHE_INDEX_FILENAME);
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Drops the cache loader along with the bound flag.
      cacheServiceBound = false;
      cacheLoader = null;
    }
  };
  
  /* Activity Functions */
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds the views, restores saved state, and then either waits for a load already running in
    // the playlist manager, asks the manager to load the stored playlist, or builds the playlist
    // directly from resource arrays, before applying theme colors.
    super.onCreate(savedInstanceState);
    
    setToolbarTitle(R.string.Audio73862_activity_title);
    
    // The music controls come from a stub; NO_ID leaves the inflated root with the id from its own
    // layout rather than an assigned one.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      
      View v = stub.inflate();
      
      if (v == null) {
        stub.setVisibility(View.GONE);
      }
    }
    
    // Buttons are looked up only when not yet cached; every transport control routes its clicks to
    // onClick.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    button = (ImageButton)findViewById(R.id.next);
    
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    
    if (button != null) {
      button.setOnClickListener(this);
    }
    
    // Rows are declared fixed size, so adapter changes do not resize the RecyclerView itself.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (accentColor == -1) {
      accentColor = ThemeResolver.getThemeColor(this);
    }
  
    // True when a track info lookup was in progress at save time; like showingTrackInfo it makes
    // the stored playlist load without an age limit.
    boolean retainedShowingTrackInfo = false;
    
    // Keys read here must match those written in onSaveInstanceState; a restored status text is
    // shown right away so the title line survives rotation.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem =
              savedInstanceState.getParcelable("GettingTrackInfo");
      retainedShowingTrackInfo = (pendingTrackInfoItem != null);
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
              savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
              savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // StartProgressWhenActionReady restores progressPending, so a spinner requested before the
      // rotation reappears once the menu is built.
      progressPending =
              savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
              savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    refreshPending = false;
    // isLoading means the manager is already loading, so no second LOAD is sent and the result is
    // expected through PlaylistManagerReceiver. On a fresh start expandability is computed here,
    // while restored state keeps its saved value.
    boolean initializePlaylist = !Audio73862_PlaylistManager.isLoading(this);
    
    if (!initializePlaylist) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio73862_track_types,
                R.array.Audio73862_track_files);
        refreshNeeded = playlistExpandable;
      }
      
      // An expansion already running shows the refresh spinner, or marks it pending until the menu
      // exists.
      if (Audio73862_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio73862_track_types,
              R.array.Audio73862_track_files);
      
      // An expandable playlist keeps the refresh item and is fetched from the stored file; the
      // playlist arrives later through PlaylistManagerReceiver, not here.
      if (playlistExpandable) {
        refreshNeeded = true;
        
        long maxAge;
        
        if (showingTrackInfo || retainedShowingTrackInfo) {
          // Load any saved playlist, however old, while track info is shown.
          
          maxAge = 0;
        } else {
          // 86400000 milliseconds is 24 hours, the maximum age of the stored playlist handed to
          // the manager in the normal case.
          maxAge = 86400000;
        }
        
        loadPlaylist(maxAge);
      } else {
        // Playlist isn't expandable; build it from the resources.
        
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        
        // Same id as in expandPlaylist, so both construction paths name the playlist the same way.
        expander.id =
                PLAYLIST_PACKAGE_DIR + PLAYLIST_ID;
        Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                R.array.Audio73862_track_files,
                R.array.Audio73862_track_titles,
                R.array.Audio73862_track_descriptions,
                R.array.Audio73862_track_types);
        // Modes come from the saved preferences, so the built playlist starts in the user's last
        // shuffle and repeat settings.
        trackExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.activityClassName = getClass().getName();
        playlist = trackExpander.build();
        
        // Creates the adapter for the new playlist and restores the saved scroll row.
        refreshList();
      }
    }
    
    // Hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout contentAdLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
    AdBanner.setupContentAd(this, contentAdLayout, AdOptions.Placement.CONTENT);
    
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    
    if (display != null) {
      rotation = display.getRotation();
    }
    
    // -1 asks applyThemeColors to take the text color from the toolbar theme.
    applyThemeColors(-1);
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Stores what onCreate reads back under the same keys: the item being looked up, the track
    // info strings and scroll offset, the spinner and refresh flags, expandability and the status
    // text.
    super.onSaveInstanceState(outState);
    
    // Only stored while a lookup is in progress; onCreate treats its presence as a running lookup.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    // The dialog's scroll offset can only be read from the live view while it is showing;
    // otherwise the last stored trackInfoScrollY is kept.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView =
              trackInfoView.findViewById(R.id.scrollview);
      
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady",
            progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    // Read on every start, so a changed player setting takes effect after returning to the screen.
    playerType = PodcastPreferences.getPlayerType(this);
    
    // One bind per start; serviceConnecting covers the gap before onServiceConnected.
    // BIND_AUTO_CREATE creates the service if it is not running.
    if (!serviceBound && !serviceConnecting) {
      serviceConnecting = true;
      
      Intent intent =
              new Intent("com.mivorio.dev445584.app458852.audio.action.START", null,
                      this, AudioService.class);
      // Player type 0 is sent with the start action; the same value goes with the play action in
      // onClick.
      intent.putExtra("com.mivorio.dev445584.app458852.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Each receiver is registered once per start and removed in onStop; each filter lists every
    // action its onReceive tests.
    if (audioServiceReceiver == null) {
      IntentFilter serviceFilter =
              new IntentFilter("com.mivorio.dev445584.app458852.broadcast.STATE_CHANGED");
      serviceFilter.addAction(
              "com.mivorio.dev445584.app458852.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.mivorio.dev445584.app458852.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.mivorio.dev445584.app458852.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.mivorio.dev445584.app458852.broadcast.ERROR");
      serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, serviceFilter);
      }
    }
    
    if (ringtoneReceiver == null) {
      IntentFilter setRingtoneFilter =
              new IntentFilter("com.mivorio.dev445584.app458852.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.mivorio.dev445584.app458852.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, setRingtoneFilter);
      }
    }
    
    if (playlistReceiver == null) {
      IntentFilter apmFilter =
              new IntentFilter("com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.PLAYLIST_LOADED");
      apmFilter.addAction("com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      apmFilter.addAction("com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.PLAYLIST_SAVED");
      apmFilter.addAction("com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      apmFilter.addAction("com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.ERROR");
      apmFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, apmFilter);
      }
    }
    
    // Before the connection arrives this uses whatever audioService still holds; with none it
    // simply disables the bar.
    updateSeekBar();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Saves the top visible row, the player state and the current index to the activity's
    // preferences, so refreshList can scroll back later.
    savePlaylistState();
    retaining = false;
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    
    // An expandable playlist is written back through the manager unless a save is already running.
    if (playlistExpandable && !Audio73862_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    
    // Stops the background cache scan; its loop checks isCancelled between tracks.
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    
    // Unbinds whether connected or still connecting, and clears both flags so the next onStart
    // binds again.
    if (serviceBound || serviceConnecting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceConnecting = false;
    }

    // Receivers are removed in step with onStart so each start registers them afresh.
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // These views are dropped so the next use looks them up again, and the spinner is cleared
    // because the menu may be rebuilt.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // Cancels a running track info lookup and forgets its item; audioService is released here
    // rather than in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    
    pendingTrackInfoItem = null;
    audioService = null;
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    
    // Only expandable playlists re-check the manager: an EXPANDED status triggers a new expansion
    // and SAVED reloads the stored file with the 24-hour limit; any other status changes nothing.
    if (playlistExpandable) {
      AdBanner.resume();
      PlaylistStatus playlistStatus =
              Audio73862_PlaylistManager.getStatus(this);
      
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000);
      }
    }
  }
  
  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used when opening the write-settings screen. If the app may now write
    // settings and a request is pending, it continues to the storage permission step with its
    // saved group and position; otherwise the pending pair is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
          requestStoragePermission(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor,
                                      int textColor) {
    // -1 means no swatch was found, so the controls keep their background; the text color is
    // applied either way.
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      
      LinearLayout musicControls =
              (LinearLayout)findViewById(R.id.music_controls);
      
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.swatchColor);
      }
    }
    
    applyThemeColors(textColor);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // Share stays visible in the toolbar when enabled; otherwise the item is removed from the
    // menu.
    if (shareMenuEnabled) {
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
    
    // The refresh item exists only when refreshNeeded is set; a spinner requested before the menu
    // was built is shown now that the item exists.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      
      if (progressPending) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    // The base class receives the inflater and false as its third argument.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    
    switch (item.getItemId()) {
      // Builds share text from the service when it has a track, from the local playlist's current
      // item otherwise, and falls back to naming the app. With now playing text "Song" and a
      // shareable URI, the text is the listening_to string for "Song", a space, then the URI.
      case R.id.share: {
        // Get now playing information.
        
        String nowPlaying = "";
        
        if ((audioService != null) && audioService.hasTrack()) {
          String trackName = audioService.getNowPlayingText();
          
          // The no_track placeholder is never shared as a title.
          if ((trackName != null) && (trackName.length() > 0) &&
                  !trackName.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, trackName);
          }
          
          // Append URI to the description.
          
          AudioItem streamItem = audioService.getCurrentItem();
          
          if ((streamItem != null) && streamItem.hasShareableUrl()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            
            nowPlaying += streamItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          nowPlaying = formatNowPlaying(playlist.getCurrentItem());
        }
        
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to,
                  ThemeResolver.getAppName(this, accentColor));
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        handled = true;
        break;
      }
      
      // The stop request goes to the service as an intent built from its own stop action.
      case R.id.stop:
        if (audioService != null) {
          Intent intent =
                  new Intent(audioService.getStopAction(), null,
                          this, audioService.getClass());
          startService(intent);
        }
        
        handled = true;
        break;
      
      // Saves the scroll state first, then rebuilds the playlist through the manager with a
      // spinner.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        handled = true;
        break;
      
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      
      // Repeat choices need a playlist; the mode is saved without a toast because the message
      // passed is null.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        
        break;
      
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        
        break;
      
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        
        break;
      
      // Always answered with a toast; the item counts as handled.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }
    
    return handled || super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 are the ringtone, notification and alarm menu groups.
    // pendingRingtoneType holds the track position passed from onContextItemSelected and becomes
    // setRingtone's audioId. An empty or denied result does nothing, and the pending pair is
    // cleared on every path.
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        
        break;
      
      case 2:
        if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingRingtoneType,
                  RingtoneManager.TYPE_NOTIFICATION);
        }
        
        break;
      
      case 3:
        if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        
        break;
      
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        break;
    }
    
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry that matches the stored mode so the radio group reflects it; an
    // unlisted repeat mode shows as off.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      
      if (subMenu != null) {
        int itemId;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        } else {
          itemId = R.id.shuffle_mode_on;
        }
        
        MenuItem modeItem = subMenu.findItem(itemId);
        
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    
    menuItem = menu.findItem(R.id.repeat_mode);
    
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      
      if (subMenu != null) {
        int itemId;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        
        switch (repeatMode) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          
          default:
            itemId = R.id.repeat_mode_off;
            break;
        }
        
        MenuItem modeItem = subMenu.findItem(itemId);
        
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change in progress before the base class returns its retained object.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Each context menu item carries a track position as its item id and an action as its group id,
   * as added in onCreateTrackContextMenu. An id of -1 and unknown groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int position = item.getItemId();
    
    if (position != -1) {
      switch (item.getGroupId()) {
        // Groups 1 to 3 need write-settings access first; without it the user is asked to allow
        // it, and the request resumes from onActivityResult.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          
          break;
        
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          
          break;
        
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          
          break;
        
        // Shares the long-pressed track's formatted description; a missing item or playlist gives
        // a toast instead.
        case 4:
          if (shareEnabled) {
            Intent intent = null;
            
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              
              if (audioItem != null) {
                String nowPlaying = formatNowPlaying(audioItem);
                
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to,
                          ThemeResolver.getAppName(this, accentColor));
                }
                
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
            }
            
            if (intent != null) {
              startActivity(intent);
            }
          }
          
          break;
        
        // Remembers the item and shows the progress dialog; onPrepareDialog starts the lookup for
        // it.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              
              pendingTrackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          
          break;
        
        // Groups 11 and 12 download a downloadable, non-live track, with autoplay on and off
        // respectively. The bound cache service is called directly; otherwise the same request is
        // sent as an intent to AudioCacheService.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            
            if ((audioItem != null) && audioItem.isDownloadable() &&
                    !audioItem.type.isLiveStream()) {
              String url = audioItem.uri;
              boolean syncPlay = true;
              
              if (cacheService != null) {
                cacheService.download(url, false, syncPlay);
              } else {
                Intent intent =
                        new Intent("com.mivorio.dev445584.app458852.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev445584.app458852.extra.AUTOPLAY", syncPlay);
                startService(intent);
              }
            }
          }
          
          break;
        
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            
            if ((audioItem != null) && audioItem.isDownloadable() &&
                    !audioItem.type.isLiveStream()) {
              String url = audioItem.uri;
              
              if (cacheService != null) {
                cacheService.download(url, false, false);
              } else {
                Intent intent =
                        new Intent("com.mivorio.dev445584.app458852.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev445584.app458852.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          
          break;
        
        // Cancelling a download needs the bound cache service; without it nothing happens.
        case 13:
          if ((playlist != null) && (cacheService != null)) {
            AudioItem audioItem = playlist.getItem(position);
            
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          
          break;
        
        // Groups 14 and 15 both simply play the track.
        case 14:
          playTrack(position);
          break;
        
        case 15:
          playTrack(position);
          break;
        
        // Pause and stop only act when the row is the current track of the playlist the service
        // holds; they also clear the service's error count and pending resume.
        case 16:
          if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingThis =
                    playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(position);
            
            if (playingThis) {
              audioService.errorCount = 0;
              audioService.setResumePending(false);
              Intent intent =
                      new Intent(audioService.getPauseAction(), null,
                              this, audioService.getClass());
              startService(intent);
            }
          }
          
          break;
        
        case 17:
          if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingThis =
                    playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(position);
            
            if (playingThis) {
              audioService.errorCount = 0;
              audioService.setResumePending(false);
              Intent intent =
                      new Intent(audioService.getStopAction(), null,
                              this, audioService.getClass());
              startService(intent);
            }
          }
          
          break;
        
        // Restarts a track from zero. The current track is sought to 0 and its cached position
        // reset; any other track only has its cached position set to 0 when the cache service is
        // bound. The list is redrawn when anything changed.
        case 18:
          if ((audioService != null) && (playlist != null)) {
            boolean cancelledDownload = false;
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingThis =
                    playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(position);
            
            if (playingThis) {
              audioService.errorCount = 0;
              audioService.setResumePending(false);
              audioService.seekTo(0);
              
              if (cacheService != null) {
                cacheService.setPosition(playlist.getUri(position), 0);
              }
              
              cancelledDownload = true;
            } else if (cacheService != null) {
              cacheService.setPosition(playlist.getUri(position), 0);
              cancelledDownload = true;
            }
            
            if (cancelledDownload) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          
          break;
        
        // Removes the cached copy, through the bound service or through a DELETE intent.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            
            if (audioItem != null) {
              String url = audioItem.uri;
              
              if (cacheService != null) {
                cacheService.deleteCachedFile(url);
              } else {
                Intent intent =
                        new Intent("com.mivorio.dev445584.app458852.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", url);
                startService(intent);
              }
            }
          }
          
          break;
        
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    
    return handled;
  }
  
  /**
   * Play hands the playlist to the service and starts the current index, or 0 without a playlist.
   * Previous and next ask the service only when it holds this playlist; otherwise they move the
   * local index and redraw the list, or toast without a playlist. The indicators toggle or cycle
   * modes.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      
      if (id == R.id.play) {
        if (audioService != null) {
          // The service is given this playlist before playing, replacing whatever it held.
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          Intent intent =
                  new Intent(audioService.getPlayAction(), null,
                          this, audioService.getClass());
          intent.putExtra("com.mivorio.dev445584.app458852.extra.TRACK_INDEX",
                  (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev445584.app458852.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent =
                  new Intent(audioService.getPauseAction(), null,
                          this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent =
                  new Intent(audioService.getStopAction(), null, this,
                          audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isServicePlayingPlaylist()) {
          Intent intent =
                  new Intent(audioService.getPreviousAction(), null,
                          this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isServicePlayingPlaylist()) {
          Intent intent =
                  new Intent(audioService.getNextAction(), null,
                          this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceType.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a tap while on ONE_TRACK gives
        // ALL_TRACKS with the repeating_all_songs toast.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
            break;
          
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
            break;
          
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
            break;
          
          default:
            break;
        }
      }
    }
  }
  
  /**
   * Both buttons share one listener, which tells them apart by its which argument; the cancel
   * listener covers back and outside taps.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Managed dialog ids passed to showDialog and removeDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  
  /**
   * Text for the info dialog, filled by fillTrackInfo or TrackInfoHandler and read in
   * onPrepareDialog; a null or empty field hides its section. All of them are kept across
   * rotation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  
  /**
   * The inflated info layout, held so onPrepareDialog and onSaveInstanceState can reach its views.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * The track whose info is being fetched, or null when no lookup runs; saved as a Parcelable, so
   * the re-shown progress dialog after a rotation runs the lookup again.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup task, cancelled from the progress dialog or in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  
  /**
   * The info dialog is marked hidden by both its OK button and cancel. Cancelling the progress
   * dialog stops the task and removes the dialog so the next showDialog builds a new one; with no
   * task the cancel does nothing more.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView =
                inflater.inflate(R.layout.audio_track_info, null);
        
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        dialog = builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                          }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                          }
                        }).
                        create();
        break;
      }
      
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog;
        
        progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(
                getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                      trackInfoTask.cancel(true);
                      trackInfoTask = null;
                      pendingTrackInfoItem = null;
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                  }
                });
        break;
      }
      
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    
    return dialog;
  }
  
  /**
   * Runs on every showDialog, so each show of the progress dialog starts a fresh lookup and each
   * show of the info dialog reloads its text.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    if (id == DIALOG_TRACK_INFO) {
      // Fills the sections only while the dialog is meant to be shown and its view exists.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView textView =
                (TextView)trackInfoView.findViewById(R.id.title_text);
        
        if (textView != null) {
          // An empty title falls back to the no-title string rather than hiding the row.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        
        // Each section below follows one rule: non-empty text shows its heading, separator line
        // and text; otherwise all three are GONE.
        View heading =
                trackInfoView.findViewById(R.id.artist_heading);
        View separator =
                trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        
        heading = trackInfoView.findViewById(R.id.album_heading);
        separator = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        
        heading = trackInfoView.findViewById(R.id.year_heading);
        separator = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        
        heading =
                trackInfoView.findViewById(R.id.shoutcast_heading);
        separator =
                trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        
        if ((trackInfoShoutcast != null) &&
                (trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        
        heading =
                trackInfoView.findViewById(R.id.description_heading);
        separator =
                trackInfoView.findViewById(R.id.description_line);
        textView =
                (TextView)trackInfoView.findViewById(R.id.description_text);
        
        if ((trackInfoDescription != null) &&
                (trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            
            // The scroll offset is restored only when a description is shown; the post defers the
            // scroll until after the text has been set.
            final ScrollView scrollView = (ScrollView)trackInfoView.
                    findViewById(R.id.scrollview);
            
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Chooses a lookup by item kind. Live streams get a TrackLookup unless hasNewHtml rejects
      // their URI, in which case empty details are shown at once; assets are read from their asset
      // file; other items use RemoteTrackInfoTask with the URI.
      AudioItem trackItem = pendingTrackInfoItem;
      
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          if (hasNewHtml(trackItem.uri)) {
            pendingTrackInfoItem = trackItem;
            Audio73862_TrackLookupCallback trackLookupHandler =
                    new Audio73862_TrackLookupCallback(this, trackItem);
            TrackLookup trackLookup = new TrackLookup(trackLookupHandler);
            trackInfoTask = trackLookup;
            String[] params = { trackItem.uri };
            trackLookup.execute(params);
          } else {
            showTrackInfo(trackItem, TrackDetails.empty());
          }
        } else {
          pendingTrackInfoItem = trackItem;
          TrackInfoHandler trackInfoHandler =
                  new TrackInfoHandler(this, trackItem);
          
          if (trackItem.isAsset()) {
            LocalTrackInfoTask localTrackInfoTask;
            
            localTrackInfoTask = new LocalTrackInfoTask(trackInfoHandler);
            trackInfoTask = localTrackInfoTask;
            
            try {
              String relativeUri = trackItem.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              
              // Assets live under the playlist folder when one is set: folder "music" and URI
              // "a.mp3" open "music/a.mp3".
              if (folder != null && !"".equals(folder)) {
                relativeUri = folder + "/" + relativeUri;
              }
              
              AssetFileDescriptor afd = getAssets().openFd(relativeUri);
              AssetFileDescriptor[] params = { afd };
              localTrackInfoTask.execute(params);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              
              if (handler != null) {
                handler.post(new TrackInfoFailureRunnable(this,
                        trackItem));
              }
            }
          } else {
            RemoteTrackInfoTask remoteTrackInfoTask;
            
            remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoHandler);
            trackInfoTask = remoteTrackInfoTask;
            String[] params = { trackItem.uri };
            remoteTrackInfoTask.execute(params);
          }
        }
      } else {
        // No item to look up: a posted runnable closes the progress dialog and shows a toast.
        if (handler != null) {
          handler.post(new NoTrackRunnable(this));
        }
      }
    }
  }
  
  /**
   * Stores the pending pair, then checks storage access. If it is missing, either a rationale
   * dialog leads to the system request or the request is made directly, and the answer arrives in
   * onRequestPermissionsResult under the same code. If it is already granted, codes 1 to 3 apply
   * their ringtone type at once and the pair is cleared.
   */
  private void requestStoragePermission(int requestCode, int ringtoneType) {
    boolean grantedStoragePermission = true;
    
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
    {
      grantedStoragePermission = false;
      
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored code, since the dialog outlives this call.
                        ActivityCompat.requestPermissions(Audio73862.this,
                                new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestCode);
                        break;
                      
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                  }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                  }
                };
        
        showConfirmDialog(
                getString(R.string.file_save_permission_request),
                listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
      }
    }
    
    if (grantedStoragePermission) {
      switch (requestCode) {
        case 1:
          setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        
        case 2:
          setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        
        case 3:
          setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
      }
      
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }
  
  /**
   * Explains the need, then opens the system write-settings screen for this package with code 50;
   * the return comes back through onActivityResult.
   */
  private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    
    DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev445584.app458852"));
                    startActivityForResult(intent, 50);
                    break;
                  }
                  
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
              }
            };
    DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            };
    
    showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            listener, cancelListener);
  }
  
  /**
   * One Toast is reused, so a new message replaces the shown one instead of queuing behind it;
   * null or empty messages are ignored.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(Audio73862.this, "", Toast.LENGTH_SHORT);
      }
      
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /* Playlist Management Functions */
  
  private Playlist.ShuffleMode getShuffleMode() {
    // Reads PLAYLIST_MODE from the preferences file setShuffleMode writes, defaulting to
    // SEQUENTIAL. The stored text must be an enum constant name, because valueOf throws
    // IllegalArgumentException otherwise. The playlist and service fallbacks are reached only when
    // no preferences object is returned.
    Playlist.ShuffleMode shuffleMode = null;
    String playlistMode = "";
    
    SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev445584.app458852.AudioActivity", 0);
    
    if (prefs != null) {
      playlistMode = prefs.
              getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
    }
    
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
  
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    
    if (imageButton != null) {
      // SEQUENTIAL and any other value reset the plain icon with the muted tint; SHUFFLE keeps the
      // current icon and takes the full theme color.
      switch (shuffleMode) {
        default:
        case SEQUENTIAL: {
          imageButton.setImageDrawable(
                  this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        
        case SHUFFLE: {
          imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }
  
  /**
   * Applies the mode to the local playlist, then to the service's playlist, redraws the indicator
   * and saves the mode with commit, which writes synchronously.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
      
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    
    Playlist servicePlaylist = null;
    
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newMode;
      
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean playingThis = false;
        
        if (playlist != null) {
          // Shuffling the service's list is skipped when hasSameOrder reports its order matches
          // the local playlist, so a shared list is not shuffled a second time.
          playingThis = servicePlaylist.hasSameOrder(playlist);
        }
        
        if (!playingThis) {
          servicePlaylist.shuffle();
        }
      }
    }
    
    updateShuffleIndicator(newMode);
    SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev445584.app458852.AudioActivity", 0);
    
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null) {
        editor.putString("PLAYLIST_MODE",
                newMode.name());
        editor.commit();
      }
    }
    
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }
  
  private Playlist.RepeatMode getRepeatMode() {
    // Same scheme as getShuffleMode, with REPEAT_MODE defaulting to OFF.
    Playlist.RepeatMode repeatMode = null;
    String repeatModeString = "";
    
    SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev445584.app458852.AudioActivity", 0);
    
    if (prefs != null) {
      String defValue = Playlist.RepeatMode.OFF.name();
      repeatModeString =
              prefs.getString("REPEAT_MODE", defValue);
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
    }
    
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
  
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    
    if (imageView != null) {
      // OFF shows the plain icon in the muted tint; ONE_TRACK shows the repeat-one icon and
      // ALL_TRACKS the plain icon, both ending in the full theme color.
      switch (repeatMode) {
        default:
        case OFF: {
          imageView.setImageDrawable(
                  this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        
        case ONE_TRACK: {
          imageView.setImageDrawable(
                  this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        
        case ALL_TRACKS: {
          imageView.setImageDrawable(
                  this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(
                  ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }
  
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  /**
   * The service, the local playlist, the indicator and the preferences all receive the new mode; a
   * toast appears only when a message is given.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    
    updateRepeatIndicator(newMode);
    SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev445584.app458852.AudioActivity", 0);
    
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }
  
  /**
   * Asks the manager to load the stored file if it is no older than maxAge milliseconds; the
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge) {
    Intent playlistIntent =
            new Intent("com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.action.LOAD", null, this,
                    Audio73862_PlaylistManager.class);
    playlistIntent.putExtra(
            "com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
    playlistIntent.putExtra(
            "com.mivorio.dev445584.app458852.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
    startService(playlistIntent);
  }
  
  private void applyThemeColors(int textColor) {
    // With -1 the text color is taken from the toolbar theme when one resolves, and otherwise
    // themeColor keeps its current value. toolbarTint becomes the theme's secondary text color for
    // themeColor, or equals themeColor without a toolbar theme. Transport buttons, title and time
    // labels take themeColor; the mode indicators take toolbarTint.
    if (textColor == -1) {
      int toolbarThemeId =
              ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      
      if (toolbarThemeId != 0) {
        themeColor = ThemeUtils.getTextColor(
                ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
    } else {
      themeColor = textColor;
    }
    
    toolbarTint = themeColor;
    int toolbarThemeId =
            ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    
    if (toolbarThemeId != 0) {
      toolbarTint = ThemeUtils.getSecondaryTextColor(
              ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
    }
    
    ImageView playImageView = (ImageView)findViewById(R.id.play);
    
    if (playImageView != null) {
      playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    playImageView = (ImageView)findViewById(R.id.pause);
    
    if (playImageView != null) {
      playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView)findViewById(R.id.track_title);
    
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    
    textView = (TextView)findViewById(R.id.time_current);
    
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    
    playImageView = (ImageView)findViewById(R.id.prev);
    
    if (playImageView != null) {
      playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    playImageView = (ImageView)findViewById(R.id.next);
    
    if (playImageView != null) {
      playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    playImageView = (ImageView)findViewById(R.id.indicator_shuffle);
    
    if (playImageView != null) {
      playImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    
    playImageView = (ImageView)findViewById(R.id.indicator_repeat);
    
    if (playImageView != null) {
      playImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    
    textView = (TextView)findViewById(R.id.time_total);
    
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
  }
  
  /**
   * True when the service's playlist is the same playlist as the local one, whatever its playback
   * state.
   */
  private boolean isServicePlayingPlaylist() {
    boolean isPlayingPlaylist = false;
    
    if ((audioService != null) && (playlist != null)) {
      Playlist serviceList = audioService.getPlaylist();
      
      isPlayingPlaylist = playlist.isSamePlaylist(serviceList);
    }
    
    return isPlayingPlaylist;
  }
  
  /**
   * Before API 23 write-settings access is not gated, so the answer is true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    
    return canWrite;
  }
  
  private boolean hasPhoneService() {
    // On Wi-Fi-only devices without telephone radio,
    // getPhoneType() == PHONE_TYPE_NONE.
    
    boolean hasPhoneService = true;
    TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    
    // Without a TelephonyManager the device is assumed to have phone service.
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      hasPhoneService =
              (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    return hasPhoneService;
  }
  
  /**
   * Without the menu item the request is remembered in progressPending for onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem,
              R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }
  
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    
    progressPending = false;
  }
  
  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }
  
  /**
   * Forces the label visible, so stopping mid-cycle does not leave it hidden; skipped until the
   * label has been looked up.
   */
  private void stopBlinking() {
    if ((blinkController != null) && (currentTimeView != null)) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Finds the seek bar if needed and returns both the bar and the elapsed label to zero.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    
    setCurrentTime("0:00");
  }
  
  /**
   * Each entry uses the track position as item id and the action as group, which
   * onContextItemSelected reads back. An invalid position adds nothing, and the ringtone entry
   * also needs phone service.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem audioItem = playlist.getItem(position);
        
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
          menu.add(MENU_GROUP_INFO, position, 0,
                  R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if (ringtoneEnabled) {
          if (hasPhoneService()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
          }
        }
        
        if (notificationEnabled) {
          menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                  R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmEnabled) {
          menu.add(MENU_GROUP_ALARM, position, 0,
                  R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareEnabled) {
          menu.add(MENU_GROUP_SHARE, position, 0,
                  R.string.audio_context_menu_share);
        }
      }
    }
  }
  
  /**
   * Group ids double as permission request codes 1 to 3 in requestStoragePermission and
   * onRequestPermissionsResult.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_INFO = 6;
  
  /**
   * Compares against TrackDetails.empty() by reference. With details, the title gains the stream's
   * song title after two line breaks, and the stream block lists status, current and unique
   * listeners, peak, maximum and bitrate, one per line; a nonzero streamStatus reads as online.
   * Without details only title and description remain, and artist, album and year are emptied in
   * both cases.
   */
  private void fillTrackInfo(AudioItem trackItem, TrackDetails trackDetails) {
    if ((trackDetails != null) &&
            (trackDetails != TrackDetails.empty())) {
      String separator = System.getProperty("line.separator");
      
      if (trackDetails.getSongTitle().length() > 0) {
        trackInfoTitle = trackItem.title +
                separator + separator + trackDetails.getSongTitle();
      } else {
        trackInfoTitle = trackItem.title;
      }
      
      StringBuilder info = new StringBuilder();
      
      if (trackDetails.streamStatus != 0) {
        info.append(getString(R.string.metadata_status_online));
      } else {
        info.append(getString(R.string.metadata_status_offline));
      }
      
      info.append(separator);
      
      info.append(getString(R.string.metadata_current_listeners,
              trackDetails.currentListeners, trackDetails.uniqueListeners));
      
      info.append(separator);
      
      info.append(getString(R.string.metadata_peak_listeners,
              trackDetails.peakListeners));
      
      info.append(separator);
      
      info.append(getString(R.string.metadata_max_listeners,
              trackDetails.maxListeners));
      
      info.append(separator);
      
      info.append(getString(R.string.metadata_bitrate,
              trackDetails.bitrate));
      
      trackInfoShoutcast = info.toString();
    } else {
      trackInfoTitle = trackItem.title;
      trackInfoShoutcast = "";
    }
    
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = trackItem.description;
  }
  
  /**
   * False for a null URL or one equal to lastBadHtml.
   */
  private boolean hasNewHtml(String url) {
    return ((url != null) && !url.equals(lastBadHtml));
  }
  
  /**
   * statusText is stored even when the view is missing, so onSaveInstanceState still has the
   * latest title.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }
  
  /**
   * Forgets the finished lookup, so a rotation does not start it again.
   */
  void resetTrackInfo() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }
  
  /**
   * Dialog 2's views take the trackInfo fields when it is next prepared; it opens at the top.
   */
  void refreshTrackInfoViews() {
    trackInfoScrollY = 0;
  }
  
  /**
   * The next showDialog(2) builds the dialog again.
   */
  void removeTrackInfoDialog() {
    removeDialog(DIALOG_TRACK_INFO);
  }
  
  /**
   * Clears the lookup state at once and posts the dialog work to the handler, so callers on other
   * threads can use it: the progress dialog is removed, fields filled, the scroll offset reset and
   * the info dialog shown.
   */
  void showTrackInfo(final AudioItem trackItem, final TrackDetails trackDetails) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(trackItem, trackDetails);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(trackItem.uri);
        }
      });
    }
  }
  
  /**
   * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URI when
   * shareable, and wraps the result in the listening_to string. Title "Song", artist "A", no album
   * and year "1999" give "Song (A, 1999)". Without a title the URI alone is used, or an empty
   * string.
   */
  private String formatNowPlaying(AudioItem audioItem) {
    String nowPlaying = "";
    
    if (audioItem != null) {
      if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        
        nowPlaying = audioItem.title;
        
        if (hasArtist || hasAlbum || hasYear) {
          nowPlaying += " (";
          
          if (hasArtist) {
            nowPlaying += artist;
            
            if (hasAlbum) {
              nowPlaying += ", " + album;
            }
            
            if (hasYear) {
              nowPlaying += ", " + year;
            }
          } else if (hasAlbum) {
            nowPlaying += album;
            
            if (hasYear) {
              nowPlaying += ", " + year;
            }
          } else if (hasYear) {
            nowPlaying += year;
          }
          
          nowPlaying += ")";
        }
        
        if (audioItem.hasShareableUrl()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          
          nowPlaying += audioItem.uri;
        }
      } else {
        if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
          nowPlaying = audioItem.uri;
        } else {
          nowPlaying = "";
        }
      }
    }
    
    nowPlaying = getString(R.string.listening_to, nowPlaying);
    return nowPlaying;
  }
  
  /**
   * Only the three RingtoneManager types are accepted; anything else throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String ringtoneTypeName;
    
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        ringtoneTypeName = getString(R.string.ringtone);
        break;
      
      case RingtoneManager.TYPE_NOTIFICATION:
        ringtoneTypeName = getString(R.string.notification_sound);
        break;
      
      case RingtoneManager.TYPE_ALARM:
        ringtoneTypeName = getString(R.string.alarm_sound);
        break;
      
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    
    return ringtoneTypeName;
  }
  
  /**
   * audioId is a playlist index. External storage must be mounted; live streams are refused, and a
   * ringtone also needs phone service. Otherwise SetRingtoneService receives the item, the
   * playlist folder and the type, and reports through the broadcasts registered for
   * SetRingtoneReceiver.
   */
  private void setRingtone(int audioId, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem selectedItem = null;
      
      if (playlist != null) {
        if (playlist.isValidIndex(audioId)) {
          selectedItem = playlist.getItem(audioId);
        }
        
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService()
                  && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            
            // Ringtones can only be saved on devices that can make calls.
            
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
          } else {
            Intent intent =
                    new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev445584.app458852.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.mivorio.dev445584.app458852.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev445584.app458852.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }
  
  private void setCurrentTime(String currentTime) {
    // Looks the label up once and reuses it afterwards.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }
  
  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }
  
  /**
   * Short-circuits on a missing service or empty URI before asking the filesystem whether the
   * cache path exists.
   */
  private boolean isCachedFileAvailable(String trackUri) {
    return (cacheService != null) && (trackUri != null) &&
            (trackUri.length() > 0) &&
            new File(cacheService.getPath(trackUri)).exists();
  }
  
  /**
   * Carries playback over when a new instance of the same playlist replaces the old one. The new
   * list takes the service's current index when that index still holds the service's current item;
   * otherwise the item is searched by identity and then by URI. If the service is on index 3 but
   * its item now sits at 5 in the new list, index 5 is chosen.
   */
  private void mergeServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        
        if (!servicePlaylist.isSameInstance(playlist)) {
          // A service playing a different playlist keeps it; returning here skips the hand-over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          
          int newIndex = servicePlaylist.getCurrentIndex();
          
          if ((newIndex == -1) ||
                  !AudioItem.areSameTrack(servicePlaylist.getItem(newIndex),
                          audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            
            if (audioItem != null) {
              newIndex = newPlaylist.indexOfItem(audioItem);
              
              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              newIndex = -1;
            }
          }
          
          // An index of -1 or out of range leaves the new playlist's own current index.
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }
        
        // The new playlist records the service's playback state, then becomes the service's
        // playlist with a fresh error count; a service with no playlist receives it directly.
        newPlaylist.playerState = audioService.getState();
      }
      
      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }
  
  /**
   * The first call creates the adapter with this activity as its listeners; later calls only swap
   * the playlist in. The list then scrolls to the row saved by savePlaylistState, or 0.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        AudioListAdapter audioListAdapter =
                new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio73862);
        recyclerView.setAdapter(audioListAdapter);
      } else {
        AudioListAdapter audioListAdapter =
                (AudioListAdapter)recyclerView.getAdapter();
        
        if (audioListAdapter != null) {
          audioListAdapter.setPlaylist(playlist);
        }
      }
      
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      
      if (settings != null) {
        int position = settings.getInt("listIndex", 0);
        
        if (layoutManager != null) {
          layoutManager.scrollToPosition(position);
        }
      }
      
      // A pending refresh plays the first track if the service is stopped, or paused on a
      // different playlist; the flag stays set until a service is known.
      if (refreshPending && (playlist != null)) {
        if (audioService != null) {
          boolean servicePlaylistChanged =
                  !playlist.isSamePlaylist(audioService.getPlaylist());
          
          if (audioService.isStopped() ||
                  (audioService.isPaused() && servicePlaylistChanged)) {
            playTrack(0);
          }
          
          refreshPending = false;
        }
      }
    }
  }
  
  /**
   * The track must exist in the adapter at audioId; the service is then handed this playlist and
   * told to play that index. The title view is dropped so updateSeekBar sets the title again.
   */
  private void playTrack(int audioId) {
    if (playlist != null) {
      playlist.setCurrentIndex(audioId);
    }
    
    AudioListAdapter audioListAdapter =
            (AudioListAdapter)recyclerView.getAdapter();
    AudioItem audioItem = null;
    
    if (audioListAdapter != null) {
      audioItem = audioListAdapter.getItem(audioId);
    }
    
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setResumePending(false);
        Intent intent =
                new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
        intent.putExtra("com.mivorio.dev445584.app458852.extra.TRACK_INDEX", audioId);
        startService(intent);
        trackTitleView = null;
        
        // If not yet bound, the same intent is used to bind, and onServiceConnected finishes the
        // seek bar setup.
        if (!serviceBound) {
          serviceConnecting = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }
  
  /**
   * Builds a playlist with no tracks added, carrying the shared id and current modes, stores it as
   * the manager's current playlist, and sends EXPAND with the four resource arrays, the file name
   * and a save-after flag. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
   * arrives.
   */
  private void expandPlaylist() {
    Intent playlistIntent =
            new Intent("com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(),
                    Audio73862_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = PLAYLIST_PACKAGE_DIR +
            PLAYLIST_ID;
    expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName =
            getClass().getName();
    Audio73862_PlaylistManager.setCurrentPlaylist(expander.build());
    playlistIntent.
            putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio73862_track_files);
    playlistIntent.
            putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio73862_track_titles);
    playlistIntent.
            putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio73862_track_descriptions);
    playlistIntent.
            putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio73862_track_types);
    playlistIntent.putExtra(
            "com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
    playlistIntent.putExtra(
            "com.mivorio.dev445584.app458852.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    showRefreshProgress();
  }
  
  /**
   * NO_POSITION, as when no row is fully visible, is stored as 0. The player state is stored by
   * enum name; nothing is saved without a layout manager.
   */
  private void savePlaylistState() {
    int topPosition = 0;
    
    if (layoutManager != null) {
      topPosition = layoutManager.
              findFirstCompletelyVisibleItemPosition();
      
      if (topPosition == RecyclerView.NO_POSITION) {
        topPosition = 0;
      }
      
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        
        if (editor != null) {
          editor.putInt("listIndex", topPosition);
          
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            
            int currentTrack = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentTrack);
          }
          
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Hands the current playlist to the manager through its static slot, then asks it to write the
   * file.
   */
  private void savePlaylist() {
    Intent playlistIntent =
            new Intent("com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.action.SAVE", null, this,
                    Audio73862_PlaylistManager.class);
    playlistIntent.putExtra(
            "com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
    Audio73862_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }
  
  /**
   * Looked up fresh each time, since onStop clears the field. The bar is enabled only when the
   * service holds this playlist: its maximum is the duration, progress and labels follow the
   * service, and a -1 position or duration reads 0:00. The updater starts while playing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    
    if (seekBar != null) {
      if ((audioService != null) && isServicePlayingPlaylist()) {
        seekBar.setEnabled(true);
        
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          
          int position = audioService.getCurrentPosition();
          
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          
          int duration = audioService.getDuration();
          
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        
        // User drags update the elapsed label, and seek the service only if it still holds this
        // playlist; programmatic progress changes are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isServicePlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }
  
  /**
   * Pause shows only when playing and the service holds this playlist; exactly one of the two
   * buttons is visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isServicePlayingPlaylist();
    
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  @Override
  public void onTrackSelected(int position) {
    // Negative positions from the adapter are ignored.
    if (position >= 0) {
      playTrack(position);
    }
  }
  
  public class AudioServiceReceiver extends BroadcastReceiver {
    
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      // Every broadcast is ignored unless the service holds this playlist.
      if (isServicePlayingPlaylist()) {
        if ("com.mivorio.dev445584.app458852.broadcast.STATE_CHANGED".equals(action)) {
          String stateKey =
                  intent.getStringExtra("com.mivorio.dev445584.app458852.extra.STATE");
          intent.getIntExtra("com.mivorio.dev445584.app458852.extra.PLAYER_TYPE", 0);
          // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
          AudioService.PlaybackState newState =
                  AudioService.PlaybackState.valueOf(stateKey);
          
          switch (newState) {
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              
              updatePlayPauseButtons(true);
              stopBlinking();
              
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              
              setCurrentTime("0:00");
              break;
            
            // Stopped clears the title unless it already shows the no_track text.
            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();
              
              if ((statusText != null) &&
                      !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              
              break;
            
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            
            default:
              break;
          }
          
          // Every state change redraws the rows so they show the new state.
          RecyclerView.Adapter audioAdapter =
                  recyclerView.getAdapter();
          
          if (audioAdapter != null) {
            audioAdapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev445584.app458852.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The position defaults to 0 when the extra is absent.
            int position = intent.getIntExtra("com.mivorio.dev445584.app458852.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev445584.app458852.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String title =
                  intent.getStringExtra("com.mivorio.dev445584.app458852.extra.NOW_PLAYING_TEXT");
          
          // An empty title becomes no_track; a non-empty one is blanked while the service is
          // stopped and the current title is not no_track.
          if ((title == null) || (title.length() == 0)) {
            title = getString(R.string.no_track);
          } else {
            if (audioService != null) {
              AudioService.PlaybackState state =
                      audioService.getState();
              
              if ((state == AudioService.PlaybackState.Stopped) &&
                      (statusText != null) &&
                      !statusText.equals(
                              getString(R.string.no_track))) {
                title = "";
              }
            }
          }
          
          setTrackTitle(title);
        } else if (!"com.mivorio.dev445584.app458852.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev445584.app458852.broadcast.ERROR".equals(action)) {
          // Errors are shown in the title line.
          String errorKey =
                  intent.getStringExtra("com.mivorio.dev445584.app458852.extra.ERROR_MESSAGE");
          
          if (errorKey != null) {
            setTrackTitle(errorKey);
          }
        }
      }
    }
    
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if (!"com.mivorio.dev445584.app458852.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev445584.app458852.SetRingtoneService.ERROR".equals(action);
      }
    }
    
  }
  
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // useService is decided against the old playlist before it is replaced: no service gives
        // false, a service with no playlist counts as usable, and one holding another playlist
        // does not.
        boolean useService = true;
        
        if ((audioService == null) ||
                ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)))
        {
          useService = false;
        }
        
        // Saved modes override whatever the stored playlist carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playMode = getShuffleMode();
        
        Playlist newPlaylist = Audio73862_PlaylistManager.getCurrentPlaylist();
        
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playMode;
          mergeServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          // The loaded playlist is written back through the manager.
          savePlaylist();
          
          if (useService) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          
          updateSeekBar();
          
          if (audioService != null) {
            if (isServicePlayingPlaylist()) {
              AudioService.PlaybackState state =
                      audioService.getState();
              
              if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
              }
            }
          }
        }
      } else if ("com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing usable was stored, so the playlist is rebuilt from resources.
        expandPlaylist();
      } else if ("com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean useService = true;
        
        if ((audioService == null) ||
                ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)))
        {
          useService = false;
        }
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playMode = getShuffleMode();
        
        Playlist newPlaylist = Audio73862_PlaylistManager.getCurrentPlaylist();
        
        // Same steps as the load case, minus the save, since the expand request already asked for
        // a save afterwards.
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playMode;
          mergeServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          
          if (useService) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        
        // The spinner stops whether or not a playlist arrived.
        hideRefreshProgress();
      } else if (!"com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusKey =
                intent.getStringExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.STATUS");
        
        // Only ERROR_EXPANDING has an effect; other statuses are ignored, and valueOf throws on an
        // unknown one.
        if (statusKey != null) {
          PlaylistStatus playlistStatus =
                  PlaylistStatus.valueOf(statusKey);
          
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            
            default:
              break;
          }
        }
      }
    }
    
  }
  
  /**
   * Walks the playlist on a background thread to reconcile cache entries with their files, the
   * network and playback, returning whether any entry changed so onPostExecute can redraw the
   * list.
   */
  final class CacheStatusTask extends
          AsyncTask<Object, Integer, Boolean> {
    
    Audio73862 activity;
    
    @Override
    protected Boolean doInBackground(Object[] parameters) {
      boolean playlistChanged;
      
      // Nothing is checked without both a playlist and the cache service.
      if ((activity.playlist != null) &&
              (activity.cacheService != null)) {
        boolean networkAvailable = NetworkState.isCacheUsable();
        boolean unmeteredNetwork = NetworkState.isDownloadAllowed();
        
        if (activity.audioService != null) {
          boolean isServicePlayingPlaylist =
                  activity.playlist.isSamePlaylist(
                          activity.audioService.getPlaylist());
          AudioItem currentPosition;
          
          if (isServicePlayingPlaylist) {
            currentPosition = activity.audioService.getCurrentItem();
          } else {
            // isCurrentPosition is only acted on together with isServicePlayingPlaylist, so
            // outside this playlist an empty item is compared.
            currentPosition = AudioItem.empty();
          }
          
          int trackCount = activity.playlist.getTrackCount();
          playlistChanged = false;
          
          // The loop stops early once the task is cancelled.
          for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            
            if (audioItem != null) {
              String trackUri = audioItem.uri;
              boolean isCurrentPosition =
                      audioItem.isSameTrack(currentPosition);
              
              if (activity.cacheService.hasItem(trackUri)) {
                CacheItem cacheItem =
                        activity.cacheService.getItem(trackUri);
                
                // A cached entry is marked not downloaded unless the network check passes and its
                // file exists.
                if (cacheItem.cached &&
                        !(networkAvailable && activity.isCachedFileAvailable(trackUri))) {
                  activity.cacheService.setDownloaded(trackUri, false);
                  playlistChanged = true;
                }
                
                CacheItem.Status cacheStatus = cacheItem.status;
                
                // On an unmetered network, queued downloadable non-live tracks start downloading
                // without autoplay.
                if (unmeteredNetwork && (cacheStatus == CacheItem.Status.QUEUED)) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.download(audioItem.uri, false, false);
                  }
                } else if (((cacheStatus == CacheItem.Status.PLAYING) ||
                        (cacheStatus == CacheItem.Status.STREAMING)) &&
                        (!isServicePlayingPlaylist || !isCurrentPosition))
                {
                  // A PLAYING or STREAMING mark on a track that is not the service's current one
                  // becomes STOPPED.
                  activity.cacheService.setStatus(trackUri,
                          CacheItem.Status.STOPPED);
                  playlistChanged = true;
                }
              }
              
              // The service's current track gets STREAMING or PLAYING while playing, and PAUSED
              // while paused.
              if (isServicePlayingPlaylist && isCurrentPosition) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    // Streaming directly rather than from the cached copy.
                    activity.cacheService.setStatus(
                            trackUri, CacheItem.Status.STREAMING);
                    playlistChanged = true;
                  } else {
                    activity.cacheService.setStatus(
                            trackUri, CacheItem.Status.PLAYING);
                    playlistChanged = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(trackUri,
                          CacheItem.Status.PAUSED);
                  playlistChanged = true;
                }
              }
            }
          }
        } else {
          // Without a player only the missing-file check runs.
          int trackCount = activity.playlist.getTrackCount();
          playlistChanged = false;
          
          for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
            AudioItem audioItem = activity.playlist.getItem(i);
            
            if (audioItem != null) {
              String trackUri = audioItem.uri;
              
              if (activity.cacheService.hasItem(trackUri) &&
                      activity.cacheService.getItem(trackUri).cached &&
                      !(networkAvailable && activity.isCachedFileAvailable(trackUri))) {
                activity.cacheService.setDownloaded(trackUri, false);
                playlistChanged = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        
        playlistChanged = false;
      }
      
      return playlistChanged;
    }
    
    @Override
    protected void onCancelled() {
    }
    
    @Override
    protected void onPostExecute(Boolean playlistChanged) {
      // A cancelled task never redraws.
      if (!isCancelled() &&
              playlistChanged && (activity.recyclerView != null)) {
        RecyclerView.Adapter audioAdapter =
                activity.recyclerView.getAdapter();
        
        if (audioAdapter != null) {
          audioAdapter.notifyDataSetChanged();
        }
      }
    }
    
  }
  
  /**
   * Posted when there is no item to look up: closes the progress dialog and shows a toast.
   */
  private class NoTrackRunnable implements Runnable {
    Audio73862 activity;
    
    NoTrackRunnable(Audio73862 activity) {
      this.activity = activity;
    }
    
    @Override
    public void run() {
      activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
      
      Toast.makeText(activity,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
    }
    
  }
  
  /**
   * Posted when an asset cannot be opened; shows the info dialog with empty details, so only the
   * title and description appear.
   */
  private class TrackInfoFailureRunnable implements Runnable {
    Audio73862 activity;
    AudioItem audioItem;
    
    TrackInfoFailureRunnable(Audio73862 activity,
                             AudioItem audioItem) {
      this.activity = activity;
      this.audioItem = audioItem;
    }
    
    @Override
    public void run() {
      activity.showTrackInfo(audioItem, TrackDetails.empty());
    }
    
  }
  
  /**
   * Holds only weak references, so a pending lookup does not keep the activity or item alive; if
   * either is gone the result is dropped.
   */
  private static class TrackInfoHandler implements RemoteTrackInfoTask.TrackInfoTaskListener {
    private final WeakReference<Audio73862> activity;
    private final WeakReference<AudioItem> audioItem;
    
    private TrackInfoHandler(Audio73862 activity,
                             AudioItem audioItem) {
      this.activity = new WeakReference<Audio73862>(activity);
      this.audioItem = new WeakReference<AudioItem>(audioItem);
    }
    
    /**
     * A failure shows an asset's own text, or a toast; an asset's tags show with its artist,
     * album and year; a remote source's stream title goes under the item title.
     */
    @Override
    public void onTrackInfoRetrieved(String icyTitle, String shoutcastStatus, boolean succeeded) {
      Audio73862 target = activity.get();
      AudioItem item = audioItem.get();
      
      if ((target != null) && (item != null)) {
        if (!succeeded) {
          target.resetTrackInfo();
          target.handler.post(item.isAsset() ? new Audio73862_ShowTrackInfoTask(target, item) : new Audio73862_TrackInfoFailure(target));
        } else if (item.isAsset()) {
          // The local task's parsed trackInfo is read from trackInfoTask; another task type passes
          // null.
          new Audio73862_TrackInfoCallback(target, item).onTrackInfo(target.trackInfoTask instanceof LocalTrackInfoTask ? ((LocalTrackInfoTask) target.trackInfoTask).trackInfo : null);
        } else {
          // Closes the progress dialog and forgets the finished lookup before filling the fields.
          target.removeDialog(DIALOG_GETTING_TRACK_INFO);
          target.resetTrackInfo();
          String lineSeparator = System.getProperty("line.separator");
          // Title "Radio" with stream title "Song" becomes "Radio", two line breaks, then "Song";
          // an empty stream title leaves the item title alone.
          target.trackInfoTitle = icyTitle != null && icyTitle.length() > 0 ? item.title + lineSeparator + lineSeparator + icyTitle : item.title;
          target.trackInfoArtist = "";
          target.trackInfoAlbum = "";
          target.trackInfoYear = "";
          target.trackInfoShoutcast = shoutcastStatus != null ? shoutcastStatus : "";
          target.trackInfoDescription = item.description;
          target.refreshTrackInfoViews();
          target.showingTrackInfo = true;
          // Removing first makes showDialog build a fresh dialog, which onPrepareDialog then fills
          // from these fields.
          target.removeTrackInfoDialog();
          target.showDialog(DIALOG_TRACK_INFO);
        }
      }
    }
    
    @Override
    public void onGetTrackInfoCancelled() {
    }
    
  }
  
}
