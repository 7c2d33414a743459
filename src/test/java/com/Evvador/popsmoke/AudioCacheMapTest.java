/*
 * Robolectric runs these tests because AudioCacheMap uses android.net.Uri and Environment. One
 * test checks merge priority by forcing lastChanged values, and the other checks that writeTo and
 * readFrom round-trip every field, the timestamp included.
 */
package com.Evvador.popsmoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void mergeKeepsTheItemChangedLast() {
        AudioCacheMap current = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        current.setFilePath("http://host/old-here.mp3", "/here/old.mp3");
        current.setFilePath("http://host/new-here.mp3", "/here/new.mp3");
        other.setFilePath("http://host/old-here.mp3", "/other/old.mp3");
        other.setFilePath("http://host/new-here.mp3", "/other/new.mp3");
        other.setFilePath("http://host/only-other.mp3", "/other/only.mp3");
        // getItem returns the live item, so these writes replace the times stamped by setFilePath.
        // old-here is 100 here and 200 in the other map, so the other map's item wins. new-here is
        // 300 against 200, so this map keeps its own.
        current.getItem("http://host/old-here.mp3").lastChanged = 100;
        other.getItem("http://host/old-here.mp3").lastChanged = 200;
        current.getItem("http://host/new-here.mp3").lastChanged = 300;
        other.getItem("http://host/new-here.mp3").lastChanged = 200;

        current.mergeFrom(other);

        assertEquals("/other/old.mp3", current.getFilePath("http://host/old-here.mp3"));
        assertEquals("/here/new.mp3", current.getFilePath("http://host/new-here.mp3"));
        // A key held only by the other map is added, and capacity 10 leaves room for it without
        // eviction.
        assertEquals("/other/only.mp3", current.getFilePath("http://host/only-other.mp3"));
    }

    @Test
    public void writtenItemsReadBackTheSame() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath("http://host/a.mp3", "/music/a.mp3");
        // Status and progress are set through separate changes. The setPinned call after them
        // stamps lastChanged again, and the last assertion checks that this stamp survives the
        // round trip.
        map.setProgress("http://host/a.mp3", 42, CacheItem.Status.DOWNLOADING);
        map.setPinned("http://host/a.mp3", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));

        CacheItem item = read.getItem("http://host/a.mp3");
        assertEquals("/music/a.mp3", item.path);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(42, item.progress);
        assertTrue(item.pinned);
        // Equal times also mean readFrom kept the stored value instead of restamping the item.
        assertEquals(map.getItem("http://host/a.mp3").lastChanged, item.lastChanged);
    }
}
