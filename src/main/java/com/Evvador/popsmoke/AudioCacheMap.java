/*
 * Keeps the per-URL download records of one cache in an insertion-ordered map and stores them as a
 * JSON array. Every setter goes through change, which creates the item if needed, stamps
 * lastChanged with the current time and passes it to add. add moves the item to the end and, for a
 * new key, may call dropOldestUnpinned. mergeFrom and readFrom feed items through the same add, so
 * they can evict items too.
 */
package com.Evvador.popsmoke;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/**
 * In-memory audio cache, keyed by URL. Past its capacity the least recently changed unpinned item
 * is dropped and its file deleted. The services call it from their worker threads too, so every
 * access is synchronized.
 */
public class AudioCacheMap
{
	/**
	 * Capacity 0: every new key first tries to evict an unpinned item before it is inserted.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	public interface FileDeleteListener
	{
		void onFileDeleted(String key, String path, boolean success);
	}
	
	/**
	 * setState copies this into a local before the null check, so clearing it from another thread
	 * between the check and the call cannot cause a NullPointerException.
	 */
	public volatile CacheListener.StatusListener statusListener;
	public volatile FileDeleteListener deleteListener;
	
	/**
	 * add compares the current size with this before inserting a new key, so the map grows past it
	 * only when every item is pinned and nothing can be dropped.
	 */
	private final int capacity;
	// Every change moves its item to the end, so items changed in the same millisecond keep their
	// order.
	private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<String,CacheItem>();
	
	public AudioCacheMap(int capacity, FileDeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}
	
	/**
	 * This is the folder for downloaded files, one for every map.
	 */
	public String getCachePath()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Evvador.popsmoke/cache/audio").getAbsolutePath();
	}
	
	/**
	 * The name comes from the whole URL, so it is the same for the same URL and differs between
	 * URLs, and keeps the extension of the URL's last path segment.
	 */
	public String generateFileName(String urlString)
	{
		String lastSegment = Uri.parse(urlString).getLastPathSegment();
		int dotPos = (lastSegment != null ? lastSegment.lastIndexOf('.') : -1);
		// Only the last dot counts: "a.tar.gz" yields ".gz", and a segment without a dot yields no
		// extension.
		String extension = (dotPos >= 0 ? lastSegment.substring(dotPos) : "");
		// nameUUIDFromBytes builds a name-based UUID from an MD5 hash of the URL's bytes in the
		// platform charset.
		return new File(getCachePath(), UUID.nameUUIDFromBytes(urlString.getBytes()) + extension).getAbsolutePath();
	}
	
	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}
	
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key yields a fresh item that is not added to the map, so writes to its fields
		// are lost.
		return (item != null ? item : CacheItem.empty());
	}
	
	/**
	 * This is true when a file path is recorded for the key; the file itself may be gone.
	 */
	public synchronized boolean isCached(String key)
	{
		return getFilePath(key).length() > 0;
	}
	
	public synchronized String getFilePath(String key)
	{
		return getItem(key).path;
	}
	
	public synchronized String getFileName(String key)
	{
		return new File(getFilePath(key)).getName();
	}
	
	public synchronized void setFilePath(String key, String path)
	{
		// Even the first write for an unknown key goes through add, so setting a path can evict
		// another item.
		change(key).path = path;
	}
	
	public synchronized void setState(String key, CacheItem.Status status)
	{
		change(key).status = status;
		CacheListener.StatusListener listener = statusListener;
		if (listener != null) {
			// The listener runs while this map's lock is held, so it must not wait on another
			// thread that needs this map.
			listener.onStatusChanged(key, status);
		}
	}
	
	public synchronized void setProgress(String key, int progress)
	{
		change(key).progress = progress;
	}
	
	public synchronized void setProgress(String key, int progress, CacheItem.Status status)
	{
		// These are two separate changes, so lastChanged is stamped twice and the listener is told
		// only the status.
		setProgress(key, progress);
		setState(key, status);
	}
	
	public synchronized void setPinned(String key, boolean pinned)
	{
		change(key).pinned = pinned;
	}
	
	/**
	 * For a key held by both maps, the item changed last wins.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		List<CacheItem> otherItems;
		// The other map's items are copied under its lock, and that lock is released before this
		// one is taken. The two locks are never held together, so two maps merging into each other
		// cannot deadlock.
		synchronized (other) {
			otherItems = new ArrayList<CacheItem>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : otherItems) {
				CacheItem current = items.get(item.key);
				// Ties keep the current item: with 200 against 200, nothing is replaced.
				if (current == null || item.lastChanged > current.lastChanged) {
					// add is used, so a key new to this map can evict one of its unpinned items.
					add(item);
				}
			}
		}
	}
	
	public synchronized void writeTo(OutputStream out) throws IOException
	{
		try {
			JSONArray array = new JSONArray();
			for (CacheItem item : items.values()) {
				// status is stored by its enum name, so readFrom can read a file back only while
				// that constant exists.
				array.put(new JSONObject().put("key", item.key).put("path", item.path).put("status", item.status.name())
					.put("progress", item.progress).put("pinned", item.pinned).put("lastChanged", item.lastChanged));
			}
			out.write(array.toString().getBytes("UTF-8"));
		}
		catch (JSONException ex) {
			// JSON errors are rethrown as IOException, the only checked exception callers handle.
			throw new IOException(ex);
		}
	}
	
	/**
	 * This adds the items writeTo wrote, in their saved order.
	 */
	public synchronized void readFrom(InputStream in) throws IOException
	{
		// The \A delimiter makes next() return the whole stream as one token. An empty stream is
		// read as empty text, which JSONArray rejects, so it ends in IOException.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		try {
			JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// Every field is required. A missing one throws, and items already added from
				// earlier entries stay in the map.
				CacheItem item = new CacheItem(object.getString("key"));
				item.path = object.getString("path");
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				item.progress = object.getInt("progress");
				item.pinned = object.getBoolean("pinned");
				item.lastChanged = object.getLong("lastChanged");
				// add keeps the saved lastChanged instead of restamping it, and a key that occurs
				// twice keeps its later entry.
				add(item);
			}
		}
		catch (JSONException ex) {
			throw new IOException(ex);
		}
	}
	
	/**
	 * This returns the key's item, created when absent, stamped as changed now.
	 */
	private CacheItem change(String key)
	{
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
		}
		item.lastChanged = System.currentTimeMillis();
		add(item);
		return item;
	}
	
	/**
	 * The item goes to the end; a new key first makes room for itself.
	 */
	private void add(CacheItem item)
	{
		// remove returns null only for a key that was absent, so replacing an existing key never
		// evicts. For example, with capacity 10 and 10 items, a new key drops one item before the
		// eleventh is put.
		if (items.remove(item.key) == null && items.size() >= capacity) {
			dropOldestUnpinned();
		}
		items.put(item.key, item);
	}
	
	private void dropOldestUnpinned()
	{
		CacheItem oldest = null;
		for (CacheItem item : items.values()) {
			// The strict less-than keeps the first of equal timestamps, the one earliest in map
			// order.
			if (!item.pinned && (oldest == null || item.lastChanged < oldest.lastChanged)) {
				oldest = item;
			}
		}
		if (oldest != null) {
			// The item leaves the map even if its file cannot be deleted; the listener then gets
			// success false.
			items.remove(oldest.key);
			File file = new File(oldest.path);
			// Items without a path, or whose file is already gone, are dropped without calling the
			// listener.
			if (oldest.path.length() > 0 && file.exists()) {
				boolean success = file.delete();
				FileDeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onFileDeleted(oldest.key, oldest.path, success);
				}
			}
		}
	}
}
