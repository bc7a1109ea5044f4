/*
 * Runs the audio player screen: it lists a playlist's tracks in a RecyclerView, drives playback
 * through a bound AudioService and mirrors that service's state from the broadcasts it sends.
 * Playlists come from resource arrays, either built directly or loaded, expanded and saved by
 * Audio73861_PlaylistManager, which hands them over through a static shared playlist plus result
 * broadcasts. A long press on a track offers ringtone, notification and alarm sounds (behind the
 * write-settings and storage permissions), sharing, a track-info dialog and cache actions. Shuffle
 * and repeat modes persist in shared preferences and are pushed into both the local playlist and
 * the service's one. onStart binds the service and registers the receivers; onStop saves the
 * playlist, unbinds and unregisters them.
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

public class Audio73861 extends MivorioActivity
        implements
            View.OnClickListener,
            AudioListAdapter.TrackSelectionListener,
            AudioListAdapter.TrackContextMenuListener
{
    /**
     * Builds the share text for one item as title, then artist, album and year in parentheses
     * joined by ", ", then a shareable URL after a space; for example title "Song", no artist,
     * album "LP", year "1999" gives "Song (LP, 1999)". With no title, only the URI is used. A null
     * item leaves the inner text empty, but it is still passed through the listening_to format
     * string.
     */
    private String nowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result += title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Each of the three branches below begins with the first field present, so a comma
                // never leads the bracketed part; with only a year it is "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // The URL is added only in the titled branch; the untitled branch below already
                // uses the URI as the whole text.
                if (item.hasShareableUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result += uri;
                }
            }
        }
        // The assembled text is the format argument of the listening_to resource string, so the
        // caller always gets the wrapped form.
        return getString(R.string.listening_to, result);
    }

    private static boolean sFirstRun = true;

    /**
     * Holds -1 until onCreate fills it from ThemeResolver.getThemeColor; it is later passed to
     * ThemeResolver.getAppName to build the fallback share text.
     */
    int listeningUserAgentId = -1;

    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It
     * survives the permission round trip so the result callbacks know what to set.
     */
    private int pendingPermissionType = -1;

    /**
     * Track index that goes with pendingPermissionType; -1 means none. onRequestPermissionsResult
     * and onActivityResult read it back and then reset both to -1.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Sets a track as a system sound once external storage writing is allowed. When already
     * granted it calls setAsSound at once and clears the pending pair; otherwise it stores the
     * pair and asks for the permission, using the type (1, 2 or 3) as the request code so
     * onRequestPermissionsResult can map the grant back to the same RingtoneManager type.
     */
    private void saveWithPermission(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionTrack = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user sees an explanation
            // first and the system request only happens after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType still equals type here, so the request
                                    // code matches the case in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio73861.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel or any other button drops the pending request, so a
                                    // later permission result cannot act on a stale track.
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // No rationale needed: request directly; the grant arrives in
                // onRequestPermissionsResult with this type as the code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: map the type to its RingtoneManager constant and act now;
            // any other type value does nothing.
            switch (type) {
            case 1:
                setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(item, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Nothing is pending after a direct call, so the pair returns to -1.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Set when the player connection arrives and used by almost every playback action; null before
     * binding and after onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAt do not bind twice and onStop still unbinds a bind that has not yet connected.
     */
    private boolean serviceBindRequested = false;
    /**
     * Called once the player service is bound; it syncs the seek bar, blink state, playlist and
     * mode indicators with whatever the service is already doing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceReference, so the activity
            // can call it directly instead of only sending intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service means the time readout should start blinking right away, matching
            // what the Paused broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists: an empty service receives ours; a service holding the
            // same playlist keeps its instance, which this activity and the adapter then adopt so
            // both share one current index and state. A service playing a different playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist player = audioService.getPlaylist();
                if (player == null || player.getTrackCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                } else {
                    if (playlist.isSamePlaylist(player)) {
                        playlist = player;
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(player);
                        }
                    }
                }
                // A reload request is served only once the service exists, by starting the first
                // track, then cleared so it does not repeat.
                if (reloadOnResume) {
                    playTrackAt(0);
                    reloadOnResume = false;
                }
            }

            // The indicators read the saved preferences, not the service, so they show what the
            // user last chose.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service connection queues a load of the named cache data file as soon as
            // it is available.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueLoad("Audio73861_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Losing the cache service also drops playlistTextView.
            playlistTextView = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Toggles the current time view while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current-time view and then flips blinkVisible; with
            // blinkVisible starting false, the first tick hides the text.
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

    /**
     * Mirrors playback broadcasts into the controls; every broadcast is ignored unless the service
     * is playing this activity's playlist, so another screen's playback never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                String statusMsg = null;
                if ("com.mivorio.dev445584.app458852.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev445584.app458852.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev445584.app458852.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a valid PlaybackState name; Enum.valueOf throws on
                    // an unknown or null name.
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // Paused shows the play button and blinks the time readout.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Playing rereads duration and position through updateSeekBar, then stops the
                    // blink and leaves the time visible.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing means a new track is loading: the title comes from the service and
                    // the progress is reset to 0:00 before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless it already reads the no_track text.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws the rows so the list reflects the new state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev445584.app458852.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The progress is set straight from the SEEK_POSITION extra, the same
                        // units as the seek bar's max from getDuration, and formatted with
                        // TimeFormatter for the readout.
                        int pos = intent.getIntExtra("com.mivorio.dev445584.app458852.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev445584.app458852.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    statusMsg = intent.getStringExtra("com.mivorio.dev445584.app458852.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track; a real one is blanked when the
                    // service is stopped and the title already shows something other than
                    // no_track, matching the Stopped case above.
                    if (statusMsg == null || statusMsg.length() == 0) {
                        statusMsg = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(
                                        getString(R.string.no_track))) {
                                    statusMsg = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(statusMsg);
                } else if (!"com.mivorio.dev445584.app458852.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev445584.app458852.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast shows its message in the title line; without an
                    // ERROR_MESSAGE extra the title is kept.
                    statusMsg = intent.getStringExtra("com.mivorio.dev445584.app458852.extra.ERROR_MESSAGE");
                    if (statusMsg != null) {
                        setTrackTitle(statusMsg);
                    }
                }
            }
        }
    }
    /**
     * Created and registered in onStart, unregistered and set to null in onStop; null therefore
     * means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev445584.app458852.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev445584.app458852.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the results of requests sent to Audio73861_PlaylistManager: a loaded or expanded
     * playlist replaces the current one, a missing saved playlist triggers an expansion, and an
     * expansion error ends the loading indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be worked out before playlist is replaced, since it compares the service's
                // list with the old one; a service with no list counts as playing ours.
                boolean playlistWasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The saved shuffle and repeat modes override those stored in the loaded playlist,
                // so the user's choice survives a reload.
                Playlist.RepeatMode origRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode origShuffleMode = loadShuffleMode();
                // The manager passes the playlist through a static shared field rather than in the
                // intent; null leaves everything unchanged.
                Playlist newPlaylist = Audio73861_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    // mergeIntoService carries the service's current track over to the new list
                    // before the list is shown.
                    mergeIntoService(playlist);
                    refreshTrackList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writing the freshly loaded list back keeps the saved file in step with the
                    // modes applied above.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the time readout blinks as it does
                    // after binding.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }
            } else if ("com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist: build one from the resource arrays through the manager; its
                // EXPANDED broadcast comes back here.
                expandPlaylist();
            } else if ("com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, minus the save, because expandPlaylist asks the manager
                // to save after expanding.
                boolean playlistWasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode origRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode origShuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio73861_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    mergeIntoService(playlist);
                    refreshTrackList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The loading indicator is hidden even when no playlist was returned.
                hideLoadingIndicator();
            } else if (!"com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING needs action
                // here, because only expansion shows the loading indicator.
                String status = intent.getStringExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                    case ERROR_EXPANDING:
                        hideLoadingIndicator();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    int toolbarSwatchColor;

    /**
     * Applies the colour taken from the toolbar: -1 means no swatch, so the controls bar keeps its
     * own background, while the text and icon colours are applied in every case.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Cleared when the cache service disconnects.
     */
    CacheBinding playlistTextView;
    /**
     * Mirrors the text last put in the title view, so broadcast handling can compare it with
     * no_track and onSaveInstanceState can restore it.
     */
    String statusText;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackListLayoutManager;
    private Playlist playlist;
    /**
     * Scroll offset of dialog 2's text, read in onSaveInstanceState and restored in
     * onPrepareDialog; reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields are the content of dialog 2: they are filled before showDialog(2), read
     * in onPrepareDialog and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is in flight, and it is saved
     * as a parcelable so a recreated activity resumes the lookup.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * The last stream URI whose lookup failed; isNewStatusHtml skips live lookups for it. It is
     * volatile because task callbacks may touch it off the UI thread.
     */
    volatile String lastBadHtml;
    private CacheUpdateTask cacheUpdateTask;
    private boolean retainingInstance;

    private Toast toast = null;

    /**
     * True while dialog 2 is open; OK and cancel clear it, and onCreate uses it to decide how old
     * a saved playlist may be.
     */
    boolean showingTrackInfo;
    private boolean reloadOnResume;

    private boolean playlistExpandable;

    /**
     * The refresh item, when present, hosts the loading spinner; progressIndicatorPending records
     * a spinner asked for before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressIndicatorPending;

    private static MivorioActivity.ActivityHelper sParentChecker
            = new MivorioActivity.ActivityHelper();

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private boolean blinkVisible = false;

    /**
     * Views are found lazily and cached; onStop clears some of them so the next use looks them up
     * again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These flags gate both the context-menu entries and the matching actions in
     * onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Defaults used until applyThemeColors runs; primary tints active controls, accent tints the
     * shuffle and repeat icons when they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    @SuppressWarnings("ResourceAsColor")
    private void applyThemeColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbTheme));
            }
        } else {
            primaryColor = titleTextColor;
        }

        accentColor = primaryColor;
        int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, tbTheme),
                    primaryColor);
        }

        // Transport buttons, title and times take the primary colour; the mode indicators take the
        // accent until their update methods tint them for their mode.
        ImageView ibtn = (ImageView)findViewById(R.id.play);
        if (ibtn != null) {
            ibtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ibtn = (ImageView)findViewById(R.id.pause);
        if (ibtn != null) {
            ibtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        ibtn = (ImageView)findViewById(R.id.prev);
        if (ibtn != null) {
            ibtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ibtn = (ImageView)findViewById(R.id.next);
        if (ibtn != null) {
            ibtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ibtn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (ibtn != null) {
            ibtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ibtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (ibtn != null) {
            ibtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so it is still saved
     * and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Like the other two setters, it finds the view only on first use and after onStop clears the
     * cached field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Reassigned by every updateSeekBar call; the handler, created with the activity, is used to
     * run dialog work from task callbacks on the UI thread.
     */
    private SeekBar seekBar;
    private final Handler handler = new Handler();

    /**
     * True only when this activity's playlist is the one loaded in the bound service; many
     * controls act on the service only in that case.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From Android 6.0 changing system sounds needs the write-settings grant; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE hides the
     * ringtone option.
     */
    private boolean hasCellularService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 3:
            {
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(
                    getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog stops the task and removes the
                            // dialog, so the next showDialog(3) builds a fresh one and starts a
                            // new lookup.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    }
            );
            }
            break;
        case 2:
            // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
            // position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both closing paths clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    View trackInfoView;
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream status and description sections all follow this
                // pattern: visible with text when the field has content, GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                android.widget.TextView descriptionTextView =
                        (android.widget.TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling now would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams are looked up only when their URI is not the last one that failed;
                // a known failure goes straight to the dialog with empty details.
                if (item.type.isLiveStream()) {
                    if (isNewStatusHtml(item.uri)) {
                        pendingInfoItem = item;
                        TrackLookup lookup = new TrackLookup(new TrackInfoLookupListener(this, item));
                        infoTask = lookup;
                        lookup.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackDetails.empty());
                    }
                } else {
                    // Non-stream items share one listener; assets are read locally through an
                    // asset descriptor, anything else is fetched remotely by URI.
                    pendingInfoItem = item;
                    RemoteTrackInfoTaskListener listener =
                            new RemoteTrackInfoTaskListener(item);
                    if (item.isAsset()) {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                        infoTask = localTask;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when it is set, so
                            // folder "audio" with URI "a.mp3" opens "audio/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(item, null);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing to look up, which can happen after recreation, the progress dialog
                // is removed; the removal is posted so it runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Forgets the finished lookup, so a rotation does not start it again.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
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
        removeDialog(2);
    }

    /**
     * True for any non-null URI other than the last failed one; a null URI is never looked up.
     */
    private boolean isNewStatusHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }
    /**
     * Shows stream details in dialog 2. The lookup state is cleared right away on the calling
     * thread, and the view work is posted to the UI thread. Null details or the
     * TrackDetails.empty() instance, compared by reference, mean there is only the item's own
     * title and description to show.
     */
    void showTrackInfo(final AudioItem item, final TrackDetails details) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            // Two separators put the current song below a blank line, e.g. "Radio
                            // X", blank line, "Tune".
                            String crlf = System.getProperty("line.separator");
                            if (details != null && details != TrackDetails.empty()) {
                                if (details.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + crlf + crlf +
                                            details.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                StringBuilder sb = new StringBuilder();
                                // A non-zero streamStatus reads as online; the listener counts and
                                // bitrate follow on separate lines.
                                sb.append(details.streamStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline));
                                sb.append(crlf);
                                sb.append(getString(R.string.metadata_current_listeners,
                                            details.currentListeners, details.uniqueListeners));
                                sb.append(crlf);
                                sb.append(getString(R.string.metadata_peak_listeners,
                                        details.peakListeners));
                                sb.append(crlf);
                                sb.append(getString(R.string.metadata_max_listeners,
                                        details.maxListeners));
                                sb.append(crlf);
                                sb.append(getString(R.string.metadata_bitrate,
                                        details.bitrate));
                                trackInfoShoutcast = sb.toString();
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Streams have no tag fields, so artist, album and year are blanked
                            // and their sections hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewStatusHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Receives the result of either info task for a non-stream item; the item is captured at
     * construction because pendingInfoItem is cleared before the callback runs.
     */
    private class RemoteTrackInfoTaskListener implements RemoteTrackInfoTask.TrackInfoTaskListener {
        AudioItem item;

        public RemoteTrackInfoTaskListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoRetrieved(final String icyTitle,
                                         final String shoutcastStatus,
                                         final boolean succeeded) {
            // The tags must be taken before infoTask is cleared; only LocalTrackInfoTask carries a
            // trackInfo object.
            TrackInfo tags = infoTask instanceof LocalTrackInfoTask ? ((LocalTrackInfoTask) infoTask).trackInfo : null;
            infoTask = null;
            pendingInfoItem = null;
            // A failure shows an asset's own text, or a toast; an asset's tags show with its
            // artist, album and year.
            if (!succeeded) {
                handler.post(item.isAsset() ? new ShowTrackInfoRunnable(Audio73861.this, item) : new TrackInfoErrorRunnable(Audio73861.this));
                return;
            }
            if (item.isAsset()) {
                new TrackInfoLoadedListener(Audio73861.this, item).onTrackInfo(tags);
                return;
            }
            ((handler != null) ?
                    handler : new Handler()
            ).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Dialog 3 must go before dialog 2 opens so the progress dialog does
                            // not stay on top.
                            removeDialog(3);

                            // A null icyTitle leaves trackInfoTitle and trackInfoShoutcast as they
                            // were; the check below fills the title from the item only when it is
                            // empty.
                            if (icyTitle != null) {
                                trackInfoTitle = icyTitle;
                                if (shoutcastStatus != null) {
                                    trackInfoShoutcast = shoutcastStatus;
                                } else {
                                    trackInfoShoutcast = null;
                                }
                            }
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                trackInfoTitle = item.title;
                            }

                            showingTrackInfo = true;
                            showDialog(2);

                            if (!succeeded) {
                                lastBadHtml = trackInfoTitle;
                            }
                        }
                    }
            );

        }

        @Override
        public void onGetTrackInfoCancelled() {
        }
    }

    /**
     * Share is pinned to the toolbar with its icon when showShareAction is set and removed
     * otherwise. The refresh item is kept only for expandable playlists, and a spinner requested
     * before the menu existed is shown now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
            if (progressIndicatorPending) {
                showLoadingIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode mode;

        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                mode = loadShuffleMode();
                MenuItem mi2 = sm.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                MenuItem mi2;
                switch (loadRepeatMode()) {
                case OFF:
                    mi2 = sm.findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    mi2 = sm.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    mi2 = sm.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    mi2 = sm.findItem(R.id.repeat_mode_off);
                    break;
                }
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the age limit in
     * milliseconds; callers use 86400000 (24 x 60 x 60 x 1000, one day) or 0. The result comes
     * back through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.action.LOAD", null, Audio73861.this, Audio73861_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME",
                "Audio73861_playlist.json");
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands a new playlist to the service without losing its place. If the service holds a
     * different playlist it returns untouched. If it holds another instance of the same playlist,
     * the current track is carried over: its index is reused when it still matches the playing
     * item, otherwise the item is searched for by identity, then by URI. Example: the service
     * plays URI U at index 4 and the new list has U at 6, so the new index is 6.
     */
    private void mergeIntoService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentService = audioService.getPlaylist();
            if (currentService != null) {
                Playlist.ensureInitialized();
                // The comparison is with the old playlist field; when the service already holds
                // that instance the index transfer is skipped.
                if (!currentService.isSameInstance((Object)playlist)) {
                    if (!currentService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int origPos = currentService.getCurrentIndex();
                    if (origPos == -1 || !AudioItem.areSameTrack(
                            currentService.getItem(origPos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            origPos = newPlaylist.indexOfItem(item);
                            if (origPos == -1) {
                                origPos = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            origPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(origPos)) {
                        newPlaylist.setCurrentIndex(origPos);
                    }
                }
                // The service's playback state is copied in every case where it had a playlist, so
                // the new list reports the same state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Clicked in the list view - play the track
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasCellularService()) {
                menu.add(1, position,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
            case 1:
                if (showRingtoneMenu) {
                    // On Android 6.0 and later, changing system sounds first needs the
                    // write-settings grant; without it the user is sent to settings and the flow
                    // resumes in onActivityResult with code 50.
                    if (canWriteSettings()) {
                        saveWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            // The share text is the item's formatted description, or the app name
                            // inside listening_to when that text is empty.
                            String info = nowPlayingText(trackItem);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to,
                                        ThemeResolver.getAppName(Audio73861.this, listeningUserAgentId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, info);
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
                break;

            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Storing the item before showDialog(3) is what makes onPrepareDialog
                        // start the lookup.
                        pendingInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            // Group 11 downloads with autoplay and group 12 without; live streams and items that
            // are not downloadable are skipped. With no bound cache service the request goes out
            // as a DOWNLOAD intent instead.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev445584.app458852.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev445584.app458852.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev445584.app458852.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev445584.app458852.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(id);
                break;
            case 15:
                playTrackAt(id);
                break;
            case 16:
                // Pause and stop act only on the track the service is currently playing from this
                // list.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart: for the current track the service seeks to 0 and the cached position is
            // reset; for another track only the cached position is reset, which needs the cache
            // service. The rows are redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reloadService;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(id), 0);
                        }
                        reloadService = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(id), 0);
                        reloadService = true;
                    } else {
                        reloadService = false;
                    }
                    if (reloadService) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy directly or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev445584.app458852.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Starts a rebuild from the resource arrays: a shell playlist with the same id as onCreate
     * uses and the saved modes is published as the shared playlist, then the manager fills it from
     * the arrays and saves the result. The spinner runs until the EXPANDED or expansion ERROR
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio73861_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73861/playlist_458852_445584_73861";
        expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio73861_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73861_track_files);
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73861_track_titles);
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73861_track_descriptions);
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73861_track_types);

        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME",
                "Audio73861_playlist.json");
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showLoadingIndicator();
    }

    /**
     * Before the menu exists the spinner cannot attach, so the request is remembered and
     * onCreateOptionsMenu shows it later.
     */
    private void showLoadingIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressIndicatorPending = false;
        } else {
            progressIndicatorPending = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item, so a deferred spinner never
     * appears after the work ends.
     */
    private void hideLoadingIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressIndicatorPending = false;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        String typeName = "";
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Sends a track to SetRingtoneService with its item, the playlist folder and the sound type.
     * Each failed check shows its own toast: external storage not mounted, no playlist, index out
     * of range, a live stream, or a ringtone on a device without phone service.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (soundType != RingtoneManager.TYPE_RINGTONE ||
                            hasCellularService()) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev445584.app458852.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.mivorio.dev445584.app458852.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev445584.app458852.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending type and track, then asks for confirmation; OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * Any other outcome clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev445584.app458852"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * The same listener serves both buttons and tells them apart by the button constant; the
     * cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(
            String promptText,
            DialogInterface.OnClickListener onYesNo,
            DialogInterface.OnCancelListener onCancel
    ) {
        new AlertDialog.Builder(this)
            .setMessage(promptText)
            .setPositiveButton(android.R.string.ok, onYesNo)
            .setNegativeButton(android.R.string.cancel, onYesNo)
            .setOnCancelListener(onCancel)
            .create()
            .show();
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
    protected boolean isParentReachable() {
        return sParentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio73861_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All transport and mode buttons go to onClick, which dispatches on the view id.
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
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        trackList.setHasFixedSize(true);
        trackListLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackListLayoutManager);

        if (listeningUserAgentId == -1) {
            listeningUserAgentId = ThemeResolver.getThemeColor(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // Either a lookup in flight or an open dialog counts, and both make the playlist load
            // accept only a current file.
            gettingTrackInfo = (pendingInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner wanted before rotation is shown again once the menu exists.
            progressIndicatorPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        reloadOnResume = false;

        // While the manager is still loading or expanding, no new request is sent; the pending
        // broadcast delivers the playlist. The expandable flag is computed only on a fresh start,
        // since a restored one came from the bundle.
        if (Audio73861_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73861_track_types,
                        R.array.Audio73861_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio73861_PlaylistManager.isExpanding(this)) {
                showLoadingIndicator();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73861_track_types,
                    R.array.Audio73861_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day normally and 0 while track info is being restored.
                loadPlaylist(
                        (!showingTrackInfo && !gettingTrackInfo) ?
                            86400000L : 0L
                    );
            } else {
                    // A playlist that cannot be expanded is built in place from the resource
                    // arrays, with no manager round trip.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.id = "Audio73861/playlist_458852_445584_73861";
                    Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                        R.array.Audio73861_track_files,
                                        R.array.Audio73861_track_titles,
                                        R.array.Audio73861_track_descriptions,
                                        R.array.Audio73861_track_types);
                    tracks.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                    tracks.shuffleMode = loadShuffleMode();
                    tracks.repeatMode = loadRepeatMode();
                    tracks.activityClassName = this.getClass().getName();
                    playlist = tracks.build();
                    refreshTrackList();
                }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.setupContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme defaults are applied now; onToolbarSwatchReady can override them later.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Track index 0 is used when there is no playlist.
                    intent.putExtra("com.mivorio.dev445584.app458852.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev445584.app458852.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without service playback only the highlighted track moves, and the rows are
                    // redrawn to show it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    saveWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the shuffle mode on the local list and on the service's list and saves it. The
     * service's list is reshuffled only when hasSameOrder reports it differs from the local one.
     * The mode is saved by enum name with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist scope = audioService != null ? audioService.getPlaylist() : null;
        if (scope != null) {
            scope.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !scope.hasSameOrder(playlist))) {
                scope.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(TITLE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads the shuffle mode saved by name, defaulting to SEQUENTIAL; an unknown stored name makes
     * valueOf throw. The playlist and service are consulted only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(TITLE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()
                ));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shuffle on keeps the current icon tinted with the primary colour; off or any other mode
     * resets the icon and tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ibtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ibtn != null) {
            switch (mode) {
            case SEQUENTIAL:
                ibtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ibtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                ibtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                ibtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ibtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The repeat mode goes to the service, to the local playlist and to the preferences, in that
     * order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(TITLE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon, told
     * apart by accent versus primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Same lookup rules as loadShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(TITLE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()
                ));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Name of the shared preferences file holding the shuffle and repeat modes; the list position
     * keys below live in the activity's own getPreferences file.
     */
    private static final String TITLE = "com.mivorio.dev445584.app458852.AudioActivity";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index.
     */
    private void savePlaylistPosition() {
        if (trackListLayoutManager != null) {
            int pos = trackListLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, pos);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The pause button shows only when the caller reports playing and the service is playing this
     * playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playingPlaylist) {
        playingPlaylist = (playingPlaylist && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the list view.
     */
    private void refreshTrackList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the saved row. A pending reload starts track 0 when the service is stopped, or paused on
        // another list.
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio73861);
                trackList.setAdapter(adapter);
            } else {
                @SuppressWarnings("unchecked")
                AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (trackListLayoutManager != null) {
                    trackListLayoutManager.scrollToPosition(listIndex);
                }
            }

            if (reloadOnResume && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                reloadOnResume = false;
            }
        }
    }

    /**
     * The manager reads the playlist from the static shared field, so it is published before the
     * SAVE intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.action.SAVE", null, Audio73861.this, Audio73861_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME",
                "Audio73861_playlist.json");
        Audio73861_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean result = false;
        int id = mi.getItemId();
        switch (id) {
        case R.id.share:
            {
            String msg = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.hasShareableUrl()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                msg = nowPlayingText(item);
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, ThemeResolver.getAppName(Audio73861.this, listeningUserAgentId));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
            result = true;
            }
            break;
        case R.id.stop:
            {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
            }
            break;
        case R.id.refresh:
            {
            savePlaylistPosition();
            expandPlaylist();
            result = true;
            }
            break;
        case R.id.shuffle_mode_on:
            // The shuffle items leave result false, so the superclass also receives them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // The repeat items act only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(mi);
        }
        return result;
    }

    /**
     * One Toast is reused, so quick toggles replace the shown text instead of queueing messages.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Plays a track: the playlist index is set first, then the item is taken from the adapter;
     * without an adapter item or a service nothing plays. The service receives the playlist and a
     * play intent with the index; clearing trackTitleView makes updateSeekBar refresh the title,
     * and an unbound service is bound with the same intent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        @SuppressWarnings("unchecked")
        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(trackIndex)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev445584.app458852.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop drops the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is usable only while the service plays this list; otherwise it is disabled.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is the track duration, so progress and position share units.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition or getDuration means unknown and shows 0:00.
                    if(position != -1){
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalLength = audioService.getDuration();
                    if(totalLength != -1) {
                        setTotalTimeText(TimeFormatter.format(totalLength));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Progress polling starts only while actually playing; progressUpdater
                    // reschedules itself each second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Buttons follow the service's real playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the position once a second while the service plays; once it stops playing the runnable
     * does not repost, so polling ends until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {
            if (audioService != null) {
                if(seekBar != null){
                    int position = audioService.getCurrentPosition();
                    if(position != -1){
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.resume();
            PlaylistStatus status = Audio73861_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; player type 0 matches the
            // play intents sent from onClick.
            Intent service = new Intent("com.mivorio.dev445584.app458852.audio.action.START", null, this,
                    AudioService.class);
            service.putExtra("com.mivorio.dev445584.app458852.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // TRACK_CHANGED is registered too, though only the other actions change the views.
            IntentFilter matcher = new IntentFilter("com.mivorio.dev445584.app458852.broadcast.STATE_CHANGED");
            matcher.addAction("com.mivorio.dev445584.app458852.broadcast.NOW_PLAYING_TEXT_CHANGED");
            matcher.addAction("com.mivorio.dev445584.app458852.broadcast.POSITION_CHANGED");
            matcher.addAction("com.mivorio.dev445584.app458852.broadcast.TRACK_CHANGED");
            matcher.addAction("com.mivorio.dev445584.app458852.broadcast.ERROR");
            matcher.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, matcher);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter matcher = new IntentFilter("com.mivorio.dev445584.app458852.SetRingtoneService.RINGTONE_SET");
            matcher.addAction("com.mivorio.dev445584.app458852.SetRingtoneService.ERROR");
            matcher.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, matcher);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter matcher = new IntentFilter(
                    "com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            matcher.addAction("com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            matcher.addAction("com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            matcher.addAction("com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            matcher.addAction("com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.ERROR");
            matcher.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, matcher);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio73861_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideLoadingIndicator();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressIndicatorPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * True only when the cache service is bound and a file exists at its path for a non-empty URI.
     */
    private static boolean cacheFileExists(Audio73861 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles cache records with files on disk and with playback. activity must be set before
     * execute; the loop runs on a background thread and stops early when cancelled. It returns
     * whether any record changed so the rows can be redrawn.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio73861 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean cacheUpdated;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are read once for the whole pass.
                boolean cacheUsable = NetworkState.isCacheUsable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean listIsPlaying = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist()
                    );
                    // When another list is playing, the empty item matches no track, so no row is
                    // treated as playing.
                    AudioItem playingItem = listIsPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.getTrackCount();
                    cacheUpdated = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheInfo = activity.audioCacheService.getItem(uri);
                                // A record marked cached loses that mark when the cache is
                                // unusable or its file is gone.
                                if (cacheInfo.cached && !(cacheUsable && cacheFileExists(activity, uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    cacheUpdated = true;
                                }
                                CacheItem.Status cacheStatus = cacheInfo.status;
                                // Queued downloads start only when downloading is allowed, and
                                // never for live or non-downloadable items.
                                if (downloadAllowed && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(
                                                item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING
                                        || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!listIsPlaying || !itemIsPlaying)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (listIsPlaying && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the cached flags are reconciled.
                    int count = activity.playlist.getTrackCount();
                    cacheUpdated = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(cacheUsable && cacheFileExists(activity, uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                cacheUpdated = false;
            }
            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows are redrawn only when a record changed and the task was not cancelled.
            Boolean wasUpdated = (Boolean) (result);
            if (!isCancelled() && wasUpdated && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
