/*
 * Runs a playlist screen backed by a bound audio player service and a bound audio cache service.
 * onStart binds both and registers local receivers for player, ringtone and playlist-manager
 * broadcasts; onStop saves an expandable playlist, unbinds and unregisters. The playlist is either
 * built in onCreate from track arrays or arrives from the playlist manager service, whose load and
 * expand broadcasts replace the field and pass it to the player via adaptServicePlaylist. Player
 * broadcasts, a one-second progress loop and updateControls drive the seek bar, times, title and
 * buttons. Context menu entries carry the row as item id and the action as group id.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener and also the row click and row context menu
 * listener; refreshPlaylistView passes it three times to the PlaylistAdapter it creates.
 */
public class Audio466711 extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	
	/**
	 * serviceBound is set by the player connection callback; serviceBinding is set just before
	 * each bindService call, so onStart does not bind again while a connection is still pending.
	 * onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * -1 in both fields means no tone request is in progress. They carry the tone type and row
	 * across the write-settings screen and the runtime permission prompt, and are reset to -1 when
	 * a request completes, is refused or is cancelled.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Set only while the cache connection is up; every cache action below checks it and, where it
	 * is null, sends an equivalent intent to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
    /**
     * On connect, selects the shared cache file, merges this screen's own cache file into it, then
     * starts a fresh CacheSyncTask. The task reads audioCacheService, so it is started only after
     * the field has been assigned above.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			
			audioCacheService.selectCache("audio_cache.dat");
			
			audioCacheService.mergeAndDeleteCache("Audio466711_cache.dat");
			
			// A new task is made for each connection; onStop cancels it and drops the reference.
			// The activity field is set before execute because doInBackground reads the playlist
			// and both services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio466711.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clearing the reference makes the context menu and cache actions fall back to service
			// intents until the cache is bound again.
			cacheBound = false;
			audioCacheService = null;
		}
    };
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private AudioService audioService;
    /**
     * On connect, syncs the controls with the service, restores the paused blink, reconciles the
     * screen's playlist with the service's, then consumes any pending autoplay or resume request,
     * and finally redraws the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
		{
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
			
            // Reflect current state in controls.
            updateControls();
			
            // A paused track of this screen's playlist shows a blinking current time, the same as
            // the Paused branch of the state broadcast.
            if (audioService != null &&
				isServicePlayingPlaylist() &&
				audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
                if (blinkHelper != null)
				{
                    blinkHelper.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// If the service holds a non-empty playlist that is the same one, the screen
				// adopts the service's object so the row states and current index come from the
				// player. If the service's playlist is null or empty, the screen's list is handed
				// to it. A different non-empty playlist in the service is left alone.
				if (servicePlaylist != null && servicePlaylist.getCount() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						
						// This pair zeroes the service's resume position and turns resume off; it
						// appears before most play, pause and stop requests in this class.
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
				}
				
                // An AutoPlayTrack index from the launching intent wins over resumePending. Both
                // are cleared once used, so a later rebind after onStop and onStart does not start
                // playback a second time.
                if (autoPlayTrack >= 0)
				{
                    playTrackAt(autoPlayTrack);
					
                    autoPlayTrack = -1;
                    resumePending = false;
				}
                else if (resumePending)
				{
                    playTrackAt(0);
					
                    resumePending = false;
				}
			}

            // The indicators read the saved preferences through getShuffleMode and getRepeatMode,
            // not the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
		
        @Override
        public void onServiceDisconnected(ComponentName className)
		{
            serviceBound = false;
		}
    };
	
	/**
	 * Receiver for the two SetRingtoneService result actions; onStart registers it with the local
	 * broadcast manager and onStop unregisters it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Mirrors player service broadcasts into the controls. Broadcasts are dropped unless the
	 * service holds this screen's playlist, so playback started from another playlist does not
	 * move this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isServicePlayingPlaylist())
			{
				return;
			}

			if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.STATE");
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState constant and NullPointerException when the STATE extra is missing.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state)
				{
					// Stopped resets the seek bar and current time, shows the play button and ends
					// the blink. The title is blanked unless it already shows the no-track text,
					// so a no-track message stays visible.
					case Stopped:
					{
						// onStop nulls seekBar, so a broadcast arriving after a restart looks the
						// view up again.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setTimeCurrent("0:00");
						
						updatePlayPauseButtons(false);
						stopBlinking();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
						
					// updateControls reloads duration, position and title and restarts the
					// one-second progress loop for the playing track.
					case Playing:
					{
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;

					case Paused:
					{
						// The time keeps blinking until the next Playing, Preparing or Stopped
						// state calls stopBlinking.
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
					break;

					case Preparing:
					{
						// While a track loads, the title switches to the service's text for it and
						// the pause button shows, since a play request is already under way.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
					
						setTimeCurrent("0:00");
					}
					break;
						
					default:
						break;
				}
				
				// Rows are rebound after every state broadcast so they can show the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra yields 0, which puts the bar and time back at the start.
					int seekPosition = intent.getIntExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.SEEK_POSITION", 0);
				
					seekBar.setProgress(seekPosition);
					
					setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track string. With text present and the
				// player stopped, the title is blanked unless it currently shows no-track.
				// Example: statusText "Song A", player Stopped, new text "Song B" gives an empty
				// title.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlayerState state = audioService.getPlayerState();
					if (state == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				
				setTrackTitle(text);
			}
			else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title as it is.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * When the helper runs this, it sets the current-time view from blinkVisible and then flips
	 * the flag. blinkVisible starts false, so the first run hides the view and the next shows it;
	 * stopBlinking forces the view visible again when it ends the blink.
	 */
	private BlinkHelper blinkHelper =
		new BlinkHelper(new Runnable()
			{
				public void run()
				{
					if (timeCurrent != null)
					{
						// Immediately hide or unhide.
						timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	
	/**
	 * These views are looked up lazily and cached; onStop nulls trackTitle and seekBar so they are
	 * found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitle;
	private TextView timeCurrent;
	private TextView timeTotal;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no-track string to decide whether a title may be
	 * overwritten.
	 */
	private String statusText;
	
	private Playlist playlist;
	
	/**
	 * Created with the activity, so its posts run on the thread that created the activity;
	 * showTrackInfo and onPrepareDialog use it to run dialog work from metadata callbacks there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Play and pause are shown as a pair, one visible and the other gone. Views are found lazily
	 * and a missing one is skipped without affecting the other.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Show the pause button only while this playlist is playing.
		boolean showPause = isPlaying && isServicePlayingPlaylist();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
			
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Binds the playlist to the list, creating the adapter on first use, restores the saved scroll
	 * row, then consumes an autoplay or resume request if the service is bound. Playback is only
	 * started when the service is stopped, or paused on a different playlist, so active playback
	 * is not interrupted; autoPlayTrack is cleared either way.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter =
				new PlaylistAdapter(this,
									this,
									this,
									playlist,
									R.layout.audio_list_row_audio466711);
			
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// The per-activity preferences hold listIndex, written by savePlaybackState when the
		// screen pauses or refreshes.
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			// Scroll the list back to where it was last time.
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!resumePending)
				{
					// With no resume request there is nothing left to start.
					return;
				}
				
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			
			// Reached after either branch, so a resume request is consumed even when the service
			// was busy and nothing was played.
			resumePending = false;
		}
	}
	
	private String getSoundTypeName(int type)
	{
		int resId = 0;
		// Sound types are the RingtoneManager types that startSetRingtone() receives. Any other
		// value throws.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
			}
			break;

			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
			}
			break;

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(resId);
	}
	
	/**
	 * A named preferences file, separate from the per-activity file used for the list position; it
	 * holds the PLAYLIST_MODE and REPEAT_MODE keys read by getShuffleMode and getRepeatMode.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioActivity", MODE_PRIVATE);
	}
	
    /**
     * Saves the track info dialog state, the last failing stream, the refresh flags and the title
     * text; onCreate reads each of these back under the same keys, so a key renamed here must be
     * renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
		
		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while it is showing; otherwise
		// no offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
	
    /**
     * The saved values are read in onCreate, so nothing beyond the superclass restore happens
     * here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored instead of being
		// passed to playTrackAt.
		if (position < 0)
		{
			return;
		}
		
		playTrackAt(position);
	}
	
	/**
	 * Builds no entries for a null playlist or an invalid row. A row whose item is null still gets
	 * the tone and share entries, under the generic header, but no track info, player or cache
	 * entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The item id of each entry is the track position, the group id tells the action.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs telephony, checked through isPhoneCapable;
			// notification, alarm and share depend only on their switches.
			if (showRingtoneItem && isPhoneCapable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			
			// The player and cache entries, each on the rows its handler acts on.
			if (audioItem != null)
			{
				// current is true only when the service holds this playlist and this row is its
				// current index, which also guarantees audioService is non-null. The three play
				// entries exclude each other: pause for the playing current row, play now when
				// something else plays, plain play otherwise.
				boolean current = isServicePlayingPlaylist() && playlist.isCurrentIndex(position);
				if (current && audioService.isPlaying())
				{
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				else if (audioService != null && audioService.isPlaying())
				{
					menu.add(15, position, 0, R.string.audio_context_menu_play_now);
				}
				else
				{
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				}
				// Stop and play-from-start are offered for the current row whenever the player is
				// playing or paused.
				if (current && !audioService.isStopped())
				{
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
				}
				
				// getCacheItem is only called while the cache service is bound; otherwise
				// CacheItem.empty() feeds the checks below.
				CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
				boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
				// A queued or downloading item offers only cancel. The download entries need a
				// cacheable, non-live, not yet cached item, and delete appears for a cached one.
				// Example: a cached file gives just the delete entry.
				if (downloading)
				{
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else if (audioItem.isCacheable() && !audioItem.type.isLiveStream() && !cacheItem.cached)
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (cacheItem.cached)
				{
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}
	
	/**
	 * Reads the row from the item id and the action from the group id, as set in
	 * onCreateContextMenu. Every known group returns true even when a guard skips the work;
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemPosition = menuItem.getItemId();
		
		if (itemPosition == RecyclerView.NO_POSITION)
		{
			// Not one of the playlist's context menu items.
			return super.onContextItemSelected(menuItem);
		}
		
		int groupId = menuItem.getGroupId();
		
		switch (groupId)
		{
			// The item is stored before showDialog because onPrepareDialog reads gettingTrackInfo
			// to choose and start the metadata fetch.
			case 6:
			{
				// Track info.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemPosition);
					if (audioItem != null)
					{
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;
			
			case 1:
			{
				if (showRingtoneItem)
				{
					// Setting a tone needs system-settings write access first, then storage
					// permission. When write access is missing, the request is parked in the
					// pending fields and resumed from onActivityResult.
					if (canWriteSettings())
					{
						setToneWithStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, itemPosition);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemPosition);
					}
				}
			}
			break;
				
			case 2:
			{
				if (showNotificationItem)
				{
					if (canWriteSettings())
					{
						setToneWithStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemPosition);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemPosition);
					}
				}
			}
			break;
				
			case 3:
			{
				if (showAlarmItem)
				{
					if (canWriteSettings())
					{
						setToneWithStoragePermission(PERMISSION_REQUEST_SET_ALARM, itemPosition);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, itemPosition);
					}
				}
			}
			break;
				
			case 4:
			{
				// The share text comes from getNowPlayingText for the selected row; toasts report
				// a missing playlist or item and no chooser is started then.
				if (showShareItem)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemPosition);
						if (audioItem != null)
						{
							String intentText = getNowPlayingText(audioItem);
							if (intentText.length() == 0)
							{
								intentText = getString(R.string.listening_to,
													   ThemeColors.describe(this, themeColor));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, intentText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null)
					{
						startActivity(intent);
					}
				}
			}
			break;
				
			case 11:
			{
				// Download into the cache, then play from the cache.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemPosition);
					// Live streams and non-cacheable items get no download, matching the entries
					// offered in the menu.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist autoPlayPlaylist = playlist;
						String itemTitle = audioItem.title;
						
						// A PLAY intent for this row is wrapped in a PendingIntent and handed over
						// with the download request, together with a second PendingIntent that
						// asks the playlist manager to load the saved JSON playlist.
						Intent autoPlayIntent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.audio.action.PLAY",
														   null,
														   this,
														   AudioService.class);
						autoPlayIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TRACK_INDEX", itemPosition);
						autoPlayIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PLAYER_TYPE", 0);
						if (autoPlayPlaylist != null)
						{
							autoPlayIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PLAYLIST_ID", autoPlayPlaylist.id);
						}
						autoPlayIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PLAYLIST_MANAGER_PREFIX",
												Audio466711_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty())
						{
							autoPlayIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TITLE", itemTitle);
						}
						
						// In case the service doesn't have the playlist, it can load its own before playing.
						Intent loadIntent =
							Audio466711_PlaylistManager.buildLoadIntent(this, "Audio466711_playlist.json");
						
						autoPlayIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					
						PendingIntent pendingIntent =
							PendingIntent.getService(this,
													 requestCode,
													 autoPlayIntent,
													 0);
					
						// Without a PendingIntent the toast is shown and break leaves the switch,
						// so the method still returns true.
						if (pendingIntent == null)
						{
							Toast.makeText(this,
										   R.string.error_unable_to_start_audio_service,
										   Toast.LENGTH_LONG).show();
							break;
						}
						
						// When bound the cache service is called directly; otherwise the same
						// request goes to it as a DOWNLOAD intent with AUTOPLAY true and the play
						// PendingIntent attached.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.DOWNLOAD",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
							intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY", true);
							intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
					}
				}
			}
			break;
				
			case 12:
			{
				// Download only: same eligibility test as download-and-play, with AUTOPLAY false
				// on the intent fallback and no play request attached.
				if (playlist != null)
				{
					AudioItem downloadAudioItem = playlist.getItem(itemPosition);
					if (downloadAudioItem != null && downloadAudioItem.isCacheable() && !downloadAudioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(downloadAudioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.DOWNLOAD",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
							intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI", downloadAudioItem.uri);
							intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
				
			case 13:
			{
				// Cancelling needs the bound cache service; there is no intent fallback, so the
				// choice does nothing while it is unbound.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem cancelAudioItem = playlist.getItem(itemPosition);
					if (cancelAudioItem != null)
					{
						audioCacheService.cancelDownload(cancelAudioItem.uri);
					}
				}
			}
			break;
				
			// Both entries play the row through playTrackAt, replacing whatever the service was
			// playing.
			case 14:
			case 15:
			{
				playTrackAt(itemPosition);
			}
			break;
				
			case 16:
			{
				// The row is checked again because playback may have moved to another track since
				// the menu was built.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
				{
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					
					Intent intent = new Intent(audioService.getPauseAction(),
											   null,
											   this,
											   audioService.getClass());
					startService(intent);
				}
			}
			break;
				
			case 17:
			{
				// Same recheck as pause; the stop request goes to the service class by its stop
				// action.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
				{
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					
					Intent intent = new Intent(audioService.getStopAction(),
											   null,
											   this,
											   audioService.getClass());
					startService(intent);
				}
			}
			break;

			case 18:
			{
				// For the service's current row this seeks to 0 and zeroes the row's stored cache
				// progress; for any other row only the cache progress is zeroed, which needs the
				// cache service. Example: row 4 chosen while row 2 plays sets progress for row 4's
				// key to 0 with no seek.
				if (audioService != null && playlist != null)
				{
					boolean needsAdapterNotification = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition))
					{
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);
						
						audioService.seekTo(0); // seek back to start of song

						if (audioCacheService != null)
						{
							audioCacheService.setCacheProgress(playlist.getCacheKey(itemPosition), 0);
						}
						
						needsAdapterNotification = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setCacheProgress(playlist.getCacheKey(itemPosition), 0);
						
						needsAdapterNotification = true;
					}
					
					if (needsAdapterNotification)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
				
			case 19:
			{
				// Deleting goes straight to the cache service when bound, else as a DELETE intent
				// naming the item's URI.
				if (playlist != null)
				{
					AudioItem deleteAudioItem = playlist.getItem(itemPosition);
					if (deleteAudioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(deleteAudioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.DELETE",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
							intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI", deleteAudioItem.uri);
							
							startService(intent);
						}
					}
				}
			}
			break;
				
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		
		return true;
	}
	
	/**
	 * Sets the playlist's current index, then asks the service to play that index through a PLAY
	 * intent. The index is moved before the adapter lookup, so it changes even when no item is
	 * found or the service is not yet bound and nothing plays.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			audioItem = adapter.getItem(trackIndex);
		}
		
		if (audioItem != null && audioService != null)
		{
			// The service is given this playlist before the play intent so the index refers to
			// this list.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeEnabled(false);

			// Play the track.
			Intent intent = new Intent(audioService.getPlayAction(),
										   null,
										   this,
										   audioService.getClass());
			// The intent carries only the index; the track itself comes from the playlist set on
			// the service just above.
			intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Nulling trackTitle makes updateControls take the service's now-playing text once the
			// track is prepared, even if a title was already showing.
			trackTitle = null;
			
			// Unbound, the same play intent is used to bind, and the connection callback then
			// refreshes the controls; when bound, they are refreshed here.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}
	
	private void setTimeCurrent(String timeText)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		
		if (timeCurrent != null)
		{
			timeCurrent.setText(timeText);
		}
	}
	
	private void setTrackTimeTotal(String timeText)
	{
		if (timeTotal == null)
		{
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		
		if (timeTotal != null)
		{
			timeTotal.setText(timeText);
		}
	}
	
	/**
	 * Reads the service position, updates bar and time, and reschedules itself one second later
	 * only while playing, so the loop ends by itself on pause or stop. updateControls starts it
	 * again. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
		{
			public void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int currentPosition = audioService.getCurrentPosition();
						if (currentPosition != -1)
						{
							seekBar.setProgress(currentPosition);
							
							setTimeCurrent(TimeFormatter.format(currentPosition));
						}
						else
						{
							seekBar.setProgress(currentPosition);
							
							setTimeCurrent("0:00");
						}
						
						if (audioService.isPlaying())
						{
							// Once a second.
							seekBar.postDelayed(progressRunnable, 1000);
						}
					}
				}
			}
		};
		
	/**
	 * statusText is updated even when the title view cannot be found, so later checks and saved
	 * state still see the latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitle == null)
		{
			trackTitle = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitle != null)
		{
			trackTitle.setText(title);
		}
	}
	
	private int displayRotation = -1;
	
	private Toast toast = null;
	
	/**
	 * One Toast object is kept and its text replaced, so quick taps on the shuffle or repeat
	 * indicator reuse a single toast. Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The saved preference decides, defaulting to SEQUENTIAL when the key is absent; valueOf
	 * throws for an unknown stored name. The playlist and service fallbacks are reached only when
	 * getAudioPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			String shuffleModeName = sharedPreferences.getString("PLAYLIST_MODE",
																 Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Same order as getShuffleMode: the saved REPEAT_MODE, defaulting to OFF, with playlist and
	 * service fallbacks only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			String repeatModeName = sharedPreferences.getString("REPEAT_MODE",
																Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * SEQUENTIAL resets the shuffle icon and dims it; SHUFFLE keeps the current icon and tints it
	 * with the accent; another value resets and dims it, then returns before the final tint. A
	 * null mode throws in the switch.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int colorFilter = dimColor;
		
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = dimColor;
				}
				break;

				case SHUFFLE:
				{
					colorFilter = accentColor;
				}
				break;
					
				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the screen's playlist, shuffling it when turning shuffle on, then to the
	 * service's playlist, which is shuffled only when there is no screen playlist or
	 * hasSameShuffle reports false. Then the indicator is redrawn, the mode saved and the toast
	 * shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameShuffle(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				// Saved under the key getShuffleMode reads, so the mode holds across screens and
				// restarts.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	/**
	 * OFF dims the plain repeat icon, ONE_TRACK shows the repeat-one icon in accent, ALL_TRACKS
	 * the plain icon in accent. In ALL_TRACKS the primary-colour filter set first is replaced by
	 * the accent filter at the end.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int colorFilter = dimColor;
			
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = dimColor;
				}
				break;

				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = accentColor;
				}
				break;

				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
					colorFilter = accentColor;
				}
				break;
					
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The mode goes to the service and the screen's playlist, then to the indicator and the
	 * REPEAT_MODE preference that getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		
		SharedPreferences sharedPreferences = getAudioPreferences();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	/**
	 * Switches for the context menu entries; both onCreateContextMenu and onContextItemSelected
	 * check them, so an entry turned off here is neither shown nor acted on.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	
	/**
	 * When true the share action is pinned to the toolbar; when false onCreateOptionsMenu removes
	 * it.
	 */
	private boolean showShareAction = true;
	
	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
	 * it once refreshItem is found. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static parentChecker shared by every instance of this class, passing
		// the key "material".
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * -1 means not yet resolved; onCreate fills it once, and share texts describe it when a track
	 * gives no text.
	 */
	int themeColor = -1;
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio466711_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	protected LinearLayoutManager layoutManager;
	
	protected RecyclerView recyclerView;
	
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	static final int DIALOG_TRACK_INFO = 2;
	
	// So we don't keep looping on a bad stream.
	volatile String lastBadHtml;

	/**
	 * The item whose info is being fetched: set by the track info menu choice, cleared by
	 * showTrackInfo, a cancel, an asset open failure or onDestroy, and saved across recreation.
	 */
	AudioItem gettingTrackInfo;
	
	/**
	 * The running metadata fetch, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	MetadataTask metadataTask;
	
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel; onPrepareDialog fills the
	 * dialog only while it is set.
	 */
	boolean showingTrackInfo;
	
	// For the track info dialog.
	int trackInfoScrollY;
	/**
	 * Dialog texts set by showTrackInfo and restored in onCreate; an empty or null field hides its
	 * section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * True when Playlist.isExpandable says the track arrays must go through the playlist manager;
	 * the list then arrives by broadcast, onStop saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Keeps the refresh menu entry; onCreateOptionsMenu removes the entry while it is false.
	 */
	private boolean needsRefresh;
	/**
	 * Asks the next meeting of playlist and bound service to start track 0 when the service is
	 * idle; cleared once consumed.
	 */
	private boolean resumePending;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; the first of
	 * playerConnection or refreshPlaylistView to have both playlist and service consumes it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * These codes serve both as tone types in pendingPermissionType and as runtime permission
	 * request codes, so onRequestPermissionsResult maps them back to ringtone, notification and
	 * alarm.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int OPEN_SETTINGS_REQUEST = 50;

	/**
	 * Below API 23 write-settings access is granted at install time, so only API 23 and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		
		return canWriteSettings;
	}

	/**
	 * Parks the request, then explains why access is needed. OK opens the system write-settings
	 * screen for this package and the answer comes back in onActivityResult; Cancel, back or
	 * dismissal clear the parked request.
	 */
	private void requestWriteSettingsPermission(int type, int itemPosition)
	{
		pendingPermissionType = type;
		pendingTrackIndex = itemPosition;
		
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
							 new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialogInterface, int which)
									{
										switch (which)
										{
											case DialogInterface.BUTTON_POSITIVE:
											{
												Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
												intent.setData(Uri.parse("package:com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy"));
												startActivityForResult(intent, OPEN_SETTINGS_REQUEST);
											}
											break;
												
											case DialogInterface.BUTTON_NEGATIVE:
											default:
											{
												pendingPermissionType = -1;
												pendingTrackIndex = -1;
											}
											break;
										}
									}
								},
							 new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialogInterface)
									{
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
									}
								});
	}

	/**
	 * Final step before setting a tone. With storage granted the tone is started at once and the
	 * parked request cleared. Otherwise a rationale dialog or a direct permission prompt is shown,
	 * using the tone type as request code, and the parked request waits for
	 * onRequestPermissionsResult.
	 */
	private void setToneWithStoragePermission(int type, int itemIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = itemIndex;
		
		int permissionResult =
			ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionResult != PackageManager.PERMISSION_GRANTED)
		{
			// Let the user know why the app needs this permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
									 new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialogInterface, int which)
											{
												switch (which)
												{
													case DialogInterface.BUTTON_POSITIVE:
													{
														// pendingPermissionType equals type here, because
														// the method set it on entry.
														ActivityCompat.requestPermissions(Audio466711.this,
																						  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																						  pendingPermissionType);
													}
													break;
													
													case DialogInterface.BUTTON_NEGATIVE:
													default:
													{
														pendingPermissionType = -1;
														pendingTrackIndex = -1;
													}
													break;
												}
											}
										},
									new DialogInterface.OnCancelListener()
										{
											public void onCancel(DialogInterface dialogInterface)
											{
												pendingPermissionType = -1;
												pendingTrackIndex = -1;
											}
										});
				return;
			}
			
			// The result arrives in onRequestPermissionsResult().
			ActivityCompat.requestPermissions(this,
											  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											  type);
			return;
		}
		
		// Maps the request code to the RingtoneManager type passed to startSetRingtone; an unknown
		// code starts nothing but still clears the parked request.
		switch (type)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
			case PERMISSION_REQUEST_SET_NOTIFICATION:
			{
				startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
			case PERMISSION_REQUEST_SET_ALARM:
			{
				startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			
			default:
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Set only while the refresh entry exists in the menu; null otherwise.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * in startProgressWhenReady so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation()
	{
		boolean needsStart = true;
		
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			needsStart = false;
		}
		
		startProgressWhenReady = needsStart;
	}
	
	/**
	 * Collapses the action view if present and drops any recorded request, so a later menu rebuild
	 * does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		startProgressWhenReady = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Finding refreshItem before calling startRefreshAnimation lets the recorded request
		// expand it now; if findItem returns null the flag stays set for the next rebuild.
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	/**
	 * Checks the submenu entries for the current modes each time the menu is shown; any shuffle
	 * mode other than SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int checkId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
							   R.id.shuffle_mode_off :
							   R.id.shuffle_mode_on);
			
				MenuItem shuffleCheckItem = shuffleSubMenu.findItem(checkId);
				if (shuffleCheckItem != null)
				{
					shuffleCheckItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int checkId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
					{
						checkId = R.id.repeat_mode_off;
					}
					break;
					
					case ONE_TRACK:
					{
						checkId = R.id.repeat_mode_single;
					}
					break;
					
					case ALL_TRACKS:
					{
						checkId = R.id.repeat_mode_all;
					}
					break;
				}
			
				MenuItem repeatCheckItem = repeatSubMenu.findItem(checkId);
				if (repeatCheckItem != null)
				{
					repeatCheckItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Shuffle entries are also passed to the superclass after being applied, repeat entries only
	 * when there is no playlist; the method returns false only when the superclass also declines
	 * an unhandled item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean itemHandled = true;
		
		int itemId = menuItem.getItemId();

		switch (itemId)
		{
			case R.id.refresh:
			{
				// The list position and playback info are saved before the playlist is rebuilt, so
				// refreshPlaylistView can scroll back to the saved row.
				savePlaybackState();
				
				expandPlaylist();
			}
			break;
			
			// isServicePlayingPlaylist is checked first, which also guarantees audioService is
			// non-null for the calls after it; otherwise a toast says there is no current track.
			case R.id.goto_current_track:
			{
				// The service's current track of this list, playing or paused, is scrolled into view.
				if (isServicePlayingPlaylist() && audioService.isPrepared() &&
					audioService.getPlaylist().getCurrentIndex() != -1 && layoutManager != null)
				{
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
			// With a prepared player the text is listening_to around the now-playing text, unless
			// that is the no-track string, then the item URI if shareable. Example: text "Song A"
			// and shareable URI U give listening_to("Song A") + " " + U. Without a prepared player
			// the screen's current item is used.
			case R.id.share:
			{
				String shareText = "";
				
				if (audioService != null && audioService.isPrepared())
				{
					String shareTitle = audioService.getNowPlayingText();
					if (shareTitle != null && shareTitle.length() > 0)
					{
						if (!shareTitle.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to, shareTitle);
						}
					}
				
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}

						shareText += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						shareText = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				
				// When neither source yields text, the share describes the theme colour resolved
				// in onCreate.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
										  ThemeColors.describe(this, themeColor));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				
				startActivity(intent);
			}
			break;
			
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
												   null,
												   this,
												   audioService.getClass());
					startService(intent);
				}
			}
			break;
			
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
			}
			break;
			
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
			}
			break;
			
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					itemHandled = false;
				}
			}
			break;
			
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					itemHandled = false;
				}
			}
			break;
			
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					itemHandled = false;
				}
			}
			break;
			
			default:
			{
				itemHandled = false;
			}
			break;
		}
		
		if (!itemHandled)
		{
			boolean superDidHandle = super.onOptionsItemSelected(menuItem);
			if (!superDidHandle)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Writes the first fully visible row, 0 when none, plus the playlist's player state and
	 * current index to the per-activity preferences. Nothing is written without a layout manager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		// Cleared here and set in onRetainCustomNonConfigurationInstance, which runs when the
		// screen is recreated for a configuration change.
		retaining = false;
	}
	
	/**
	 * After the write-settings screen, a parked tone request continues to the storage step if
	 * access is now granted; if still denied the request is dropped. Other request codes go
	 * straight to the superclass.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case OPEN_SETTINGS_REQUEST:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					{
						setToneWithStoragePermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
			break;

			default:
			{
			}
			break;
		}
		
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * One listener receives both buttons and tells them apart by the which argument; the cancel
	 * listener covers back and outside touches.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener keepGoingListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			 .setMessage(message)
			 .setPositiveButton(android.R.string.ok, keepGoingListener)
			 .setNegativeButton(android.R.string.cancel, keepGoingListener)
			 .setOnCancelListener(cancelListener)
			 .create()
			 .show();
	}
	
    /**
     * False for a null URI or for the single stream last remembered as failing, so that stream
     * shows its info without a new query until another stream fails.
     */
    private boolean differsFromLastBad(String uri)
	{
		return (uri != null &&
				!uri.equals(lastBadHtml));
	}
	
	/**
	 * The request code is the tone type set by setToneWithStoragePermission; on a grant the tone
	 * is set for pendingTrackIndex. The parked request is cleared afterwards for every code,
	 * including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
				
			case PERMISSION_REQUEST_SET_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
				
			case PERMISSION_REQUEST_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
				
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Clears the fetch state, then on the handler's thread closes the progress dialog, builds the
	 * dialog fields and shows the info dialog. Artist, album and year are set empty, so
	 * onPrepareDialog hides those sections.
	 */
	void showTrackInfo(final AudioItem item,
							   final StreamMetadata metadata)
	{
		metadataTask = null;
		gettingTrackInfo = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
							{
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								
									String allMetadata = "";
									// Skipped for null or the StreamMetadata.empty() value,
									// leaving the title alone and the stream section empty.
									if (metadata != null && metadata != StreamMetadata.empty())
									{
										String newLine = System.getProperty("line.separator");
									
										if (metadata.getSongTitle().length() > 0)
										{
											// With a song title the dialog title is the item
											// title, a blank line, then the song title; otherwise
											// just the item title.
											trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
										}
										else
										{
											trackInfoTitle = item.title;
										}
										
										// Status 0 reads offline and any other value online,
										// followed by current and unique listeners, peak, maximum
										// and bitrate, one per line.
										allMetadata += getString(metadata.status == 0 ?
																 R.string.metadata_status_offline :
																 R.string.metadata_status_online) + newLine;
										allMetadata += getString(R.string.metadata_current_listeners,
																 metadata.currentListeners,
																 metadata.uniqueListeners) + newLine;
										allMetadata += getString(R.string.metadata_peak_listeners,
																 metadata.peakListeners) + newLine;
										allMetadata += getString(R.string.metadata_max_listeners,
																 metadata.maxListeners) + newLine;
										allMetadata += getString(R.string.metadata_bitrate,
																 metadata.bitrate);
									}
									else
									{
										trackInfoTitle = item.title;
									}
									
									trackInfoShoutcast = allMetadata;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								
									trackInfoDescription = item.description;
								
									// A new track's info starts scrolled to the top; only a
									// restored dialog reuses a saved offset.
									trackInfoScrollY = 0;
								
									showingTrackInfo = true;
								
									showDialog(DIALOG_TRACK_INFO);
								}
							});
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	private boolean retaining;
	
	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	private AudioCacheApi cacheApi;
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than the given age.
	 * PlaylistManagerReceiver adopts it on PLAYLIST_LOADED and calls expandPlaylist on
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxPlaylistAgeMillis)
	{
		Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.action.LOAD",
								   null,
								   this,
								   Audio466711_PlaylistManager.class);
		intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", "Audio466711_playlist.json");
		intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);

		startService(intent);
	}
	
	/**
	 * Places a playlist built from the expander, with this screen's path, modes and class name, in
	 * the manager's static current slot, then asks the manager to expand it from the track arrays
	 * and save the result. The refresh animation runs until PLAYLIST_EXPANDED or an expansion
	 * error.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.action.EXPAND",
								   null,
								   getApplicationContext(),
								   Audio466711_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio466711/playlist_894608_702461_466711";

		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = this.getClass().getName();

		// The list travels in the manager's static slot, not in the intent, so it is set before
		// the EXPAND request starts.
		Audio466711_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466711_track_files);
		intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466711_track_titles);
		intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466711_track_descriptions);
		intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466711_track_types);

		intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", "Audio466711_playlist.json");

		intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, then gets a
	 * playlist. If the manager is idle, expandable arrays trigger a load and plain arrays are
	 * built and shown directly; if it is busy, its later broadcast delivers the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcast = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio466711_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated root's id from its own layout instead of assigning one
			// here.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		if (previousButton != null)
		{
			previousButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton indicatorShuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleButton != null)
		{
			indicatorShuffleButton.setOnClickListener(this);
		}
		
		ImageButton indicatorRepeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeatButton != null)
		{
			indicatorRepeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; later code uses recyclerView without null checks.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1)
		{
			themeColor = ThemeColors.resolve(this);
		}
		
		// True while the track info dialog is showing or being prepared.
		boolean showingTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			// The local flag also turns true for a fetch still pending; the field keeps the
			// dialog's own saved flag. Both feed the age passed to loadPlaylist.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
			{
				showingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 when the extra is absent. A recreated screen is not asked again: the track was
			// played when it first started.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		
		// Nothing in onCreate asks to resume; only autoPlayTrack can start playback.
		resumePending = false;
		
		// While the manager is still loading or expanding, no new request is started; its
		// broadcast will deliver the list.
		if (!Audio466711_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
				Playlist.isExpandable(this,
									  R.array.Audio466711_track_types,
									  R.array.Audio466711_track_files);
			
			if (playlistExpandable)
			{
				// The refresh entry is kept for expandable playlists. The age passed below is
				// 86,400,000 ms, that is 24 × 60 × 60 × 1000, or 0 while track info is involved.
				needsRefresh = true;
				
				// A day old at most, unless track info is being shown.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Plain track arrays need no manager: the playlist is built from them here and
				// shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio466711/playlist_894608_702461_466711";
				
				Playlist.PlaylistExpander trackExpander =
					playlistExpander.addTracks(this,
											   R.array.Audio466711_track_files,
											   R.array.Audio466711_track_titles,
											   R.array.Audio466711_track_descriptions,
											   R.array.Audio466711_track_types);

				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = this.getClass().getName();
				playlist = trackExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// A recreated screen keeps its saved flags; a fresh one computes them while the
			// manager works.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this,
										  R.array.Audio466711_track_types,
										  R.array.Audio466711_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio466711_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager window = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 takes colours from the toolbar theme until onToolbarSwatchReady passes real ones.
		applyThemeColor(-1);
	}

	/**
	 * -1 takes the accent from the toolbar theme's primary text colour; any other value is the
	 * accent itself. dimColor is a dimmed accent, or equal to it without a toolbar theme. Play,
	 * pause, previous, next and the texts get the accent; shuffle and repeat get dimColor.
	 */
	private void applyThemeColor(int backgroundColor)
	{
		if (backgroundColor == -1)
		{
            int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
        }
		else
		{
			accentColor = backgroundColor;
        }

		dimColor = accentColor;
		int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
		{
			trackTitleView.setTextColor(accentColor);
        }
		
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(accentColor);
        }

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeEndView = (TextView)findViewById(R.id.time_total);
		if (timeEndView != null)
		{
			timeEndView.setTextColor(accentColor);
        }
	}
	
	/**
	 * Binds the player with a START intent and the cache service, registers the three local
	 * receivers, each guarded by a null check, then refreshes the controls. onStop undoes each
	 * step and nulls the receivers so the next onStart registers them again.
	 */
	@Override
    protected void onStart()
	{
        super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
        if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
            Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.audio.action.START",
										   null,
										   this,
										   AudioService.class);
			intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		
		if (!cacheBound)
		{
			// Set before the cache binds because the CacheSyncTask started on connection calls
			// NetworkChecker.
			NetworkChecker.context = getApplicationContext();
			
			Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.START",
									   null,
									   this,
									   AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.STATE_CHANGED");
				intentFilter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.NOW_PLAYING_TEXT_CHANGED");
				intentFilter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.POSITION_CHANGED");
				intentFilter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.TRACK_CHANGED");
				intentFilter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

        updateControls();
    }
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services, unregisters the receivers, drops cached views and stops
	 * the refresh animation.
	 */
	@Override
    protected void onStop()
	{
        super.onStop();
		
		if (playlistExpandable && !Audio466711_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Nulled so that a restart looks these views up again.
		trackTitle = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * Sets the manager's static current playlist to this screen's list before starting the SAVE
	 * request, so the request works on it.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.action.SAVE",
								   null,
								   this,
								   Audio466711_PlaylistManager.class);
		intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", "Audio466711_playlist.json");
	
		Audio466711_PlaylistManager.setCurrentPlaylist(playlist);
	
		startService(intent);
	}
	
	/**
	 * Re-finds the seek bar on each call. For this screen's playlist in the service it enables
	 * seeking, sets the maximum to the duration, shows position and times and starts the progress
	 * loop while playing. Otherwise it disables and zeroes everything and shows the no-track
	 * title.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
		
				if (audioService.isPrepared())
				{
					int length = audioService.getDuration();
					seekBar.setMax(length);
					// The service's title replaces the current one only when the title view was
					// dropped, nothing was shown yet, or the no-track text is showing.
					if (trackTitle == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
				
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
					
						setTimeCurrent(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
					
						setTimeCurrent("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						setTrackTimeTotal(TimeFormatter.format(totalTime));
					}
					else
					{
						setTrackTimeTotal("0:00");
					}
			
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			
				// The listener is replaced on each call. A user drag seeks the service only while
				// it still holds this playlist, but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override            
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override            
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
							
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								if (fromUser)
								{
									if (audioService != null)
									{
										if (isServicePlayingPlaylist())
										{
											audioService.seekTo(progress);
										}

										setTimeCurrent(TimeFormatter.format(progress));
									}
								}
							}
						});

				// audioService is non-null here because this branch required it.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setTimeCurrent("0:00");
				setTrackTimeTotal("0:00");
				
				setTrackTitle(getString(R.string.no_track));
				
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Next visibility the blink runnable applies; it starts false.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Stops the blink and leaves the time visible; does nothing until the time view has been
	 * found.
	 */
	private void stopBlinking()
	{
		if (blinkHelper != null && timeCurrent != null)
		{
			blinkHelper.stop();
			
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True whenever the bound service's playlist is the same as this screen's by
	 * Playlist.isSamePlaylist, whether it plays, pauses or is stopped; most control updates depend
	 * on it.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Needs a bound cache service and a non-empty name, then checks that the path the service
	 * gives for that name exists on disk. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	// Gives the service the given playlist, keeping its current track and state.
	private void adaptServicePlaylist(Playlist newPlaylist)
	{
		// Without a service playlist the new list is simply handed over. Otherwise, when the
		// service's list does not match the screen's, it must be the same playlist as the new one
		// or the method returns without changing the service.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.beginSync();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// The service's index is kept only if it still points at the item the service
					// is playing; otherwise that item is looked up in the new list, first as an
					// item and then by URI. Example: the service plays item X and the new list has
					// X at 5, so 5 becomes current.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
						!AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's player state whenever the service already
				// had a playlist.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}
	
	@Override
    public void onClick(View v)
	{
        if (v != null)
		{
        	switch (v.getId())
			{
        		// Play sends the screen's current index, or 0 without a playlist, after giving the
        		// service this playlist.
        		case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
							
						Intent intent = new Intent(audioService.getPlayAction(),
													   null,
													   this,
													   audioService.getClass());
						int trackIndex = 0;
						if (playlist != null)
						{
							trackIndex = playlist.getCurrentIndex();
						}
						intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PLAYER_TYPE", 0);
						startService(intent);
					}
				}
				break;

				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(),
													   null,
													   this,
													   audioService.getClass());
						startService(intent);
					}
				}
				break;

					case R.id.stop:
					{
						if (audioService != null)
						{
							Intent intent = new Intent(audioService.getStopAction(),
												   null,
												   this,
												   audioService.getClass());
							startService(intent);
						}
					}
					break;

	        		case R.id.prev:
					{
						// When the service holds another playlist, or none, previous and next only
						// move this screen's list cursor and redraw the rows; no playback starts.
						if (isServicePlayingPlaylist())
		        		{
							Intent intent = new Intent(audioService.getPreviousAction(),
														   null,
														   this,
														   audioService.getClass());
							startService(intent);
		        		}
						else
						{
							if (playlist != null)
							{
								playlist.previous();

								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

	        		case R.id.next:
					{
						if (isServicePlayingPlaylist())
		        		{
							Intent intent = new Intent(audioService.getNextAction(),
														   null,
														   this,
														   audioService.getClass());
							startService(intent);
		        		}
						else
						{
							if (playlist != null)
							{
								playlist.next(Playlist.AdvanceReason.MANUAL);

								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

					// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
					// counts as on.
					case R.id.indicator_shuffle:
					{
						Playlist.ShuffleMode shuffleMode = getShuffleMode();
						String message = null;
						if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						{
							shuffleMode = Playlist.ShuffleMode.SHUFFLE;
							message = getString(R.string.audio_shuffle_is_on);
						}
						else
						{
							shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
							message = getString(R.string.audio_shuffle_is_off);
						}
						
						setShuffleMode(shuffleMode, message);
					}
					break;

					case R.id.indicator_repeat:
					{
						// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
						// the new mode.
						Playlist.RepeatMode repeatMode = getRepeatMode();

						switch (repeatMode)
						{
							case OFF:
							{
								setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							}
							break;
								
							case ONE_TRACK:
							{
								setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							}
							break;
								
							case ALL_TRACKS:
							{
								setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							}
							break;
							
							default:
								break;
						}
					}
					break;

	        		default:
					{
					}
					break;
        	}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				dialog = progressDialog;
				
				// Cancelling stops and forgets a running fetch and removes the progress dialog;
				// with no fetch running the cancel changes nothing here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialogInterface)
							{
								if (metadataTask != null)
								{
									metadataTask.cancel(true);
									metadataTask = null;
									
									gettingTrackInfo = null;
									
									Audio466711.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
			}
			break;
			
			case DIALOG_TRACK_INFO:
			{
				// Kept in trackInfoView for onPrepareDialog to fill and for onSaveInstanceState to
				// read the scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
			            public void onClick(DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
			            }
					});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					});
				
				dialog = builder.create();
			}
			break;
			
			default:
			{
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		
		return dialog;
	}
	
	/**
	 * For the info dialog it fills each section and hides the heading, line and text of an empty
	 * one. For the progress dialog it picks a fetch for gettingTrackInfo: stream metadata for live
	 * streams, an asset descriptor for assets, a remote fetch otherwise; with no item it removes
	 * the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			// onPrepareDialog runs on every showDialog; without info state or a view nothing is
			// filled.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null)
			{
				String trackTitle = trackInfoTitle;
				if (trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.track_has_no_title);
				}
				titleTextView.setText(trackTitle);
			}
			
			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeadingView != null)
				{
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null)
				{
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null)
				{
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeadingView != null)
				{
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null)
				{
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null)
				{
					artistTextView.setVisibility(View.GONE);
				}
			}
			
			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeadingView != null)
				{
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null)
				{
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null)
				{
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeadingView != null)
				{
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null)
				{
					albumLineView.setVisibility(View.GONE);
				}
				if (albumTextView != null)
				{
					albumTextView.setVisibility(View.GONE);
				}
			}
			
			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeadingView != null)
				{
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null)
				{
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null)
				{
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeadingView != null)
				{
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null)
				{
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null)
				{
					yearTextView.setVisibility(View.GONE);
				}
			}
			
			View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutCastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutCastHeadingView != null)
				{
					shoutCastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutCastLineView != null)
				{
					shoutCastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutCastTextView != null)
				{
					shoutCastTextView.setText(trackInfoShoutcast);
					shoutCastTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutCastHeadingView != null)
				{
					shoutCastHeadingView.setVisibility(View.GONE);
				}
				if (shoutCastLineView != null)
				{
					shoutCastLineView.setVisibility(View.GONE);
				}
				if (shoutCastTextView != null)
				{
					shoutCastTextView.setVisibility(View.GONE);
				}
			}
			
			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeadingView != null)
				{
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null)
				{
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll happens after the dialog has laid out its content.
						scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			}
			else
			{
				if (descriptionHeadingView != null)
				{
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null)
				{
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null)
			{
				// A live stream that last failed is not queried again; its info is shown with
				// empty metadata.
				if (audioItem.type.isLiveStream())
				{
					if (differsFromLastBad(audioItem.uri))
					{
						MetadataCallback streamCallback = new MetadataCallback()
							{
								@Override
								public void setStreamMetadata(StreamMetadata metadata)
								{
									if (metadata == null)
									{
										// Remember the stream so it isn't queried again.
										lastBadHtml = audioItem.uri;
										// A null result is remembered as a failing stream, and the
										// dialog still opens with empty metadata.
										metadata = StreamMetadata.empty();
									}
									
									showTrackInfo(audioItem, metadata);
								}
							};
						
						StreamMetadataTask task = new StreamMetadataTask(streamCallback);
						metadataTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}
		
				MetadataCallback callback = new MetadataCallback()
					{
						@Override
						public void setStreamMetadata(StreamMetadata metadata)
						{
							showTrackInfo(audioItem, metadata);
						}
					};

				if (audioItem.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(callback);
					metadataTask = task;
					
					try
					{
						String uriPath = audioItem.uri;
						String folder = playlist.folder;
						// Assets live under the playlist's folder when it has one. Example: folder
						// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
						// "a.mp3".
						String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + uriPath : uriPath;
						
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the fetch state is cleared and the
						// dialog shows the item with empty metadata.
						e.printStackTrace();
						
						metadataTask = null;
						gettingTrackInfo = null;
			
						if (handler != null)
						{
							handler.post(new Runnable()
									{
										public void run()
										{
											showTrackInfo(audioItem, StreamMetadata.empty());
										}
									});
						}
						return;
					}
				}
				
				RemoteMetadataTask task = new RemoteMetadataTask(callback);
				metadataTask = task;
				
				task.execute(new String[]{audioItem.uri});
				return;
			}
			
			// Removal is posted so it runs after the dialog preparation in progress.
			if (handler != null)
			{
				handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
			}
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads
		// a list no more than a day old, and other statuses change nothing.
		if (playlistExpandable)
		{
			AdManager.reset();
			
			PlaylistStatus status =
				Audio466711_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
    protected void onResume()
	{
        super.onResume();
	}
	
	/**
	 * Both colours are replaced by applyThemeColor; the initial values remain only when no toolbar
	 * theme is found.
	 */
	private int dimColor = -536870913;
	
	private int accentColor = -536870913;
	
	@Override
	protected void onToolbarSwatchReady(int barColor, int accentColor)
	{
        // -1 means no bar colour; the accent is passed on even then, and -1 there makes
        // applyThemeColor use the toolbar theme.
        if (barColor != -1)
        {
            this.barColor = barColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.barColor);
            }
        }

		applyThemeColor(accentColor);
    }
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata fetch and drops the service reference before the superclass is
	 * destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		gettingTrackInfo = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Started by the cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * Must be set before execute; the background code reads the playlist and both services
		 * straight from this activity.
		 */
		Audio466711 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean canUseCachedFiles = NetworkChecker.canUseCachedFiles();
				boolean canDownload = NetworkChecker.canDownload();
				
				if (activity.audioService != null)
				{
					boolean wasPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = wasPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int numItems = activity.playlist.getCount();
					for (int trackIndex = 0;
						 trackIndex < numItems && !isCancelled();
						 trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null)
						{
							String itemPath = item.uri;
							
							boolean isCurrentItem = item.matches(currentItem);
							
							if (activity.audioCacheService.containsEntry(itemPath))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemPath);
								
								// A flagged entry whose file is missing, or when cached files
								// can't be used, loses its flag. A DOWNLOADED entry without the
								// flag gets it if the file is usable, else its state goes to NONE.
								if (cacheItem.cached)
								{
									if (!(canUseCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setCacheFlag(itemPath, false);
										
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (canUseCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setCacheFlag(itemPath, true);
									}
									else
									{
										activity.audioCacheService.setCacheStatus(itemPath, CacheItem.CacheState.NONE);
									}
									
									changed = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued download is only restarted when downloads are allowed
								// and the item is cacheable and not a live stream.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										  cacheState == CacheItem.CacheState.STREAMING) &&
										 (!wasPlayingPlaylist || !isCurrentItem))
								{
									activity.audioCacheService.setCacheStatus(itemPath, CacheItem.CacheState.STOPPED);
									
									changed = true;
								}
							}
							
							// The player's current item is marked even when it has no cache entry
							// yet.
							if (wasPlayingPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setCacheStatus(itemPath, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setCacheStatus(itemPath, CacheItem.CacheState.PLAYING);
									}
								
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setCacheStatus(itemPath, CacheItem.CacheState.PAUSED);
								
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int numItems = activity.playlist.getCount();
					for (int trackIndex = 0;
						 trackIndex < numItems && !isCancelled();
						 trackIndex++)
					{
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null)
						{
							String itemPath = item.uri;
							
							if (activity.audioCacheService.containsEntry(itemPath))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemPath);
								
								// Entries that need no change continue the loop, so changed stays
								// false for them.
								if (cacheItem.cached)
								{
									if (canUseCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									
									activity.audioCacheService.setCacheFlag(itemPath, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									
									if (canUseCachedFiles && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setCacheFlag(itemPath, true);
									}
									else
									{
										activity.audioCacheService.setCacheStatus(itemPath, CacheItem.CacheState.NONE);
									}
								}
								
								changed = true;
							}
						}
					}
				}
			}
			
			// The result tells onPostExecute whether rows need redrawing.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}
		
		/**
		 * Rows are redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean booleanResult = (Boolean)result;
			boolean changed = booleanResult.booleanValue();
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}	
			}
		}
	};

	private LocalBroadcastManager localBroadcast;
	
	/**
	 * Without a TelephonyManager the device counts as phone-capable; it is false only for
	 * PHONE_TYPE_NONE.
	 */
	private boolean isPhoneCapable()
	{
		boolean isPhoneCapable = true;
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
            isPhoneCapable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return isPhoneCapable;
	}
	
	private void startSetRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
		// telephony for ringtones. Each failure shows a toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(Audio466711.this,
									   getString(R.string.unable_to_set_live_stream,
												 getSoundTypeName(ringtoneType)),
									   Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Audio466711.this,
										   R.string.unable_to_set_ringtone_on_wifi,
										   Toast.LENGTH_LONG).show();
						}
						else
						{
							// The item, the playlist folder and the RingtoneManager type go to
							// SetRingtoneService; SetRingtoneReceiver listens for its RINGTONE_SET
							// and ERROR actions.
							Intent ringtoneIntent = new Intent(this,
															   SetRingtoneService.class);
							ringtoneIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.AUDIO_ITEM",
													audioItem);
							ringtoneIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.AUDIO_FOLDER",
													playlist.folder);
							ringtoneIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							
							startService(ringtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(Audio466711.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio466711.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio466711.this,
						   getString(R.string.unable_to_set_no_external_storage,
									 getSoundTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds title, then album, artist and year in parentheses joined by ", ", skipping missing
	 * ones, then the URI when shareable; with no title, the URI alone. The text is wrapped in
	 * listening_to even when empty. Example: title "Song", artist "Band", year "1999", no album,
	 * no shareable URI gives "Song (Band, 1999)".
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				
				String artist = audioItem.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				
				String year = audioItem.year;
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
                    }
					else if (hasArtist)
					{
                        title += artist;
                        if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				if (audioItem.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
                    title += audioItem.uri;
				}

				nowPlayingText = title;
			}
			else
			{
				String streamUrl = audioItem.uri;
				if (streamUrl != null && streamUrl.length() > 0)
				{
					nowPlayingText = audioItem.uri;
				}
			}
		}
		
        return getString(R.string.listening_to, nowPlayingText);
    }

	private int barColor;

	/**
	 * Loaded and expanded broadcasts both adopt the manager's current playlist, reapply the saved
	 * modes, adapt the service, and refresh the list and indicators. A load also saves the list
	 * and refreshes the controls; an expansion ends the refresh animation. Not loaded falls back
	 * to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the screen's old playlist before it is replaced: the service is
				// given the list again only if it had none or the same one. Example: a service
				// holding another screen's list gives false, and its list stays.
				boolean reloadService = (audioService != null);
				
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
					{
						reloadService = false;
					}
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio466711_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					adaptServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());
					
					savePlaylist();
					
					if (reloadService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					
					updateControls();
					
					// A paused track of the newly loaded list shows the blinking time, as after a
					// service connection.
					if (audioService != null &&
						isServicePlayingPlaylist() &&
						audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}
			}
			else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean reloadService = (audioService != null);
				
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
					{
						reloadService = false;
					}
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio466711_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adaptServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());
					
					if (reloadService)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Enum.valueOf throws for a status name that is not a PlaylistStatus constant.
				// Only an expansion error changes anything here, by stopping the refresh
				// animation.
				String statusName = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status)
					{
						case ERROR_LOADING:
						{
						}
						break;
							
						case ERROR_SAVING:
						{
						}
						break;
							
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
						}
						break;
							
						default:
						{
						}
						break;
					}
				}
			}
		}
	};
	
	/**
	 * Registered in onStart and unregistered and nulled in onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
}
