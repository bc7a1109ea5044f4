/*
 * Drives a track-list screen tied to a bound playback service. It builds or loads the playlist,
 * shows it in a RecyclerView, and mirrors playback in a seek bar, time labels, play/pause buttons
 * and shuffle and repeat indicators. The list comes either straight from resource arrays or from
 * the playlist manager service, whose broadcasts PlaylistManagerReceiver turns into list refreshes
 * and hand-overs to the player. onStart binds the player and registers three receivers, and onStop
 * saves, unbinds and unregisters them, so player broadcasts reach the screen only between those
 * two calls. Context-menu choices run per-track actions, including a write-settings-then-storage
 * permission chain that ends with a track set as ringtone, notification or alarm sound.
 */
package com.mivorio.dev445584.app458852;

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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
import android.widget.AdapterView;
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
 * The activity handles clicks on the control buttons, row taps through onTrackSelected, and
 * requests to build a row's context menu through onCreateTrackContextMenu. refreshList passes this
 * activity to the AudioListAdapter constructor in three argument positions.
 */
public class Audio60251
        extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.TrackSelectionListener, AudioListAdapter.TrackContextMenuListener
{
    /**
     * One helper shared by all instances. isParentReachable asks it whether the parent screen can
     * be reached, passing this activity and the fixed key material.
     */
    private static MivorioActivity.ActivityHelper parentChecker;
    private static boolean initialized;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * serviceBinding, it stops onStart and playTrack from binding a second time while a bind is
     * already under way or done.
     */
    private boolean serviceBound;
    /**
     * Set just before each bindService call and cleared only in onStop, so between a bind request
     * and its connection callback the activity issues no second bind.
     */
    private boolean serviceBinding;
    /**
     * The bound player, taken from the binder in onServiceConnected and nulled in onDestroy. It
     * stays non-null after onServiceDisconnected, so callers test it for null and, where it
     * matters, also test isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection once it connects. Download, delete and position actions use it
     * directly when it is present; otherwise they start AudioCacheService with an intent.
     * Cancelling a download works only while it is bound.
     */
    private AudioCacheService cacheService;
    private CacheBinding cacheListener;
    private boolean cacheBound;

    /**
     * Created once in the constructor and reused for every bind; onStop must pass this same object
     * to unbindService.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;

    /**
     * -1 until onCreate asks ThemeResolver for it. The share actions use it to look up the app
     * name when there is nothing else to describe.
     */
    int themeColor;
    private int toolbarColor;
    /**
     * The pending permission request (1 ringtone, 2 notification, 3 alarm) and the row it applies
     * to. Both survive the trip to the system settings screen and the permission prompt. -1 in
     * both means nothing is pending, and the paths that finish or cancel the request set them back
     * to -1.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    /**
     * Tints for active and inactive controls. applyThemeColors derives them from the toolbar theme
     * or the swatch body color. The indicators use primaryColor when a mode is on and
     * secondaryColor when it is off.
     */
    private int primaryColor;
    private int secondaryColor;

    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * This screen's playlist. It can be a different object from the player's playlist even when
     * isSamePlaylist reports both as the same list; onServiceConnected and mergeServicePlaylist
     * reconcile the two.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop, so its background loop ends at its next isCancelled check.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * True when the track list comes from the playlist manager (load or expand) rather than being
     * built in onCreate. It decides whether onStop saves the list and whether onRestart refreshes
     * it.
     */
    private boolean expandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefresh;
    /**
     * When true, the first track starts once both the list and the player are available.
     * onServiceConnected and refreshList each clear it after acting on it.
     */
    private boolean refreshPending;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it.
     * It is also carried through the instance state.
     */
    private boolean progressPending;
    /**
     * Refresh menu item whose action view becomes the indeterminate spinner. It is null before the
     * menu is built and when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    private SeekBar     seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView    currentTimeView;
    private TextView    totalTimeView;
    private TextView    titleView;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so each new message is set on the same object instead of
     * creating another.
     */
    private Toast toast = null;

    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;

    private boolean shareEnabled;
    private boolean shareMenuEnabled;

    /**
     * Next visibility for the current-time label. Each blinker tick shows the label when this is
     * true and hides it when false, then flips the flag.
     */
    private boolean blinkOn;
    private BlinkController blinker;

    /**
     * Created with the activity, so it posts to the thread that constructed it. Dialog removal,
     * toasts and the track-info display after a lookup go through it.
     */
    private final Handler    handler = new Handler();
    /**
     * Self-rescheduling task that moves the seek bar once a second while the player reports
     * isPlaying.
     */
    private Runnable         progressUpdater;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int              rotation = -1;

    /**
     * Content view of the track-info dialog (id 2). It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View      trackInfoView;
    /**
     * True while the track-info dialog is meant to be up. The dialog's OK and cancel handlers
     * clear it, and it is saved with the instance state so it survives recreation.
     */
    boolean   showingTrackInfo;
    /**
     * Vertical scroll of the description inside the track-info dialog. It is saved on recreation
     * and reapplied after the dialog's text is laid out.
     */
    int       scrollY;
    /**
     * Texts shown in the track-info dialog. A null or empty field hides that section's heading,
     * rule and text.
     */
    String    trackInfoTitle;
    String    trackInfoAlbum;
    String    trackInfoArtist;
    String    trackInfoYear;
    String    trackInfoShoutcast;
    String    trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a lookup is pending. It is saved so that
     * onCreate can tell a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. The progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A live-stream URI for which isNewHtml reports false, so dialog 3 shows empty details instead
     * of starting a new lookup. It is saved and restored under the key LastBad7Html. Volatile so a
     * write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Runs once when the class loads and creates the helper shared by all instances.
     */
    static
    {
        initialized = true;
        parentChecker = new MivorioActivity.ActivityHelper();
    }

    /**
     * Only sets defaults and builds the callback objects. No view exists yet, so the views are
     * looked up later, when these callbacks run.
     */
    public Audio60251()
    {
        super();

        themeColor          = -1;
        pendingRequestCode  = -1;
        pendingItemIndex    = -1;
        expandable          = false;
        primaryColor        = -536870913;
        secondaryColor      = -536870913;
        serviceBound        = false;
        serviceBinding      = false;
        cacheBound          = false;
        // The per-track sound and share actions start out enabled.
        ringtoneEnabled     = true;
        notificationEnabled = true;
        alarmEnabled        = true;
        shareEnabled        = true;
        shareMenuEnabled    = true;
        blinkOn             = false;

        // Once bound, the player is taken from the binder and the controls are synced to it. When
        // this screen has a playlist, the two lists are reconciled: a non-empty player list that
        // isSamePlaylist as ours replaces ours, and an empty or missing one receives ours. A
        // non-empty different list is left alone.
        playbackConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                // The binder must be a ServiceBinder; any other binder type throws
                // ClassCastException here.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;

                // Runs after audioService is set, because updateSeekBar enables the bar only when
                // the player exists and plays this playlist.
                updateSeekBar();

                // If the player is already paused when the screen binds, the time label starts
                // blinking at once.
                if (Audio60251.this.audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (Audio60251.this.blinker != null)
                    {
                        Audio60251.this.blinker.start();
                    }
                }

                if (Audio60251.this.playlist != null && Audio60251.this.audioService != null)
                {
                    Playlist servicePlaylist = Audio60251.this.audioService.getPlaylist();

                    if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0)
                    {
                        // Adopting the player's object means index changes made by the player show
                        // in this list without copying.
                        if (Audio60251.this.playlist.isSamePlaylist(servicePlaylist))
                        {
                            Audio60251.this.playlist = servicePlaylist;

                            // Each hand-over of a playlist clears the player's error count and
                            // resume flag. The same pair of steps appears in playTrack and in the
                            // context-menu actions.
                            Audio60251.this.audioService.errorCount = 0;
                            Audio60251.this.audioService.setResumePending(false);

                            AudioListAdapter adapter = (AudioListAdapter) Audio60251.this.recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // Reached when the player has no playlist or an empty one.
                        Audio60251.this.audioService.setPlaylist(Audio60251.this.playlist);

                        Audio60251.this.audioService.errorCount = 0;
                        Audio60251.this.audioService.setResumePending(false);
                    }

                    // A deferred autoplay waits for the connection. It starts row 0 and is then
                    // cleared, so it runs once.
                    if (Audio60251.this.refreshPending)
                    {
                        Audio60251.this.playTrack(0);
                        Audio60251.this.refreshPending = false;
                    }
                }

                // The indicators are drawn from the stored preference values, not from the
                // player's modes.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection()
        {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                // Same binder cast as the player connection. The cache service is then told to
                // load its state file.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;

                cacheService.queueLoad("Audio60251_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                cacheListener = null;
            }

        };

        // BlinkController calls this runnable on each tick; the tick timing lives in
        // BlinkController. The player callbacks call start and stop on it.
        blinker = new BlinkController(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    // Does nothing before the time label has been looked up.
                    if (Audio60251.this.currentTimeView != null)
                    {
                        if (Audio60251.this.blinkOn)
                        {
                            Audio60251.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            Audio60251.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        Audio60251.this.blinkOn = !Audio60251.this.blinkOn;
                    }
                }
            }
        );

        // Reads the player's position into the seek bar and the label; a position of -1 shows
        // 0:00.
        progressUpdater =
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (audioService != null && seekBar != null)
                    {
                        int pos = audioService.getCurrentPosition();
                        if (pos != -1)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        }
                        else
                        {
                            seekBar.setProgress(pos);
                            setCurrentTime("0:00");
                        }

                        // Reposts itself through the seek bar after 1000 ms only while the player
                        // is playing, so pausing or stopping ends the chain after one more tick.
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            };

    }

    /**
     * Assumes a phone unless the TelephonyManager is present and reports PHONE_TYPE_NONE; a
     * missing manager counts as a phone.
     */
    private boolean hasTelephony()
    {
        boolean telephonyEnabled = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                telephonyEnabled = false;
            }
        }

        return telephonyEnabled;
    }

    /**
     * Compares with isSamePlaylist, so two distinct objects that describe the same list count as a
     * match. Returns false whenever the player or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playingThis = false;

        if (audioService != null && playlist != null)
        {
            playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playingThis;
    }

    /**
     * Looks the bar up again on each call, because onStop nulls it. With a player on this playlist
     * the bar is enabled; when a track is loaded it gets max = duration, the current position and
     * both time labels, and the updater starts while playing. The drag listener and the play/pause
     * buttons are set whenever the bar is enabled. Otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the title view is not cached yet. onStop
                    // nulls that view so the next update rewrites the title from the player.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means no position yet and shows as progress 0 and 0:00; the
                    // duration below follows the same rule for the total label.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1)
                    {
                        setTotalTime(TimeFormatter.format(dur));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the player, and only when it plays this list; otherwise
                // just the label follows the thumb.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                // Whether we are controlling the service or not, update the UI
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }

                    }
                );

                // audioService is non-null here, because isPlayingCurrentPlaylist returned true.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }

        }

    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as its age
     * limit. PlaylistManagerReceiver handles the LOADED broadcast by adopting the list and
     * NOT_LOADED by expanding the list from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent service = new Intent("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.action.LOAD", null, this, Audio60251_PlaylistManager.class);
        service.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME", "Audio60251_playlist.json");
        service.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * If the menu is not built yet, the request is remembered in progressPending and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(
                refreshItem, R.layout.actionbar_indeterminate_progress
            );
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }

    }

    /**
     * Clears both the spinner and any pending request, so a spinner requested before the menu
     * existed is cancelled too.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
        }

        progressPending = false;
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE request starts, with the
     * same file name that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.action.SAVE", null, this, Audio60251_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME", "Audio60251_playlist.json");
        Audio60251_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The pause button shows only when the caller says playing and the player is on this playlist;
     * in every other case the play button shows. Example: while another screen's list plays,
     * isPlaying becomes false here, so this screen offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }

        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Moves the cursor to position. Only if the adapter has an item there and a player exists, it
     * hands over the playlist, resets the player's error state, starts the play intent with
     * TRACK_INDEX = position, and binds when not bound or else resyncs the seek bar. The recycler
     * must already exist. Example: tapping row 4 sets index 4 and sends extra 4.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null)
        {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.errorCount = 0;
            audioService.setResumePending(false);

            // The intent action and target class both come from the bound player.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev445584.app458852.extra.TRACK_INDEX", position);

            startService(intent);

            // Make sure title view gets reconnected.
            titleView = null;

            // Binding with the play intent covers the case where no connection exists yet;
            // onServiceConnected then syncs the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }

        }

    }

    /**
     * Puts an empty playlist shell with this screen's id, modes and class name in the manager's
     * slot. It then sends the resource array ids for files, titles, descriptions and types so the
     * manager can fill the shell, with SAVE_AFTER_EXPANDING set. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        // This intent is built on the application context rather than on the activity.
        Intent intent = new Intent("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio60251_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio60251/playlist_458852_445584_60251";
        playlistExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();

        Audio60251_PlaylistManager.setCurrentPlaylist(
            playlistExpander.build()
        );

        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60251_track_files);
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60251_track_titles);
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60251_track_descriptions);
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60251_track_types);
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME", "Audio60251_playlist.json");
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. The row saved
     * under listIndex by savePlaylistState is scrolled to each time. A pending autoplay starts row
     * 0 only when the player is stopped, or paused on a different playlist, and is cleared either
     * way.
     */
    private void refreshList()
    {
        if (recycler != null)
        {
            if (recycler.getAdapter() == null)
            {
                recycler.setAdapter(
                        new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio60251)
                );
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }

            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean audioChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a player paused on this same list gives audioChanged false, so nothing
                // starts and the paused track is kept. A stopped player starts row 0 regardless of
                // which list it holds.
                if (audioService.isStopped() || (audioService.isPaused() && audioChanged))
                {
                    playTrack(0);
                }

                refreshPending = false;
            }

        }

    }

    /**
     * SHUFFLE tints the current icon with primaryColor. SEQUENTIAL and any other value reset the
     * shuffle icon and tint it with secondaryColor. A null mode throws in the switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (playlistMode)
            {

                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SEQUENTIAL:

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }

            }
        }
    }

    /**
     * Applies the mode to both playlists, redraws the indicator, stores the mode name under
     * PLAYLIST_MODE, and toasts message when it is non-empty. Menu callers pass null to skip the
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message)
    {
        if (playlist != null)
        {
            // Turning shuffle on reorders this list at once; turning it off only changes the mode
            // field.
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }

        }

        if (audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                servicePlaylist.shuffleMode = playlistMode;
                if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                {
                    boolean shuffle = true;

                    // The player's copy is shuffled only when hasSameOrder reports it differs from
                    // ours. This matters when both are one object, which was already shuffled just
                    // above.
                    if (playlist != null && servicePlaylist.hasSameOrder(playlist))
                    {
                        shuffle = false;
                    }

                    if (shuffle)
                    {
                        servicePlaylist.shuffle();
                    }

                }

            }

        }

        updateShuffleIndicator(playlistMode);

        // Same preference file and key that getShuffleMode reads; commit writes synchronously, so
        // the next read sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev445584.app458852.AudioActivity", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }

        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }

    }

    /**
     * The stored name wins and defaults to SEQUENTIAL when absent. valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode constant. The playlist
     * and player fallbacks are used only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev445584.app458852.AudioActivity", 0);
        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        else
        {
            playlistMode = null;
        }

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return playlistMode;
    }

    /**
     * ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both tinted
     * primaryColor. OFF and any other value show the repeat icon tinted secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case OFF:

                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }

            }
        }
    }

    /**
     * Pushes the mode to the player and the local list, redraws the indicator, persists the mode
     * under REPEAT_MODE, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev445584.app458852.AudioActivity", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }

        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }

    }

    /**
     * Same shape as getShuffleMode: the name stored under REPEAT_MODE with OFF as the default, and
     * fallbacks only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev445584.app458852.AudioActivity", 0);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        else
        {
            repeatMode = null;
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }

        return repeatMode;
    }

    /**
     * Checks everything before asking SetRingtoneService to do the work. External storage must be
     * mounted, a playlist must exist, the index must be valid, the item must not be a live stream,
     * and a ringtone needs a phone. Each failure shows its own toast. type must be one of the
     * three RingtoneManager types, since getSoundTypeName throws for any other.
     */
    private void setAsSound(int itemIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service gets the item, the playlist folder and the sound type.
                        // SetRingtoneReceiver is registered in onStart for the service's
                        // RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(Audio60251.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev445584.app458852.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev445584.app458852.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev445584.app458852.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Lazy lookup. onStop leaves this cached view in place, so it is found once per activity.
     */
    private void setCurrentTime(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }

    }

    private void setTotalTime(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }

    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the stop
     * handling still see the latest title.
     */
    private void setTrackTitle(String value)
    {
        statusText = value;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(value);
        }

    }

    /**
     * Below API 23 there is no write-settings check, so the result is always true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            if (!Settings.System.canWrite(this))
            {
                canWrite = false;
            }

        }

        return canWrite;
    }

    /**
     * First step of the sound-setting chain. It stores the request, asks for confirmation, and on
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult picks up from there. The negative button, any other button and cancel all
     * clear the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex   = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    switch (which)
                    {

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev445584.app458852"));
                            startActivityForResult(intent, 50);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:

                        default:
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }

                    }
                }

            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

            }
        );
    }

    /**
     * Second step. Without WRITE_EXTERNAL_STORAGE it either explains first, when the system says
     * to, or asks directly; onRequestPermissionsResult finishes the request under the same request
     * code. With the permission already granted, the sound is applied now and the pending values
     * are cleared.
     */
    private void requestStoragePermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            switch (which)
                            {

                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingRequestCode equals requestCode here, since it was set
                                    // on entry.
                                    ActivityCompat.requestPermissions(
                                        Audio60251.this,
                                        new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        pendingRequestCode
                                    );
                                }
                                break;

                                case DialogInterface.BUTTON_NEGATIVE:

                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }

                            }
                        }

                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }

                    }
                );
            }
            else
            {
                String[] permissionsList = { "android.permission.WRITE_EXTERNAL_STORAGE" };
                ActivityCompat.requestPermissions(this, permissionsList, requestCode);
            }

        }
        else
        {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
            // other code applies nothing but still clears the pending values.
            switch (requestCode)
            {

                case 1:
                {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2:
                {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3:
                {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            }

            pendingRequestCode = -1;
            pendingItemIndex   = -1;
        }

    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {

            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        }

        return name;
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument;
     * cancelListener handles back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }

        }

    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) under listIndex, plus
     * the playlist's player state and current index. These go to this activity's private
     * preferences, a different file from the one holding the shuffle and repeat modes. Does
     * nothing before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int startPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startPosition == RecyclerView.NO_POSITION)
            {
                startPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", startPosition);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }

        }

    }

    /**
     * True only for a non-null string that differs from lastBadHtml; null counts as not new.
     * Example: lastBadHtml null and a non-null uri give true.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Builds the text from the title first, then artist, album and year in parentheses, separated
     * by commas and skipping empty ones, then a space and the URI when the item has a shareable
     * URL. With no title, the URI alone is used and nothing else. The result always passes through
     * the listening_to format, also when item is null. Example: title Song, artist A, year 1999
     * gives Song (A, 1999).
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;

            boolean titleIsEmpty = (title == null || title.length() == 0);
            if (titleIsEmpty)
            {
                title = item.uri;
                if (title == null || title.length() == 0)
                {
                    title = "";
                }

                description = title;
            }
            else
            {
                description = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasMetadata = (hasArtist || hasAlbum || hasYear);
                if (hasMetadata)
                {
                    description += " (";

                    if (hasArtist)
                    {
                        description += artist;

                        if (hasAlbum)
                        {
                            description += ", " + album;
                        }

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        description += album;

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }

                if (item.hasShareableUrl())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }

                    description += item.uri;
                }

            }

        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    /**
     * Each entry's item id is the row position and its group id names the action, which is how
     * onContextItemSelected recovers both. Groups: 6 info (only with a real item), 1 ringtone
     * (only on a phone), 2 notification, 3 alarm, 4 share, each gated by its enabled flag. Invalid
     * rows get no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

        }

    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the chain continues with the storage permission; otherwise the pending values
     * are cleared. Every result still goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }

            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared helper with the fixed key material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop go through the player even while
     * it holds another list. Prev and next step the player only when it plays this list; otherwise
     * they move this list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands over this playlist first, then starts the current index (0
                    // without a playlist) with PLAYER_TYPE 0.
                    audioService.setPlaylist(playlist);

                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev445584.app458852.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev445584.app458852.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }

            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }
            else if (viewId == R.id.prev)
            {
                // A true result implies audioService is non-null, so it is used here without a
                // check.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without the player on this list, only the highlighted row moves and no sound
                    // starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes based on the stored value, with a toast
                // for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {

                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;

                }

            }

        }

    }

    /**
     * The item id carries the row and the group id the action. Rows equal to INVALID_POSITION skip
     * the switch and go to the superclass. Every listed group reports the selection as handled,
     * even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean itemSelected = false;

        final int itemIndex = item.getItemId();
        if (itemIndex != AdapterView.INVALID_POSITION)
        {
            switch (item.getGroupId())
            {

                // Info remembers the track and shows the progress dialog (id 3); onPrepareDialog
                // for id 3 starts the actual lookup.
                case 6:
                {
                    if (playlist != null)
                    {
                        final AudioItem theTrack = playlist.getItem(itemIndex);
                        if (theTrack != null)
                        {
                            theTrack.type.isLiveStream();

                            trackInfoItem = theTrack;
                            showDialog(3);
                        }

                    }

                }
                itemSelected = true;
                break;

                // Groups 14 and 15 both start the chosen row.
                case 14:
                {
                    playTrack(itemIndex);
                }
                itemSelected = true;
                break;

                case 15:
                {
                    playTrack(itemIndex);
                }
                itemSelected = true;
                break;

                // Download with autoplay, only for downloadable non-live tracks: through the bound
                // cache service, or else through an AudioCacheService DOWNLOAD intent with
                // AUTOPLAY true.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem theTrack = playlist.getItem(itemIndex);

                        if (theTrack != null)
                        {

                            if (theTrack.isDownloadable() && !theTrack.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(theTrack.uri, false, true);
                                }
                                else
                                {
                                    final Intent intent = new Intent("com.mivorio.dev445584.app458852.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", theTrack.uri);
                                    intent.putExtra("com.mivorio.dev445584.app458852.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                            }

                        }

                    }

                }
                itemSelected = true;
                break;

                // Same as the previous group, but without autoplay.
                case 12:
                {
                    if (playlist != null)
                    {

                        AudioItem theTrack = playlist.getItem(itemIndex);
                        if (theTrack != null && theTrack.isDownloadable() && !theTrack.type.isLiveStream())
                        {

                            if (cacheService != null)
                            {
                                cacheService.download(theTrack.uri, false, false);
                            }
                            else
                            {
                                final Intent cacheIntent = new Intent("com.mivorio.dev445584.app458852.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", theTrack.uri);
                                cacheIntent.putExtra("com.mivorio.dev445584.app458852.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                        }

                    }

                }
                itemSelected = true;
                break;

                // Cancelling a download needs the bound cache service; without it, nothing
                // happens.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem theTrack = playlist.getItem(itemIndex);
                        if (theTrack != null)
                        {
                            cacheService.cancelDownload(theTrack.uri);
                        }

                    }

                }
                itemSelected = true;
                break;

                // Deletes the cached file through the bound service or, when it is not bound,
                // through a DELETE intent.
                case 19:
                {
                    if (playlist != null)
                    {

                        AudioItem theTrack = playlist.getItem(itemIndex);
                        if (theTrack != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(theTrack.uri);
                            }
                            else
                            {
                                final Intent cacheIntent = new Intent("com.mivorio.dev445584.app458852.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", theTrack.uri);
                                startService(cacheIntent);
                            }

                        }

                    }

                }
                itemSelected = true;
                break;

                // Restarts from the beginning. If the row is the player's current track on this
                // list, the player seeks to 0 and the cache position is reset when the cache
                // service is bound. Otherwise only the cache position is reset, which needs the
                // bound cache service. Rows redraw only when something changed.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean serviceNotified;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setPosition(playlist.getUri(itemIndex), 0);
                            }

                            serviceNotified = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUri(itemIndex), 0);
                            serviceNotified = true;
                        }
                        else
                        {
                            serviceNotified = false;
                        }

                        if (serviceNotified)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }

                        }

                    }

                }
                itemSelected = true;
                break;

                // Pause, and stop in the next group, act only when the row is the player's current
                // track on this list.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }

                    }

                }
                itemSelected = true;
                break;

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.errorCount = 0;
                            audioService.setResumePending(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }

                    }

                }
                itemSelected = true;
                break;

                // Groups 1 to 3 start the permission chain: write settings first when that is
                // missing, otherwise straight to the storage step, which ends in setAsSound.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemIndex);
                        }

                    }

                }
                itemSelected = true;
                break;

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemIndex);
                        }

                    }

                }
                itemSelected = true;
                break;

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemIndex);
                        }

                    }

                }
                itemSelected = true;
                break;

                // Shares describeItem's text as plain text. A missing playlist or item shows an
                // error toast and opens no share target.
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem theTrack = playlist.getItem(itemIndex);

                            if (theTrack != null)
                            {
                                String description = describeItem(theTrack);
                                if (description.length() == 0)
                                {
                                    description = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }

                    }

                }
                itemSelected = true;
                break;

            }
        }

        // Unhandled groups and invalid rows fall through to the superclass.
        return (itemSelected || super.onContextItemSelected(item));
    }

    /**
     * Sets up the views before any data: toolbar title, controls stub, button listeners, list and
     * layout manager, theme color, then saved state. The playlist comes next. When the manager is
     * idle, an expandable list is loaded, and a NOT_LOADED answer leads to expanding it; a fixed
     * list is built straight from the resource arrays and shown. When the manager is busy, only
     * the flags and the spinner are set, and its broadcasts supply the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio60251_activity_title);

        // The controls layout is inflated into the stub. With View.NO_ID the inflated view keeps
        // the id from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View container = stub.inflate();

            if (container == null)
            {
                stub.setVisibility(View.GONE);
            }

        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler, since setHasFixedSize is called without a null
        // check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = ThemeResolver.getThemeColor(this);
        }

        boolean isTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Either an open info dialog or a saved lookup item counts as track-info state; that
            // state chooses the load age below.
            isTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                isTrackInfo = true;
            }

            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY              = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText      = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh     = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable      = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // With the manager idle, an expandable list is loaded from its saved file; any other list
        // is built here.
        if (!Audio60251_PlaylistManager.isLoadingOrExpanding(this))
        {
            expandable = Playlist.isExpandable(this, R.array.Audio60251_track_types, R.array.Audio60251_track_files);

            if (expandable)
            {
                needRefresh = true;

                // 86,400,000 ms is 24 hours. With track info showing or pending, 0 is passed
                // instead.
                long expireMS = !showingTrackInfo && !isTrackInfo
                                ? 86400000L
                                : 0L;

                loadPlaylist(expireMS);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio60251/playlist_458852_445584_60251";

                // addTracks returns the expander used from here on; its modes come from the
                // preferences.
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Audio60251_track_files,
                                                 R.array.Audio60251_track_titles,
                                                 R.array.Audio60251_track_descriptions,
                                                 R.array.Audio60251_track_types
                                             );
                trackExpander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();

                // Built synchronously, so the list can be shown right away.
                playlist = trackExpander.build();

                refreshList();
            }

        }
        else
        {
            // On a fresh start during a manager run, expandable and needRefresh are computed here;
            // after recreation their saved values are kept.
            if (savedInstanceState == null)
            {
                expandable = Playlist.isExpandable(this, R.array.Audio60251_track_types, R.array.Audio60251_track_files);
                needRefresh = expandable;
            }

            if (Audio60251_PlaylistManager.isExpanding(this))
            {
                // Update menu to show progress
                showRefreshProgress();
            }

        }

        // Let volume controls affect the media stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container is looked up in the layout and handed to AdBanner for the content
        // placement.
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBanner.setupContentAd(this, adContainer, AdOptions.Placement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
        // may later repaint with the swatch colors.
        applyThemeColors(-1);
    }

    /**
     * Id 2 builds the track-info dialog from audio_track_info and keeps its view for
     * onPrepareDialog; OK or cancel clears showingTrackInfo. Id 3 is an indeterminate progress
     * dialog. Its cancel stops the running lookup, forgets the item and removes the dialog, but
     * only when a task exists. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {

            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(Audio60251.this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio60251.this)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }

                        }

                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }

                        }

                    )
                    .create();

            }
            break;

            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(Audio60251.this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }

                            }
                        }
                );

                dialog = progressDialog;
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }

        }

        return dialog;
    }

    /**
     * The share action is pinned to the bar when enabled and removed otherwise. The refresh item
     * is kept only with needRefresh, and a spinner requested earlier is shown now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }

        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // Will also toggle pending progress
            if (progressPending)
            {
                showRefreshProgress();
            }

        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops a running lookup and drops the item and player references after the superclass has
     * run.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds text from the player's now-playing text (skipping the no_track placeholder)
     * plus a shareable URI, or from the local current item, or from the app name. The shuffle
     * items leave isHandled false, so the superclass is also asked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;

        switch (item.getItemId())
        {

            case R.id.share:
            {
                String description = "";

                // The player's text wins when it has a track; the local list's current item is
                // used only when the player has none.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUrl())
                    {
                        if (description.length() > 0)
                        {
                            description += " ";
                        }

                        description += playingItem.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
                {
                    description = describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                isHandled = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }
            isHandled = true;
            break;

            case R.id.repeat_mode_off:
            {
                // The repeat items count as handled only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }

            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }

            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }

            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            isHandled = true;
            break;

            // The scroll position is saved first, so the rebuilt list reopens at the same row.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
            }
            isHandled = true;
            break;

        }

        return (isHandled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position and playlist state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields. The title falls back to a no-title
     * string, and each of artist, album, year, shoutcast and description shows its heading, rule
     * and text only when its field is non-empty. Id 3 starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {

            case 2:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }

                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }

                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }

                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }

                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }

                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted, so it runs later on the UI thread, after the
                            // new text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                scrollView.scrollTo(0, scrollY);
                                            }
                                        }
                                );

                            }

                        }

                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }

                    }

                }

            }
            break;

            // Chooses the lookup by track type. A live stream uses TrackLookup unless its URI
            // matches lastBadHtml, in which case empty details show straight away. An asset opens
            // its file and uses LocalTrackInfoTask, and any other track uses RemoteTrackInfoTask
            // on its URI. Each started task is kept in infoTask so it can be cancelled.
            case 3:
            {
                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewHtml(audioItem.uri))
                        {
                            trackInfoItem = audioItem;
                            Audio60251_TrackLookupCallback listener = new Audio60251_TrackLookupCallback(this, audioItem);
                            TrackLookup lookupTask = new TrackLookup(listener);
                            infoTask = lookupTask;
                            lookupTask.execute(new String[]{ audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackDetails.empty());
                        }

                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        TrackInfoTaskListener listener = new TrackInfoTaskListener(audioItem);

                        if (audioItem.isAsset())
                        {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                            infoTask = localTask;

                            try
                            {
                                String filename = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder sounds and uri bell.mp3 open sounds/bell.mp3; an
                                // empty folder leaves the uri as it is.
                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                localTask.execute(new AssetFileDescriptor[]{ afd });
                            }
                            catch (IOException ex)
                            {
                                // An asset that cannot be opened clears the lookup; a later
                                // handler turn closes the progress dialog and names the file in a
                                // toast.
                                ex.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(3);
                                                Toast.makeText(Audio60251.this, getString(R.string.error_cant_open_file, audioItem.uri), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    );
                                }

                            }

                        }
                        else
                        {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{ audioItem.uri });
                        }

                    }

                }
                else if (handler != null)
                {
                    // Without an item there is nothing to look up, so a later handler turn closes
                    // the progress dialog and reports the item as unavailable.
                    handler.post(
                        new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio60251.this, R.string.error_audio_item_not_available, Toast.LENGTH_LONG).show();
                            }

                        }
                    );
                }

            }
            break;

        }

    }

    /**
     * Each time the menu is about to show, checks the submenu entries matching the stored shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem item = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );

                if (item != null)
                {
                    item.setChecked(true);
                }

            }

        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem item;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {

                    case ALL_TRACKS:
                    {
                        item = subMenu.findItem(R.id.repeat_mode_all);
                    }
                    break;

                    case ONE_TRACK:
                    {
                        item = subMenu.findItem(R.id.repeat_mode_single);
                    }
                    break;

                    case OFF:

                    default:
                    {
                        item = subMenu.findItem(R.id.repeat_mode_off);
                    }

                }

                if (item != null)
                {
                    item.setChecked(true);
                }

            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 apply the matching sound type to pendingItemIndex when the first
     * result is granted; a denial applies nothing. Other codes go to the superclass. The pending
     * values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {

            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }

        pendingRequestCode = -1;
        pendingItemIndex   = -1;
    }

    /**
     * Only for manager-built lists: resumes ads, then acts on the manager's last status. EXPANDED
     * re-expands, SAVED reloads with the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (expandable)
        {
            AdBanner.resume();

            PlaylistStatus status = Audio60251_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll position is captured only
     * while the info dialog is showing; otherwise no scroll value is stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }

        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent (PLAYER_TYPE 0) unless it is already bound or binding.
     * It then registers the player, ringtone and playlist-manager receivers once each and syncs
     * the seek bar. These receivers miss broadcasts sent before onStart or after onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev445584.app458852.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev445584.app458852.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev445584.app458852.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev445584.app458852.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev445584.app458852.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev445584.app458852.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev445584.app458852.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, audioFilter);
            }

        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev445584.app458852.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev445584.app458852.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }

        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }

        }

        updateSeekBar();

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        boolean savePlaylist = expandable && !Audio60251_PlaylistManager.isSavingOrExpanding(this);
        if (savePlaylist)
        {
            savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding, also of a bind still pending or lost, resets both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            // The same connection object that onStart and playTrack bound is passed here.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered and nulled, so the next onStart registers fresh ones.
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so updateSeekBar and setTrackTitle look them up again; any
        // spinner or pending spinner is cleared.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A titleColor other than -1 paints the controls container. The body color goes to
     * applyThemeColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor)
    {
        if (titleColor != -1)
        {
            toolbarColor = titleColor;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null)
            {
                container.setBackgroundColor(toolbarColor);
            }

        }

        applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * primaryColor comes from bodyColor or, for -1, from the toolbar theme's text color; without
     * that theme attribute it stays unchanged. secondaryColor starts equal to it and is replaced
     * by the theme's secondary text color when the theme exists. Buttons, title and times get
     * primary and both indicators get secondary; updateShuffleIndicator and updateRepeatIndicator
     * later switch an indicator to primary when its mode is on.
     */
    private void applyThemeColors(int bodyColor)
    {
        if (bodyColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme)
                );
            }

        }
        else
        {
            primaryColor = bodyColor;
        }

        secondaryColor = primaryColor;
        int headerTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (headerTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, headerTheme), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(primaryColor);
        }

        TextView curTimeText = (TextView)findViewById(R.id.time_current);
        if (curTimeText != null)
        {
            curTimeText.setTextColor(primaryColor);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.prev);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(primaryColor);
        }

    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /*
     * Hands the new playlist to the audio service, keeping the current track
     * when the service already plays a different instance of the same playlist.
     */
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                // Compared with the playlist field rather than newPlaylist; the receivers assign
                // the field to newPlaylist before calling, so both are the same object there. When
                // the player already holds that object, only the state copy and the hand-over
                // apply.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // A player on a different list keeps its list: no state is copied and
                        // nothing is handed over.
                        return;
                    }

                    // A different reference to the same playlist, so update mutable properties in case they changed
                    int position = servicePlaylist.getCurrentIndex();

                    // The player's own index is trusted only if it points at the item the player
                    // is playing. Otherwise the playing item is looked up in newPlaylist, first as
                    // an item and then by URI. Example: index 2 while the player plays the track
                    // now at row 5 gives position 5; no match gives -1 and the index is left
                    // alone.
                    if (position == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null)
                        {
                            position = newPlaylist.indexOfItem(svcItem);
                            if (position == -1)
                            {
                                position = newPlaylist.indexOfUri(svcItem.uri);
                            }

                        }
                        else
                        {
                            position = -1;
                        }

                    }

                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }

                }

                // The new list records the player's current state.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist. errorCount is reset to 0 with the
            // hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }

    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent dataIntent)
        {
            String action = dataIntent.getAction();

            if (!"com.mivorio.dev445584.app458852.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev445584.app458852.SetRingtoneService.ERROR".equals(action);
            }

        }

    }

    /**
     * Turns playlist-manager broadcasts into screen updates. LOADED and EXPANDED adopt the
     * manager's current playlist, NOT_LOADED falls back to expanding from resources, and an ERROR
     * with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent dataIntent)
        {
            boolean serviceNotified;

            String action = dataIntent.getAction();

            if ("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the player's list with the
                // old one: true when the player has no list or the same one.
                serviceNotified = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio60251_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The stored modes override whatever modes the loaded list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted list is saved back right away. The EXPANDED branch does not save
                    // here, because the expand request already asked for a save.
                    savePlaylist();

                    if (serviceNotified)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.errorCount = 0;
                    }

                    updateSeekBar();

                    // A paused player on this list starts the blinking time label.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (Audio60251.this.blinker != null)
                            {
                                Audio60251.this.blinker.start();
                            }

                        }

                    }

                }

            }
            else if ("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // NOT_LOADED falls back to building the list from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check as in the LOADED branch, also taken before the field is replaced.
                serviceNotified = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio60251_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceNotified)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.errorCount = 0;
                    }

                }

                // The spinner stops whether or not a playlist was obtained.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = dataIntent.getStringExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status not named in
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {

                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                        }
                        break;

                        default:
                        {
                        }

                    }

                }

            }

        }

    }

    /**
     * Mirrors player broadcasts onto the controls, but only while the player is on this screen's
     * list; broadcasts for any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent dataIntent)
        {
            String action = dataIntent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev445584.app458852.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = dataIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.STATE");
                    dataIntent.getIntExtra("com.mivorio.dev445584.app458852.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and name a PlaybackState. A missing one
                    // makes valueOf throw NullPointerException, and an unknown one throws
                    // IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        // Preparing refreshes the title, shows the pause button early, stops
                        // blinking and resets the position to 0:00.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                Audio60251.this.setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (Audio60251.this.blinker != null && Audio60251.this.currentTimeView != null)
                            {
                                Audio60251.this.blinker.stop();
                                Audio60251.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio60251.this.seekBar != null)
                            {
                                Audio60251.this.seekBar.setProgress(0);
                            }

                            Audio60251.this.setCurrentTime("0:00");
                        }
                        break;

                        case Playing:
                        {
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (Audio60251.this.blinker != null && Audio60251.this.currentTimeView != null)
                            {
                                Audio60251.this.blinker.stop();
                                Audio60251.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                        }
                        break;

                        // Paused makes the current-time label blink.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (Audio60251.this.blinker != null)
                            {
                                Audio60251.this.blinker.start();
                            }

                        }
                        break;

                        // Stopped resets the bar and the time, shows play, stops blinking with the
                        // label left visible, and blanks the title unless it already reads
                        // no_track.
                        case Stopped:
                        {
                            if (Audio60251.this.seekBar == null)
                            {
                                Audio60251.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (Audio60251.this.seekBar != null)
                            {
                                Audio60251.this.seekBar.setProgress(0);
                            }

                            Audio60251.this.setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (Audio60251.this.blinker != null && Audio60251.this.currentTimeView != null)
                            {
                                Audio60251.this.blinker.stop();
                                Audio60251.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio60251.this.statusText != null && !Audio60251.this.statusText.equals(getString(R.string.no_track)))
                            {
                                Audio60251.this.setTrackTitle("");
                            }

                        }
                        break;

                        default:
                        {
                        }

                    }

                    // Rows redraw after every state change, so each row's play state follows the
                    // player.
                    RecyclerView.Adapter adapter = Audio60251.this.recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                }
                else if ("com.mivorio.dev445584.app458852.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Audio60251.this.seekBar != null)
                    {
                        // A missing SEEK_POSITION reads as 0.
                        int position = dataIntent.getIntExtra("com.mivorio.dev445584.app458852.extra.SEEK_POSITION", 0);
                        Audio60251.this.seekBar.setProgress(position);
                        Audio60251.this.setCurrentTime(TimeFormatter.format(position));
                    }

                }
                else if ("com.mivorio.dev445584.app458852.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text shows no_track. Text that arrives while the player is stopped
                    // blanks the title, unless the title already reads no_track.
                    String value = dataIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.NOW_PLAYING_TEXT");
                    if (value == null || value.length() == 0)
                    {
                        value = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Audio60251.this.statusText != null && !Audio60251.this.statusText.equals(getString(R.string.no_track)))
                    {
                        value = "";
                    }

                    Audio60251.this.setTrackTitle(value);
                }
                else if ("com.mivorio.dev445584.app458852.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev445584.app458852.broadcast.ERROR".equals(action))
                {
                    // A non-null error message replaces the title.
                    String errorMessage = dataIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }

                }

            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent dataIntent)
        {
        }

    }

    /**
     * Receives the result of the local and remote track-info tasks for one item and turns it into
     * the info dialog or a failure message.
     */
    private class TrackInfoTaskListener
        implements RemoteTrackInfoTask.TrackInfoTaskListener
    {
        protected AudioItem audioItem;

        public TrackInfoTaskListener(AudioItem audioItem)
        {
            super();

            this.audioItem = audioItem;
        }

        /**
         * An asset's tags show with its artist, album and year; a remote source's stream title
         * goes under the item title. A failure shows the asset's own text, or a toast.
         */
        @Override
        public void onTrackInfoRetrieved(String icyTitle, String shoutcastStatus, boolean succeeded)
        {
            if (!succeeded)
            {
                resetTrackInfo();
                // Posted to the handler: an asset falls back to showing its own item text, and
                // anything else to a failure message.
                handler.post(audioItem.isAsset() ? new Audio60251_ShowTrackInfoTask(Audio60251.this, audioItem) : new Audio60251_TrackInfoFailure(Audio60251.this));
            }
            else if (audioItem.isAsset())
            {
                // The asset's tags come from the LocalTrackInfoTask's trackInfo; null is passed
                // when infoTask is no longer that kind of task.
                new Audio60251_TrackInfoCallback(Audio60251.this, audioItem).onTrackInfo(infoTask instanceof LocalTrackInfoTask ? ((LocalTrackInfoTask) infoTask).trackInfo : null);
            }
            else
            {
                removeDialog(3);
                resetTrackInfo();
                String lineSeparator = System.getProperty("line.separator");
                // Example: title Radio and stream title Song give Radio, a blank line, then Song;
                // an empty stream title leaves just Radio.
                trackInfoTitle = icyTitle != null && icyTitle.length() > 0 ? audioItem.title + lineSeparator + lineSeparator + icyTitle : audioItem.title;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = shoutcastStatus != null ? shoutcastStatus : "";
                trackInfoDescription = audioItem.description;
                refreshTrackInfoViews();
                // Set before the dialog is shown, because onPrepareDialog fills dialog 2 only
                // while this flag is true.
                showingTrackInfo = true;
                removeTrackInfoDialog();
                showDialog(2);
            }
        }

        @Override
        public void onGetTrackInfoCancelled()
        {
        }

    }

    /**
     * Forgets the finished lookup, so a rotation does not start it again.
     */
    void resetTrackInfo()
    {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Dialog 2's views take the trackInfo fields when it is next prepared; it opens at the top.
     */
    void refreshTrackInfoViews()
    {
        scrollY = 0;
    }

    /**
     * The next showDialog(2) builds the dialog again.
     */
    void removeTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Clears the lookup at once. Then, on the handler, it closes the progress dialog and fills the
     * info fields before showing dialog 2. Artist, album and year are blanked, so only the title,
     * the stream status and the description appear.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackDetails trackDetails)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        // Reference comparison with TrackDetails.empty(); null or that exact
                        // object shows only the item title.
                        if (trackDetails == null || trackDetails == TrackDetails.empty())
                        {
                            trackInfoTitle       = audioItem.title;
                            trackInfoShoutcast   = "";
                        }
                        else
                        {
                            String lineSeparator = System.getProperty("line.separator");

                            if (trackDetails.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = (audioItem.title + lineSeparator + lineSeparator + trackDetails.getSongTitle());
                            }
                            else
                            {
                                trackInfoTitle = (audioItem.title);
                            }

                            // Five lines: online or offline (streamStatus 0 means offline),
                            // current and unique listeners, peak listeners, maximum listeners and
                            // bitrate.
                            trackInfoShoutcast = ((trackDetails.streamStatus == 0
                                                       ? getString(R.string.metadata_status_offline)
                                                       : getString(R.string.metadata_status_online)) + lineSeparator +

                                                  getString(R.string.metadata_current_listeners, trackDetails.currentListeners, trackDetails.uniqueListeners) + lineSeparator +

                                                  getString(R.string.metadata_peak_listeners, trackDetails.peakListeners) + lineSeparator +

                                                  getString(R.string.metadata_max_listeners, trackDetails.maxListeners) + lineSeparator +

                                                  getString(R.string.metadata_bitrate, trackDetails.bitrate)
                                                 );
                        }

                        trackInfoArtist      = "";
                        trackInfoAlbum       = "";
                        trackInfoYear        = "";
                        trackInfoDescription = audioItem.description;
                        scrollY              = 0;

                        // Must be true before showDialog(2), since onPrepareDialog fills the views
                        // only then.
                        showingTrackInfo     = true;
                        showDialog(2);
                        isNewHtml(audioItem.uri);
                    }
                }
            );
        }

    }

    /**
     * Background pass over the playlist that brings the cache entries in line with the disk and
     * the player, then redraws the rows if anything changed. activity must be set before execute,
     * since doInBackground reads it without a check.
     */
    final class CacheStatusTask
        extends AsyncTask
    {
        Audio60251 activity;

        @Override
        protected final void onCancelled()
        {
            // Nothing to cleanup
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean madeChanges = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Only when isCacheUsable() is true may a download whose file still exists be kept.
                boolean save3GDownloads = NetworkState.isCacheUsable();
                // When true, entries still QUEUED are started as downloads, for downloadable
                // non-live tracks only.
                boolean disableDownloads = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player is on another list, the comparison uses AudioItem.empty(),
                    // and current being false keeps the play marks below from being set.
                    AudioItem playingItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.getTrackCount();
                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean playing = item.isSameTrack(playingItem);

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A downloaded entry is kept only if caching is allowed and its
                                // file is on disk. Otherwise it is reset and the row must be
                                // redrawn.
                                if (cacheItem.cached)
                                {
                                    boolean keep = (save3GDownloads && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists());

                                    if (!keep)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        madeChanges = true;
                                    }

                                }

                                CacheItem.Status status = cacheItem.status;

                                if (disableDownloads && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }

                                }
                                else
                                {
                                    // PLAYING and STREAMING marks are reset to STOPPED on every
                                    // row except the player's current track on this list.
                                    if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    {
                                        if (!current || !playing)
                                        {
                                            activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                            madeChanges = true;
                                        }

                                    }

                                }

                            }

                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped player leaves
                            // the mark as it is.
                            if (current && playing)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }

                                    madeChanges = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    madeChanges = true;
                                }

                            }

                        }

                    }

                }
                else
                {
                    // Without a bound player only the downloaded-file check applies; playback
                    // marks are left untouched.
                    int itemCount = activity.playlist.getTrackCount();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached)
                                {
                                    boolean keep = (save3GDownloads && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists());

                                    if (!keep)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        madeChanges = true;
                                    }

                                }

                            }

                        }

                    }

                }

            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }

                madeChanges = false;
            }

            // This Boolean becomes onPostExecute's argument.
            return Boolean.valueOf(madeChanges);
        }

        /**
         * Rows redraw only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }

        }

    }

}
