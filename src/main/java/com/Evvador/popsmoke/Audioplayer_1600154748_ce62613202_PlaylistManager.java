/*
 * Runs playlist load, expand and save requests one at a time on a background worker, tracks
 * progress as a PlaylistStatus kept both in memory and in shared preferences, and announces each
 * outcome through local broadcasts. A LOAD reads a file through a PlaylistLoader and checks its
 * age. An EXPAND builds a new playlist from the current one plus string-array resources, and may
 * then save it. A SAVE writes the current playlist to a file. Successful loads and expansions
 * replace the static current playlist, which other code reads through the static accessors, while
 * the static status queries read the persisted status and so need only a context.
 */
package com.Evvador.popsmoke;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audioplayer_1600154748_ce62613202_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and read by the static accessors; replaced after a successful load
     * or expansion or through setCurrentPlaylist, and null until one of these happens.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus also persists each value so other components can read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL start command; the worker checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * The most recent loader and expander, kept so that a CANCEL or onDestroy on the main thread
     * can mark the work in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1600154748_ce62613202_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audioplayer_1600154748_ce62613202_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.action.LOAD", null, context, Audioplayer_1600154748_ce62613202_PlaylistManager.class);
        intent.putExtra("com.Evvador.popsmoke.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the age check in loadPlaylist, so any file that loads
        // without error is accepted.
        intent.putExtra("com.Evvador.popsmoke.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise returns null
     * and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING). If the loader is
     * cancelled mid-load, no status is set here and the caller reports the cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader per call is stored in the field so a CANCEL arriving during the load can
        // reach it.
        this.loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before load, so time spent loading does not count toward the age.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled()) {
                if (this.loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // Age is now minus the loader's timestamp. For example, with maxAgeMillis =
                    // 86,400,000 (one day) and a save two hours ago, age is 7,200,000, so the
                    // result is FRESH. A timestamp in the future gives a negative age, which
                    // is STALE unless maxAgeMillis <= 0.
                    long age = currentTimeMillis - this.loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = new Playlist(this.loader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
            // apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus, with UNKNOWN when none has been written. The
     * stored string must exactly match a PlaylistStatus constant name, since valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Action and broadcast names start with this prefix. Extra keys use
     * "com.Evvador.popsmoke.PlaylistManager.extra." and do not.
     */
    public static String getPackagePrefix() {
        return "com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an ERROR
     * broadcast carrying that status. On success the status goes SAVING then SAVED before
     * PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field matters to onDestroy, which leaves the loader
            // alone while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Callers must set the status before calling broadcastError, which copies the current status
     * into the broadcast.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Evvador.popsmoke.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                edit.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status; the file name and playlist id are added
     * only when not null, so receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Evvador.popsmoke.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.Evvador.popsmoke.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.Evvador.popsmoke.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they report the state of the last request without
     * needing a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Ready before any intent is handled, since onCreate runs before the first start command.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress can finish; only pending
        // or running work is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.Evvador.popsmoke.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is one day; createLoadIntent always sends 0,
                // which disables the check.
                long maxAgeMillis = intent.getLongExtra("com.Evvador.popsmoke.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1));
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation wins over any result: a flag set by CANCEL, or a cancelled loader
                // or expander, gives CANCELLED_LOADING even when a playlist was returned.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The new playlist is current before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist see it.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.Evvador.popsmoke.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.Evvador.popsmoke.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS holds the reason set by loadPlaylist, such as STALE or NOT_FOUND.
                    notLoadedIntent.putExtra("com.Evvador.popsmoke.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.Evvador.popsmoke.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion starts from whatever playlist is current, so a LOAD must have
                // succeeded first or setCurrentPlaylist must have been called.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four ids must name string-array resources; the default 0 is not a valid
                // resource id, so getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.Evvador.popsmoke.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.Evvador.popsmoke.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.Evvador.popsmoke.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.Evvador.popsmoke.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String targetFileName = intent.getStringExtra("com.Evvador.popsmoke.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a target name other than empty; a null name passes
                // this test, but savePlaylist then fails with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(targetFileName) && intent.getBooleanExtra("com.Evvador.popsmoke.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // carry the source playlist's properties over to the expanded one
                        this.expander.version = sourcePlaylist.version;
                        this.expander.description = sourcePlaylist.description;
                        this.expander.title = sourcePlaylist.title;
                        this.expander.language = sourcePlaylist.language;
                        expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A CANCEL that arrives during addTracks is seen here through the expander and
                // overrides a built playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the expanded playlist, which becomes currentPlaylist below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.Evvador.popsmoke.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    // The save runs after the EXPANDED broadcast, so receivers see
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an ERROR broadcast with
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, targetFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                }
            } else if ("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is persisted before the call; savePlaylist sets it again on success, or
                // replaces it with ERROR_SAVING when there is no current playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.Evvador.popsmoke.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            }
            // CANCEL is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Start commands arrive on the main thread before the intent is queued, so CANCEL
            // takes effect while onHandleIntent is still busy with earlier work instead of waiting
            // its turn behind it.
            if ("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
