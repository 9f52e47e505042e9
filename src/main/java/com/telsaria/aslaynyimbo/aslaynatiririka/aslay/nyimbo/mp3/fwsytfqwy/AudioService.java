/*
 * A started and bound Service that owns one MediaPlayer at a time and the current Playlist.
 * onStartCommand routes PLAY, PAUSE, STOP, NEXT and PREVIOUS; a PLAY for a playlist it does not
 * hold fires that playlist's PLAYLIST_LOAD_INTENT and parks the track index until handOver sees a
 * loaded list with that id. Each track start releases the old player, builds a new one and
 * prepares it asynchronously; onPrepared starts playback, onCompletion asks the playlist for the
 * next index, and errors stop playback. setState copies every state into the playlist and
 * broadcasts it, so screens follow the player through the broadcasts.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is handed with a MediaPlayer: asset tracks from the playlist's assets
 * folder, a track the cache holds from its downloaded file, other tracks and live streams from
 * their URL. It is driven by the audio.action intents and direct calls from the bound screens, and
 * reports through local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED, ERROR). At a track's end it moves on by the playlist's repeat and shuffle modes.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener,
			   MediaPlayer.OnCompletionListener,
			   MediaPlayer.OnErrorListener,
			   MediaPlayer.OnSeekCompleteListener
{
	/**
	 * Preparing covers the gap between prepareAsync and onPrepared, when position and duration are
	 * not read.
	 */
	public enum PlayerState { Stopped, Preparing, Playing, Paused }
	
	private static final String PREFIX = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.";
	private static final String ACTION_PREFIX = PREFIX + "audio.action.";
	private static final String EXTRA_PREFIX = PREFIX + "extra.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	// The cache both screens select; AudioCacheService keeps its map in its static table.
	private static final String CACHE_FILE = "audio_cache.dat";
	
	// The running service, for the managers' static hand-over of a loaded playlist.
	private static AudioService instance;
	
	/** Where a prepared track starts (ms) while resuming is enabled. */
	public int resumePosition;
	/**
	 * Off until setResumeEnabled(true); resumePosition is applied only while this is on.
	 */
	private boolean resumeEnabled;
	
	/**
	 * Null whenever no track is loaded; releasePlayer() nulls it right after release, so a
	 * released player is never used again.
	 */
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * Set in startTrack: true unless the track is an asset or has a downloaded file.
	 */
	private boolean streaming;
	
	// A PLAY for a playlist this service did not hold waits here for the manager's list.
	private String pendingPlaylistId;
	/**
	 * Meaningful only while pendingPlaylistId is non-null; a later PLAY for another list this
	 * service does not hold overwrites both.
	 */
	private int pendingTrackIndex;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The last created service wins; onDestroy clears the field only if it still points here.
		instance = this;
	}
	
	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// getAction() is called without a null check; with START_NOT_STICKY below, the system does
		// not restart the service with a null intent.
		String action = intent.getAction();
		if (getPlayAction().equals(action))
		{
			play(intent);
		}
		else if (getPauseAction().equals(action))
		{
			// PAUSE in any other state, Preparing included, is ignored.
			if (state == PlayerState.Playing)
			{
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getNextAction().equals(action))
		{
			// NEXT and PREVIOUS do nothing with no playlist or an empty one; otherwise the
			// playlist picks the index, and startTrack restarts even the same track.
			if (playlist != null && playlist.getCount() > 0)
			{
				startTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
			}
		}
		else if (getPreviousAction().equals(action))
		{
			if (playlist != null && playlist.getCount() > 0)
			{
				startTrack(playlist.previous());
			}
		}
		return START_NOT_STICKY;
	}
	
	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}
	
	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}
	
	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}
	
	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}
	
	public String getPreviousAction()
	{
		return ACTION_PREFIX + "PREVIOUS";
	}
	
	/** The manager loaded a playlist: a PLAY waiting for that list now plays it. */
	public static void onPlaylistLoaded(Playlist loaded)
	{
		handOver(loaded);
	}
	
	public static void onPlaylistExpanded(Playlist expanded)
	{
		handOver(expanded);
	}
	
	// The managers call from their worker thread; the player is driven on the main thread.
	private static void handOver(final Playlist loaded)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					AudioService service = instance;
					// Only a list whose id equals the pending one is taken; any other loaded list,
					// or one that arrives after the service was destroyed, is dropped.
					if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
					{
						// Cleared first, so a second hand-over of the same list does not restart
						// playback.
						service.pendingPlaylistId = null;
						service.playlist = loaded;
						service.playIndex(service.pendingTrackIndex);
					}
				}
			});
	}
	
	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}
	
	public void setResumeEnabled(boolean enabled)
	{
		resumeEnabled = enabled;
	}
	
	public PlayerState getPlayerState()
	{
		return state;
	}
	
	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}
	
	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}
	
	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}
	
	/** A track is loaded in the player: its position and duration can be read. */
	public boolean isPrepared()
	{
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}
	
	/** The current track comes over the network, not from the assets or the cache. */
	public boolean isStreaming()
	{
		return streaming;
	}
	
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}
	
	/** Milliseconds, -1 without a prepared track. */
	public int getCurrentPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}
	
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}
	
	/** A live stream has no position to move to. */
	public void seekTo(int millis)
	{
		// currentItem is non-null whenever the player is prepared, since startTrack sets it before
		// preparing.
		if (isPrepared() && !currentItem.type.isLiveStream())
		{
			player.seekTo(millis);
		}
	}
	
	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
	
	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Without a playlist the mode is dropped, not kept for the next one.
	 */
	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}
	
	/**
	 * The current track's title, with its album, artist and year in brackets when it has them;
	 * its uri when it has no title; the no-track text when there is no track.
	 */
	public String getNowPlayingText()
	{
		if (currentItem == null)
		{
			return getString(R.string.no_track);
		}
		if (currentItem.title == null || currentItem.title.length() == 0)
		{
			return currentItem.uri;
		}
		String details = "";
		// Example: album "A", artist null, year "1999" gives "Title (A, 1999)"; when none of the
		// three is set, the result is just "Title".
		for (String detail : new String[]{currentItem.album, currentItem.artist, currentItem.year})
		{
			if (detail != null && detail.length() > 0)
			{
				details += (details.length() > 0 ? ", " : "") + detail;
			}
		}
		return (details.length() > 0) ? currentItem.title + " (" + details + ")" : currentItem.title;
	}
	
	/**
	 * PLAY for a playlist this service does not hold sends the intent that loads it and waits for
	 * onPlaylistLoaded. Otherwise the track at TRACK_INDEX plays.
	 */
	private void play(Intent intent)
	{
		int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		// A PLAY without PLAYLIST_ID, or for the list already held, plays from the current
		// playlist.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			// Without a load intent the request is dropped and nothing is left pending.
			if (loadIntent != null)
			{
				try
				{
					loadIntent.send();
					// Set only after send succeeds, so a cancelled intent leaves any earlier
					// pending request in place.
					pendingPlaylistId = playlistId;
					pendingTrackIndex = trackIndex;
				}
				catch (PendingIntent.CanceledException e)
				{
					sendError(e.toString());
				}
			}
			return;
		}
		// A missing TRACK_INDEX arrives as -1; playIndex handles an index for which the playlist
		// gives no item.
		playIndex(trackIndex);
	}
	
	/**
	 * A paused track goes on when it is the one asked for (or none is); the track already playing
	 * or preparing is left alone; any other track starts from the beginning.
	 */
	private void playIndex(int trackIndex)
	{
		if (playlist == null || playlist.getCount() == 0)
		{
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		// Example: paused on track 3, a PLAY for 3 or for no track resumes; a PLAY for 5 falls
		// through and starts 5.
		if (state == PlayerState.Paused && (item == null || AudioItem.same(item, currentItem)))
		{
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		if (item == null)
		{
			trackIndex = 0;
			item = playlist.getItem(0);
		}
		// While the same track is preparing or playing, a repeated PLAY does not restart it; after
		// Stopped it always starts again.
		if (state != PlayerState.Stopped && AudioItem.same(item, currentItem))
		{
			return;
		}
		startTrack(trackIndex);
	}
	
	private void startTrack(int trackIndex)
	{
		// The old player is released first, so only one MediaPlayer exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(trackIndex);
		currentItem = playlist.getItem(trackIndex);
		String cachedPath = getCachedPath(currentItem);
		// Example: an asset never streams; a remote track with a downloaded file plays from disk
		// and does not stream; any other remote or stream item does.
		streaming = !currentItem.isAsset() && cachedPath == null;
		
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		
		// These broadcasts go out before prepareAsync, so screens show the new track while it
		// prepares; a failure below is then followed by Stopped and ERROR.
		announce("TRACK_CHANGED");
		setState(PlayerState.Preparing);
		sendNowPlayingText();
		try
		{
			if (currentItem.isAsset())
			{
				String folder = playlist.folder;
				// With folder "music" and uri "a.mp3" the asset opened is music/a.mp3; an empty or
				// null folder opens the uri at the assets root.
				AssetFileDescriptor fd = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + currentItem.uri : currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// setDataSource has already taken the descriptor's range, so it is closed here
				// rather than kept open for the track.
				fd.close();
			}
			else
			{
				player.setDataSource(cachedPath != null ? cachedPath : currentItem.uri);
			}
			// Asynchronous: onPrepared or onError follows, and the state stays Preparing until
			// then.
			player.prepareAsync();
		}
		catch (IOException | IllegalArgumentException e)
		{
			// fail sets Stopped and broadcasts ERROR with the now-playing text, but does not stop
			// the service.
			fail(e.toString());
		}
	}
	
	// A remote track's downloaded file, when the cache has it on disk.
	private static String getCachedPath(AudioItem item)
	{
		// Only the map held under audio_cache.dat counts; when AudioCacheService holds none, every
		// remote track streams.
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		if (cache != null && item.isCacheable())
		{
			CacheItem cacheItem = cache.getItem(item.uri);
			// Both the flag and the file on disk are checked, so a download whose file is gone
			// falls back to the URL.
			if (cacheItem.cached && new File(cacheItem.path).exists())
			{
				return cacheItem.path;
			}
		}
		return null;
	}
	
	private void stop()
	{
		releasePlayer();
		setState(PlayerState.Stopped);
		// Only STOP and the end of the list reach here, so these are the only ways the service
		// stops itself.
		stopSelf();
	}
	
	private void fail(String reason)
	{
		releasePlayer();
		setState(PlayerState.Stopped);
		sendError("Unable to play " + getNowPlayingText() + ": " + reason);
	}
	
	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// resumePosition is not cleared after use, so each track prepared while resume is on
		// starts there.
		if (resumeEnabled && resumePosition > 0)
		{
			mediaPlayer.seekTo(resumePosition);
		}
		// start() follows seekTo without waiting for onSeekComplete, which then broadcasts
		// POSITION_CHANGED.
		mediaPlayer.start();
		setState(PlayerState.Playing);
	}
	
	/** The next track by the repeat and shuffle modes, or a stop at the end of the list. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// A null playlist or a negative index from next() ends playback and stops the service.
		int next = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
		if (next < 0)
		{
			stop();
		}
		else
		{
			startTrack(next);
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		fail("error " + what + " (" + extra + ")");
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called
		// after it.
		return true;
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer)
	{
		// A seek that finishes while the state is neither Playing nor Paused is not reported.
		if (isPrepared())
		{
			Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mediaPlayer.getCurrentPosition());
			broadcast(intent);
		}
	}
	
	private void setState(PlayerState newState)
	{
		state = newState;
		if (playlist != null)
		{
			// The playlist keeps its own copy of the state, so code that holds the playlist can
			// read it without the service.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		broadcast(intent);
	}
	
	private void sendNowPlayingText()
	{
		Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}
	
	private void sendError(String message)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcast(intent);
	}
	
	private void announce(String name)
	{
		broadcast(new Intent(BROADCAST_PREFIX + name));
	}
	
	private void broadcast(Intent intent)
	{
		// Receivers' filters must include CATEGORY_DEFAULT, since LocalBroadcastManager matches
		// categories as any IntentFilter does.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
