/*
 * Tracks audio downloads keyed by source URI in an AudioCacheMap that belongs to a current cache
 * file name. It drives separate downloader, saver, loader and updater services through intents and
 * reacts to their local broadcasts in four inner receivers. Starting a download raises a
 * foreground notification and adds a pending key. The matching downloader or updater result clears
 * the key and lowers the active count, and the last result to finish saves the map if it changed
 * and drops the foreground state. Each status callback from the map stamps a change time, and
 * comparing it with the start time of the last successful save decides whether a save is needed.
 * Maps are also shared by file name in a static registry: a save registers into it before the
 * saver starts, and loading and merging read back from it.
 */
package com.calneNor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Registry keyed by cache file name, shared by every instance and by other classes through
     * registerCache and getRegisteredCache. It is created on the first registration, so it stays
     * null until then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file the live map belongs to; empty until switchCurrentFile picks one.
     * Each download carries this name so its result can be matched back, and SAVE_CACHE and
     * LOAD_CACHE fall back to it when no name is given.
     */
    private String currentFileName = "";
    /**
     * Set by the status callback and after a successful load or merge; hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Copied from saveStartTime, not from the finish time, and only when the saver reports SAVED
     * for the file being saved.
     */
    private long lastSaveTime;
    /** When the running save started; a change after it is not in the saved file. */
    private long saveStartTime;
  /**
   * Used to post progress updates under the same id as the foreground notification.
   */
  private NotificationManager notificationManager;
    /**
     * Built once and reused for every download, so each progress update edits the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks there keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second recipient of status changes; it is called after the local broadcast, and
     * only when non-null.
     */
    private StatusCallback listener;
    /**
     * File name to load once the running save ends, whatever its outcome. It is cleared when that
     * load starts or when loadCache starts the same name by another path.
     */
    private String queuedFileName = "";
    /**
     * Name of the file being saved, or empty. The saver receiver ignores results for any other
     * name, and startSaving will not start a second save of the same name. Only one name is
     * tracked, so starting a save of another file makes the receiver match only the newer one.
     */
    private String savingFileName;
  /**
   * Name of the file being loaded, or empty; CANCELLED, FILE_NOT_FOUND and ERROR replies from the
   * loader count only when they match it.
   */
  private String loadingFileName;
    /**
     * Number of startForegroundNotification calls not yet matched by finishActiveDownload; it is
     * clamped so it never stays below zero.
     */
    private int activeDownloads;
    /**
     * Keys handed to the downloader and not yet finished. The set suppresses repeat starts and
     * decides whether a result should lower activeDownloads. It is null whenever empty.
     */
    private Set<String> pendingDownloads;
  /**
   * Given to every map this service creates or adopts, so the map's file-deletion results become
   * DELETED broadcasts or ERROR broadcasts whose message names the path.
   */
  private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
    @Override
    public void onFileDeleted(String key, String path, boolean success) {
        if (success) {
            AudioCacheService.this.broadcastDeleted(key, path);
        } else {
            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }

    }
};
    /**
     * deleteCallback is declared above, so it is already set when this initializer runs; with the
     * two fields swapped, the map would get null. onCreate replaces this map only if it is null or
     * the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);

  /**
   * Stamps lastChangeTime first, then broadcasts STATUS_CHANGE with the key and the status enum's
   * name as a string, so receivers rebuild the status with valueOf.
   */
  private StatusCallback statusListener = new StatusCallback() {
    @Override
    public void onStatusChanged(String fileName, CacheItem.Status status) {
      AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.calneNor.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.calneNor.extra.STATUS", status.name());
      intent.putExtra("com.calneNor.extra.FILE", fileName);
      AudioCacheService.this.broadcastManager.sendBroadcast(intent);
      if (AudioCacheService.this.listener != null) {
        AudioCacheService.this.listener.onStatusChanged(fileName, status);
      }

    }
  };
  /**
   * Process-local broadcast manager used for every broadcast sent and every receiver registered
   * here, so none of these intents leave the app. It is set in onCreate, so nothing can broadcast
   * before that.
   */
  LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first, because the status listener and the receivers registered below all use
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.init(this);
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance, hidden on the lock screen, and without badge, lights or vibration,
            // so the ongoing download notification stays quiet.
            NotificationChannel chan = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            this.notificationManager.createNotificationChannel(chan);
        }


        // A map that is missing or is the shared EMPTY map is replaced with a new one built with
        // the default size and the delete callback.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
        }

        // The field initializer does not attach the status callback; from here on, each status
        // change in the map is timestamped and broadcast.
        this.cache.statusCallback = this.statusListener;
        if (this.downloaderReceiver == null) {
            // Listens for the five FileDownloader outcomes. Every sender here adds the DEFAULT
            // category, and a broadcast matches only if the filter lists all of its categories.
            IntentFilter dlFilter = new IntentFilter("com.calneNor.FileDownloader.broadcast.DOWNLOADED");
            dlFilter.addAction("com.calneNor.FileDownloader.broadcast.DOWNLOADING");
            dlFilter.addAction("com.calneNor.FileDownloader.broadcast.PROGRESS");
            dlFilter.addAction("com.calneNor.FileDownloader.broadcast.CANCELLED");
            dlFilter.addAction("com.calneNor.FileDownloader.broadcast.ERROR");
            dlFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, dlFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.calneNor.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.calneNor.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.calneNor.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Cleared together with registration, so a save of any name can start.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.calneNor.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.calneNor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.calneNor.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.calneNor.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
        }

        // Receives the replies of AudioCacheUpdater, which records downloads made for a cache file
        // other than the live one.
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.calneNor.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.calneNor.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.calneNor.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch returns START_NOT_STICKY, so after killing the service the system does not
        // restart it with a null intent. START and SET_ITEM do nothing beyond getting the service
        // started.
        String action = intent.getAction();
        if (action.equals("com.calneNor.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.calneNor.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.calneNor.extra.FILENAME");
            // An empty or missing name falls back to the current file. If both are empty,
            // saveCache gets the empty name and startSaving does nothing.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after the
            // start of the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.calneNor.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged && !this.hasUnsavedChanges()) {
                return START_NOT_STICKY;
            } else {
                this.saveCache(fileName);
                return START_NOT_STICKY;
            }
        } else if (action.equals("com.calneNor.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.calneNor.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }

            this.loadCache(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.calneNor.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.calneNor.AudioCache.action.DOWNLOAD")) {
            // The extras map directly onto startDownload. Its boolean result is dropped here, so a
            // refused download shows only as the absence of any download broadcast.
            String from = intent.getStringExtra("com.calneNor.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calneNor.extra.OVERWRITE", false);
            boolean startOnDownload = intent.getBooleanExtra("com.calneNor.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.calneNor.extra.AUTOPLAY_INTENT");
            this.startDownload(from, overwrite, startOnDownload, playIntent);
            return START_NOT_STICKY;
        } else if (action.equals("com.calneNor.AudioCache.action.DELETE")) {
            // The result of deleteCached is dropped; a refusal produces no broadcast.
            String from = intent.getStringExtra("com.calneNor.extra.FROM_URI");
            this.deleteCached(from);
            return START_NOT_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

  private void startForegroundNotification(Notification notification) {
    // Each increment is undone by finishActiveDownload, either on an early exit of startDownload
    // or on a later downloader or updater result. All downloads share one notification id, so a
    // later call replaces the same notification.
    ++this.activeDownloads;
    this.startForeground(R.id.audio_download_notification, notification);
  }

    private void saveIfChanged() {
        // Saves only the current file, and only when a change was stamped after the last saved
        // start. It runs when the last active download finishes and on destroy.
        if (this.hasUnsavedChanges()) {
          this.startSaving(this.currentFileName, this.cache);
        }
    }

    private void saveCache(String fileName) {
        this.startSaving(fileName, this.cache);
    }

    private void startSaving(String fileName, AudioCacheMap cache) {
        // Needs a name, a map, and no running save of the same name. Registering first means
        // getRegisteredCache returns this map under the name handed to the saver. Taking
        // saveStartTime here lets a change stamped during the save still count as unsaved.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(this.savingFileName)) {
            Intent fileSaver = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            fileSaver.putExtra("com.calneNor.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            this.saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // before that.
            ContextCompat.startForegroundService(this, fileSaver);
        }
    }

    final void loadCache(String fileName) {
        // Skipped for an empty name or while the same name is already loading;
        // AudioCacheLoaderReceiver handles the loader's replies.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
            cacheLoader.putExtra("com.calneNor.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            this.startService(cacheLoader);
            // A queued request for this name is now being served, so it is dropped; otherwise it
            // would load again when the next save ends.
            if (fileName.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }

        }
    }

    /**
     * A null map removes the name instead, because ConcurrentHashMap rejects null values. Null or
     * empty names are ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }

            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getRegisteredCache(String fileName) {
        return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
    }

    /**
     * Asks the loader to read another cache file in merge mode; its LOADED reply reaches
     * mergeLoadedCache, which folds the live entries into the loaded map and deletes the file.
     * Names already marked not found are skipped, so a missing file is not requested again. The
     * current file is also skipped.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            if (!isMarkedNotFound(this, fileName)) {
                if (!fileName.equals(this.currentFileName)) {
                    Intent merger = new Intent(this, AudioCacheLoader.class);
                    merger.putExtra("com.calneNor.extra.FILENAME", fileName);
                    merger.putExtra("com.calneNor.extra.MERGE_AND_DELETE", true);
                    this.startService(merger);
                }
            }
        }
    }

    /**
     * Puts the live map in the registry under the current name before the save starts; startSaving
     * registers the same map again under the same name.
     */
    private void saveCurrent() {
        registerCache(this.currentFileName, this.cache);
        this.saveCache(this.currentFileName);
    }

    /**
     * If a map is registered for the name, it takes the service callbacks and becomes the live
     * map, first absorbing the old live map's entries when merge is true. Otherwise an empty map
     * is registered and a load starts; its LOADED reply calls back here with merge set. The name
     * changes last in both cases, and the LOADED handler checks for exactly that name before it
     * accepts the reply.
     */
    private void setCurrentCache(String fileName, boolean merge) {
        AudioCacheMap newCache = getRegisteredCache(fileName);
        if (newCache != null) {
            newCache.deleteCallback = this.deleteCallback;
            newCache.statusCallback = this.statusListener;
            if (merge && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }

            this.cache = newCache;
        } else {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
            this.cache.statusCallback = this.statusListener;
            registerCache(fileName, this.cache);
            this.loadCache(fileName);
        }

        this.currentFileName = fileName;
    }

    /**
     * The same name does nothing. With a current file, that file is saved first and the new one is
     * taken without merging, so the old entries stay with the old file. With no current file yet,
     * the entries gathered so far are merged into the new file's map. With no live map, the new
     * file is taken without merging.
     */
    public final void switchCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }

                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    this.saveCurrent();
                } else {
                    this.setCurrentCache(fileName, true);
                    return;
                }
            }

            this.setCurrentCache(fileName, false);
        }
    }

    /**
     * Example: a status change at 1500 ms after a save that started at 1000 ms gives 1500 > 1000,
     * so the result is true. Before any change or save, both are 0 and the result is false.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The set is created on first use. Adding a key that is already present keeps a single entry.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        this.pendingDownloads.add(key);
    }

    /**
     * False when no set exists or the key is null.
     */
    final boolean isPendingDownload(String key) {
        return this.pendingDownloads != null && key != null ? this.pendingDownloads.contains(key) : false;
    }

    /**
     * Plain download with no overwrite, no autoplay and no play intent.
     */
    public final boolean download(String from) {
        return this.startDownload(from, false, false, null);
    }

  private NotificationCompat.Builder getNotificationBuilder() {
    if(this.notificationBuilder == null) {
      // Uses the channel created in onCreate. It is ongoing, alerts only once and shows no time,
      // so PROGRESS updates change the text and bar without new alerts.
      this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return this.notificationBuilder;
  }

    /**
     * A key that is already pending returns true at once, without another notification request.
     * Otherwise the foreground notification goes up first, and every exit that does not hand the
     * key to the downloader undoes it with finishActiveDownload. Returns true when the file is
     * already on disk or the downloader was started. Returns false when there is no map, no key or
     * no network.
     */
    public final boolean startDownload(String from, boolean overWrite, boolean startOnDownload, PendingIntent playIntent) {
        if (this.isPendingDownload(from)) {
            return true;
        } else {
            NotificationCompat.Builder builder = this.getNotificationBuilder();
            // Clears the file name left from the previous PROGRESS update.
            builder.setContentText("");
            Notification notification = builder.build();
            this.startForegroundNotification(notification);
            if (this.cache != null && from != null && from.length() > 0) {
                if (!overWrite) {
                    String toPath;
                    File toFile;
                    // Without overwrite, an entry whose file still exists is set READY and
                    // reported as ALREADY_IN_CACHE. An entry whose file is gone falls through and
                    // is downloaded again.
                    if (this.cache.isCached(from)) {
                        toPath = this.cache.getFilePath(from);
                        toFile = new File(toPath);
                        if (toFile.exists()) {
                            this.cache.setStatus(from, CacheItem.Status.READY);
                            this.broadcastAlreadyInCache(from, toPath);
                            this.finishActiveDownload();
                            return true;
                        }
                    }
                }

                if (!NetworkUtils.isNetworkAvailable()) {
                  this.finishActiveDownload();
                  return false;
                } else {
                    // Setting QUEUED goes through the status callback, so listeners see the
                    // request before the downloader reports DOWNLOADING.
                    this.cache.setStatus(from, CacheItem.Status.QUEUED);
                    // Creates the cache directory if it is missing; the mkdirs result is not
                    // checked.
                    File dir = new File(this.cache.getCacheDirectory());
                    dir.mkdirs();
                    // A fresh temporary path is recorded in the entry, while the downloader gets
                    // the final file path as TO_PATH.
                    String tempPath = this.cache.createTempPath(from);
                    this.cache.setTempPath(from, tempPath);
                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.calneNor.extra.FROM_URI", from);
                    downloader.putExtra("com.calneNor.extra.TO_PATH", this.cache.getFilePath(from));
                    downloader.putExtra("com.calneNor.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.calneNor.extra.AUTOPLAY", startOnDownload);
                    // The current file name goes with the download and comes back in each result.
                    // That lets FileDownloaderReceiver tell whether the result still belongs to
                    // the live map after a switch.
                    downloader.putExtra("com.calneNor.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    downloader.putExtra("com.calneNor.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null) {
                        downloader.putExtra("com.calneNor.extra.AUTOPLAY_INTENT", playIntent);
                    }

                    downloader.putExtra("com.calneNor.extra.OVERWRITE", overWrite);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloader.putStringArrayListExtra("com.calneNor.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    this.startService(downloader);
                    // Marked pending only after startService. A DOWNLOADING broadcast later adds
                    // the same key again, and the set keeps one copy.
                    this.addPendingDownload(from);
                    return true;
                }
            } else {
                this.finishActiveDownload();
                return false;
            }
        }
    }

    public final void cancelDownload(String from) {
        // Only QUEUED or DOWNLOADING entries are cancelled. The downloader's CANCELLED reply is
        // what sets the status and releases the notification count.
        if (this.cache != null && from != null && from.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(from);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.calneNor.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.calneNor.extra.FROM_URI", from);
                intent.putExtra("com.calneNor.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.calneNor.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }

        }
    }

    /**
     * Returns false when there is no map, no key, no network or no cached entry. Otherwise it
     * returns true, even before an asynchronous delete finishes and when the entry has no path. An
     * existing file is deleted on a FileDeleteTask whose callback unpins the entry, sets it READY
     * and broadcasts DELETED, or broadcasts ERROR. A file that is already gone only updates the
     * entry, with no broadcast.
     */
    public final boolean deleteCached(final String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            if (!NetworkUtils.isNetworkAvailable()) {
              return false;
            } else {
                if (!this.cache.isCached(key)) {
                    return false;
                }

                final String path = this.cache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean deleted) {
                                if (deleted) {
                                    AudioCacheService.this.cache.setPinned(key, false);
                                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(key, path);
                                } else {
                                  AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }

                            }
                        })).execute(new String[]{path});
                    } else {
                        this.cache.setPinned(key, false);
                        this.cache.setStatus(key, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * These accessors and setters forward to the live map. While the map is null, as after
     * onDestroy, they return an empty or false value or do nothing.
     */
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getCacheDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
    }

  /**
   * Size argument given to every AudioCacheMap this class creates.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

    public final boolean hasEntry(String key) {
        return this.cache != null ? this.cache.hasEntry(key) : false;
    }

    public final boolean isCached(String key) {
        return this.cache != null ? this.cache.isCached(key) : false;
    }

    public final void setPinned(String key, boolean pinned) {
        if (this.cache != null) {
            this.cache.setPinned(key, pinned);
        }

    }

    public final void setSize(String key, int bytes) {
        if (this.cache != null) {
            this.cache.setSize(key, bytes);
        }

    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }

    }

    public final void setSizeAndStatus(String key, int bytes, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setSizeAndStatus(key, bytes, status);
        }

    }

    /**
     * Starts the key's download now unless FileDownloader already has it; a cached file only
     * reports ALREADY_IN_CACHE.
     */
    public final void prioritize(String key) {
        if (!this.isPendingDownload(key)) {
            this.download(key);
        }
    }

    /**
     * Unlike setSize, this checks hasEntry first and does nothing for an unknown key.
     */
    public final void resetProgress(String key, int bytes) {
        if (this.cache != null && this.cache.hasEntry(key)) {
            this.cache.setSize(key, bytes);
        }
    }

    public final String getFilePath(String key) {
        return this.cache != null ? this.cache.getFilePath(key) : "";
    }

    public final String getTempPath(String key) {
        return this.cache != null ? this.cache.getTempPath(key) : "";
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late result reaches the map while it is being
        // detached. The saving and loading names are cleared before saveIfChanged, so an earlier
        // save of the same name still marked as running cannot block this final save.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        // A registered map stays in the static registry after the service is gone, so its
        // callbacks are cleared to keep it from calling into a destroyed service.
        if (this.cache != null) {
            this.cache.statusCallback = null;
            this.cache.deleteCallback = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    /**
     * The broadcast helpers all add the DEFAULT category and send through the local manager.
     * Download and delete broadcasts carry FROM_URI and TO_PATH; save, load and cancel broadcasts
     * carry FILENAME.
     */
    final void broadcastDownloaded(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calneNor.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calneNor.extra.FROM_URI", key);
        intent.putExtra("com.calneNor.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calneNor.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calneNor.extra.FROM_URI", key);
        intent.putExtra("com.calneNor.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.calneNor.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calneNor.extra.FROM_URI", key);
        intent.putExtra("com.calneNor.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.calneNor.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calneNor.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.calneNor.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calneNor.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.calneNor.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calneNor.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.calneNor.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calneNor.extra.FROM_URI", key);
        intent.putExtra("com.calneNor.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message. It is used for failed loads and saves and for
     * download errors that come without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calneNor.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calneNor.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with the key as FILE and a readable message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.calneNor.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.calneNor.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.calneNor.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records that a merge source file was missing, so mergeAndDelete does not ask for it again.
     * Names that are null or empty are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // apply writes in the background. The stored key is
            // "notfound_" plus the file name, e.g. "notfound_a.db".
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }

            }
        }
    }

    /**
     * Reads the flag written by markNotFound from the same private preferences. Returns false for
     * a null or empty name or when the flag was never written.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean returnval = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                returnval = preferences.getBoolean("notfound_" + fileName, false);
            }

        }
        return returnval;
    }

    /**
     * Handles a LOADED reply in merge mode. The map registered under the loaded name takes the
     * service callbacks, absorbs the live map's entries and becomes the live map. It is then
     * deleted from app storage, marked not found and dropped from the registry. Returns false,
     * doing nothing, for the current file or when no map is registered under the name.
     */
    private boolean mergeLoadedCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName)) {
            AudioCacheMap newCache = getRegisteredCache(fileName);
            if (newCache != null) {
                if (newCache != null) {
                    newCache.deleteCallback = this.deleteCallback;
                    newCache.statusCallback = this.statusListener;
                    if (newCache != this.cache && this.cache != null) {
                        newCache.mergeFrom(this.cache);
                    }

                    this.cache = newCache;
                    // Re-registered under the current file name, so getRegisteredCache for that
                    // name returns the merged map.
                    registerCache(this.currentFileName, this.cache);
                }

                // getFileStreamPath resolves the bare name inside the app's private files
                // directory. The delete result is ignored.
                File dbFile = this.getFileStreamPath(fileName);
                final String path = dbFile.getAbsolutePath();
                if (dbFile.exists()) {
                    FileDeleteTask dTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                        }
                    });
                    dTask.execute(new String[]{path});
                }

                // Marked whether or not the delete succeeds, so a later mergeAndDelete for this
                // name is skipped.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && caches != null) {
                    caches.remove(fileName);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Drops the set once it is empty, in step with the null check in isPendingDownload and the
     * creation on first use in addPendingDownload.
     */
    private void removePendingDownload(String key) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(key);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }

    }

    /**
     * Example: two downloads raise the count to 2. The first result brings it to 1 and the
     * notification stays. The second brings it to 0, which saves the current file if changed and
     * removes the notification. A surplus call drives it to -1, is clamped back to 0, and runs the
     * same steps again.
     */
    private void finishActiveDownload() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            // 적재 중 파일을 완료 한 후에 Stop
            this.saveIfChanged();
            // Passing true removes the notification as well as the foreground state.
            this.stopForeground(true);
        }

    }

    /**
     * Hands a finished download for a cache file other than the live one to the updater, which
     * replies through AudioCacheUpdaterReceiver. Every extra of the downloader's result is copied
     * first, so the autoplay flag and play intent go along; the file name, key and path are then
     * written over them. Does nothing if any of the three is null or empty.
     */
    private void startSetDownloaded(String fileName, String key, String path, Intent source) {
        if (fileName != null && !fileName.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("com.calneNor.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
                    if (source != null) {
                        Bundle b = source.getExtras();
                        intent.putExtras(b);
                    }

                    intent.putExtra("com.calneNor.extra.AUDIO_CACHE_FILENAME", fileName);
                    intent.putExtra("com.calneNor.extra.KEY", key);
                    intent.putExtra("com.calneNor.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }

            }
        }
    }

    /**
     * Returns the part after the last separator, e.g. "/data/x/song.mp3" gives "song.mp3". A path
     * without a separator comes back unchanged, and null gives "".
     */
    static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        } else {
            int idx = path.lastIndexOf('/');
            // A backslash is tried only when the path has no forward slash at all, so "a/b\c"
            // gives "b\c".
            if (idx < 0) {
                idx = path.lastIndexOf('\\');
            }

            if (idx >= 0) {
                return path.substring(idx + 1);
            } else {
                return path;
            }
        }
    }

    /**
     * SAVED sends the autoplay intent if one came along and always broadcasts DOWNLOADED. It
     * lowers the active count only while the key is still pending, because the downloader receiver
     * has already done so when the key was also in the live map. CANCELLED and ERROR only release
     * a pending key and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calneNor.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.calneNor.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String toPath = intent.getStringExtra("com.calneNor.extra.PATH");
                boolean playOnDownload = intent.getBooleanExtra("com.calneNor.extra.AUTOPLAY", false);
                if (playOnDownload) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.calneNor.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            // A cancelled play intent is ignored, and the download is still
                            // reported.
                            playIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                if (!AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.broadcastDownloaded(key, toPath);
                    return;
                }

                AudioCacheService.this.removePendingDownload(key);
                AudioCacheService.this.broadcastDownloaded(key, toPath);
                AudioCacheService.this.finishActiveDownload();
            } else if ("com.calneNor.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.calneNor.extra.KEY");
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isPendingDownload(key)) {
                    return;
                }

                AudioCacheService.this.removePendingDownload(key);
                AudioCacheService.this.finishActiveDownload();
            } else if ("com.calneNor.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.calneNor.extra.KEY");
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isPendingDownload(key)) {
                    return;
                }

                AudioCacheService.this.removePendingDownload(key);
                AudioCacheService.this.finishActiveDownload();
            }

        }
    }

    /**
     * A result counts for the live map when it carries the current file name or when its key
     * already has an entry in the live map. A DOWNLOADED result for another file is also forwarded
     * to the updater. For CANCELLED, ERROR and DOWNLOADED, the notification count is released when
     * the result is for the current file or its key is pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.calneNor.extra.AUDIO_CACHE_FILENAME");
            // Computed once per result. A switch of current file between start and result makes
            // this false, even for a download started for the old file.
            boolean isCurrentFile = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);
            String key;
            if ("com.calneNor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.calneNor.extra.FROM_URI");
                // The live map is read without a null check; onDestroy unregisters this receiver
                // before it clears the map.
                if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.hasEntry(key))) {
                    String toPath = intent.getStringExtra("com.calneNor.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);
                    AudioCacheService.this.broadcastDownloading(key, toPath);
                }
            } else {
                String toPath;
                if ("com.calneNor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                    key = intent.getStringExtra("com.calneNor.extra.FROM_URI");
                    if (key == null || key.length() <= 0) {
                        return;
                    }

                    if (isCurrentFile || AudioCacheService.this.cache.hasEntry(key)) {
                        toPath = intent.getStringExtra("com.calneNor.extra.TO_PATH");
                        // Pinned on success; deleteCached is what unpins it again.
                        AudioCacheService.this.cache.setPinned(key, true);
                        AudioCacheService.this.cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean playOnDownload = intent.getBooleanExtra("com.calneNor.extra.AUTOPLAY", false);
                        // For another file, the updater's SAVED result plays and reports it.
                        if (playOnDownload && isCurrentFile) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.calneNor.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before removePendingDownload, which would otherwise always make
                        // isPendingDownload false here.
                        boolean finishDownload = isCurrentFile || AudioCacheService.this.isPendingDownload(key);
                        AudioCacheService.this.removePendingDownload(key);
                        // DOWNLOADED is broadcast here only for the current file; for any other
                        // file the updater's SAVED reply broadcasts it.
                        if (isCurrentFile) {
                            AudioCacheService.this.broadcastDownloaded(key, toPath);
                        }
                        if (finishDownload) {
                            AudioCacheService.this.finishActiveDownload();
                        }
                    }

                    // downloads for another cache file are recorded through the updater service
                    if (!isCurrentFile) {
                        // Read again because toPath is only assigned inside the block above. When
                        // the key is also in the current map, both blocks run for the same result,
                        // and the updater's result alone plays it and broadcasts DOWNLOADED.
                        toPath = intent.getStringExtra("com.calneNor.extra.TO_PATH");
                        AudioCacheService.this.startSetDownloaded(fileName, key, toPath, intent);
                    }
                } else if ("com.calneNor.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    key = intent.getStringExtra("com.calneNor.extra.FROM_URI");
                    if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.hasEntry(key))) {
                        // Example: 1,250,000 of 5,000,000 bytes fills the bar a quarter. The text
                        // is the target's file name, e.g. "b.mp3" for "/x/b.mp3". Posting under
                        // the foreground id updates that notification in place.
                        long bytes = intent.getLongExtra("com.calneNor.extra.PROGRESS_BYTES", 0L);
                        long size = intent.getLongExtra("com.calneNor.extra.TOTAL_BYTES", 0L);
                        toPath = intent.getStringExtra("com.calneNor.extra.TO_PATH");
                        String sizeMsg = toPath != null ? AudioCacheService.getFileNameFromPath(toPath) : "";
                        NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                        builder.setContentText(sizeMsg);
                        builder.setProgress((int)size, (int)bytes, false);
                        Notification notification = builder.build();

                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else if ("com.calneNor.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    key = intent.getStringExtra("com.calneNor.extra.FROM_URI");
                    // Ignored unless it is for the current file or the key has an entry in the
                    // live map.
                    if (key == null || key.length() <= 0 || !isCurrentFile && !AudioCacheService.this.cache.hasEntry(key)) {
                        return;
                    }

                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || AudioCacheService.this.isPendingDownload(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.finishActiveDownload();
                    }
                } else if ("com.calneNor.FileDownloader.broadcast.ERROR".equals(action)) {
                    key = intent.getStringExtra("com.calneNor.extra.FROM_URI");
                    if (key == null || key.length() <= 0 || !isCurrentFile && !AudioCacheService.this.cache.hasEntry(key)) {
                        return;
                    }

                    AudioCacheService.this.cache.setStatus(key, CacheItem.Status.ERROR);
                    // A non-empty message is forwarded with the key. Otherwise broadcastError
                    // sends an ERROR whose FILE is empty.
                    String message = intent.getStringExtra("com.calneNor.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.calneNor.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.calneNor.extra.FILE", key);
                        errorIntent.putExtra("com.calneNor.extra.ERROR_MESSAGE", message);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (isCurrentFile || AudioCacheService.this.isPendingDownload(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.finishActiveDownload();
                    }
                }
            }

        }
    }

    /**
     * Replies that carry MERGE_AND_DELETE belong to mergeAndDelete. The others belong to loadCache
     * and count only for the name in loadingFileName, or, for LOADED, the current file name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            boolean merge;
            if ("com.calneNor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                key = intent.getStringExtra("com.calneNor.extra.FILENAME");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // A successful merge stamps a change, so the next save of the current file writes
                // the merged entries. loadingFileName is left alone because mergeAndDelete never
                // sets it.
                merge = intent.getBooleanExtra("com.calneNor.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    if (!AudioCacheService.this.mergeLoadedCache(key)) {
                        return;
                    }

                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(key);
                } else {
                    // A load that finishes after the current file has changed is dropped.
                    if (!key.equals(AudioCacheService.this.currentFileName)) {
                        return;
                    }

                    // If a map other than the live one is registered under the name, the entries
                    // the live map gained while loading are merged into it.
                    AudioCacheService.this.setCurrentCache(key, true);
                    if (key.equals(AudioCacheService.this.queuedFileName)) {
                        AudioCacheService.this.queuedFileName = "";
                    }

                    // Stamped so the freshly loaded map counts as changed, and a later
                    // ONLY_IF_CHANGED save writes it.
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(key);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.calneNor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.calneNor.extra.FILENAME");
                if (key == null || !key.equals(AudioCacheService.this.loadingFileName)) {
                    return;
                }

                AudioCacheService.this.broadcastCancelled(key);
                AudioCacheService.this.loadingFileName = "";
            } else {
                if ("com.calneNor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    key = intent.getStringExtra("com.calneNor.extra.FILENAME");
                    merge = intent.getBooleanExtra("com.calneNor.extra.MERGE_AND_DELETE", false);
                    // A missing merge source is remembered, so mergeAndDelete does not request it
                    // again; no broadcast is sent.
                    if (merge) {
                        AudioCacheService.markNotFound(AudioCacheService.this, key);
                    } else {
                        if (key == null || !key.equals(AudioCacheService.this.loadingFileName)) {
                            return;
                        }

                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }

                    return;
                }

                if ("com.calneNor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    key = intent.getStringExtra("com.calneNor.extra.FILENAME");
                    merge = intent.getBooleanExtra("com.calneNor.extra.MERGE_AND_DELETE", false);
                    // Merge errors are dropped without a broadcast or a mark, so a later
                    // mergeAndDelete may try the name again.
                    if (merge) {
                        return;
                    }

                    if (key == null || !key.equals(AudioCacheService.this.loadingFileName)) {
                        return;
                    }

                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }

        }
    }

    /**
     * Each outcome counts only for the name in savingFileName. Each one clears that name and then
     * starts the queued load, if any, so a queued load waits for the save to end whatever the
     * result. Only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.calneNor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.calneNor.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Example: a save that starts at 1000 ms, a change at 1500 ms and SAVED at
                    // 2000 ms set lastSaveTime to 1000, so hasUnsavedChanges stays true for the
                    // 1500 ms change.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        // loadCache clears queuedFileName itself when it starts that name. The
                        // next line also clears it when loadCache skipped the name because it was
                        // already loading.
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }

                }
            } else if ("com.calneNor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.calneNor.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }

                }
            } else if ("com.calneNor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.calneNor.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }

                }
            }
        }
    }
}
