/*
 * Persists a registered cache map to private app storage on an IntentService worker thread,
 * running as a foreground service. onHandleIntent looks the map up with
 * AudioCacheService.getCacheMap and writes it with AudioCacheMap.writeTo. It broadcasts SAVED with
 * the file name, or ERROR when no map is registered or the write fails.
 */
package com.Evvador.popsmoke;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	// Started with startForegroundService, so it enters the foreground at once
	@Override public void onCreate()
	{
		super.onCreate();
		// The foreground notification uses the audio_cache channel, carries only an icon and has a
		// fixed id.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}
	
	@Override protected void onHandleIntent(Intent intent)
	{
		String cacheFileName = intent.getStringExtra("com.Evvador.popsmoke.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
		// ERROR stays the result unless writeTo returns normally.
		String action = "com.Evvador.popsmoke.AudioCacheSaver.broadcast.ERROR";
		if (cacheMap != null) {
			// MODE_PRIVATE truncates any earlier file of that name when it is opened.
			try (OutputStream out = openFileOutput(cacheFileName, Context.MODE_PRIVATE)) {
				cacheMap.writeTo(out);
				action = "com.Evvador.popsmoke.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.Evvador.popsmoke.extra.FILENAME", cacheFileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
