/*
 * Turns one saved cache file back into a live map on the IntentService's single worker thread, so
 * requests run one after another. A file that opens and parses fully becomes the map registered
 * with AudioCacheService and yields LOADED. A missing file yields FILE_NOT_FOUND, and any other
 * read or parse failure yields ERROR. Each outcome goes out as a local broadcast in
 * CATEGORY_DEFAULT.
 */
package com.Evvador.popsmoke;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it under that name.
 * Every result carries the MERGE_AND_DELETE extra it was started with.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override protected void onHandleIntent(Intent intent)
	{
		String cacheFileName = intent.getStringExtra("com.Evvador.popsmoke.extra.FILENAME");
		String action;
		try (InputStream in = openFileInput(cacheFileName)) {
			// The map has no delete listener, so if the file holds more items than the default
			// size, evictions during readFrom delete their files without any report.
			AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			cacheMap.readFrom(in);
			AudioCacheService.registerCacheMap(cacheFileName, cacheMap);
			action = "com.Evvador.popsmoke.AudioCacheLoader.broadcast.LOADED";
		}
		catch (FileNotFoundException ex) {
			// Caught ahead of IOException, its superclass, so a missing file is told apart from a
			// broken one.
			action = "com.Evvador.popsmoke.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException ex) {
			ex.printStackTrace();
			action = "com.Evvador.popsmoke.AudioCacheLoader.broadcast.ERROR";
		}
		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.Evvador.popsmoke.extra.FILENAME", cacheFileName);
		resultIntent.putExtra("com.Evvador.popsmoke.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.Evvador.popsmoke.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
