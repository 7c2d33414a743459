/*
 * A mutable record whose public fields AudioCacheMap reads and writes directly. A new item starts
 * READY, with an empty path, progress 0, unpinned and lastChanged 0.
 */
package com.Evvador.popsmoke;

/**
 * One entry of an AudioCacheMap. The key is the URL the file is downloaded from, and lastChanged
 * is the time of the item's last change, which decides eviction and merging.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}
	
	public final String key;
	public String path = "";
	public Status status = Status.READY;
	public int progress;
	public boolean pinned;
	public long lastChanged;
	
	public CacheItem(String key)
	{
		this.key = key;
	}
	
	/**
	 * This stands for "no item": its key and path are empty.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
