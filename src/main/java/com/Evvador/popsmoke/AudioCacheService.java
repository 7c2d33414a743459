/*
 * Keeps an in-memory map of downloaded audio files keyed by URL string, and drives helper services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through intents. Requests
 * arrive through onStartCommand actions or bound calls such as downloadFile, deleteCachedFile,
 * saveCache and loadCache. Results come back as local broadcasts to four inner receivers, which
 * update the map, re-broadcast AudioCache.* events for the user interface, and keep
 * activeDownloads and pendingDownloads in step. While activeDownloads is above zero the service
 * runs in the foreground with a progress notification; when it falls to zero, unsaved changes are
 * saved and foreground mode ends. A static registry lets components look up a map by cache file
 * name, and savingFileName, loadingFileName and queuedLoadName keep saves and loads of the same
 * name from overlapping.
 */
package com.Evvador.popsmoke;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener
{
	/**
	 * Registry of cache maps by non-empty cache file name, shared by every instance and created
	 * lazily as a ConcurrentHashMap on first registration, so readers must treat null as "nothing
	 * registered".
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	
	/**
	 * Optional extra receiver of item status changes; itemStatusListener calls it, when non-null,
	 * after the STATUS_CHANGE broadcast has gone out.
	 */
	private CacheListener.StatusListener listener;
	
	// Keep track of when there were changes that need to be saved
	// - lastChangeTime is the last time anything in the cache were changed
	// - lastSaveTime is the start time of the last save that finished
	// - saveStartTime is when the save in progress started
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	
	/**
	 * Number of downloads counted in by startDownloadForeground and not yet ended by a DOWNLOADED,
	 * CANCELLED, ERROR or updater result; every decrement clamps it at zero, and reaching zero
	 * triggers a save and stopForeground.
	 */
	private int activeDownloads;
	
	/**
	 * URLs with a download in flight; created on first add and set back to null whenever it
	 * empties, so isPending checks for null before lookup, and adding a URL twice keeps one entry.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Assigned in onCreate; all events to and from the helper services and the user interface go
	 * through it, so the broadcasts stay inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * A non-null receiver field means that receiver is registered; onDestroy unregisters each one
	 * and sets it back to null, and onCreate only registers the ones that are null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so progress updates change the same builder
	 * and keep its title, icon and flags.
	 */
	private NotificationCompat.Builder notificationBuilder;
	
	// Name of cache file used for current in-memory cache
	String currentCacheName = "";
	/**
	 * Name of the save in progress, or empty when idle; startSaver refuses a second save of the
	 * same name, and saver results for any other name are ignored.
	 */
	private String savingFileName; // If saving
	/**
	 * Name of the load in progress, or empty when idle; loadCache refuses to start the same name
	 * twice, and loader results are matched against it.
	 */
	private String loadingFileName; // If loading
	/**
	 * The saver receiver starts this load once the current save ends, whether saved, cancelled or
	 * failed, then clears it; loadCache also clears it when it starts that same name itself.
	 */
	private String queuedLoadName = ""; // To be loaded after current saving task
	
	/**
	 * Given to each AudioCacheMap the service creates or adopts, so deletions made by the map turn
	 * into a DELETED broadcast on success or an ERROR broadcast with a localized message on
	 * failure.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override public void onFileDeleted(String cacheFileName, String path, boolean success)
		{
			if (success) {
				broadcastDeleted(cacheFileName, path);
			}
			else {
				broadcastErrorMessage(cacheFileName, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	// In-memory audio cache
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
	
	/**
	 * Attached to every map the service makes current (onCreate, switchCache, merge loads);
	 * stamping lastChangeTime first is what makes hasUnsavedChanges true, so any status change
	 * leads to a later save.
	 */
	private CacheListener.StatusListener itemStatusListener = new CacheListener.StatusListener()
	{
		@Override public void onStatusChanged(String cacheFileName, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(cacheFileName, status);
			
			if (listener != null) {
				listener.onStatusChanged(cacheFileName, status);
			}
		}
	};
	
	/**
	 * Size argument passed to every AudioCacheMap constructed by this service.
	 */
	static int defaultCacheSize() {
		return 1024;
	}
	
	/**
	 * The channel id "audio_cache" matches the channel created in onCreate on API 26 and later;
	 * setOnlyAlertOnce keeps the frequent progress updates from alerting again, and setOngoing
	 * keeps the user from swiping it away.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Every call adds one download to the count; startForeground always uses the same id, so
	 * repeated calls replace one notification rather than stacking several.
	 */
	private void startDownloadForeground(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Called both when downloadFile starts a download and when FileDownloader reports DOWNLOADING,
	 * so a URL can be added twice without harm.
	 */
	private void addPendingDownload(String urlString)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(urlString);
	}
	
	/**
	 * Null or empty names are ignored, and a null map removes the entry, e.g. registering "a" with
	 * a map and then "a" with null leaves no entry for "a".
	 */
	public static void registerCacheMap(String cacheFileName, AudioCacheMap cacheMap)
	{
		if (cacheFileName != null && cacheFileName.length() > 0) {
			
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(cacheFileName, cacheMap);
				}
				else {
					cacheMaps.remove(cacheFileName);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, before anything has been registered, or when no map
	 * is registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String cacheFileName)
	{
		return (cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null ?
			cacheMaps.get(cacheFileName) : null);
	}
	
	/**
	 * Does nothing for an empty name, a null cache, or a name already being saved. The map is
	 * registered under the name first because the saver intent carries only the name. Starting a
	 * save for a different name replaces savingFileName, so the saver receiver then ignores the
	 * earlier save's result.
	 */
	private void startSaver(String cacheFileName, AudioCacheMap cache)
	{
		if (cacheFileName != null && cacheFileName.length() > 0 && cache != null && !cacheFileName.equals(savingFileName)) {
			Intent intent = new Intent(this,AudioCacheSaver.class);
			registerCacheMap(cacheFileName, cache);
			intent.putExtra("com.Evvador.popsmoke.extra.FILENAME", cacheFileName);
			savingFileName = cacheFileName;
			// Recorded so the SAVED handler can set lastSaveTime to this moment; changes made
			// while the save runs stay newer and remain unsaved.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Saves the current map under currentCacheName only when hasUnsavedChanges is true; with an
	 * empty currentCacheName startSaver does nothing.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges()) {
			startSaver(currentCacheName, cacheMap);
		}
	}
	
	/**
	 * This is true when a status change came after the last acknowledged save started. lastSaveTime
	 * is set when the saver's SAVED broadcast arrives, to the time the save started. For example, a
	 * change at 1000, a save started at 1100 and SAVED received at 1200 give false; a change at 1150
	 * gives true again.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}
	
	
	@Override public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// Notification channels exist only from API 26; the channel is low importance, hidden on
		// the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Create initial, lightweight audio cache
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(),deleteListener);
		}
		
		// Without this, status changes in the map would not stamp lastChangeTime, broadcast
		// STATUS_CHANGE or reach the optional listener.
		cacheMap.statusListener = itemStatusListener;
		
		if (downloaderReceiver == null) {
			// The filter lists exactly the FileDownloader actions that FileDownloaderReceiver
			// handles; the other three filters follow the same pattern for their receivers.
			IntentFilter intentFilter = new IntentFilter("com.Evvador.popsmoke.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.Evvador.popsmoke.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.Evvador.popsmoke.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.Evvador.popsmoke.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.Evvador.popsmoke.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Evvador.popsmoke.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.Evvador.popsmoke.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.Evvador.popsmoke.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Starts the instance with no save in progress, so startSaver and the saver
				// receiver compare against an empty string.
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Evvador.popsmoke.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.Evvador.popsmoke.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.Evvador.popsmoke.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.Evvador.popsmoke.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Evvador.popsmoke.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.Evvador.popsmoke.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.Evvador.popsmoke.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}
	
	// unregister receivers when we are unloaded
	@Override public void onDestroy()
	{
		// The receivers are unregistered before saveIfChanged below, so this instance will not
		// receive the result of that final save.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Save pending changes & detach listeners from the cache map
		saveIfChanged();
		// The map may still sit in the static registry after this service is gone, so its
		// listeners are cleared to stop it calling back into the destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}
	
	@Override public void onLowMemory()
	{
		
		super.onLowMemory();
	}
	
	@Override public void onTaskRemoved(Intent rootIntent)
	{
		
		super.onTaskRemoved(rootIntent);
	}
	
	@Override public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this instance, through which bound clients
		// call the public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Expects a non-null intent that has an action; START and SET_ITEM only start the service
		// and do nothing else here.
		final String actionString = intent.getAction();
		
		if (actionString.equals("com.Evvador.popsmoke.AudioCache.action.START")) {
			
		}
		else if (actionString.equals("com.Evvador.popsmoke.AudioCache.action.SAVE_CACHE")) {
			String cacheFileName = intent.getStringExtra("com.Evvador.popsmoke.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentCacheName, e.g. no extra while
			// "main" is current saves "main".
			if ((cacheFileName == null || cacheFileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
				cacheFileName = currentCacheName;
			}
			// With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
			// acknowledged save started; without it the save always runs.
			boolean onlyIfChanged = intent.getBooleanExtra("com.Evvador.popsmoke.extra.ONLY_IF_CHANGED",false);
			
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(cacheFileName);
			}
		}
		else if (actionString.equals("com.Evvador.popsmoke.AudioCache.action.LOAD_CACHE")) {
			String cacheFileName = intent.getStringExtra("com.Evvador.popsmoke.extra.FILENAME");
			if ((cacheFileName == null || cacheFileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
				cacheFileName = currentCacheName;
			}
			// If both the extra and currentCacheName are empty, loadCache ignores the request.
			loadCache(cacheFileName);
		}
		else if (actionString.equals("com.Evvador.popsmoke.AudioCache.action.SET_ITEM")) {
			
		}
		else if (actionString.equals("com.Evvador.popsmoke.AudioCache.action.DOWNLOAD")) {
			String urlString = intent.getStringExtra("com.Evvador.popsmoke.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Evvador.popsmoke.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("com.Evvador.popsmoke.extra.AUTOPLAY",false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.Evvador.popsmoke.extra.AUTOPLAY_INTENT");
			downloadFile(urlString, overwrite, autoplay, autoplayIntent);
		}
		else if (actionString.equals("com.Evvador.popsmoke.AudioCache.action.DELETE")) {
			String cacheKey = intent.getStringExtra("com.Evvador.popsmoke.extra.FROM_URI");
			// The key to delete travels in the FROM_URI extra, the same key used for downloads.
			deleteCachedFile(cacheKey);
		}
		
		// Don't restart the service automatically after it has been killed
		return START_NOT_STICKY;
	}
	
	/**
	 * With no map registered under the new name, a fresh map becomes current, is registered, and a
	 * load is started; mergeWithCurrent is not used there and the previous map is dropped.
	 * Otherwise the registered map gets this service's listeners, takes in the current map's
	 * contents when merging is asked and it is a different object, and becomes current. Both paths
	 * set currentCacheName.
	 */
	final void switchCache(String newCacheName, boolean mergeWithCurrent)
	{
	    AudioCacheMap newCache = getCacheMap(newCacheName);
	    if (newCache == null) {
            // Preliminary cache
            cacheMap = new AudioCacheMap(defaultCacheSize(),deleteListener);
            cacheMap.statusListener = itemStatusListener;
            registerCacheMap(newCacheName,cacheMap);
            loadCache(newCacheName);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = itemStatusListener;
            if (mergeWithCurrent && cacheMap != null && newCache != cacheMap) {
	            newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentCacheName = newCacheName;
    }
	
	private void broadcastStatusChange(String urlString, CacheItem.Status status)
	{
		// Status change
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.Evvador.popsmoke.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as its enum name, which receivers can turn back with
		// CacheItem.Status.valueOf.
		statusIntent.putExtra("com.Evvador.popsmoke.extra.STATUS", status.name());
		statusIntent.putExtra("com.Evvador.popsmoke.extra.FILE", urlString);
		localBroadcastManager.sendBroadcast(statusIntent);
	}
	
	final void broadcastLoaded(String cacheFileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.Evvador.popsmoke.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Evvador.popsmoke.extra.FILENAME", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String cacheFileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.Evvador.popsmoke.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Evvador.popsmoke.extra.FILENAME", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent when no message is known; FILE is empty and ERROR_MESSAGE is absent, so receivers
	 * cannot tell which item or file failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.Evvador.popsmoke.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Evvador.popsmoke.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Same ERROR action as broadcastError, but naming the file or URL and carrying a readable
	 * message.
	 */
	final void broadcastErrorMessage(String cacheFileName, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.Evvador.popsmoke.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Evvador.popsmoke.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.Evvador.popsmoke.extra.FILE", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String urlString, String path)
	{
		// File was deleted
		Intent deleteIntent = new Intent();
		deleteIntent.setAction("com.Evvador.popsmoke.AudioCache.broadcast.DELETED");
		deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deleteIntent.putExtra("com.Evvador.popsmoke.extra.FROM_URI", urlString);
		deleteIntent.putExtra("com.Evvador.popsmoke.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(deleteIntent);
	}
	
	/**
	 * Sent by downloadFile instead of DOWNLOADED when the file was already on disk and no download
	 * ran.
	 */
	private void broadcastAlreadyInCache(String urlString, String path)
	{
		// File is already in cache
		Intent cacheIntent = new Intent();
		cacheIntent.setAction("com.Evvador.popsmoke.AudioCache.broadcast.ALREADY_IN_CACHE");
		cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheIntent.putExtra("com.Evvador.popsmoke.extra.FROM_URI", urlString);
		cacheIntent.putExtra("com.Evvador.popsmoke.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(cacheIntent);
	}
	
	final void broadcastDownloaded(String urlString, String path)
	{
		// File has finished downloading
		Intent downloadIntent = new Intent();
		downloadIntent.setAction("com.Evvador.popsmoke.AudioCache.broadcast.DOWNLOADED");
		downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadIntent.putExtra("com.Evvador.popsmoke.extra.FROM_URI", urlString);
		downloadIntent.putExtra("com.Evvador.popsmoke.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(downloadIntent);
	}
	
	/**
	 * Always saves the current in-memory map; the name only chooses the file it is written to.
	 */
	final void saveCache(String cacheFileName)
	{
		startSaver(cacheFileName, cacheMap);
	}
	
	final void loadCache(String cacheFileName)
	{
		// Only start loading if this file isn't already being loaded
		if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(loadingFileName)) {
			Intent intent = new Intent(this,AudioCacheLoader.class);
			
			intent.putExtra("com.Evvador.popsmoke.extra.FILENAME", cacheFileName);
			loadingFileName = cacheFileName;
			// Loading uses a plain startService, unlike saves and updater calls, which use
			// startForegroundService.
			startService(intent);
			// The load of the queued name is starting now, so the saver receiver must not start it
			// again.
			if (cacheFileName.equals(queuedLoadName)) {
				queuedLoadName = "";
			}
		}
	}
	
	/**
	 * Stores "notfound_" plus the key as true in the private "AudioCacheService" preferences;
	 * apply writes in the background, and a null or empty key writes nothing.
	 */
	private static void markFileNotFound(Context context, String cacheKey)
	{
		if (cacheKey != null && cacheKey.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + cacheKey, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Same as downloadFile without overwrite, autoplay or an autoplay intent.
	 */
	public final boolean download(String urlString)
	{
		return downloadFile(urlString, false, false, null);
	}
	
	/**
	 * Returns true once a cached item is found while connected, even when the path is empty or the
	 * deletion finishes later; offline, unknown or uncached items return false with nothing
	 * deleted.
	 */
	public final boolean deleteCachedFile(final String urlString)
	{
		if (cacheMap != null && urlString != null && urlString.length() > 0) {
			// Check whether we are connected, if not, don't delete...
			if (ConnectivityChecker.isConnected()) {
				// Is the file cached?
				if (cacheMap.isCached(urlString)) {
					// Delete file
					final String path = cacheMap.getFilePath(urlString);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							// Delete in background...
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override public void onResult(boolean success)
								{
									if (success) {
										// The service may have been destroyed meanwhile
										if (cacheMap != null) {
											cacheMap.setPinned(urlString, false);
											cacheMap.setState(urlString, CacheItem.Status.READY);
										}
										broadcastDeleted(urlString, path);
									}
									else {
										broadcastErrorMessage(urlString, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							deleteTask.execute(path);
						}
						else {
							// The file is already gone, so only the item is unpinned and reset to
							// READY, with no DELETED broadcast.
							cacheMap.setPinned(urlString, false);
							cacheMap.setState(urlString, CacheItem.Status.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	final boolean isPending(String urlString)
	{
		// Null-safe membership test; false when no downloads are pending or the URL is null.
		return (pendingDownloads != null && urlString != null && pendingDownloads.contains(urlString));
	}
	
	public final boolean downloadFile(String urlString, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A second request for a URL in flight returns true without starting another download or
		// raising the count; the result arrives later through broadcasts.
		if (isPending(urlString)) {
			// The file is currently downloading... It'll notify us via broadcasts...
			return true;
		}
		
		if (cacheMap != null && urlString != null && urlString.length() > 0) {
			// Do we have the file already?
			if (!overwrite && cacheMap.isCached(urlString)) {
				// If the item is cached but its file is missing, the method falls through and
				// downloads it again.
				String path = cacheMap.getFilePath(urlString);
				File file = new File(path);
				if (file.exists()) {
					cacheMap.setState(urlString, CacheItem.Status.READY);
					broadcastAlreadyInCache(urlString, path);
					return true;
				}
			}
			
			// Check if we have connectivity first
			if (ConnectivityChecker.isConnected()) {
				// Only a download that starts adds one to activeDownloads
				startDownloadForeground(getNotificationBuilder().setContentText("").build()); // Initialized w/no text
				// The item is QUEUED and given its generated path before the downloader starts, so
				// state and path are known while the file is still arriving.
				cacheMap.setState(urlString, CacheItem.Status.QUEUED);
				File cacheDir = new File(cacheMap.getCachePath());
				// Creates the cache directory and any missing parents so the downloader can write
				// into it.
				cacheDir.mkdirs();
				String path = cacheMap.generateFileName(urlString);
				cacheMap.setFilePath(urlString, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.Evvador.popsmoke.extra.FROM_URI", urlString);
				intent.putExtra("com.Evvador.popsmoke.extra.TO_PATH", cacheMap.getFilePath(urlString));
				intent.putExtra("com.Evvador.popsmoke.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.Evvador.popsmoke.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache it was started for; receivers compare this with
				// currentCacheName to decide whether the result belongs to the map in memory.
				intent.putExtra("com.Evvador.popsmoke.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				intent.putExtra("com.Evvador.popsmoke.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.Evvador.popsmoke.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.Evvador.popsmoke.extra.OVERWRITE", false);
				// HTML responses are not accepted as audio files
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.Evvador.popsmoke.extra.UNACCEPTABLE_MIME_TYPES",unacceptableTypes);
				
				startService(intent);
				// Marked pending only after the downloader has been started, so the count, the
				// notification and the pending set all describe the same download.
				addPendingDownload(urlString);
				return true;
			}
		}
		return false;
	}
	
	public final void setItemProgress(String urlString, int progress)
	{
		if (cacheMap != null) {
			// Every item accessor below checks cacheMap because it is null after onDestroy;
			// setters then do nothing and getters return an empty item, false or an empty string.
			cacheMap.setProgress(urlString, progress);
		}
	}
	
	public final void setItemProgressWithState(String urlString, int progress, CacheItem.Status status)
	{
		if (cacheMap != null) {
			cacheMap.setProgress(urlString, progress, status);
		}
	}
	
	public final void setItemState(String urlString, CacheItem.Status state)
	{
		if (cacheMap != null) {
			cacheMap.setState(urlString, state);
		}
	}
	
	public final void setItemPinned(String urlString, boolean pinned)
	{
		if (cacheMap != null) {
			cacheMap.setPinned(urlString, pinned);
		}
	}
	
	public final CacheItem getCacheItem(String urlString)
	{
		if (cacheMap != null) {
			return cacheMap.getItem(urlString);
		}
		return CacheItem.empty();
	}
	
	public final boolean hasItem(String urlString)
	{
		if (cacheMap != null) {
			return cacheMap.hasItem(urlString);
		}
		return false;
	}
	
	public final boolean isCached(String urlString)
	{
		if (cacheMap != null) {
			return cacheMap.isCached(urlString);
		}
		return false;
	}
	
	public final String getItemPath(String urlString)
	{
		if (cacheMap != null) {
			return cacheMap.getFilePath(urlString);
		}
		return "";
	}
	
	public final String getItemFileName(String urlString)
	{
		if (cacheMap != null) {
			return cacheMap.getFileName(urlString);
		}
		return "";
	}
	
	public final String getCachePath()
	{
		if (cacheMap != null) {
			return cacheMap.getCachePath();
		}
		return "";
	}
	
	/**
	 * Handles FileDownloader results. A result is applied to the in-memory map when it was started
	 * for the current cache or the map already holds its URL; results for other caches are passed
	 * on to AudioCacheUpdater when they finish.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			String cacheFileName = intent.getStringExtra("com.Evvador.popsmoke.extra.AUDIO_CACHE_FILENAME");
			// False when the download was started under another cache name, e.g. started while "a"
			// was current but "b" is current now.
			boolean isCurrent = (cacheFileName != null && cacheFileName.equals(currentCacheName));
			
			if ("com.Evvador.popsmoke.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String urlString = intent.getStringExtra("com.Evvador.popsmoke.extra.FROM_URI");
				if (urlString != null && urlString.length() > 0 && (isCurrent || cacheMap.hasItem(urlString))) {
					String path = intent.getStringExtra("com.Evvador.popsmoke.extra.TO_PATH");
					// The URL is also added to pendingDownloads here, so downloads this instance
					// did not start itself are still counted as in flight.
					cacheMap.setState(urlString, CacheItem.Status.DOWNLOADING);
					
					// Track the download as pending here as well
					addPendingDownload(urlString);
					
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.Evvador.popsmoke.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.Evvador.popsmoke.extra.FROM_URI", urlString);
					downloadingIntent.putExtra("com.Evvador.popsmoke.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			
			if ("com.Evvador.popsmoke.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String urlString = intent.getStringExtra("com.Evvador.popsmoke.extra.FROM_URI");
				if (urlString != null && urlString.length() > 0) {
					if (isCurrent || cacheMap.hasItem(urlString)) {
						String path = intent.getStringExtra("com.Evvador.popsmoke.extra.TO_PATH");
						// A finished download is pinned and marked DOWNLOADED; deleteCachedFile
						// later unpins it and sets it back to READY.
						cacheMap.setPinned(urlString, true);
						cacheMap.setState(urlString, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.Evvador.popsmoke.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.Evvador.popsmoke.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// Runs the caller's autoplay action once the file is complete;
									// a cancelled PendingIntent is ignored.
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException ex) {
									// Too bad
								}
							}
						}
						
						// Decided before the URL leaves pendingDownloads, because isPending would
						// be false afterwards and the count would never drop.
						boolean decrementDownloads = (isCurrent || isPending(urlString));
						
						if (pendingDownloads != null) {
							pendingDownloads.remove(urlString);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(urlString,path);
						
						if (decrementDownloads) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Saving before stopForeground persists the new states while the
								// service is still in the foreground; stopForeground(true) also
								// removes the notification.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the branch above has already updated the current map, e.g. a
					// download started under "b" while "a" holds the same URL updates "a" here and
					// is also sent to the updater for "b".
					if (!isCurrent) {
						// Not from the current cache, let AudioCacheUpdater register the download
						// in its own cache file
						
						String urlString2 = intent.getStringExtra("com.Evvador.popsmoke.extra.FROM_URI");
						String path = intent.getStringExtra("com.Evvador.popsmoke.extra.TO_PATH");
						
						if (cacheFileName != null && !cacheFileName.isEmpty() && urlString2 != null && !urlString2.isEmpty() && path != null && !path.isEmpty()) {
							Intent updateIntent = new Intent("com.Evvador.popsmoke.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Transfer extras from broadcasted intent to update intent
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.Evvador.popsmoke.extra.AUDIO_CACHE_FILENAME",cacheFileName);
							updateIntent.putExtra("com.Evvador.popsmoke.extra.KEY", urlString2);
							updateIntent.putExtra("com.Evvador.popsmoke.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
				return;
			}
			
			if ("com.Evvador.popsmoke.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String urlString = intent.getStringExtra("com.Evvador.popsmoke.extra.FROM_URI");
				if (urlString != null && urlString.length() > 0 && (isCurrent || cacheMap.hasItem(urlString))) {
					long progress = intent.getLongExtra("com.Evvador.popsmoke.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.Evvador.popsmoke.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.Evvador.popsmoke.extra.TO_PATH");
					if (path == null) {
						path = "";
					}
					else {
						// Only the last path segment is shown, e.g. "/files/cache/song.mp3"
						// becomes "song.mp3"; a path with no separator is shown whole.
						int separatorPos = path.lastIndexOf('/');
						if (separatorPos < 0) {
							separatorPos = path.lastIndexOf('\\');
						}
						if (separatorPos >= 0) {
							path = path.substring(separatorPos + 1);
						}
					}
					
					Notification notification = getNotificationBuilder()
						.setContentText(path)
						.setProgress((int)total,(int)progress,false)
						.build();
					
					// Posting under the startForeground id updates the foreground notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			
			if ("com.Evvador.popsmoke.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The download has been cancelled...
				String urlString = intent.getStringExtra("com.Evvador.popsmoke.extra.FROM_URI");
				// A cancelled item only gets the CANCELLED state; unlike DOWNLOADED, no AudioCache
				// broadcast is sent.
				if (urlString != null && urlString.length() > 0 && (isCurrent || cacheMap.hasItem(urlString))) {
					cacheMap.setState(urlString, CacheItem.Status.CANCELLED);
					// Only downloads counted here reduce the count, the same rule as in the
					// DOWNLOADED handler.
					if (isCurrent || isPending(urlString)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(urlString);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			
			if ("com.Evvador.popsmoke.FileDownloader.broadcast.ERROR".equals(action)) {
				// The download has failed...
				String urlString = intent.getStringExtra("com.Evvador.popsmoke.extra.FROM_URI");
				if (urlString != null && urlString.length() > 0 && (isCurrent || cacheMap.hasItem(urlString))) {
					cacheMap.setState(urlString, CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("com.Evvador.popsmoke.extra.ERROR_MESSAGE");
					// The downloader's message is passed on when present; otherwise a generic
					// ERROR with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.Evvador.popsmoke.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.Evvador.popsmoke.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.Evvador.popsmoke.extra.FILE", urlString);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}
					if (isCurrent || isPending(urlString)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(urlString);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheSaver results. Each one is acted on only when its FILENAME matches
	 * savingFileName; every ending clears savingFileName and starts any queued load, so a load
	 * never overlaps the save before it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.Evvador.popsmoke.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String savedName = intent.getStringExtra("com.Evvador.popsmoke.extra.FILENAME");
				// Results of a replaced save fail this check and leave lastSaveTime and
				// savingFileName unchanged.
				if (savedName != null && savedName.equals(savingFileName)) {
					// Everything changed before the save started counts as saved.
					lastSaveTime = saveStartTime;
					
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.Evvador.popsmoke.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.Evvador.popsmoke.extra.FILENAME", savedName);
					localBroadcastManager.sendBroadcast(savedIntent);
					
					savingFileName = "";
					
					// Cleared here as well, because loadCache skips the name when it is already
					// loading and would then leave it queued.
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
				return;
			}
			
			if ("com.Evvador.popsmoke.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cancelledName = intent.getStringExtra("com.Evvador.popsmoke.extra.FILENAME");
				if (cancelledName != null && cancelledName.equals(savingFileName)) {
					broadcastCancelled(cancelledName);
					savingFileName = "";
					
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
				return;
			}
			
			if ("com.Evvador.popsmoke.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String errorName = intent.getStringExtra("com.Evvador.popsmoke.extra.FILENAME");
				if (errorName != null && errorName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another cache file into the
	 * current map and removes that file; a plain load of the current name is merged in through
	 * switchCache; loads of other names are only ended.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.Evvador.popsmoke.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String loadedName = intent.getStringExtra("com.Evvador.popsmoke.extra.FILENAME");
				if (loadedName != null && loadedName.length() > 0) {
					
					boolean merge = intent.getBooleanExtra("com.Evvador.popsmoke.extra.MERGE_AND_DELETE",false);
					
					if (merge) {
						// Get new cache map
						boolean switched = false;
						
						// A merge load of the current name itself changes nothing and sends no
						// LOADED broadcast.
						if (!loadedName.equals(currentCacheName)) {
							// Merge with currently loaded cache and delete
							AudioCacheMap newCacheMap = getCacheMap(loadedName);
							if (newCacheMap != null) {
								// Set listeners so that AudioCacheService gets notified when cache items are changed
								newCacheMap.deleteListener = deleteListener;
								newCacheMap.statusListener = itemStatusListener;
								if (newCacheMap != cacheMap && cacheMap != null) {
									// Merge the previous cache into the new one...
									newCacheMap.mergeFrom(cacheMap);
								}
								cacheMap = newCacheMap;
								
								// Registered under the current name so later saves and lookups of
								// that name reach the merged map.
								registerCacheMap(currentCacheName,cacheMap); // Original file name
								
								// Delete the loaded file and remember that it no longer exists
								File partialFile = getFileStreamPath(loadedName);
								String partialAbsPath = partialFile.getAbsolutePath();
								if (partialFile.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override public void onResult(boolean success)
										{
											// Result is ignored
										}
									});
									deleteTask.execute(partialAbsPath);
								}
								// Marked as not found even when the file did not exist, so the
								// same name reads as handled afterwards.
								markFileNotFound(AudioCacheService.this, loadedName);
								
								// Remove the "merged" cache map
								if (loadedName != null && loadedName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(loadedName);
								}
								switched = true;
							}
						}
						
						if (switched) {
							// The merged map differs from the saved file, so the change time is
							// bumped for the next saveIfChanged to write it.
							lastChangeTime = System.currentTimeMillis();
							
							broadcastLoaded(loadedName); // This should update user interface
						}
						return;
					}
					// Without merging, only a load of the current cache name is applied. A LOADED
					// result for any other name is only registered, and it ends that load.
					if (loadedName.equals(currentCacheName)) {
						// Merge the loaded cache with the in-memory cache
						switchCache(loadedName, true);
						if (loadedName.equals(queuedLoadName)) {
							queuedLoadName = "";
						}
						
						// Bumped after the merge because the combined map has not been written
						// back to the file yet.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(loadedName); // This should update user interface
						
						loadingFileName = "";
						return;
					}
					// A LOADED result for a name that is not current only ends that load, e.g.
					// loading "b" while "a" is current just clears loadingFileName.
					if (loadedName.equals(loadingFileName)) {
						loadingFileName = "";
					}
				}
				return;
			}
			
			if ("com.Evvador.popsmoke.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cancelledName = intent.getStringExtra("com.Evvador.popsmoke.extra.FILENAME");
				if (cancelledName != null && cancelledName.equals(loadingFileName)) {
					broadcastCancelled(cancelledName);
					loadingFileName = "";
				}
				return;
			}
			
			if ("com.Evvador.popsmoke.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String failedName = intent.getStringExtra("com.Evvador.popsmoke.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.Evvador.popsmoke.extra.MERGE_AND_DELETE", false);
				// For a merge load a missing file is an accepted result: the name is marked not
				// found and no error is broadcast.
				if (mergeAndDelete) {
					// On merge and delete of a cache file, "not found" is an accepted result.
					markFileNotFound(AudioCacheService.this, failedName);
				}
				else {
					// A non-merge load of the name being loaded ends with a generic ERROR
					// broadcast and frees loadingFileName.
					if (failedName != null && failedName.equals(loadingFileName)) {
						// No error message
						broadcastError();
						loadingFileName = "";
					}
				}
				return;
			}
			
			if ("com.Evvador.popsmoke.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String errorName = intent.getStringExtra("com.Evvador.popsmoke.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.Evvador.popsmoke.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without any broadcast; only the plain load
				// being tracked ends with ERROR.
				if (!mergeAndDelete) {
					if (errorName != null && errorName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheUpdater results for downloads that finished under a cache other than the
	 * current one; URLs still pending here end their count, and others only get the DOWNLOADED
	 * broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.Evvador.popsmoke.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String urlString = intent.getStringExtra("com.Evvador.popsmoke.extra.KEY");
				if (urlString != null && urlString.length() > 0) {
					String path = intent.getStringExtra("com.Evvador.popsmoke.extra.PATH");
					
					// The autoplay extras reach this broadcast because the DOWNLOADED handler
					// copied all downloader extras into the updater intent.
					if (intent.getBooleanExtra("com.Evvador.popsmoke.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.Evvador.popsmoke.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException ex) {
								// Too bad
							}
						}
					}
					
					// File was registered by AudioCacheUpdater
					if (isPending(urlString)) {
						// Same ending as a download of the current cache: leave the pending set,
						// broadcast DOWNLOADED, lower the count, and at zero save and stop the
						// foreground notification.
						if (pendingDownloads != null) {
							pendingDownloads.remove(urlString);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(urlString,path);
						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						// Downloads not pending here don't decrement activeDownloads
						broadcastDownloaded(urlString,path);
					}
				}
				return;
			}
			// A cancelled update only ends the count for URLs pending here; no AudioCache
			// broadcast is sent.
			if ("com.Evvador.popsmoke.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String urlString = intent.getStringExtra("com.Evvador.popsmoke.extra.KEY");
				if (urlString != null && urlString.length() > 0 && isPending(urlString)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(urlString);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if ("com.Evvador.popsmoke.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String urlString = intent.getStringExtra("com.Evvador.popsmoke.extra.KEY");
				// An updater error is handled like a cancel: pending URLs leave the set and lower
				// the count, and no error broadcast is sent.
				if (urlString != null && urlString.length() > 0 && isPending(urlString)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(urlString);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
