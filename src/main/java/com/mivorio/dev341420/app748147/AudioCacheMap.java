package com.mivorio.dev341420.app748147;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track URI. It is reached from the main thread and
 * from the loader, saver and updater workers, so every access holds the map's lock; listeners are
 * called outside it. Records store the downloaded file's name relative to getDirectory().
 */
public class AudioCacheMap {

    public interface Listener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile Listener deleteListener;
    public volatile PlaylistLoader.Listener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();
    /** The progress2 value of each URI (the activities store a playback position there). */
    private final Map<String, Integer> progress = new HashMap<>();

    public AudioCacheMap(Listener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The record of the URI, created on first use; null for a null or empty URI. */
    private CacheItem record(String uri) {
        if ((uri == null) || (uri.length() == 0)) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = CacheItem.empty();
        result.state = item.state;
        result.cached = item.cached;
        result.fileName = item.fileName;
        return result;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the record, or an empty record for an unknown URI. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = record(uri);
            if (item == null) {
                return;
            }
            item.state = state;
        }
        PlaylistLoader.Listener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = record(uri);
        if (item != null) {
            item.cached = downloaded;
        }
    }

    /** True once the URI's download has finished and not been deleted, whatever its path. */
    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.cached;
    }

    public synchronized void setProgress2(String uri, int progress2) {
        if (record(uri) != null) {
            progress.put(uri, progress2);
        }
    }

    /** The other map's records replace this map's records for the same URIs. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems = new HashMap<>();
        Map<String, Integer> otherProgress;
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherItems.put(entry.getKey(), copy(entry.getValue()));
            }
            otherProgress = new HashMap<>(other.progress);
        }
        synchronized (this) {
            items.putAll(otherItems);
            progress.putAll(otherProgress);
        }
    }

    /** The folder downloads go to, on the app's external storage. */
    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * The full path of a URI's file. The key may also be a record's fileName, which is what the
     * activities pass; an empty name gives "".
     */
    public String getPath(String key) {
        String name;
        synchronized (this) {
            CacheItem item = items.get(key);
            name = (item != null) ? item.fileName : key;
        }
        return getPathOf(name);
    }

    /**
     * A new path in getDirectory() named after the URI, numbered when a file or another record
     * already has that name, so a download never lands on an earlier or partial file.
     */
    public synchronized String createPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String directory = getDirectory();
        File file = new File(directory, name);
        for (int n = 1; file.exists() || isNameUsed(file.getName()); n++) {
            file = new File(directory, base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the URI's file. A different file the record pointed to is no longer referenced; it
     * is deleted and the result goes to deleteListener.
     */
    public void setPath(final String uri, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = record(uri);
            if (item == null) {
                return;
            }
            oldPath = getPathOf(item.fileName);
            File file = new File(path);
            item.fileName = getDirectory().equals(file.getParent()) ? file.getName() : path;
        }
        if ((oldPath.length() > 0) && !oldPath.equals(getPath(uri)) && new File(oldPath).exists()) {
            final String deletedPath = oldPath;
            new FileDeleter(new FileDeleter.Callback() {
                @Override
                public void onFinished(boolean deleted) {
                    Listener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(uri, deletedPath, deleted);
                    }
                }
            }).execute(deletedPath);
        }
    }

    private String getPathOf(String name) {
        if ((name == null) || (name.length() == 0)) {
            return "";
        }
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /** Writes every record; AudioCacheSaver and AudioCacheUpdater keep it in an app-private file. */
    public void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        synchronized (this) {
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                Integer progress2 = progress.get(entry.getKey());
                data.writeUTF(entry.getKey());
                data.writeUTF(item.state.name());
                data.writeBoolean(item.cached);
                data.writeUTF(item.fileName);
                data.writeInt((progress2 != null) ? progress2 : 0);
            }
        }
        data.flush();
    }

    /** Adds the records written by writeTo. */
    public void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String uri = data.readUTF();
            CacheItem item = CacheItem.empty();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.cached = data.readBoolean();
            item.fileName = data.readUTF();
            int progress2 = data.readInt();
            synchronized (this) {
                items.put(uri, item);
                progress.put(uri, progress2);
            }
        }
    }
}
