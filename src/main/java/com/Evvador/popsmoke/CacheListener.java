/*
 * Declares only a nested callback, which AudioCacheMap.setState calls on each status change.
 */
package com.Evvador.popsmoke;

/**
 * This is implemented by components that follow an audio cache.
 */
public interface CacheListener
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
