/*
 * Drives the playlist manager IntentService with SAVE, LOAD, EXPAND and CANCEL intents and checks
 * each outcome three ways: the newest local broadcast, the status returned by readStatus, and the
 * shared current playlist, which is also expected as AudioService.playlist. Each test starts with
 * no current playlist and a receiver that records every broadcast in delivery order, so assertions
 * inspect the tail of that list. Files written by a save are read back by later loads in the same
 * test.
 */
package com.Evvador.popsmoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Broadcasts are appended in delivery order; last() and the second-to-last lookup in the
     * expand test depend on this order.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Only these five result actions are recorded. The default category is added so that
        // broadcasts carrying it still match the filter.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
        // The current playlist is static state, so it is cleared here to keep one test's playlist
        // from leaking into the next.
        Audioplayer_1600154748_ce62613202_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
    }

    /**
     * Builds an explicit intent for the service so that Host.run can resolve the class. The file
     * name may be null, as in the cancel test.
     */
    private static Intent intent(String action, String fileName) {
        return new Intent("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.action." + action, null,
                RuntimeEnvironment.getApplication(), Audioplayer_1600154748_ce62613202_PlaylistManager.class)
                .putExtra("com.Evvador.popsmoke.PlaylistManager.extra.FILENAME", fileName);
    }

    /**
     * Fails through the assertion if the newest broadcast has a different action, and throws if
     * nothing was received.
     */
    private Intent last(String broadcast) {
        Intent intent = received.get(received.size() - 1);
        assertEquals("com.Evvador.popsmoke.Audioplayer_1600154748_ce62613202.PlaylistManager.broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private PlaylistStatus status() {
        return Audioplayer_1600154748_ce62613202_PlaylistManager.readStatus(application);
    }

    /**
     * One-track playlist whose id is "road-trip" and whose name and title are both "Road trip", so
     * the tests can compare every field after a save and a load.
     */
    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("road-trip", "Road trip");
        expander.title = "Road trip";
        expander.description = "Songs for the road";
        expander.language = "en";
        expander.version = 3;
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"}).build();
    }

    @Test
    public void savedPlaylistLoadsBackAsCurrent() throws Exception {
        Audioplayer_1600154748_ce62613202_PlaylistManager.setCurrentPlaylist(playlist());
        Host.run(intent("SAVE", "road.json"));
        assertEquals("road.json", last("PLAYLIST_SAVED").getStringExtra("com.Evvador.popsmoke.PlaylistManager.extra.FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the playlist forces the loaded one to come from road.json rather than from
        // memory.
        Audioplayer_1600154748_ce62613202_PlaylistManager.setCurrentPlaylist(null);
        Host.run(Audioplayer_1600154748_ce62613202_PlaylistManager.createLoadIntent(application, "road.json"));

        assertEquals("road-trip", last("PLAYLIST_LOADED").getStringExtra("com.Evvador.popsmoke.PlaylistManager.extra.PLAYLIST_ID"));
        // A playlist that has just loaded reports FRESH, not the SAVED status left by the earlier
        // save.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audioplayer_1600154748_ce62613202_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Road trip|Road trip|Songs for the road|en|3", loaded.name + "|" + loaded.title + "|" + loaded.description + "|" + loaded.language + "|" + loaded.version);
        Playlist.Track track = loaded.tracks.get(0);
        // All track fields are compared in one joined string; the trailing 1 is the track count.
        assertEquals("a.mp3|A|First|audio|1", track.file + "|" + track.title + "|" + track.description + "|" + track.type + "|" + loaded.tracks.size());
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // A file that is absent is reported through PLAYLIST_NOT_LOADED with NOT_FOUND, not
        // through the ERROR broadcast.
        Host.run(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra("com.Evvador.popsmoke.PlaylistManager.extra.STATUS"));

        Audioplayer_1600154748_ce62613202_PlaylistManager.setCurrentPlaylist(playlist());
        Host.run(intent("SAVE", "old.json"));
        // Sleeping 20 ms makes the file older than the 10 ms maximum age passed to the load, so
        // the load reports STALE.
        Thread.sleep(20);
        Host.run(intent("LOAD", "old.json").putExtra("com.Evvador.popsmoke.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra("com.Evvador.popsmoke.PlaylistManager.extra.STATUS"));

        // An empty file name goes down the ERROR path with ERROR_LOADING instead of NOT_FOUND.
        Host.run(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", last("ERROR").getStringExtra("com.Evvador.popsmoke.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        Intent expand = intent("EXPAND", "expanded.json")
                .putExtra("com.Evvador.popsmoke.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.Evvador.popsmoke.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.Evvador.popsmoke.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.Evvador.popsmoke.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra("com.Evvador.popsmoke.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // With no current playlist to expand, the run fails with ERROR_EXPANDING and sends an
        // ERROR broadcast.
        Host.run(expand);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        last("ERROR");

        Audioplayer_1600154748_ce62613202_PlaylistManager.setCurrentPlaylist(playlist());
        Host.run(expand);

        // A successful expand sends two broadcasts, the expansion result and then the save, so the
        // playlist id is on the second-to-last one.
        assertEquals("road-trip", received.get(received.size() - 2).getStringExtra("com.Evvador.popsmoke.PlaylistManager.extra.PLAYLIST_ID"));
        last("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audioplayer_1600154748_ce62613202_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        String[] files = application.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(application.getResources().getStringArray(R.array.playlist_titles)[1], expanded.tracks.get(1).title);
        // The expanded playlist keeps the description of the playlist it was built from.
        assertEquals("Songs for the road", expanded.description);
    }

    @Test
    public void cancelEndsALaterLoadAsCancelled() throws Exception {
        Audioplayer_1600154748_ce62613202_PlaylistManager.setCurrentPlaylist(playlist());
        Host.run(intent("SAVE", "cancel.json"));
        // A controller of its own lets two start commands queue on one service instance before its
        // worker runs.
        ServiceController<Audioplayer_1600154748_ce62613202_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1600154748_ce62613202_PlaylistManager.class).create();
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 1);
        controller.withIntent(intent("LOAD", "cancel.json")).startCommand(0, 2);
        // Idling the worker handles CANCEL and then LOAD in queue order, so the earlier cancel
        // ends the later load.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();

        // The cancelled load is recorded both in the stored status and in an ERROR broadcast
        // carrying CANCELLED_LOADING.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra("com.Evvador.popsmoke.PlaylistManager.extra.STATUS"));
    }
}
