/*
 * Integration tests of the audio cache service together with its helper services and
 * FileDownloader, run under Robolectric. Each test starts a service with startService and drives
 * it through direct calls or onStartCommand. It then lets the queued helper services run through
 * Host and checks the cache items, the files on storage and the local broadcasts gathered by
 * receiver. A local HttpServer answers every path with TRACK, typed text/html for paths ending in
 * .html and audio/mpeg otherwise.
 */
package com.Evvador.popsmoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every response body. At 20000 bytes it needs at least three reads of FileDownloader's
     * 8192-byte buffer, so a download passes through several chunks.
     */
    private static final byte[] TRACK = new byte[20000];

    private final Application application = RuntimeEnvironment.getApplication();
    private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(application);
    /**
     * Every AudioCache broadcast so far, in delivery order; the received helper filters it by
     * action.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every service started through startService, so tearDown destroys the ones a test did not
     * remove and destroy itself.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    // Reads the notification after the service, registered first, has updated it from PROGRESS
    private final List<String> progressTexts = new ArrayList<>();
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            // Records the download notification's text at each PROGRESS broadcast. The first test
            // expects the item's file name among these texts.
            progressTexts.add(shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getContentText().toString());
        }
    };
    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Only AudioCache action names are listed, so FileDownloader's own broadcasts never reach
        // this receiver.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction("com.Evvador.popsmoke.AudioCache.broadcast." + action);
        }
        // Every sender here adds CATEGORY_DEFAULT, and an intent matches only a filter that lists
        // all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        // Port 0 lets the system choose a free port, which is read back into baseUrl after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            // The status is 200 either way, so a rejected .html download can only come from the
            // content type check.
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(TRACK);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        broadcastManager.unregisterReceiver(receiver);
        // LocalBroadcastManager ignores a receiver that was never registered, so tests that never
        // used progressReceiver still tear down cleanly.
        broadcastManager.unregisterReceiver(progressReceiver);
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private AudioCacheService startService() {
        // The controller only runs create, so onStartCommand is never called for the test; tests
        // call it themselves with their own start ids.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Matches the full AudioCache action name and keeps delivery order, so get(0) is the first
     * broadcast of that action.
     */
    private List<Intent> received(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals("com.Evvador.popsmoke.AudioCache.broadcast." + action)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private static Intent downloadIntent(String url) {
        // A DOWNLOAD request carrying only the source URL; a test adds AUTOPLAY extras where it
        // needs them.
        return new Intent("com.Evvador.popsmoke.AudioCache.action.DOWNLOAD").putExtra("com.Evvador.popsmoke.extra.FROM_URI", url);
    }

    @Test
    public void downloadCachesTracksPlaysAndSavesWhenTheLastEnds() throws Exception {
        // Two downloads run together against a freshly switched cache. The test then checks the
        // files, the item state, autoplay, the progress notification, leaving the foreground and
        // the save of the cache file, and finally the answer to a repeat request.
        AudioCacheService service = startService();
        service.switchCache("downloads.cache", false);
        Host.runStartedServices();
        String first = baseUrl + "one.mp3";
        String second = baseUrl + "two.mp3?x=1";
        Intent autoplay = new Intent("test.AUTOPLAY");
        IntentFilter progressFilter = new IntentFilter("com.Evvador.popsmoke.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(progressReceiver, progressFilter);

        // One request arrives through onStartCommand with AUTOPLAY and a broadcast PendingIntent,
        // the other through download. The second URL carries a query, which affects its UUID name
        // but not its extension.
        service.onStartCommand(downloadIntent(first).putExtra("com.Evvador.popsmoke.extra.AUTOPLAY", true)
                .putExtra("com.Evvador.popsmoke.extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(application, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertTrue(service.download(second));
        Host.runStartedServices();

        // One DOWNLOADING and one DOWNLOADED broadcast are expected per URL, and the first
        // DOWNLOADED carries the first URL's path under TO_PATH.
        assertEquals(2, received("DOWNLOADING").size());
        assertEquals(2, received("DOWNLOADED").size());
        String path = service.getItemPath(first);
        assertEquals(path, received("DOWNLOADED").get(0).getStringExtra("com.Evvador.popsmoke.extra.TO_PATH"));
        // The path lies in the cache folder and keeps .mp3 from the URL. The two URLs give
        // different names because generateFileName hashes the whole URL.
        assertTrue(path.startsWith(service.getCachePath()) && path.endsWith(".mp3"));
        assertFalse(path.equals(service.getItemPath(second)));
        // The file holds the whole 20000-byte body.
        assertEquals(TRACK.length, new File(path).length());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(first).status);
        assertTrue(service.getCacheItem(second).pinned);
        // The AUTOPLAY PendingIntent is expected to have been sent; Robolectric records it among
        // the application's broadcasts.
        assertEquals("test.AUTOPLAY", shadowOf(application).getBroadcastIntents().get(0).getAction());
        assertTrue(progressTexts.contains(service.getItemFileName(first)));
        // With both downloads done, the service is expected to be out of the foreground, and the
        // SAVED broadcast names the current cache file.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("downloads.cache", received("SAVED").get(0).getStringExtra("com.Evvador.popsmoke.extra.FILENAME"));

        // A repeat request for a cached URL is expected to answer ALREADY_IN_CACHE with the stored
        // path, start no service and stay out of the foreground.
        service.onStartCommand(downloadIntent(first), 0, 2);
        // Local broadcasts are delivered through the main looper, so idling it delivers the
        // pending ones.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, received("ALREADY_IN_CACHE").get(0).getStringExtra("com.Evvador.popsmoke.extra.TO_PATH"));
        assertNull(shadowOf(application).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnErrorAndLeavesNoFile() throws Exception {
        AudioCacheService service = startService();
        // The server still answers 200 with a full body, so the ERROR status and the single ERROR
        // broadcast must come from the refused content type.
        String url = baseUrl + "page.html";
        service.download(url);
        Host.runStartedServices();

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
        assertEquals(1, received("ERROR").size());
        assertTrue(received("DOWNLOADED").isEmpty());
        // FileDownloader deletes the target on any IOException, so no file remains at the
        // generated path.
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileInTheBackground() throws Exception {
        AudioCacheService service = startService();
        // The files are written straight into the cache folder and recorded through setFilePath on
        // the service's map, without any download.
        File file = new File(service.getCachePath(), "delete.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TRACK);
        service.cacheMap.setFilePath("http://host/delete.mp3", file.getPath());
        service.setItemPinned("http://host/delete.mp3", true);
        // gone.mp3 is never written, so deleting it finds no file.
        service.cacheMap.setFilePath("http://host/gone.mp3", new File(file.getParentFile(), "gone.mp3").getPath());
        service.setItemPinned("http://host/gone.mp3", true);

        // The DELETE action names the item by its URL. The deletion runs off the main thread, so
        // the test waits for DELETED before checking the file and the pin.
        service.onStartCommand(new Intent("com.Evvador.popsmoke.AudioCache.action.DELETE").putExtra("com.Evvador.popsmoke.extra.FROM_URI", "http://host/delete.mp3"), 0, 1);
        Host.idleUntil(() -> !received("DELETED").isEmpty());
        assertEquals(file.getPath(), received("DELETED").get(0).getStringExtra("com.Evvador.popsmoke.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getCacheItem("http://host/delete.mp3").pinned);

        // For a missing file, deleteCachedFile is still expected to return true and reset the item
        // to READY and unpinned. The idle that follows shows it sends no second DELETED.
        assertTrue(service.deleteCachedFile("http://host/gone.mp3"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem("http://host/gone.mp3").status);
        assertFalse(service.getCacheItem("http://host/gone.mp3").pinned);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("DELETED").size());

        // A delete that ends after the service is destroyed is still reported
        Files.write(file.toPath(), TRACK);
        assertTrue(service.deleteCachedFile("http://host/delete.mp3"));
        // remove(0) takes this controller out of the list, so tearDown does not destroy the
        // service a second time.
        controllers.remove(0).destroy();
        Host.idleUntil(() -> received("DELETED").size() == 2);
        assertEquals(2, received("DELETED").size());
    }

    @Test
    public void savedCacheLoadsIntoANewServiceAndMissingFileIsAnError() throws Exception {
        AudioCacheService service = startService();
        // No songs.cache exists yet, and exactly one AudioCache ERROR is expected for it.
        service.switchCache("songs.cache", false);
        Host.runStartedServices();
        assertEquals(1, received("ERROR").size());
        service.cacheMap.setFilePath("http://host/a.mp3", "/music/a.mp3");
        // The path, status and pin set here are the values the reloaded service must show.
        service.setItemProgressWithState("http://host/a.mp3", 100, CacheItem.Status.DOWNLOADED);
        service.setItemPinned("http://host/a.mp3", true);
        // SAVE_CACHE names the file to write, and one SAVED broadcast is expected.
        service.onStartCommand(new Intent("com.Evvador.popsmoke.AudioCache.action.SAVE_CACHE").putExtra("com.Evvador.popsmoke.extra.FILENAME", "songs.cache"), 0, 1);
        Host.runStartedServices();
        assertEquals(1, received("SAVED").size());

        controllers.remove(0).destroy();
        // Registers null for the name, so the new service cannot reuse the map held in the static
        // registry and has to read the saved file.
        AudioCacheService.registerCacheMap("songs.cache", null);
        AudioCacheService reloaded = startService();
        reloaded.switchCache("songs.cache", false);
        Host.runStartedServices();
        // LOADED carries the file name, and the item read back keeps its path, status and pin.
        assertEquals("songs.cache", received("LOADED").get(0).getStringExtra("com.Evvador.popsmoke.extra.FILENAME"));
        CacheItem item = reloaded.getCacheItem("http://host/a.mp3");
        assertEquals("/music/a.mp3", item.path);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);

        // A cache that is not current is only registered, and it can be loaded again
        reloaded.switchCache("other.cache", false);
        Host.runStartedServices();
        Intent load = new Intent("com.Evvador.popsmoke.AudioCache.action.LOAD_CACHE").putExtra("com.Evvador.popsmoke.extra.FILENAME", "songs.cache");
        // Start ids 1 and 2 are separate requests: after the first has run, the second must still
        // leave a started service behind.
        reloaded.onStartCommand(load, 0, 1);
        Host.runStartedServices();
        reloaded.onStartCommand(load, 0, 2);
        assertNotNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheCurrentCache() throws Exception {
        AudioCacheService service = startService();
        service.switchCache("main.cache", false);
        Host.runStartedServices();
        service.setItemPinned("http://host/main.mp3", true);
        // A second map written straight to partial.cache holds one item that main.cache does not
        // have.
        AudioCacheMap partial = new AudioCacheMap(10, null);
        partial.setFilePath("http://host/partial.mp3", "/music/partial.mp3");
        try (OutputStream out = application.openFileOutput("partial.cache", Context.MODE_PRIVATE)) {
            partial.writeTo(out);
        }

        // AudioCacheLoader only passes MERGE_AND_DELETE on in its LOADED broadcast. The test then
        // expects the service to merge the items into the current cache and delete the file.
        Host.run(new Intent(application, AudioCacheLoader.class).putExtra("com.Evvador.popsmoke.extra.FILENAME", "partial.cache")
                .putExtra("com.Evvador.popsmoke.extra.MERGE_AND_DELETE", true));
        // Waits until partial.cache is gone, the last visible step of the merge.
        Host.idleUntil(() -> !application.getFileStreamPath("partial.cache").exists());

        assertEquals("partial.cache", received("LOADED").get(0).getStringExtra("com.Evvador.popsmoke.extra.FILENAME"));
        // The current cache keeps its own item and gains the merged one. The merged map must not
        // stay registered, and a notfound_ flag for the file is expected in the service's
        // preferences.
        assertTrue(service.hasItem("http://host/main.mp3"));
        assertEquals("/music/partial.mp3", service.getItemPath("http://host/partial.mp3"));
        assertFalse(application.getFileStreamPath("partial.cache").exists());
        assertNull(AudioCacheService.getCacheMap("partial.cache"));
        assertTrue(application.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_partial.cache", false));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        AudioCacheService service = startService();
        service.switchCache("first.cache", false);
        Host.runStartedServices();
        String url = baseUrl + "later.mp3";
        // The download is queued while first.cache is current, and the cache is switched to
        // second.cache before runStartedServices is called.
        service.download(url);
        service.switchCache("second.cache", false);
        Host.runStartedServices();

        assertEquals(url, received("DOWNLOADED").get(0).getStringExtra("com.Evvador.popsmoke.extra.FROM_URI"));
        // The item is expected only in first.cache's file. It is absent from the current map, yet
        // DOWNLOADED, pinned and backed by an existing file, as AudioCacheUpdater writes it.
        assertFalse(service.hasItem(url));
        // A fresh map reads the file itself, so the check cannot pick up a registered map.
        AudioCacheMap firstFile = new AudioCacheMap(10, null);
        try (InputStream in = application.openFileInput("first.cache")) {
            firstFile.readFrom(in);
        }
        assertEquals(CacheItem.Status.DOWNLOADED, firstFile.getItem(url).status);
        assertTrue(firstFile.getItem(url).pinned);
        assertTrue(new File(firstFile.getFilePath(url)).exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientsReachTheCache() {
        // Every call below goes through the binder's service, as a bound client's would.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) startService().onBind(new Intent())).getService();
        service.setItemState("http://host/a.mp3", CacheItem.Status.QUEUED);
        service.setItemPinned("http://host/b.mp3", true);
        service.cacheMap.setFilePath("http://host/b.mp3", "/music/b.mp3");

        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("http://host/a.mp3").status);
        // An item with a status but no path counts as not cached, while b counts as cached once
        // its path is set.
        assertFalse(service.isCached("http://host/a.mp3"));
        assertTrue(service.getCacheItem("http://host/b.mp3").pinned);
        assertTrue(service.isCached("http://host/b.mp3"));
        assertEquals("/music/b.mp3", service.getItemPath("http://host/b.mp3"));
        // getItemFileName returns only the last name in the path.
        assertEquals("b.mp3", service.getItemFileName("http://host/b.mp3"));
        assertFalse(service.hasItem("http://host/c.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        // The status change arrives as a STATUS_CHANGE broadcast carrying the status name, with
        // the URL under FILE.
        Intent statusChange = received("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", statusChange.getStringExtra("com.Evvador.popsmoke.extra.STATUS"));
        assertEquals("http://host/a.mp3", statusChange.getStringExtra("com.Evvador.popsmoke.extra.FILE"));
    }

    @Test
    public void fullCacheDropsOldestUnpinnedFile() throws Exception {
        AudioCacheService service = startService();
        // Two real files let the test see which one eviction deletes.
        File pinnedFile = new File(service.getCachePath(), "pinned.mp3");
        File oldestFile = new File(service.getCachePath(), "oldest.mp3");
        pinnedFile.getParentFile().mkdirs();
        Files.write(pinnedFile.toPath(), TRACK);
        Files.write(oldestFile.toPath(), TRACK);
        service.cacheMap.setFilePath("http://host/pinned.mp3", pinnedFile.getPath());
        // Pinning makes this item exempt from eviction, although it was changed before every other
        // item.
        service.setItemPinned("http://host/pinned.mp3", true);
        service.cacheMap.setFilePath("http://host/oldest.mp3", oldestFile.getPath());
        // Keys 2 to defaultCacheSize() - 1 bring the map to exactly defaultCacheSize() items; with
        // a size of 10, keys 2 to 9 give 10 items.
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemPinned("http://host/" + i + ".mp3", false);
        }
        // The map is full but not over capacity, so nothing has been dropped yet.
        assertTrue(service.hasItem("http://host/oldest.mp3"));

        // One more new key triggers eviction of the unpinned item with the smallest lastChanged,
        // which is oldest.mp3. If several keys share a millisecond, the strict comparison still
        // picks the first in map order. pinned.mp3 and 2.mp3 stay.
        service.setItemPinned("http://host/new.mp3", false);
        // The eviction is reported as a DELETED broadcast carrying the file's path, and idling the
        // main looper delivers it.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(service.hasItem("http://host/oldest.mp3"));
        assertFalse(oldestFile.exists());
        assertTrue(pinnedFile.exists() && service.hasItem("http://host/pinned.mp3"));
        assertTrue(service.hasItem("http://host/2.mp3"));
        assertEquals(oldestFile.getPath(), received("DELETED").get(0).getStringExtra("com.Evvador.popsmoke.extra.TO_PATH"));
    }
}
