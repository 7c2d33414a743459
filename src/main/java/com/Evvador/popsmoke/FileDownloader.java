/*
 * Handles download requests on one IntentService worker thread. An existing target is reported as
 * done unless OVERWRITE is set. Otherwise it opens the HTTP connection, rejects non-2xx answers
 * and unwanted content types, and copies the body to the file in 8192-byte chunks. Along the way
 * it broadcasts DOWNLOADING, throttled PROGRESS, and finally DOWNLOADED, CANCELLED or ERROR.
 * result builds each of these broadcasts. onDestroy sets a flag that the copy loop checks after
 * each read.
 */
package com.Evvador.popsmoke;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every broadcast carries all of
 * the request's extras, so receivers can tell which download and cache it belongs to.
 */
public class FileDownloader extends IntentService
{
	// Progress is broadcast at most this often while a file downloads
	private static final long PROGRESS_INTERVAL_MILLIS = 500;
	
	/**
	 * onDestroy writes this on the main thread and the copy loop reads it on the worker thread, so
	 * it must be volatile.
	 */
	private volatile boolean destroyed;
	/**
	 * Set in onCreate, which runs before any onHandleIntent call.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// A download still running ends as CANCELLED
	@Override public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent)
	{
		File file = new File(intent.getStringExtra("com.Evvador.popsmoke.extra.TO_PATH"));
		// An existing file is reported as DOWNLOADED at once, with no connection and no
		// DOWNLOADING broadcast.
		if (!intent.getBooleanExtra("com.Evvador.popsmoke.extra.OVERWRITE", false) && file.exists()) {
			localBroadcastManager.sendBroadcast(result(intent, "com.Evvador.popsmoke.FileDownloader.broadcast.DOWNLOADED"));
			return;
		}
		
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(intent.getStringExtra("com.Evvador.popsmoke.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.Evvador.popsmoke.extra.ACCEPT_HEADER"));
			int responseCode = connection.getResponseCode();
			// Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, while 404 /
			// 100 is 4 and throws.
			if (responseCode / 100 != 2) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.Evvador.popsmoke.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptableTypes != null) {
				for (String type : unacceptableTypes) {
					// A prefix match, so "text/html" also rejects "text/html; charset=utf-8".
					if (contentType.startsWith(type)) {
						throw new IOException("Unacceptable content type " + contentType);
					}
				}
			}
			
			localBroadcastManager.sendBroadcast(result(intent, "com.Evvador.popsmoke.FileDownloader.broadcast.DOWNLOADING"));
			// getContentLength is -1 when the length is unknown, and that is clamped to 0. It
			// returns an int, so a body longer than Integer.MAX_VALUE bytes also reads as unknown.
			long total = Math.max(connection.getContentLength(), 0);
			long progress = 0;
			long lastProgressTime = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int count; (count = in.read(buffer)) > 0; ) {
					// Checked after each read, so the chunk just read is dropped and at most one
					// read follows onDestroy.
					if (destroyed) {
						break;
					}
					out.write(buffer, 0, count);
					progress += count;
					// lastProgressTime starts at 0, so the first chunk is always reported. For
					// example, with a total of 20000 bytes, the chunk that brings progress to
					// exactly 20000 is reported even within 500 ms of the previous one. With an
					// unknown total, only the clock decides.
					if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || progress == total) {
						lastProgressTime = System.currentTimeMillis();
						localBroadcastManager.sendBroadcast(result(intent, "com.Evvador.popsmoke.FileDownloader.broadcast.PROGRESS")
							.putExtra("com.Evvador.popsmoke.extra.PROGRESS_BYTES", progress)
							.putExtra("com.Evvador.popsmoke.extra.TOTAL_BYTES", total));
					}
				}
			}
			if (destroyed) {
				// A cancelled download leaves no partial file behind.
				file.delete();
				localBroadcastManager.sendBroadcast(result(intent, "com.Evvador.popsmoke.FileDownloader.broadcast.CANCELLED"));
			}
			else {
				localBroadcastManager.sendBroadcast(result(intent, "com.Evvador.popsmoke.FileDownloader.broadcast.DOWNLOADED"));
			}
		}
		catch (IOException ex) {
			// This runs for any IOException, including a rejected status or content type before
			// the file was opened. With OVERWRITE set, the existing file is deleted as well.
			file.delete();
			localBroadcastManager.sendBroadcast(result(intent, "com.Evvador.popsmoke.FileDownloader.broadcast.ERROR")
				.putExtra("com.Evvador.popsmoke.extra.ERROR_MESSAGE", ex.toString()));
		}
		finally {
			if (connection != null) {
				// Runs on every path after the connection was created, including failures before
				// the stream was opened.
				connection.disconnect();
			}
		}
	}
	
	private static Intent result(Intent request, String action)
	{
		// The new intent gets its own action and copies only the request's extras, not its action
		// or data.
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}
}
