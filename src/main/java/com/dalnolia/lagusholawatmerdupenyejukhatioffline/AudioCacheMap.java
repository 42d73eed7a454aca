package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache by download URI, oldest first. When an item is added past the size
 * of the map, the oldest item is dropped and its file deleted.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String fromUri, String path, boolean success);
    }

    /** A map that belongs to no service. */
    static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /** The folder the downloads go to, in the app's cache folder (java.io.tmpdir on Android). */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A new path in the download folder, named after the URI's last segment. */
    String createTempPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getDirectory(), Long.toString(System.nanoTime(), 36) + "_" + (name == null ? "audio" : name)).getPath();
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /** The item of the URI, added as the newest one when it is missing. */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            trim();
        }
        return item;
    }

    /** Drops the oldest items past the size of the map, deleting their files. */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > size && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            File file = new File(entry.getValue().path);
            boolean success = !file.isFile() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(entry.getKey(), entry.getValue().path, success);
            }
        }
    }

    synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    synchronized void setStatus(String fromUri, CacheItem.CacheStatus status) {
        CacheItem item = item(fromUri);
        if (item.status != status) {
            item.status = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    synchronized void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /** Whether the map has an item for the URI. */
    synchronized boolean isAvailable(String fromUri) {
        return items.containsKey(fromUri);
    }

    boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    synchronized void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    /** Takes the other map's items that this map lacks or has not cached. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            trim();
        }
    }

    /** Writes the map to the app-private file of that name. */
    synchronized void save(Context context, String fileName) throws IOException {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("status", item.status.name()).put("cached", item.cached)
                        .put("progress", item.progress));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a map from the app-private file of that name; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            StreamUtils.copy(in, bytes);
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("uri"));
                item.path = json.getString("path");
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.cached = json.getBoolean("cached");
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return map;
    }
}
