package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. Every status
 * change is written to shared preferences, so other components can read it through getStatus
 * without binding.
 */
public class Audio466712_PlaylistManager extends IntentService
{
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static, so the last successful load or expansion outlives this service instance and can be
   * read through getLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public static String getActionPrefix() {
    return "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.";
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist paramPlaylist) {
    loadedPlaylist = paramPlaylist;
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.LOAD", null, paramContext, Audio466712_PlaylistManager.class);

    localIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", paramString);

    // A max age of 0 turns off the staleness check for loads started through this helper. An
    // intent without this extra falls back to 86400000 ms (24 h) in onHandleIntent.
    localIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return localIntent;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
    {
      // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
      // constant. A missing key yields UNKNOWN.
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return localPlaylistStatus;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);

    // EXPANDING counts as loading.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);

    // EXPANDING also counts as saving, because an expansion can end with a save.
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);

    return localPlaylistStatus == PlaylistStatus.EXPANDING;
  }

  public Audio466712_PlaylistManager()
  {
    super("Audio466712_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  // Cancel requests are handled here, since onHandleIntent only runs once the current work is done.
  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    if ((paramIntent != null) && ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // cancelled is only ever set to true. Every later intent handled by this instance sees it as
      // cancelled.
      this.cancelled = true;

      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(paramIntent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left running, so an in-progress save can finish. The expander is
    // cancelled regardless of status.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
      {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

    }

    if ((this.playlistExpander != null) && ((this.playlistExpander.isExpanding()) || (this.playlistExpander.isPending())))
    {
      this.playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // A null intent is ignored and no status is written.
    if (paramIntent == null) {
      return;
    }

    String action = paramIntent.getAction();
    if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);

      String fileName = paramIntent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME");

      long maxAge = paramIntent.getLongExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

      // A null or empty file name is reported as ERROR_LOADING. No load is attempted.
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }
      else
      {
        Playlist localPlaylist = loadPlaylist(fileName, maxAge);

        // Cancellation is checked before the result. A playlist loaded after a cancel request is
        // discarded and never becomes loadedPlaylist.
        if ((this.cancelled) || (((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
        else if (localPlaylist != null)
        {
          if (localPlaylist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");

            // loadedPlaylist is replaced only on success. A failed, stale or cancelled load keeps
            // the previous playlist.
            loadedPlaylist = localPlaylist;
            localIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", fileName);
            localIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);

            this.broadcastManager.sendBroadcast(localIntent);
          }

        }
        else
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // The status here is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or ERROR_LOADING.
          localIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.STATUS", this.status.name());
          localIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", fileName);

          this.broadcastManager.sendBroadcast(localIntent);
        }

      }

    }
    else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      Playlist currentPlaylist = loadedPlaylist;

      if (currentPlaylist != null)
      {
        String playlistId = currentPlaylist.id;
        // All four resource-id extras must be set. The default 0 is not a valid resource id, and
        // getStringArray throws Resources.NotFoundException for it.
        int filesResId = paramIntent.getIntExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILES_RES_ID", 0);

        int titlesResId = paramIntent.getIntExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.TITLES_RES_ID", 0);

        int descriptionsResId = paramIntent.getIntExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

        int trackTypesResId = paramIntent.getIntExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        String saveFileName = paramIntent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME");

        // Only an empty name blocks the save here. A null name still reaches savePlaylist, which
        // rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(saveFileName)) && (paramIntent.getBooleanExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
        }
        else
        {
          if (currentPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

              if (this.playlistExpander != null)
              {
                String[] files = localResources.getStringArray(filesResId);

                String[] titles = localResources.getStringArray(titlesResId);

                String[] descriptions = localResources.getStringArray(descriptionsResId);

                String[] trackTypes = localResources.getStringArray(trackTypesResId);

                Playlist.PlaylistExpander localPlaylistExpander = this.playlistExpander;
                localPlaylistExpander.metadata = currentPlaylist.metadata;
                localPlaylistExpander.properties = currentPlaylist.properties;
                localPlaylistExpander.settings = currentPlaylist.settings;
                localPlaylistExpander.extras = currentPlaylist.extras;

                expandedPlaylist = localPlaylistExpander.expand(files, titles, descriptions, trackTypes).build();

              }

            }

          }
        }

        // An expander cancelled during build is reported as CANCELLED_EXPANDING, even if build
        // returned a playlist.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            localIntent.addCategory("android.intent.category.DEFAULT");

            loadedPlaylist = expandedPlaylist;
            localIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

            this.broadcastManager.sendBroadcast(localIntent);
          }

          // The save runs after the PLAYLIST_EXPANDED intent, so status moves from EXPANDED to
          // SAVING and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, saveFileName);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else
      {
        // EXPAND without a loaded playlist fails with no file name or playlist id in the error
        // intent.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);

      String fileName = paramIntent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME");

      // Saves whatever playlist is currently loaded. If none is loaded, savePlaylist reports
      // ERROR_SAVING.
      savePlaylist(getLoadedPlaylist(), fileName);
    } else {
      "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  /**
   * Returns the built playlist only when it is within maxAge. Returns null when it is stale,
   * missing, unreadable, failed or finished early.
   */
  private Playlist loadPlaylist(String paramString, long paramLong) {
    Playlist localPlaylist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();

    if (this.playlistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long startTime = System.currentTimeMillis();
        this.playlistLoader.open(this, paramString);

        // If the loader finished or failed, null is returned without a status change here.
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasError()))
        {
          // Example: the file was modified 25 h before startTime, giving age = 90000000. With
          // maxAge 86400000 that exceeds the limit, so the result is STALE. A negative age
          // (modified after startTime) is also stale unless maxAge <= 0.
          long age = startTime - this.playlistLoader.timestamp;

          // A max age of zero or less disables the staleness check.
          if ((paramLong <= 0L) || ((age >= 0L) && (age <= paramLong)))
          {
            localPlaylist = this.playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
            return localPlaylist;
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // Exceptions only record a status. The method still returns null.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException) {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }

    return localPlaylist;
  }

  /**
   * A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING. So does an
   * IOException.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The save replaces playlistLoader. onDestroy relies on status SAVING, not on the loader, to
      // leave it running.
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);

      if (this.playlistLoader == null)
        return;
      try {
        this.playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException) {
        localIOException.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // The status name is always included. The file name and playlist id are added only when
    // non-null, so receivers must tolerate their absence.
    localIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.STATUS", this.status.name());

    if (fileName != null) {
      localIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", fileName);
    }

    if (playlistId != null) {
      localIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager", 0);

    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();

      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());

        // commit writes synchronously, so the status is on disk before any intent that follows it.
        localEditor.commit();
      }
    }
  }
}
