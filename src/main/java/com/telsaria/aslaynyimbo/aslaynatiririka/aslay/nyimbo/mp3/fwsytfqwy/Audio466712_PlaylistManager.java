/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * loaded playlist with tracks taken from string-array resources, and saves a playlist back to a
 * file. The action of each intent picks one branch of onHandleIntent. Each branch records its
 * progress through setStatus, which keeps the status in a field and also in private shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from other
 * components. The current playlist sits in a static field that a successful load or expand
 * replaces and a save reads. Results go out as local broadcasts that carry the file name, the
 * playlist id or the status name.
 */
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

public class Audio466712_PlaylistManager extends IntentService
{
  /**
   * These are volatile because onStartCommand and onDestroy run on the main thread and may mark
   * them cancelled while onHandleIntent is still using them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * This is static, so it outlives each service instance. A successful LOAD or EXPAND sets it, as
   * does setLoadedPlaylist, and SAVE and EXPAND read it.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Only a CANCEL intent sets this, and no shown code resets it within an instance.
   */
  private volatile boolean cancelled;
  /**
   * Starts as UNKNOWN and is overwritten by every setStatus call. broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast copy its name into the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The action and broadcast names in this class begin with this prefix, but the extra keys do
   * not.
   */
  public static String getActionPrefix() {
    return "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.";
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Builds an explicit LOAD intent for this service. The max age is set to 0, which loadPlaylist
   * treats as no limit, so the file is accepted whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.LOAD", null, context, Audio466712_PlaylistManager.class);

    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", fileName);

    intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Reads the status that setStatus last wrote to the same preferences file under the key STATUS,
   * and returns UNKNOWN if nothing is stored. valueOf throws IllegalArgumentException if the
   * stored string names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * EXPANDING counts both here and in isSaving, so during an expansion both checks return true.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);

    return status == PlaylistStatus.EXPANDING;
  }

  public Audio466712_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Audio466712_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained once here, because every branch of onHandleIntent and every helper sends through
    // it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  // Cancel requests are handled here, since onHandleIntent only runs once the current work is done.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The flag is needed even with no loader or expander yet, because an EXPAND queued behind
      // this request checks it before it builds an expander.
      this.cancelled = true;

      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }

      stopSelf();
    }

    // The CANCEL intent is still queued by the superclass, but onHandleIntent has no branch for it
    // and does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A running save is left alone so a write in progress is not cut off. Otherwise an active load
    // or save is marked cancelled, and a running or pending expansion is cancelled in every case.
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
  protected void onHandleIntent(Intent intent)
  {
    // A null intent carries no action, so it is ignored.
    if (intent == null) {
      return;
    }

    String action = intent.getAction();
    if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);

      String fileName = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME");

      // Defaults to 86400000 ms when the extra is missing, while createLoadIntent always puts 0.
      long maxAge = intent.getLongExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

      // A missing or empty name fails before any loader is created. broadcastError leaves out a
      // null name but includes an empty one.
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }
      else
      {
        Playlist playlist = loadPlaylist(fileName, maxAge);

        // Cancellation is checked after loadPlaylist returns and takes priority, so even a
        // playlist that did load is dropped and reported as CANCELLED_LOADING.
        if ((this.cancelled) || (((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
        else if (playlist != null)
        {
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");

            // The static playlist is replaced before the broadcast is sent, so a receiver that
            // calls getLoadedPlaylist on PLAYLIST_LOADED gets the new one.
            loadedPlaylist = playlist;
            broadcast.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", fileName);
            broadcast.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            this.broadcastManager.sendBroadcast(broadcast);
          }

        }
        else
        {
          // With no cancellation and no playlist, the STATUS extra carries whatever loadPlaylist
          // left, for example STALE for an outdated file, NOT_FOUND for a missing one, or LOADING
          // if the loader reported an error.
          Intent broadcast = new Intent();
          broadcast.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", fileName);

          this.broadcastManager.sendBroadcast(broadcast);
        }

      }

    }
    else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      // A local copy of the static field, so the whole expansion works on one playlist even if
      // setLoadedPlaylist replaces it meanwhile.
      Playlist currentPlaylist = loadedPlaylist;

      if (currentPlaylist != null)
      {
        String playlistId = currentPlaylist.id;
        // All four ids must be valid string-array resources, since getStringArray throws
        // Resources.NotFoundException for an id it cannot find, including the default 0.
        int filesResId = intent.getIntExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILES_RES_ID", 0);

        int titlesResId = intent.getIntExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.TITLES_RES_ID", 0);

        int descriptionsResId = intent.getIntExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

        int trackTypesResId = intent.getIntExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        String saveFileName = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME");

        // Saving after expansion needs both a non-empty file name and the SAVE_AFTER_EXPANDING
        // flag, which defaults to false.
        boolean saveAfterExpanding = (!"".equals(saveFileName)) && (intent.getBooleanExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        Playlist expandedPlaylist = null;
        // If a CANCEL was handled before this intent, no expander is built and the error carries
        // the current playlist's id.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
        }
        else
        {
          if (currentPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);

                String[] titles = resources.getStringArray(titlesResId);

                String[] descriptions = resources.getStringArray(descriptionsResId);

                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // The current playlist's metadata, properties, settings and extras are handed to
                // the expander so they carry over into the built result.
                Playlist.PlaylistExpander expander = this.playlistExpander;
                expander.metadata = currentPlaylist.metadata;
                expander.properties = currentPlaylist.properties;
                expander.settings = currentPlaylist.settings;
                expander.extras = currentPlaylist.extras;

                // Expansion and build run synchronously here, and a CANCEL that arrives meanwhile
                // reaches the expander through onStartCommand.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

              }

            }

          }
        }

        // This is checked before the result, so an expander cancelled part way reports
        // CANCELLED_EXPANDING even if build returned a playlist.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first, then the static playlist is replaced and the broadcast
          // sent.
          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            broadcast.addCategory("android.intent.category.DEFAULT");

            loadedPlaylist = expandedPlaylist;
            broadcast.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

            this.broadcastManager.sendBroadcast(broadcast);
          }

          // The save runs inside the same intent, so the status goes EXPANDED, then SAVING, then
          // SAVED or ERROR_SAVING.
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
        // No playlist is loaded, so the error carries neither a file name nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);

      String fileName = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME");

      // Saves whatever the static field holds at this moment. With none, savePlaylist reports
      // ERROR_SAVING.
      savePlaylist(getLoadedPlaylist(), fileName);
    }
  }

  /**
   * Keeps the new loader in the field so a CANCEL can reach it, then reads the file only if it
   * passes the age check. Example: with a limit of 86400000 and a timestamp 3600000 ms before the
   * start, the age is 3600000, so the file is read and the status becomes FRESH. A timestamp two
   * days old gives STALE and null. A timestamp later than the start gives a negative age, which
   * also counts as stale when a limit is set.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();

    if (this.playlistLoader != null)
    {
      PlaylistStatus failedStatus;
      try
      {
        // The start time is taken before open, so the age is measured from when loading began.
        long startTime = System.currentTimeMillis();
        this.playlistLoader.open(this, fileName);

        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasError()))
        {
          long age = startTime - this.playlistLoader.timestamp;

          // A max age of zero or less disables the staleness check.
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = this.playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }
        // Reached when the loader was cancelled or reported an error during open. The playlist is
        // still null and the status stays LOADING.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // its own NOT_FOUND status.
        failedStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e) {
        e.printStackTrace();
        failedStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failedStatus);
    }

    return playlist;
  }

  /**
   * Wraps the playlist in a new loader and writes it. On success it sets SAVED, broadcasts
   * PLAYLIST_SAVED and returns early. A null playlist, a missing or empty name, or an IOException
   * from save all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field, in place of any loader used for loading, so a CANCEL handled in
      // onStartCommand can still mark it.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (this.playlistLoader == null)
        return;
      try {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Any non-null file name or id is added, so receivers must treat both as optional.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    // Every caller runs setStatus first, so this extra carries the failure status.
    broadcast.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.STATUS", this.status.name());

    if (fileName != null) {
      broadcast.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", fileName);
    }

    if (playlistId != null) {
      broadcast.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Writes the field first and then saves the name with commit, which blocks until it is written.
   * Because of that, getStatus in other components sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("STATUS", status.name());

        editor.commit();
      }
    }
  }
}
