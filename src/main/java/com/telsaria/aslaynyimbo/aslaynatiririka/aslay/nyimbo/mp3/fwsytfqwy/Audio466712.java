/*
 * Runs a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of those tracks. The
 * playlist comes from one of two places: a saved file that Audio466712_PlaylistManager loads, or
 * resource arrays that are expanded into a playlist. Requests go to the manager as service
 * intents, and the results come back as local broadcasts. onStart binds both services and
 * registers three receivers, and onStop saves the playlist, cancels the cache task, unbinds and
 * unregisters, in that order. Row context menus set tones (after a settings step and a storage
 * permission step), share, fetch track info into dialogs, control playback and manage downloads.
 * Shuffle and repeat choices are kept in shared preferences and pushed to both the local playlist
 * and the service's playlist.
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

///
/// To use this activity, set AudioService.playerType appropriately and
/// create a playlist.
///
public class Audio466712 extends AndromoActivity implements View.OnClickListener,
                                                                     PlaylistAdapter.ItemClickListener,
                                                                     PlaylistAdapter.ContextMenuListener {
    /**
     * Analytics type label; getActivityTypeForAnalytics returns it unchanged.
     */
    private static final String analyticsActivityType = "Audio";

    private static boolean enabled = true;

    /**
     * One checker shared by every instance of the screen; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker
        = new AndromoActivity.ParentChecker();

    /**
     * URI of the last live stream whose metadata fetch returned null. differsFromLastBad compares
     * against it so the same stream is not fetched again. It is kept across recreation under
     * LAST_BAD_HTML, and it is volatile so that a write made on another thread is visible.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata fetch. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Item whose track info is being fetched. The TRACK_INFO menu sets it before showing the
     * progress dialog, and onPrepareDialog reads it to pick a fetch task. It is parcelled into the
     * saved state so that a recreated screen knows a fetch was pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * fillTrackInfo sets these strings and onPrepareDialog shows them. Each string is saved and
     * restored through the instance bundle, so a rotated screen can show the same dialog again
     * without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area. onSaveInstanceState captures it, onPrepareDialog
     * re-applies it after layout, and showTrackInfo resets it to 0 for a new dialog.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. onCreate uses it to lift the
     * age limit on the saved playlist.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeColors.resolve. It is used only to
     * build fallback share text.
     */
    int themeColor = -1;
    /**
     * Set by onToolbarSwatchReady when it gets a real colour, and painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Tints for the controls. applyAccentColor replaces both values, so the initial value is only
     * seen before the first call.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;

    /**
     * Feature switches for the row context menu. onCreateContextMenu checks them when adding
     * entries, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Controls whether the options menu keeps the share item pinned as an always-shown action or
     * removes it.
     */
    private boolean showShareAction = true;

    /**
     * The tone request and row waiting on a permission answer, kept across the settings screen and
     * the permission dialog. -1 in either field means nothing is pending, and every outcome path
     * resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * From API 23, writing system settings needs a grant made on a system screen, which
     * Settings.System.canWrite reports. Earlier releases grant it at install, so the method
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reports false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A null
     * manager counts as having phone service. The result hides the ringtone menu entry and blocks
     * ringtone setting on devices without a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        return result;
    }

    /**
     * First stage of the tone flow, used when settings cannot be written. The pending pair is
     * stored, and OK sends the user to the system screen. The answer comes back through
     * onActivityResult with WRITE_SETTINGS_PERMISSION_REQUEST_CODE, and the storage stage then
     * continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // showConfirmDialog gives the same listener to both buttons, so which tells
                    // them apart. Cancel lands in default and drops the pending request.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Send the user to the settings page to provide system write settings permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the system screen directly on this app's
                            // entry.
                            intent.setData(Uri.parse("package:com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;
                        }
                        default:
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code is not checked. The settings screen gives no useful result, so
        // canWriteSettings is asked again instead.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE: {
                // The user may have just come back from the settings page and perhaps granted
                // permission to write system settings. If so, let's try to set the ringtone
                // again.
                if (canWriteSettings()) {
                    // Both fields must still hold the request stored before leaving. A cancel on
                    // the dialog would have reset them to -1.
                    if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                        setToneWithPermission(permissionRequestCode, permissionItemIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                break;
            }
        }

        // Passed up for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of the tone flow: it needs WRITE_EXTERNAL_STORAGE. There are three paths: show
     * a rationale dialog and then request, request directly, or, if already granted, map the
     * request code to a RingtoneManager type and call setItemAsTone. The tone code itself (1, 2 or
     * 3) is used as the permission request code, which is how onRequestPermissionsResult knows
     * which tone type was meant.
     */
    private void setToneWithPermission(int requestCode, int itemIndex) {
        // Save requestCode and itemIndex in case we need them later if the user agrees to
        // grant this permission request and so we know what to do when we get called back
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        // Example: RINGTONE_SET for row 4 with no grant and no rationale requests the permission
        // with code 1. A grant arrives in onRequestPermissionsResult under RINGTONE_SET and calls
        // setItemAsTone(4, TYPE_RINGTONE).
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(Audio466712.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // We have permission to save the file
            switch (requestCode) {
                // A request code other than the three tone codes matches no case, and the pending
                // pair is still cleared below.
                case RINGTONE_SET:
                    setItemAsTone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SET:
                    setItemAsTone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SET:
                    setItemAsTone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has been served, so the pending pair is released.
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsTone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsTone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsTone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Registered and unregistered together with the other receivers. Both of the service's result
     * actions are accepted and neither changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives the manager's replies. LOADED and EXPANDED take the manager's loaded playlist, keep
     * the user's current repeat and shuffle choices, merge the service's state into it and rebuild
     * the list. LOADED also saves the result and refreshes the playback views. NOT_LOADED starts
     * an expansion, EXPANDED stops the refresh spinner, and ERROR stops the spinner only when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so the check uses the list that was
                // shown until now. A service with no playlist also counts, so it is given the new
                // list.
                boolean updateService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio466712.this.playlist));

                // Save some state before getting the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // These read the stored preferences first, so the user's latest choice overrides
                // whatever modes the loaded file carried.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through a static slot, which refreshPlaylist
                // and saveCurrentPlaylist also fill. A null result leaves the screen as it was.
                Playlist playlist = Audio466712_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio466712.this.playlist = playlist;

                    // Restore the saved state
                    Audio466712.this.playlist.repeatMode = repeatMode;
                    Audio466712.this.playlist.shuffleMode = shuffleMode;

                    // Copies the service's current index and player state onto the new list and
                    // hands it to the service. this.playlist was set just above, which
                    // mergePlaylist compares against.
                    mergePlaylist(Audio466712.this.playlist);
                    // Besides attaching the list, setupAdapter restores the saved scroll row and
                    // runs any pending auto-play.
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the reconciled playlist and update the service
                    // if it's playing it
                    saveCurrentPlaylist();

                    if (updateService) {
                        // Whenever a playlist is handed to the service, resumePosition is set to
                        // 0, matching the other call sites in this class.
                        audioService.setPlaylist(Audio466712.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update title, current times, etc
                    updatePlaybackViews();

                    // If paused, start blinking current time
                    if (audioService != null
                        && isCurrentPlaylistPlaying()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist file could be loaded; expand the playlist
                refreshPlaylist();
            }
            else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as LOADED, except that there is no save here, because the
                // expand request carried SAVE_AFTER_EXPANDING, and there is no refresh of the
                // playback views.
                boolean updateService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio466712.this.playlist));

                // Save some state before getting the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio466712_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio466712.this.playlist = playlist;

                    // Restore the saved state
                    Audio466712.this.playlist.repeatMode = repeatMode;
                    Audio466712.this.playlist.shuffleMode = shuffleMode;

                    mergePlaylist(Audio466712.this.playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If the service is already playing this playlist, update it
                    // with the expanded playlist
                    if (updateService) {
                        audioService.setPlaylist(Audio466712.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner started by refreshPlaylist
                // does not keep spinning.
                stopRefreshProgress();
            }
            else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name. A missing extra ends
                // handling, and only an expansion failure has a visible effect.
                String errorStatus = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.STATUS");
                if (errorStatus == null) return;
                switch (PlaylistStatus.valueOf(errorStatus)) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The last text given to setTrackTitle. Several places compare it with R.string.no_track to
     * tell a real title from the placeholder, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Receives playback broadcasts from the service. Every broadcast is ignored unless the service
     * is playing this screen's playlist, so playback of another list never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.STATE");
                // The STATE extra must name a PlayerState constant; valueOf is not guarded here.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                // Preparing clears the progress and shows pause, Playing refreshes everything,
                // Paused shows play and blinks the time, and Stopped clears the progress and the
                // title.
                switch (state) {
                    case Preparing:
                        // If unable to get title later, just display
                        // that we're preparing to play
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackViews();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayButtons(false);
                        resetBlink();
                        // The title is blanked only when it shows a real track, so the no-track
                        // placeholder stays readable after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so that they follow the new player
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The value goes straight into the seek bar, whose maximum is set from the
                    // service's duration, so both use the service's time unit. A missing extra
                    // gives 0.
                    int pos = intent.getIntExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track placeholder. A real text is blanked
                // while the service is stopped and a real title is showing, which matches the
                // Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing for now
            }
            else if ("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Brings the cache service's entries for every playlist item into line with the files on disk
     * and with current playback, on a worker thread. activity must be set before execute, and
     * cacheConnection does this. It returns whether any entry changed, and onPostExecute then
     * redraws the rows. onStop cancels the task, and the loop checks for cancellation before each
     * item.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio466712 activity;

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected final Object doInBackground(final Object[] args) {
            Playlist playlist = activity.playlist;
            boolean modifiedPlaylist = false;

            if (playlist != null && activity.cacheService != null) {
                // cacheOnRevisit decides whether downloaded files may be used, and autoDownload
                // decides whether queued downloads may start. onStart gives NetworkChecker its
                // context before binding the cache service.
                boolean cacheOnRevisit = NetworkChecker.canUseCachedFiles();
                boolean autoDownload = NetworkChecker.canDownload();

                if (activity.audioService != null) {
                    boolean isNowPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only when the service plays this list is its current item the one to mark.
                    // Otherwise the item from AudioItem.empty() is used for the comparisons
                    // instead.
                    AudioItem selectedAudioItem = isNowPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.getCount();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        // Cache entries are keyed by the item's URI.
                        String audioItemId = audioItem.uri;
                        boolean isSelectedAudioItem = audioItem.matches(selectedAudioItem);

                        if (activity.cacheService.containsEntry(audioItemId)) {
                            CacheItem item = activity.cacheService.getCacheItem(audioItemId);
                            // Doing some cache management first
                            if (item.cached) {
                                if (!cacheOnRevisit || !activity.hasCachedFile(item.fileName)) {
                                    activity.cacheService.setCacheFlag(audioItemId, false);
                                    modifiedPlaylist = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheOnRevisit && activity.hasCachedFile(item.fileName)) {
                                    activity.cacheService.setCacheFlag(audioItemId, true);
                                }
                                else {
                                    activity.cacheService.setCacheStatus(audioItemId, CacheItem.CacheState.NONE);
                                }
                                modifiedPlaylist = true;
                            }

                            // QUEUED entries start downloading only when downloads are allowed and
                            // the item is cacheable and not a live stream. PLAYING or STREAMING
                            // marks left on items that are no longer playing are set to STOPPED.
                            CacheItem.CacheState state = item.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                                if (!isNowPlayingPlaylist || !isSelectedAudioItem) {
                                    activity.cacheService.setCacheStatus(audioItemId, CacheItem.CacheState.STOPPED);
                                    modifiedPlaylist = true;
                                }
                            }
                        }

                        // The item now playing in the service gets a status that mirrors the
                        // service: STREAMING or PLAYING while it runs, PAUSED while paused. A
                        // stopped service leaves the status alone.
                        if (isNowPlayingPlaylist && isSelectedAudioItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setCacheStatus(audioItemId, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setCacheStatus(audioItemId, CacheItem.CacheState.PLAYING);
                                modifiedPlaylist = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setCacheStatus(audioItemId, CacheItem.CacheState.PAUSED);
                                modifiedPlaylist = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service is bound yet, so only the file reconciliation runs. There
                    // are no playback statuses and no automatic downloads.
                    int itemCount = activity.playlist.getCount();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String audioItemId = audioItem.uri;
                        if (activity.cacheService.containsEntry(audioItemId)) {
                            CacheItem item = activity.cacheService.getCacheItem(audioItemId);
                            if (item.cached) {
                                if (!cacheOnRevisit || !activity.hasCachedFile(item.fileName)) {
                                    activity.cacheService.setCacheFlag(audioItemId, false);
                                    modifiedPlaylist = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheOnRevisit && activity.hasCachedFile(item.fileName)) {
                                    activity.cacheService.setCacheFlag(audioItemId, true);
                                }
                                else {
                                    activity.cacheService.setCacheStatus(audioItemId, CacheItem.CacheState.NONE);
                                }
                                modifiedPlaylist = true;
                            }
                        }
                    }
                }
            }

            // Boxed because AsyncTask here is raw and carries plain Objects; onPostExecute casts
            // it back.
            return new Boolean(modifiedPlaylist);
        }

        // can use UI thread here
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean modifiedPlaylist = (Boolean)result;
            // A task cancelled by onStop makes no change to the views.
            if (isCancelled())
                return;

            if (modifiedPlaylist) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // can use UI thread here
        @Override
        protected final void onCancelled() {}
    }

    /**
     * Each run flips the current-time label between visible and invisible, which makes it blink.
     * It is started when playback pauses. resetBlink stops it and forces the label visible, and
     * blinkVisible holds the visibility to apply next.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Whether the first track should start once playlist and service are known. onCreate sets it
     * false, and setupAdapter and onServiceConnected clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * The toolbar refresh item, or null before the menu exists or when refresh is not offered.
     * Expanding its action view is the progress indicator.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was requested before refreshItem existed; onCreateOptionsMenu starts
     * it once the item is created. It is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the refresh item should stay in the menu, which happens for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between loading from the saved file and building from resources in onCreate. It also
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Row index from the AUTO_PLAY_TRACK extra, with -1 meaning none. It is used once, by
     * whichever of onServiceConnected and setupAdapter reaches it first.
     */
    private int autoPlayTrack = -1;

    /**
     * Created on the thread that builds the screen, which is the main thread. Metadata callbacks
     * post dialog work through it.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton, pauseButton;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. audioServiceBinding
     * stops onStart from binding a second time while a bind is in progress.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null until the connection arrives and after it is lost. Most cache menu actions fall back to
     * sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One task per cache connection; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;
    private AudioCacheApi preloadTask;

    /**
     * The list shown on screen. It can be swapped for the service's own object when both hold the
     * same list, or for the manager's loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Receivers are registered with it in onStart and removed in onStop, so broadcasts that arrive
     * while the screen is stopped are missed.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so rapid toggles replace its text instead of stacking new toasts.
     */
    private Toast toast = null;

    // Runnable to update the progress bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;
            int pos = audioService.getCurrentPosition();
            // -1 from the service means it has no position, so the label shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Holds the shuffle and repeat modes in a named preferences file. The scroll row and current
     * track go to getPreferences, which is a separate per-activity file.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, with OFF as the default. The playlist, the service and then OFF
     * are consulted only when preferences or the parsed value are null. A stored name that is not
     * a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * player state and current index. onPause calls it, and so does the refresh item before
     * reloading. setupAdapter scrolls back to listIndex, and commit writes before returning.
     */
    private void savePosition() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager
                .findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays named in the extras. The
     * manager's slot is first seeded with a playlist built without addTracks, carrying only the
     * path, modes and class name. The reply comes back as PLAYLIST_EXPANDED or ERROR, and the
     * spinner shows until then.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio466712_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same path that onCreate uses when building from resources.
        expander.path = "Audio466712/playlist_894608_702461_466712";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio466712_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio466712_track_files);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio466712_track_titles);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio466712_track_descriptions);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio466712_track_types);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Requests a save after expansion; the PLAYLIST_EXPANDED branch accordingly does not call
        // saveCurrentPlaylist.
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, accepting a file no older than maxAgeMillis
     * milliseconds. onCreate passes 0 to lift the limit while track info is pending. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts a fresh
     * expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        final Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.LOAD", null,
            this, Audio466712_PlaylistManager.class);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row.
     * Pending auto-play runs only when playlist and service are both present. A track starts only
     * if the service is stopped or paused on another list, so a list paused here is not restarted.
     * Example: AUTO_PLAY_TRACK 3 with the service paused on this list plays nothing, but still
     * clears autoPlayTrack to -1.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This screen acts as context, item click listener and context menu listener for the
            // adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio466712));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylistPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylistPlaying))
                    playTrack(0);
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the service starts, because the
     * manager writes from that slot. The reply is PLAYLIST_SAVED, which the receiver ignores.
     */
    private void saveCurrentPlaylist() {
        final Intent intent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.action.SAVE", null,
            this, Audio466712_PlaylistManager.class);
        intent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio466712_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The single test for "the service is on this screen's list". It gates the receivers, the seek
     * bar, the pause button and the per-row player menu entries.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Starts the indeterminate-progress action item, but wait until it's
    // been created to actually start it
    private void startRefreshProgress() {
        // Expanding the refresh item's action view is what shows the progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Looks the seek bar up again if needed, because onStop drops the cached reference.
     */
    private void resetProgressDisplay() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void stopRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call. The bar is enabled only while the service plays this
     * list. Once the service is prepared, the maximum becomes the duration, the position and total
     * are shown, and the per-second updater starts if playing. When the service is not on this
     * list, every control resets to zero and the placeholder title.
     */
    private void updatePlaybackViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown text only when nothing real is
                    // displayed, so a title from a NOW_PLAYING broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // Re-installed on each call. A user drag seeks the service only while this list is
                // playing, and the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Acts only once the time label has been looked up. Stopping the blink could otherwise leave
     * the label hidden, so it is forced visible.
     */
    private void resetBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Context menu group ids. The item id carries the row, so onContextItemSelected knows both the
     * action and the row. The three tone ids double as permission request codes.
     */
    private static final int RINGTONE_SET = 1;
    private static final int NOTIFICATION_SET = 2;
    private static final int ALARM_SET = 3;
    private static final int SHARE_ITEM = 4;
    private static final int TRACK_INFO = 6;
    private static final int CACHE = 11;
    private static final int CACHE_ITEM = 12;
    private static final int CANCEL_CACHE = 13;
    private static final int PLAY_ITEM = 14;
    private static final int PLAY_ITEM_NOW = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int RESET_TRACK_POSITION = 18;
    private static final int DELETE_CACHE = 19;

    /**
     * Request code for the system settings screen, kept apart from the tone codes used for runtime
     * permissions.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private static final String PLAYLIST_FILENAME = "Audio466712_playlist.json";
    private static final int DAYS_TO_EXPAND_PLAYLIST = 1;
    /**
     * 1 day × 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age of the saved playlist
     * file.
     */
    private static final int MILLISECS_TO_EXPAND_PLAYLIST = DAYS_TO_EXPAND_PLAYLIST * 24 * 60 * 60 * 1000;

    /**
     * Keys in the named activity preferences file read by getShuffleMode and getRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys for the instance bundle. onSaveInstanceState writes them and onCreate reads them.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    @Override
    protected void setContentView() {
        // Uses audio_main as the layout.
        setContentView(R.layout.audio_main);
    }

    // Checks to see if URL has changed
    private boolean differsFromLastBad(String uri) {
        // A null URI counts as not different, so an item without a URI skips the fetch and shows
        // empty metadata.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it. CacheUpdateTask calls it from its worker thread.
     */
    private boolean hasCachedFile(String filename) {
        if (cacheService != null &&
            filename != null && filename.length() > 0) {
            File file = new File(cacheService.getFilePath(filename));
            return file.exists();
        }
        return false;
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so later comparisons see the text that
        // was meant to be shown.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * ONE_TRACK gets its own drawable. OFF and ALL_TRACKS share a drawable and differ only in the
     * final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    tint = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service, the local playlist, the icon and preferences. A toast
     * appears only for a non-empty message, which is why options menu calls pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the drawable already shown and only changes the tint to active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
                case SHUFFLE:
                    tint = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning SHUFFLE on reshuffles the local list every time it is selected. The mode is stored
     * in preferences and the icon is refreshed whether or not a playlist exists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled separately only when hasSameShuffle reports false.
            // With no local playlist it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameShuffle = (playlist != null) ? servicePlaylist.hasSameShuffle(playlist) : false;
                if (!sameShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    startIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Off this list, only the local cursor moves and the rows redraw. Nothing starts
                // playing.
                if (!isCurrentPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(prevIntent);
                }
            }
            else if (id == R.id.next) {
                if (!isCurrentPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(nextIntent);
                }
            }
            else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Example: a click while OFF switches to ONE_TRACK and shows the
                // repeating_current_song toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The single Toast is created lazily, and empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyAccentColor(int accentColor) {
        // -1 means no accent colour was given, so the toolbar theme's primary text colour is used.
        // Without that theme attribute, activeColor keeps its earlier value.
        if (accentColor == -1) {
            int themeResId = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = accentColor;
            }
        }
        else {
            activeColor = accentColor;
        }

        // The inactive tint is a dimmed active colour when a toolbar theme exists, and equals the
        // active colour otherwise.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch to the active tint for modes that are on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only while playing and the service is on this list. Exactly one of the two
        // buttons is visible.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);
    }

    /**
     * On connection, the views are refreshed and the lists reconciled. An empty service gets this
     * screen's list, and a service holding the same list lends its object to the screen and
     * adapter. A service on a different list keeps its list. The icons are then refreshed from
     * preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            //get service
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;

            updatePlaybackViews();

            if (audioService != null && isCurrentPlaylistPlaying()
                && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // start blinking current time now that service is bound
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    // if service playlist is null or empty, attach the UI playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Both sides now share one Playlist object, so an index change made by either
                    // side is seen by the other.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Unlike setupAdapter, this path does not check whether the service is stopped or
                // paused. Whichever path runs first uses up autoPlayTrack.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * On connection, the service selects "audio_cache.dat" and then merges this screen's own cache
     * file into it and deletes that file, in that order. A fresh CacheUpdateTask then reconciles
     * the entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            //get service
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio466712_cache.dat");

            // Each connection starts a new task, and onStop cancels it.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio466712.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache service is dropped together with the lost connection.
            cacheService = null;
        }
    };

    /**
     * Sets the local current index, then takes the row's item from the adapter. Without an item or
     * a service, nothing is sent. Otherwise the list is handed over with resume disabled and the
     * play action starts at index. If the service is not bound yet, the same intent is used to
     * bind it, and once bound the playback views are refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);

            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            startIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Dropped so that the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackViews();
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for ringtones only, that the device has
     * phone service. Each failure shows a toast. On success SetRingtoneService receives the item,
     * the playlist folder and the tone type.
     */
    private void setItemAsTone(int itemIndex, int ringtoneType) {
        // Check to see if external media is writable
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getToneName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            final Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtone.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtone);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names for the three RingtoneManager types this class passes; any other type throws.
     */
    private String getToneName(int toneType) {
        switch (toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }
    }

    /**
     * Both buttons share clickListener, so it must switch on which. Back or a touch outside goes
     * to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Builds the context menu for the item at the given position
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Rows with an invalid index get no menu. Each entry uses its action as the group and the
        // row as the item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
                menu.add(RINGTONE_SET, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(NOTIFICATION_SET, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ALARM_SET, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(SHARE_ITEM, position, Menu.NONE, R.string.audio_context_menu_share);

            // The player and cache entries, each on the rows its handler acts on.
            if (audioItem != null) {
                // current can only be true when isCurrentPlaylistPlaying found a service, so
                // audioService is non-null wherever current holds. Example: the current row while
                // playing shows Pause, Stop and Play from start, while another row during playback
                // shows Play now.
                boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
                if (current && audioService.isPlaying())
                    menu.add(PAUSE_ITEM, position, Menu.NONE, R.string.audio_context_menu_pause);
                else if (audioService != null && audioService.isPlaying())
                    menu.add(PLAY_ITEM_NOW, position, Menu.NONE, R.string.audio_context_menu_play_now);
                else
                    menu.add(PLAY_ITEM, position, Menu.NONE, R.string.audio_context_menu_play);
                if (current && !audioService.isStopped()) {
                    menu.add(STOP_ITEM, position, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(RESET_TRACK_POSITION, position, Menu.NONE, R.string.audio_context_menu_play_from_start);
                }

                // CacheItem.empty() is used when no cache service is bound. Download entries
                // appear only when no download is queued or running and the item is cacheable, not
                // live and not cached. Delete appears for cached items.
                CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
                if (downloading)
                    menu.add(CANCEL_CACHE, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                else if (audioItem.isCacheable() && !audioItem.type.isLiveStream() && !cacheItem.cached) {
                    menu.add(CACHE, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(CACHE_ITEM, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if (cacheItem.cached)
                    menu.add(DELETE_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row; onCreateContextMenu sets it from the position.
        int listIndex = item.getItemId();
        if (listIndex != -1)   // ignore invalid indexes
        {
            switch (item.getGroupId()) {
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case RINGTONE_SET:
                    // With settings writable, the flow goes straight to the storage permission
                    // stage. Otherwise the settings grant is asked for first.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setToneWithPermission(RINGTONE_SET, listIndex);
                        else
                            requestWriteSettingsPermission(RINGTONE_SET, listIndex);
                    }
                    break;
                case NOTIFICATION_SET:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setToneWithPermission(NOTIFICATION_SET, listIndex);
                        else
                            requestWriteSettingsPermission(NOTIFICATION_SET, listIndex);
                    }
                    break;
                case ALARM_SET:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setToneWithPermission(ALARM_SET, listIndex);
                        else
                            requestWriteSettingsPermission(ALARM_SET, listIndex);
                    }
                    break;
                // Download-and-play. A PendingIntent is built to start AudioService PLAY with the
                // row, playlist id, manager prefix and title, plus a nested PendingIntent that
                // loads the saved playlist. A bound cache service starts the download directly.
                // Otherwise AudioCacheService is started with a DOWNLOAD intent carrying the same
                // autoplay PendingIntent.
                case CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes. Two
                            // PendingIntents with equal intents and request codes are treated as
                            // the same one, so sharing a code would let one replace the other.
                            final int requestCode = RequestCodes.next();
                            // Copied into finals so the values below are taken from one consistent
                            // snapshot of the item.
                            final Playlist playlist = this.playlist;
                            final String audioItemId = audioItem.uri;
                            final String title = audioItem.title;

                            final Intent playerIntent = new Intent("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.audio.action.PLAY", null,
                                this, AudioService.class);
                            playerIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TRACK_INDEX", listIndex);
                            playerIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                playerIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PLAYLIST_ID", playlist.id);
                            playerIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio466712_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playerIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.TITLE", title);
                            }

                            final Intent loadPlaylistIntent = Audio466712_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // The nested load intent takes its own code from RequestCodes,
                            // separate from requestCode above.
                            playerIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);
                            if (resultPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItemId, false, true, resultPendingIntent);
                                } else {
                                    final Intent cacheIntent = new Intent(
                                        "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI", audioItemId);
                                    cacheIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                // The menu event is still reported as handled after the toast.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case CACHE_ITEM:
                    // Download only, with AUTOPLAY false, either directly or through the cache
                    // service's DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                final Intent cacheIntent = new Intent(
                                    "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case CANCEL_CACHE:
                    // Cancelling needs a bound cache service; when it is unbound, nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent(
                                    "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // When the row is the service's current track, playback seeks to 0 with resume
                // disabled and the row's cache progress is cleared. For any other row, only the
                // stored cache progress is cleared, and only when the cache service is bound. The
                // rows are redrawn only if something changed.
                case RESET_TRACK_POSITION:
                    boolean didSomething = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getCacheKey(listIndex), 0);
                            }
                            didSomething = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getCacheKey(listIndex), 0);
                                didSomething = true;
                            }
                        }
                        if (didSomething) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case PLAY_ITEM:
                case PLAY_ITEM_NOW:
                    playTrack(listIndex);

                    break;
                case PAUSE_ITEM:
                    // The check is repeated because the menu may have been built before the
                    // current track changed.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);

                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case STOP_ITEM:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);

                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case SHARE_ITEM:
                    if (shareEnabled) {
                        // The text comes from buildNowPlayingText. An empty result falls back to a
                        // description of the theme colour.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                String s = buildNowPlayingText(audioItem);
                                if (s.length() == 0)
                                    s = getString(R.string.listening_to, ThemeColors.describe(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else
            return super.onContextItemSelected(item);
    }

    /**
     * Produces "title (album, artist, year)", leaving out missing parts, and appends the URI when
     * it is shareable. Without a title, only the URI is used. The result is always wrapped in the
     * listening_to string. Example: title Song with artist Band and no album or year gives "Song
     * (Band)".
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String titleString = "";
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    titleString += title + " (";
                    if (hasAlbum) {
                        titleString += album;
                        if (hasArtist) {
                            titleString += (", " + artist);
                        }
                        if (hasYear) {
                            titleString += (", " + year);
                        }
                    } else if (hasArtist) {
                        titleString += artist;
                        if (hasYear) {
                            titleString += (", " + year);
                        }
                    } else if (hasYear) {
                        titleString += year;
                    }
                    titleString += ")";
                } else {
                    titleString = title;
                }
                if (audioItem.hasShareableUri()) {
                    if (titleString.length() > 0)
                        titleString += " ";
                    titleString += audioItem.uri;
                }
                s = titleString;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                s = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker using the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return analyticsActivityType;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466712_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar colour is available, so the controls keep their background. The
        // accent is applied either way, and a -1 accent is derived from the theme.
        if (toolbarColor != -1) {
            Audio466712.this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(Audio466712.this.toolbarColor);
        }
        applyAccentColor(accentColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean itemHandled = true;
        switch (item.getItemId()) {
            // With a prepared service, the text is the service's title plus any shareable stream
            // URI. Otherwise it comes from the local current item. An empty result falls back to
            // the theme colour description.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);

                    // Include the stream URL of Shoutcast streams in the Now Playing text
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, ThemeColors.describe(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                // The service's current track of this list, playing or paused, is scrolled into view.
                if (isCurrentPlaylistPlaying() && audioService.isPrepared()
                    && audioService.getPlaylist().getCurrentIndex() != -1 && layoutManager != null)
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll row is saved before the list is rebuilt, so setupAdapter can scroll back
            // to it.
            case R.id.refresh:
                savePosition();
                refreshPlaylist();
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                // Left unhandled on purpose, so that after the mode changes the item is also
                // passed to super.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists; otherwise super
                // gets them.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    itemHandled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    itemHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    itemHandled = false;
                break;
            default:
                itemHandled = false;
                break;
        }
        if (!itemHandled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    /**
     * Does nothing without a service or playlist. When the service's list differs from
     * this.playlist, which callers have already set to the argument, the rest runs only if it is
     * still the same playlist. The current index is then taken from the service, checked against
     * what the service is really playing. The player state is copied over, and the service is
     * given the new list.
     */
    private void mergePlaylist(Playlist playlist) {
        if (audioService == null || playlist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.beginSync();
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist))
                    return;
                // Get the current track from the service playlist, but
                // check it against what the service is currently playing
                AudioItem audioItem;
                int currentTrackIndex = servicePlaylist.getCurrentIndex();
                // A stale index is replaced by searching for the playing item, first by the item
                // itself and then by its URI. Example: the service index points at row 5 but is
                // playing something else, the item is found at row 7, so 7 becomes current.
                if (currentTrackIndex == -1 ||
                    !AudioItem.same(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                    // Try to find what's currently playing
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        // Try the item first, then its URI
                        currentTrackIndex = playlist.indexOf(audioItem);
                        if (currentTrackIndex == -1)
                            currentTrackIndex = playlist.indexOf(audioItem.uri);
                    }
                    else
                        currentTrackIndex = -1;
                }
                // An index that is not found, -1, is not applied, and the playlist keeps its own
                // current index.
                if (playlist.isValidIndex(currentTrackIndex))
                    playlist.setCurrentIndex(currentTrackIndex);
            }
            playlist.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the toolbar, the controls and the list, restores saved state, and then gets the
        // playlist in one of three ways depending on whether the manager is busy and whether the
        // playlist is expandable.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio466712_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a recreated instance starts at -1 again and resolves it anew.
        if (themeColor == -1) {
            themeColor = ThemeColors.resolve(this);
        }

        // Whether track info was being shown or fetched before the restart
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // An open info dialog or a pending fetch both mean track info must survive the
            // restart.
            trackInfoPending = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A recreated screen is not asked again: the track was
            // played when it first started.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
        }

        // Nothing in onCreate turns automatic first-track play on.
        autoPlayFirst = false;

        // When the manager is idle, an expandable list is loaded from file with the reply arriving
        // via the receiver, and a fixed list is built from resource arrays immediately. When the
        // manager is busy, no new work is started: the flags are worked out on a fresh start, and
        // a spinner is shown while it expands.
        if (!Audio466712_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio466712_track_types, R.array.Audio466712_track_files);
            if (playlistExpandable) {
                // Set this first so the menu gets rebuilt with refresh progress if needed
                needRefreshAction = true;

                // Don't limit the age of the saved playlist if track info is being shown or fetched
                long maxAgeMillis = showingTrackInfo || trackInfoPending ? 0 : MILLISECS_TO_EXPAND_PLAYLIST;

                // Start loading the previously saved playlist
                loadPlaylistFile(maxAgeMillis);
            }
            else {
                // Built synchronously from the resource arrays, so the list shows without waiting
                // for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio466712/playlist_894608_702461_466712";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Audio466712_track_files, R.array.Audio466712_track_titles,
                    R.array.Audio466712_track_descriptions, R.array.Audio466712_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                this.playlist = resourceExpander.build();
                setupAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio466712_track_types, R.array.Audio466712_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio466712_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad for this activity
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display's rotation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stores the current rotation of the default display.
            displayRotation = display.getRotation();
        }

        // Sets the initial tints before the toolbar swatch arrives.
        applyAccentColor(-1);
    }

    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row is stored here so it can be restored if the screen is rebuilt.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Binds the audio service and the cache service unless already bound, registers the three
        // receivers once, and refreshes the playback views from whatever service state is already
        // known.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not already bound or binding
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            final Intent startIntent = new Intent(
                "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.audio.action.START",
                null,
                this,
                AudioService.class);
            startIntent.putExtra("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Set before binding, because the CacheUpdateTask started on connection reads
            // NetworkChecker's policy.
            NetworkChecker.context = getApplicationContext();
            final Intent cacheIntent = new Intent(
                "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.AudioCache.action.START",
                null,
                this,
                AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.STATE_CHANGED");
            filter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.POSITION_CHANGED");
            filter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.TRACK_CHANGED");
            filter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466712.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackViews();
    }

    @Override
    protected void onStop() {
        // Saves first, unless the manager is already saving. It then cancels the cache task,
        // unbinds, and unregisters the receivers, so later manager replies are missed until
        // onStart registers again.
        super.onStop();

        // Save the playlist unless the playlist manager is already saving it
        if (playlistExpandable && !Audio466712_PlaylistManager.isSaving(this)) {
            saveCurrentPlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = audioServiceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are dropped, so the next lookups after a restart find fresh
        // views.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(
                    R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // With no task running, a cancel leaves gettingTrackInfo and the
                            // dialog as they are.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                gettingTrackInfo = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Clears the fetch state at once, then posts to handler so that the dialog swap and the
     * filling run there. The progress dialog is removed before the info dialog is shown, and the
     * scroll starts at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section shows its heading, line and text when its value is non-empty, and
                // hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // The fetch depends on the item type: live streams go through StreamMetadataTask,
                // assets through AssetMetadataTask on an opened descriptor, and everything else
                // through RemoteMetadataTask.
                final AudioItem audioMetadataItem = gettingTrackInfo;
                if (audioMetadataItem != null) {
                    if (audioMetadataItem.type.isLiveStream()) {
                        // A live stream whose URI last failed is not fetched again and shows empty
                        // metadata. A null result records the URI as failed.
                        if (differsFromLastBad(audioMetadataItem.uri)) {
                            MetadataCallback listener = new MetadataCallback() {
                                @Override
                                public void setStreamMetadata(StreamMetadata metadata) {
                                    if (metadata == null)
                                        lastBadHtml = audioMetadataItem.uri;
                                    showTrackInfo(audioMetadataItem, metadata);
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            metadataTask = task;
                            task.execute(audioMetadataItem.uri);
                        } else {
                            showTrackInfo(audioMetadataItem, StreamMetadata.empty());
                        }
                        break;
                    }

                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void setStreamMetadata(StreamMetadata metadata) {
                            showTrackInfo(audioMetadataItem, metadata);
                        }
                    };
                    if (audioMetadataItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;
                        try {
                            String filename = audioMetadataItem.uri;
                            String folder = playlist.folder;
                            // Assets are read from under playlist.folder when it is set:
                            // folder 'music' and file 'a.mp3' give 'music/a.mp3'.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            // The opened descriptor is handed to the task. A failure to open it
                            // falls back to showing empty metadata.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioMetadataItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }

                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    metadataTask = task;
                    task.execute(audioMetadataItem.uri);
                }
                else if (handler != null) {
                    // No pending item means nothing to fetch, so the progress dialog is just
                    // removed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * With no metadata (null, or the same object as StreamMetadata.empty()), only the item title
     * is used. Otherwise the song title follows the item title after a blank line, and the
     * description lists status, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are always emptied, and the description field comes from the item.
     */
    private void fillTrackInfo(
        final AudioItem audioItem,
        final StreamMetadata metadata
    ) {
        String description = "";
        if (metadata == null || metadata == StreamMetadata.empty())
            trackInfoTitle = audioItem.title;
        else {
            final String EOL = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? audioItem.title + EOL + EOL + metadata.getSongTitle()
                : audioItem.title;

            description = getString(metadata.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) + EOL;
            description += getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners) + EOL;
            description += getString(R.string.metadata_peak_listeners,
                metadata.peakListeners) + EOL;
            description += getString(R.string.metadata_max_listeners,
                metadata.maxListeners) + EOL;
            description += getString(R.string.metadata_bitrate,
                metadata.bitrate);
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Dialog ids, distinct from the menu group ids above.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Scroll is captured only while the info dialog shows; otherwise the bundle keeps no
        // scroll entry and onCreate reads 0.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a late result from calling showTrackInfo on a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Applies only to expandable playlists. When the manager reports EXPANDED, the list is
        // expanded again. When it reports SAVED, the file is loaded again if it is at most one day
        // old. Any other status changes nothing here.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio466712_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load from file if the saved playlist is new enough
                loadPlaylistFile(MILLISECS_TO_EXPAND_PLAYLIST);
            }
        }
    }

}
