/*
 * Runs the audio download cache as a bound and started Android service. It holds one current
 * AudioCacheMap of URI entries, starts FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, and reacts to their local broadcasts through four inner receivers. Requests
 * arrive through the AudioCacheApi methods or through onStartCommand actions, and results leave as
 * AudioCache local broadcasts. The name fields currentFileName, loadingFileName and savingFileName
 * tie each reply to the job that asked for it, so a late reply for another file is ignored or
 * routed elsewhere. A counter of open downloads keeps the service in the foreground while they
 * run; when it returns to zero, the map is saved if it changed and the notification is removed.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * Handles the four loader outcomes. A plain LOADED counts only for the file that is still
   * current. Merge loads are handled by name, whatever is current. CANCELLED, FILE_NOT_FOUND and
   * ERROR for plain loads count only while the name still matches loadingFileName, so a reply from
   * a superseded load is dropped.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          // The merge flag is set only by mergeAndDeleteCache. Those loads never touch
          // loadingFileName, so they can run beside a plain load without clearing its tracking.
          boolean mergeAndDelete = intent.getBooleanExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean isMerged = false;
            // A file is never merged into itself. The map loaded under the other name must already
            // be in the static table; if it is not, nothing is merged, deleted or broadcast, and
            // isMerged stays false.
            if (filename != null && filename.length() > 0
                && !filename.equals(currentFileName)) {
              AudioCacheMap otherCache = getCacheMap(filename);
              if (otherCache != null) {
                if (otherCache != null) {
                  // The loaded map takes over this service's listeners before it becomes current,
                  // so its status changes and delete results reach the service from now on.
                  otherCache.mapListener = mapListener;
                  otherCache.statusListener = statusListener;
                  if (otherCache != currentCache
                      && currentCache != null) {
                    // The current map's entries are folded into the loaded map, which then
                    // replaces it and is published under the current name. Example with current
                    // "a" and loaded "b": b's map receives a's entries, becomes current and is
                    // stored under "a", and the "b" key is removed below, so only "a" is left in
                    // the table.
                    otherCache.mergeFrom(currentCache);
                  }
                  currentCache = otherCache;
                  putCacheMap(currentFileName, currentCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The file is removed on a background task, and the result of the delete is not
                // acted on.
                File oldFile = getFileStreamPath(filename);
                final String oldCacheFilePath = oldFile.getAbsolutePath();
                if (oldFile.exists()) {
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                      // the merged cache file is only removed, the result is not used
                    }
                  });
                  deleteTask.execute(oldCacheFilePath);
                }
                // Marking the name as not found makes later mergeAndDeleteCache calls for it
                // return at once, because its file has just been removed.
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0
                    && cacheMaps != null) {
                  cacheMaps.remove(filename);
                }
                isMerged = true;
              }
            }
            if (isMerged) {
              // Moving lastChangeTime forward makes hasChangedSinceSave true, so the next
              // saveIfChanged writes the merged map under the current name.
              lastChangeTime = System.currentTimeMillis();
              sendLoadedBroadcast(filename);
            }
          } else if (filename.equals(currentFileName)) {
            // With merging on, switchCache takes the map the table holds for this name, gives it
            // the listeners and folds the current entries in. If the table holds none, switchCache
            // calls startLoader, which does nothing here because loadingFileName still holds this
            // name until the line below clears it.
            switchCache(filename, true);
            if (filename.equals(pendingFileName)) {
              pendingFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            sendLoadedBroadcast(filename);
            loadingFileName = "";
          }
        }
      } else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME");
        // A cancel is passed on only for the load that is still being tracked, and clearing the
        // name lets startLoader accept the same file again.
        if (filename != null && filename.equals(loadingFileName)) {
          sendCancelledBroadcast(filename);
          loadingFileName = "";
        }
      } else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.MERGE_AND_DELETE", false);
        // A missing file of a merge load is stored in preferences so it is not tried again. A
        // missing file of a plain load is reported as a generic error, and its name is not marked.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFileName)) {
            sendErrorBroadcast();
            loadingFileName = "";
          }
        }
      } else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.MERGE_AND_DELETE", false);
        // Errors of merge loads produce no broadcast and do not mark the name, so a later
        // mergeAndDeleteCache for the same file starts another loader.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFileName)) {
            sendErrorBroadcast();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Every saver outcome that matches savingFileName clears it, which lets startSaver accept a new
   * save of that name. It then starts the loader for pendingFileName if one is queued, so a load
   * waiting on a save runs once the save ends, whatever the save's result.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          // lastSaveTime moves only on a real SAVED, to the time the save started, so a change
          // made while it ran is saved next time. After a cancelled or failed save,
          // hasChangedSinceSave stays true and the next saveIfChanged tries again.
          lastSaveTime = intent.getLongExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TIMESTAMP", 0L);
          sendSavedBroadcast(filename);
          savingFileName = "";
          if (pendingFileName != null
              && pendingFileName.length() > 0) {
            // startLoader clears pendingFileName itself only when it really starts. The reset
            // below also covers the case where startLoader skipped the name because it was already
            // loading.
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          // A cancelled save is reported with its file name, and lastSaveTime keeps its old value.
          sendCancelledBroadcast(filename);
          savingFileName = "";
          if (pendingFileName != null
              && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          // A failed save sends the generic error broadcast without the file name, and the queued
          // load is still started afterwards.
          sendErrorBroadcast();
          savingFileName = "";
          if (pendingFileName != null
              && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * This table is static, so the maps in it outlive any one service instance for as long as the
   * process lives. It is created lazily by putCacheMap, so readers must expect null before the
   * first put.
   */
  private static Map<String, AudioCacheMap> cacheMaps = null;
  /**
   * Each receiver is created and registered once in onCreate and is unregistered and nulled in
   * onDestroy. The null checks in onCreate prevent a second registration.
   */
  private AudioCacheLoaderReceiver loaderReceiver = null;
  private AudioCacheSaverReceiver saverReceiver = null;
  private FileDownloaderReceiver downloaderReceiver = null;
  private AudioCacheUpdaterReceiver updaterReceiver = null;

  /**
   * Null or empty names are ignored. A null map removes the entry instead of storing it, which
   * keeps nulls out of the ConcurrentHashMap, since that class rejects null keys and values.
   */
  public static void putCacheMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(filename, map);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before the table exists, or when nothing is stored
   * under the name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps != null) {
        return cacheMaps.get(filename);
      }
    }
    return null;
  }

  /**
   * Optional listener that receives each status change after the STATUS_CHANGE broadcast has been
   * sent.
   */
  private AudioCacheApi.StatusListener externalListener = null;
  /**
   * Turns the delete results reported by a map into DELETED or ERROR broadcasts. The error text is
   * the unable_to_delete_file string filled in with the target path.
   */
  private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
    @Override
    public final void onDeleteResult(String fromUri, String toPath, boolean deleted) {
      if (deleted) {
        sendDeletedBroadcast(fromUri, toPath);
      } else {
        sendErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
      }
    }
  };
  /**
   * Field initializers run in declaration order, so mapListener is already set when this map is
   * built. statusListener is declared further down and is attached only in onCreate.
   */
  AudioCacheMap currentCache = new AudioCacheMap(mapListener);
  /**
   * An empty name means no cache file has been selected yet. selectCache treats that case by
   * merging instead of saving.
   */
  private String currentFileName = "";
  /**
   * loadingFileName and savingFileName start out null and become empty in onCreate. Each holds the
   * file a loader or saver is working on, and empty means none is running.
   */
  private String loadingFileName;
  private String savingFileName;
  /**
   * Name of a load that waits for the running save to finish; the saver receiver starts it on any
   * save outcome.
   */
  private String pendingFileName = "";
  /**
   * lastChangeTime is the wall-clock time of the last status change or merge. lastSaveTime is the
   * start time of the last save that completed. Both start at 0, so nothing counts as changed
   * until the first change arrives.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * URIs whose download is in flight. The set is nulled whenever it becomes empty, so
   * isDownloading checks for null first.
   */
  private Set<String> downloadingUris;
  /**
   * Downloads counted as open. It goes up once for each startDownload that reaches the downloader
   * and down once for each reported outcome, and it is clamped at zero. Example: two downloads
   * raise it to 2; the first outcome lowers it to 1; the second lowers it to 0, which triggers
   * saveIfChanged and stopForeground.
   */
  private int pendingDownloads;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Package-private so the inner receivers and helpers share one LocalBroadcastManager. It is set
   * in onCreate, and every send method depends on that.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Each status change on a map that holds this listener marks the cache as unsaved by moving
   * lastChangeTime forward, then is broadcast and passed on.
   */
  private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
      lastChangeTime = System.currentTimeMillis();
      sendStatusChangeBroadcast(fromUri, status);
      if (externalListener != null) {
        externalListener.onStatusChanged(fromUri, status);
      }
    }
  };

  /**
   * The timestamp is never passed on. The saver gets the name and the map; startSaver stamps its
   * own start time.
   */
  private void saveIfChanged() {
    // Writes the current map under the current name only when something changed since the last
    // save. startSaver drops the call when the name is empty or a save of that name is still
    // running.
    if (hasChangedSinceSave()) {
      long timestamp = System.currentTimeMillis();
      startSaver(currentFileName, currentCache);
    }
  }

  /**
   * Static so it can work with any Context. apply writes in the background, but the in-memory
   * preferences already hold the flag, so an immediate read in mergeAndDeleteCache sees it.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (pref != null) {
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Only the file name and the start time go into the intent, and the saver's outcome carries them
   * back. The map is published in the static table under that name just before the saver is
   * started. A second save of the same file is skipped while one is still running.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap) {
    if (filename != null && filename.length() > 0 && cacheMap != null) {
      if (!filename.equals(savingFileName)) {
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME", filename);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TIMESTAMP", System.currentTimeMillis());
        // Recording the name before the start makes a second call for the same file a no-op until
        // a saver broadcast for it clears the field. ContextCompat.startForegroundService uses
        // startForegroundService on Android O and later and plain startService below that.
        savingFileName = filename;
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
      }
    }
  }

  /**
   * Makes the named file current. If the table has a map for it, that map gets this service's
   * listeners and, when copyFromCurrent is set and it is a different map, the current entries. If
   * the table has none, a new empty map is created, published and filled by starting the loader,
   * and copyFromCurrent has no effect in that case.
   */
  private void switchCache(String filename, boolean copyFromCurrent) {
    AudioCacheMap cacheMap = getCacheMap(filename);
    if (cacheMap == null) {
      currentCache = new AudioCacheMap(mapListener);
      currentCache.statusListener = statusListener;
      putCacheMap(filename, currentCache);
      startLoader(filename);
    } else {
      cacheMap.mapListener = this.mapListener;
      cacheMap.statusListener = this.statusListener;
      if (copyFromCurrent && cacheMap != currentCache && currentCache != null) {
        cacheMap.mergeFrom(currentCache);
      }
      currentCache = cacheMap;
    }
    currentFileName = filename;
  }

  /**
   * Example: a change at 1000 after a save that started at 900 gives true; a save recorded at 1000
   * or later gives false.
   */
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and reused. Every later call changes the same builder, so content text or progress
   * set for one notification carries over into the next build unless it is overwritten. The
   * "audio_cache" channel it names is created in onCreate on Android O and later, and
   * setOnlyAlertOnce keeps progress updates silent.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Saves the current map under the given name, which may differ from currentFileName. For
   * example, SAVE_CACHE with an explicit FILENAME writes the current map under that name.
   */
  private void saveCache(String filename) {
    startSaver(filename, currentCache);
  }

  /**
   * Adding a URI that is already present changes nothing, so the DOWNLOADING broadcast that
   * follows startDownload is harmless.
   */
  private void addDownloading(String fromUri) {
    if (downloadingUris == null) {
      downloadingUris = new ArraySet<>();
    }
    downloadingUris.add(fromUri);
  }

  /**
   * Each downloader reply carries the cache file name that was current when the request was made,
   * and isCurrentCache tells whether it still is. When it is not, the current map still takes the
   * update for any URI it contains.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUDIO_CACHE_FILENAME");
      final boolean isCurrentCache = (filename != null && filename.equals(currentFileName));
      if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Status and tracking are updated only for URIs that belong to the current cache, so
          // progress of another cache's download is not shown as this one's.
          if (isCurrentCache || currentCache.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TO_PATH");
            currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
            addDownloading(fromUri);
            sendDownloadingBroadcast(fromUri, toPath);
          }
        }
      }
      if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TO_PATH");
            // The flag records that the file is now on disk, and the status moves to DOWNLOADED. A
            // later hasFile or startDownload without overwrite relies on this entry.
            currentCache.setFlag(fromUri, true);
            currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY", false);
            if (autoplay) {
              // The caller's PendingIntent is sent once the file has arrived. A PendingIntent that
              // was cancelled in the meantime is skipped without an error.
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // ignore
                }
              }
            }
            // wasDownloading is read before the URI leaves the set, because isDownloading would be
            // false afterwards. A reply for the current cache counts even when its URI is not in
            // the set.
            boolean wasDownloading = isCurrentCache || isDownloading(fromUri);
            if (downloadingUris != null) {
              downloadingUris.remove(fromUri);
              if (downloadingUris.isEmpty()) {
                downloadingUris = null;
              }
            }
            sendDownloadedBroadcast(fromUri, toPath);
            // Only a tracked download lowers the counter. When the last one ends, the map is saved
            // if needed and the foreground notification is removed.
            if (wasDownloading) {
              --pendingDownloads;
              if (pendingDownloads <= 0) {
                pendingDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // The updater then records the finished file in the cache file named by the reply,
          // receiving all original extras plus the cache name, KEY and PATH. If the current map
          // also held the URI, the block above has already counted it off, so the updater's SAVED
          // reply later only broadcasts DOWNLOADED again.
          if (!isCurrentCache) {
            // the download belongs to another cache file, let the updater record it there
            String toPath = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TO_PATH");
            if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
              Intent updaterIntent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUDIO_CACHE_FILENAME", filename);
              updaterIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.KEY", fromUri);
              updaterIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.contains(fromUri)) {
            // Missing byte counts default to 0, and the bar is determinate, showing progressBytes
            // out of totalBytes.
            long progressBytes = intent.getLongExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TOTAL_BYTES", 0L);
            String filepath = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TO_PATH");
            String displayName = "";
            if (filepath != null) {
              // Keeps only the last path segment for display. Example: "/data/files/song.mp3"
              // shows "song.mp3"; a path using backslashes is cut at the last backslash; a path
              // without any separator is shown whole.
              int nameStart = filepath.lastIndexOf('/');
              if (nameStart < 0) {
                nameStart = filepath.lastIndexOf('\\');
              }
              if (nameStart >= 0) {
                displayName = filepath.substring(nameStart + 1);
              } else {
                displayName = filepath;
              }
            }
            final Notification notification = getNotificationBuilder()
                .setContentText(displayName)
                .setProgress((int)totalBytes, (int)progressBytes, false)
                .build();
            // Using the same id as startForeground updates the foreground notification in place
            // rather than adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.contains(fromUri)) {
            // A cancelled download only changes the status; the flag and path stay as they were.
            currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
          }
          // A download of a cache that was switched away from is counted off all the same.
          boolean wasDownloading = isCurrentCache || isDownloading(fromUri);
          if (downloadingUris != null) {
            downloadingUris.remove(fromUri);
            if (downloadingUris.isEmpty()) {
              downloadingUris = null;
            }
          }
          if (wasDownloading) {
            --pendingDownloads;
            if (pendingDownloads <= 0) {
              pendingDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.contains(fromUri)) {
            currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
            // A non-empty message from the downloader travels in the FILE extra of the AudioCache
            // ERROR broadcast; otherwise the generic error is sent.
            String message = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILE", message);
              broadcastManager.sendBroadcast(errorIntent);
            } else {
              sendErrorBroadcast();
            }
          }
          // Same counting as for DOWNLOADED: the check comes before the URI leaves the set, and it
          // happens whether or not the current map held the URI.
          boolean wasDownloading = isCurrentCache || isDownloading(fromUri);
          if (downloadingUris != null) {
            downloadingUris.remove(fromUri);
            if (downloadingUris.isEmpty()) {
              downloadingUris = null;
            }
          }
          if (wasDownloading) {
            --pendingDownloads;
            if (pendingDownloads <= 0) {
              pendingDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles replies from AudioCacheUpdater, keyed by KEY. A reply counts a download off only if
   * its URI is still in downloadingUris, so a download that FileDownloaderReceiver already counted
   * is not counted twice.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.KEY");
        if (key != null && key.length() > 0) {
          boolean autoplay = false;
          String path = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PATH");
          autoplay = intent.getBooleanExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY", false);
          // The autoplay flag and its PendingIntent are read from the updater's reply, not from
          // the original download broadcast.
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // ignore
              }
            }
          }
          if (isDownloading(key)) {
            if (downloadingUris != null) {
              downloadingUris.remove(key);
              if (downloadingUris.isEmpty()) {
                downloadingUris = null;
              }
            }
            sendDownloadedBroadcast(key, path);
            --pendingDownloads;
            if (pendingDownloads <= 0) {
              pendingDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            // An untracked URI is still reported as downloaded, but the counter and foreground
            // state are left alone.
            sendDownloadedBroadcast(key, path);
          }
        }
      } else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isDownloading(key)) {
            if (downloadingUris != null) {
              downloadingUris.remove(key);
              if (downloadingUris.isEmpty()) {
                downloadingUris = null;
              }
            }
            --pendingDownloads;
            if (pendingDownloads <= 0) {
              pendingDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isDownloading(key)) {
            if (downloadingUris != null) {
              downloadingUris.remove(key);
              if (downloadingUris.isEmpty()) {
                downloadingUris = null;
              }
            }
            --pendingDownloads;
            if (pendingDownloads <= 0) {
              pendingDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Starts a plain load of the named cache file unless that name is already loading. A load of a
   * different name replaces the tracked name, so only the newest load's CANCELLED or error is
   * reported. The load is started with startService, not as a foreground service.
   */
  final void startLoader(String filename) {
    if (filename != null && filename.length() > 0) {
      if (!filename.equals(this.loadingFileName)) {
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME", filename);
        this.loadingFileName = filename;
        startService(intent);
        if (filename.equals(pendingFileName)) {
          pendingFileName = "";
        }
      }
    }
  }

  /**
   * Each of these setters changes only the current map and does nothing once onDestroy has nulled
   * it.
   */
  public final void setCacheProgress(String rawUri, int percent) {
    if (currentCache != null) {
      currentCache.setProgress(rawUri, percent);
    }
  }

  public final void setCacheStatus(String rawUri, CacheItem.CacheState status) {
    if (currentCache != null) {
      currentCache.setStatus(rawUri, status);
    }
  }

  /**
   * All AudioCache broadcasts go through LocalBroadcastManager, so only receivers in this process
   * get them. Each carries CATEGORY_DEFAULT, the same category the service's own filters require.
   */
  final void sendDownloadedBroadcast(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI", fromUri);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void sendDownloadingBroadcast(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI", fromUri);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  public final void setCacheFlag(String rawUri, boolean flag) {
    if (currentCache != null) {
      currentCache.setFlag(rawUri, flag);
    }
  }

  /**
   * Returns true when the URI is already downloading, already cached on disk, or newly queued. It
   * returns false for a null or empty URI, when there is no current map, or when no network is
   * available. Only the queued case raises pendingDownloads and enters the foreground.
   */
  public final boolean startDownload(String rawUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    final String fromUri = rawUri;
    if (isDownloading(fromUri)) {
      return true;
    }
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      // Without overwrite, an entry whose file still exists is answered from the cache. Example:
      // an entry pointing at an existing file turns READY and sends ALREADY_IN_CACHE. If the file
      // was removed, the code goes on to download it again.
      if (!overwrite && currentCache.hasEntry(fromUri)) {
        String path = currentCache.getPath(fromUri);
        File file = new File(path);
        if (file.exists()) {
          currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
          sendAlreadyInCacheBroadcast(fromUri, path);
          return true;
        }
      }
      // With no network the method falls through to return false, and the map's status is left as
      // it was.
      if (NetworkChecker.isAvailable()) {
        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        File directory = new File(currentCache.getDirectory());
        // The directory is created if missing. The result is ignored because mkdirs also returns
        // false when the directory already exists.
        directory.mkdirs();
        // The target path is stored in the map first, so the TO_PATH extra below reads back the
        // same path that DOWNLOADED replies will report.
        currentCache.putPath(fromUri, currentCache.buildPath(fromUri));
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI", fromUri);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TO_PATH", currentCache.getPath(fromUri));
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY", autoplay);
        // The cache name and the request time let replies be matched to this cache even after
        // selectCache has switched away.
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.OVERWRITE", overwrite);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // The counter is raised before startForeground. Each queued download calls startForeground
        // again with the same id, which only replaces the notification.
        ++pendingDownloads;
        startForeground(
            R.id.audio_download_notification, notification);
        startService(intent);
        addDownloading(fromUri);
        return true;
      }
    }
    return false;
  }

  final void sendDeletedBroadcast(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI", fromUri);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Starts a merge load of another cache file unless that file was marked not found or is the
   * current one. The merge itself happens when the loader's LOADED arrives, and FILE_NOT_FOUND
   * marks the name. A null name throws at the length check.
   */
  public final void mergeAndDeleteCache(String filename) {
    if (filename.length() > 0) {
      boolean notFound = false;
      if (filename.length() > 0) {
        SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref != null) {
          notFound = pref.getBoolean("notfound_" + filename, false);
        }
      }
      if (!notFound) {
        if (!filename.equals(currentFileName)) {
          Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
          intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME", filename);
          intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.MERGE_AND_DELETE", true);
          startService(intent);
        }
      }
    }
  }

  /**
   * Puts the URI in FILE and the text in ERROR_MESSAGE, unlike sendErrorBroadcast, which names no
   * file.
   */
  final void sendErrorWithMessage(String fromUri, String message) {
    Intent intent = new Intent();
    intent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  final void sendErrorBroadcast() {
    Intent intent = new Intent();
    intent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Does nothing for the current name. With a named current file, the current map is published and
   * saved under its name and the new file is switched to without merging. With no name yet, the
   * new file's map receives the current entries instead. When there is no current map, the new
   * file is switched to without merging.
   */
  public final void selectCache(String filename) {
    if (filename.length() > 0) {
      if (currentCache != null) {
        if (filename.equals(currentFileName)) {
          return; // ignore duplicates
        } else {
          if (currentFileName != null && currentFileName.length() > 0) {
            putCacheMap(currentFileName, currentCache);
            saveCache(currentFileName);
          } else {
            switchCache(filename, true);
            return;
          }
        }
      }
      switchCache(filename, false);
    }
  }

  /**
   * False for a null URI or while no download is tracked.
   */
  boolean isDownloading(String fromUri) {
    return downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri);
  }

  /**
   * The status goes out as the enum constant's name string, so receivers can turn it back with
   * valueOf. The URI travels in FILE.
   */
  final void sendStatusChangeBroadcast(String fromUri, CacheItem.CacheState status) {
    Intent intent = new Intent();
    intent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.STATUS", status.name());
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Plain download without overwrite or autoplay, with the same return value as startDownload.
   */
  public final boolean download(String fromUri) {
    return startDownload(fromUri, false, false, null);
  }

  /**
   * Only QUEUED or DOWNLOADING items are sent a cancel; other states are left alone. The counter
   * and tracking change later, when the downloader reports CANCELLED to FileDownloaderReceiver.
   */
  public final void cancelDownload(String fromUri) {
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.CacheState state = currentCache.getStatus(fromUri);
      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI", fromUri);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * Returns true whenever the current map has an entry for the URI and the network is up, even if
   * the path was empty and nothing was done. When the file is already gone, the flag and status
   * are reset at once without a broadcast.
   */
  public final boolean deleteCache(String rawUri) {
    if (currentCache != null && rawUri != null && rawUri.length() > 0) {
      if (NetworkChecker.isAvailable()) {
        if (currentCache.hasEntry(rawUri)) {
          final String fromUri = rawUri;
          final String path = currentCache.getPath(fromUri);
          if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
              // The file is deleted in the background. The flag and status are reset only once the
              // delete has succeeded, in this map even if the service is destroyed meanwhile.
              final AudioCacheMap cacheMap = currentCache;
              FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean deleted) {
                  if (deleted) {
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    sendDeletedBroadcast(fromUri, path);
                  } else {
                    sendErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                  }
                }
              });
              deleteTask.execute(path);
            } else {
              currentCache.setFlag(fromUri, false);
              currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Falls back to CacheItem.empty() once the current map has been nulled.
   */
  public final CacheItem getCacheItem(String rawUri) {
    if (currentCache != null) {
      return currentCache.getItem(rawUri);
    }
    return CacheItem.empty();
  }

  /**
   * The next getters answer from the current map and return false or an empty path after
   * onDestroy.
   */
  public final boolean containsEntry(String rawUri) {
    if (currentCache != null) {
      return currentCache.contains(rawUri);
    }
    return false;
  }

  public final boolean hasFile(String rawUri) {
    if (currentCache != null) {
      return currentCache.hasEntry(rawUri);
    }
    return false;
  }

  public final String getFilePath(String rawUri) {
    if (currentCache != null) {
      return currentCache.getPath(rawUri);
    }
    return "";
  }

  /**
   * Reports a finished plain or merge load by file name.
   */
  final void sendLoadedBroadcast(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void sendCancelledBroadcast(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent by startDownload when the file is already on disk, with the path it found.
   */
  final void sendAlreadyInCacheBroadcast(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI", fromUri);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void sendSavedBroadcast(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Each bind returns a new ServiceBinder wrapped around this service, which gives clients the
   * service itself.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * Sets up the broadcast manager, the notification channel, the current map's status listener and
   * the four receivers. It must run before any send method or onStartCommand, since they use
   * broadcastManager.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelName = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
      // The channel is low importance, hidden on the lock screen, and has no badge, lights or
      // vibration, so the download progress stays quiet.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // A missing map or the shared EMPTY map is replaced, so the listener below is never attached
    // to the shared instance.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(mapListener);
    }
    // Attached here rather than at construction because statusListener is declared after
    // currentCache.
    currentCache.statusListener = statusListener;
    if (downloaderReceiver == null) {
      IntentFilter receiverFilters = new IntentFilter("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.FileDownloader.broadcast.DOWNLOADED");
      receiverFilters.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.FileDownloader.broadcast.DOWNLOADING");
      receiverFilters.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.FileDownloader.broadcast.PROGRESS");
      receiverFilters.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.FileDownloader.broadcast.CANCELLED");
      receiverFilters.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.FileDownloader.broadcast.ERROR");
      receiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, receiverFilters);
      }
    }
    if (saverReceiver == null) {
      IntentFilter saverFilters = new IntentFilter("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheSaver.broadcast.SAVED");
      saverFilters.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheSaver.broadcast.CANCELLED");
      saverFilters.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheSaver.broadcast.ERROR");
      saverFilters.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, saverFilters);
        // The name trackers become empty only when their receiver is registered, so before
        // onCreate they are null and no reply can match them.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter loaderFilters = new IntentFilter("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheLoader.broadcast.LOADED");
      loaderFilters.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilters.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilters.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheLoader.broadcast.ERROR");
      loaderFilters.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, loaderFilters);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter updaterFilters = new IntentFilter("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheUpdater.broadcast.SAVED");
      updaterFilters.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilters.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCacheUpdater.broadcast.ERROR");
      updaterFilters.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, updaterFilters);
      }
    }
  }

  /**
   * Receivers go first so no reply arrives while the service is shutting down. savingFileName is
   * cleared before saveIfChanged, so a save still in flight cannot block the final one through
   * startSaver's name check.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    // The map stays reachable through the static table, so its listeners are detached to stop it
    // from calling into this destroyed service. Afterwards the public methods return their
    // fallback values.
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.mapListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  /**
   * Adds nothing to the platform behaviour; the static maps are kept.
   */
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Dispatches the start actions; START and SET_ITEM only keep the service running. The intent and
   * its action must be non-null, because the first equals call is made on the action.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.START")) {
      // do nothing here
    } else if (action.equals("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME");
      // Without a FILENAME extra, the current name is used. If both are empty, startSaver ignores
      // the request.
      if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED skips the save when nothing changed since the last completed save; without
      // it, the save always starts.
      if (!onlyIfChanged || hasChangedSinceSave()) {
        saveCache(filename);
      }
    } else if (action.equals("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FILENAME");
      // An empty name falls back to the current file, and startLoader ignores a still-empty name.
      if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      startLoader(filename);
    } else if (action.equals("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.SET_ITEM")) {
      // do nothing here
    } else if (action.equals("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY_INTENT");
      // Starts the download with the intent's flags, and the boolean result is discarded.
      startDownload(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI");
      deleteCache(fromUri);
    }
    // START_NOT_STICKY means the system does not restart the service with a null intent after
    // killing it.
    return START_NOT_STICKY;
  }

  /**
   * Removing the task does not stop downloads or save anything here.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Returning true makes the system call onRebind when clients bind again after all have unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }
}
