/*
 * Writes one completed download into a named cache file, whether or not that cache is in use. It
 * takes the registered map if there is one. Otherwise it reads the file into a new default-size
 * map, treating a missing file as an empty cache. It then sets the item's path, pins it, marks it
 * DOWNLOADED and writes the whole map back before broadcasting SAVED or ERROR.
 */
package com.Evvador.popsmoke;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME it was started
 * for, through that name's registered map or else the map in the file. Results carry the
 * request's extras, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	// Started with startForegroundService, so it enters the foreground at once
	@Override public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}
	
	@Override protected void onHandleIntent(Intent intent)
	{
		// ERROR is replaced only after the file has been written completely.
		String action = "com.Evvador.popsmoke.AudioCacheUpdater.broadcast.ERROR";
		String cacheFileName = intent.getStringExtra("com.Evvador.popsmoke.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Evvador.popsmoke.extra.KEY");
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
			if (cacheMap == null) {
				// This map is never registered and lives only for this request, so the next
				// request for an unregistered name reads the file again.
				cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try (InputStream in = openFileInput(cacheFileName)) {
					cacheMap.readFrom(in);
				}
				catch (FileNotFoundException ex) {
					// A new cache file
				}
			}
			// setState comes last, so a status listener on a registered map sees the path and pin
			// already set. A key new to the map can evict an unpinned item here.
			cacheMap.setFilePath(key, intent.getStringExtra("com.Evvador.popsmoke.extra.PATH"));
			cacheMap.setPinned(key, true);
			cacheMap.setState(key, CacheItem.Status.DOWNLOADED);
			// The whole map is written back, including items that were only read from the file.
			try (OutputStream out = openFileOutput(cacheFileName, Context.MODE_PRIVATE)) {
				cacheMap.writeTo(out);
			}
			action = "com.Evvador.popsmoke.AudioCacheUpdater.broadcast.SAVED";
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
