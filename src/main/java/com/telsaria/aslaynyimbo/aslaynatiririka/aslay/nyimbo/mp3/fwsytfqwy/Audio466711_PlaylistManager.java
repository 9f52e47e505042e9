/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, which the static helpers read back for other components. Results go
 * out through LocalBroadcastManager. The static currentPlaylist links the actions: load and expand
 * replace it, while expand and save read it, so those two fail until a load or setCurrentPlaylist
 * has supplied one. Cancel requests arrive through onStartCommand on the main thread and set the
 * volatile fields that the worker checks.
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

public class Audio466711_PlaylistManager extends IntentService {

// - Constants
private static final String PREFS_NAME = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.Audio466711.PlaylistManager";
/**
 * Action and broadcast names share the preference name as their prefix, which getActionPrefix
 * returns. Extra keys use a separate prefix.
 */
private static final String ACTION_PREFIX = PREFS_NAME + ".";
private static final String ACTION_LOAD  = ACTION_PREFIX + "action.LOAD";
private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
private static final String ACTION_SAVE  = ACTION_PREFIX + "action.SAVE";
private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
private static final String EXTRA_PREFIX = "com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy.PlaylistManager.";
private static final String EXTRA_FILENAME  = EXTRA_PREFIX + "extra.FILENAME";
private static final String EXTRA_FILES_RES_ID  = EXTRA_PREFIX + "extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID  = EXTRA_PREFIX + "extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX + "extra.PLAYLIST_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
private static final String EXTRA_STATUS  = EXTRA_PREFIX + "extra.STATUS";

private static final String BROADCAST_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_PLAYLIST_SAVED  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
private static final String BROADCAST_ERROR  = ACTION_PREFIX + "broadcast.ERROR";


// - Variables
private static Playlist currentPlaylist = null;
/**
 * These fields are volatile because onStartCommand and onDestroy, on the main thread, read or
 * change them while onHandleIntent runs on the worker.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;
private volatile boolean cancelled;
private LocalBroadcastManager broadcastManager;


/**
 * setStatus mirrors this value into preferences. broadcastError reports this field, so callers set
 * the status before calling it.
 */
private volatile PlaylistStatus status;

public Audio466711_PlaylistManager() {
super("Audio466711_PlaylistManager");
this.status = PlaylistStatus.UNKNOWN;
}


static final Intent buildLoadIntent(Context context, String filename) {
// Put all parameters in intent.
Intent i = new Intent(ACTION_LOAD, null, context, Audio466711_PlaylistManager.class);
i.putExtra(EXTRA_FILENAME, filename);
// A max age of 0 turns off the age check in loadPlaylist. When this extra is absent,
// onHandleIntent defaults it to one day.
i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
return i;
}

private final Playlist loadPlaylist(String filename, long maxAgeMillis) {
Playlist playlist = null;
this.loader = new Playlist.PlaylistLoader();
if(this.loader != null) {
// Try to load the playlist.
try {
// The time is taken before opening, so the time spent opening does not count toward the playlist's
// age.
long now = System.currentTimeMillis();
// Load stream.
this.loader.open(this, filename);
// Returns without changing the status, so it stays LOADING and the caller then chooses between the
// cancelled and not-loaded broadcasts.
if(this.loader.isCancelled() || this.loader.hasError()) {
return null;
}
// Check playlist age.
long age = now - this.loader.timestamp;
// A negative age means the stored timestamp lies in the future, and it is treated as stale. For
// example, with a one-day limit (86400000 ms), a file written 25 hours ago gives an age of
// 90000000 and yields STALE and null.
if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
setStatus(PlaylistStatus.STALE);
playlist = null;
} else {
// AudioService receives the playlist here, before onHandleIntent stores it as current and
// broadcasts.
playlist = this.loader.readPlaylist(this);
this.setStatus(PlaylistStatus.FRESH);
// Give playlist to Service.
AudioService.onPlaylistLoaded(playlist);
}
}
catch(FileNotFoundException e) { this.setStatus(PlaylistStatus.NOT_FOUND); }
catch(IOException e) {
// FileNotFoundException, a subclass, is caught earlier and maps to NOT_FOUND. Any other I/O
// failure ends up here.
e.printStackTrace();
this.setStatus(PlaylistStatus.ERROR_LOADING);
}
}
return playlist;
}

static final PlaylistStatus getStatus(ContextWrapper context) {
PlaylistStatus status = PlaylistStatus.UNKNOWN;
SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
// Returns UNKNOWN until a status has been written. valueOf throws IllegalArgumentException for a
// stored name that is not a constant.
if(prefs != null && prefs.contains("STATUS")) {
status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
}
return status;
}

public static final String getActionPrefix() {
return ACTION_PREFIX;
}

static final void setCurrentPlaylist(Playlist playlist) {
currentPlaylist = playlist;
}

private final void savePlaylist(Playlist playlist, String filename) {
// Null or empty input fails at once, without creating a loader.
if(playlist == null || filename == null || "".equals(filename)) {
// Fail with error message.
this.setStatus(PlaylistStatus.ERROR_SAVING);
this.broadcastError(filename, null);
} else {
// Set status.
this.setStatus(PlaylistStatus.SAVING);
// Create playlist loader.
this.loader = new Playlist.PlaylistLoader(playlist);
if(this.loader != null) {
// Try to save the playlist.
try {
// Write playlist to file.
this.loader.save(this, filename);
this.setStatus(PlaylistStatus.SAVED);
// Broadcast message.
Intent intent = new Intent();
intent.setAction(BROADCAST_PLAYLIST_SAVED);
// Every category on an intent must appear in a receiver's IntentFilter, so receivers need
// CATEGORY_DEFAULT in their filter.
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra(EXTRA_FILENAME, filename);
// broadcastManager is set in onCreate, which runs before any onHandleIntent.
this.broadcastManager.sendBroadcast(intent);
}
catch(IOException e) {
e.printStackTrace();
// Fail with error message.
this.setStatus(PlaylistStatus.ERROR_SAVING);
this.broadcastError(filename, null);
}
}
}
}

private final void setStatus(PlaylistStatus status) {
this.status = status;
// commit writes synchronously on the calling thread, so the status is stored before the next step
// begins.
SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
SharedPreferences.Editor editor;
if(prefs != null && (editor = prefs.edit()) != null) {
editor.putString("STATUS", status.name());
editor.commit();
}
}

private final void broadcastError(String filename, String playlistId) {
// Broadcast message.
Intent intent = new Intent();
intent.setAction(BROADCAST_ERROR);
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra(EXTRA_STATUS, status.name());
if(filename != null) {
intent.putExtra(EXTRA_FILENAME, filename);
}
if(playlistId != null) {
intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
}
this.broadcastManager.sendBroadcast(intent);
}

static final Playlist getCurrentPlaylist() {
return currentPlaylist;
}

static final boolean isExpanding(ContextWrapper context) {
// Reads preferences rather than the field, so it works from any context without a service
// instance.
return getStatus(context) == PlaylistStatus.EXPANDING;
}

static final boolean isLoadingOrExpanding(ContextWrapper context) {
PlaylistStatus status = getStatus(context);
return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
}

static final boolean isSavingOrExpanding(ContextWrapper context) {
PlaylistStatus status = getStatus(context);
return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
}

@Override
public void onCreate() {
super.onCreate();
this.broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy(){
// Cancel critical operations if still active and not finished.
if(this.status != PlaylistStatus.SAVING &&
		this.loader != null &&
		(this.loader.isLoading() || this.loader.isSaving())) {
// While the status is SAVING, the loader is left untouched. Otherwise a loader that is loading or
// saving is marked CANCELLED.
this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
}
if(this.expander != null &&
(this.expander.isExpanding() || this.expander.isPending())) {
this.expander.cancel();
}
super.onDestroy();
}

// Always called on background thread.
@Override
protected void onHandleIntent(Intent intent) {
if(intent != null) {
final String action = intent.getAction();
// Intents are handled one after another, so a load, an expand and a save never overlap within this
// service.
if(ACTION_LOAD.equals(action)) {
// Set status.
this.setStatus(PlaylistStatus.LOADING);
// Load playlist.
String filename = intent.getStringExtra(EXTRA_FILENAME);
// One day is used only when the extra is missing, since buildLoadIntent always puts 0.
long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
if(filename == null || "".equals(filename)) {
// Fail with error message.
this.setStatus(PlaylistStatus.ERROR_LOADING);
this.broadcastError(filename, null);
} else {
// A cancel is checked before the result, so it wins even when a playlist was read. In that case
// AudioService has already received the playlist, but it does not become the current one.
Playlist playlist = loadPlaylist(filename, maxAgeMillis);
// Check if Service was cancelled.
if(this.cancelled ||
		(this.loader != null && this.loader.isCancelled()) ||
		(this.expander != null && this.expander.isCancelled())) {
// Set status.
this.setStatus(PlaylistStatus.CANCELLED_LOADING);
// Fail with error message.
this.broadcastError(filename, null);
} else if(playlist != null) {
if(playlist != null) {
// Broadcast message that the playlist has been loaded.
Intent load = new Intent();
load.setAction(BROADCAST_PLAYLIST_LOADED);
load.addCategory(Intent.CATEGORY_DEFAULT);
// Set as current playlist.
currentPlaylist = playlist;
load.putExtra(EXTRA_FILENAME, filename);
load.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
this.broadcastManager.sendBroadcast(load);
}
} else {
// Broadcast message that loading the playlist has failed.
Intent error = new Intent();
error.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
error.addCategory(Intent.CATEGORY_DEFAULT);
// The status reported is whichever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or still
// LOADING when the loader reported an error.
error.putExtra(EXTRA_STATUS, this.status.name());
error.putExtra(EXTRA_FILENAME, filename);
this.broadcastManager.sendBroadcast(error);
}
}
} else if(ACTION_EXPAND.equals(action)) {
// Set status.
this.setStatus(PlaylistStatus.EXPANDING);
// Expand playlist.
Playlist passed = currentPlaylist;
if(passed == null) {
// Nothing to expand.
this.setStatus(PlaylistStatus.ERROR_EXPANDING);
this.broadcastError(null, null);
return;
}
String id = passed.id;
// The resIds are all of the type int
// -> If intent does not give value => value == 0.
int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
// Get filename parameter.
String filename = intent.getStringExtra(EXTRA_FILENAME);
// Get doSave parameter.
boolean doSave = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
Playlist result = null;
// Check if Service was cancelled.
if(this.cancelled) {
// Set status.
this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
// Fail with error message.
this.broadcastError(null, passed.id);
} else if(passed != null) {
// Input resources.
Resources resources = this.getResources();
// Try to expand.
if(resources != null) {
// The expander starts from the current playlist's id and title and takes over its metadata,
// properties, settings and extras.
this.expander = new Playlist.PlaylistExpander(passed.id, passed.title);
if(this.expander != null) {
String[] files = resources.getStringArray(filesID);
String[] titles = resources.getStringArray(titlesID);
String[] descriptions = resources.getStringArray(descriptionsID);
String[] trackTypes = resources.getStringArray(trackTypesID);
// Give initial values to expander.
this.expander.metadata = passed.metadata;
this.expander.properties = passed.properties;
this.expander.settings = passed.settings;
this.expander.extras = passed.extras;
// expand receives the four resource arrays in this order, and build() produces the new playlist.
result = this.expander.expand(files, titles, descriptions, trackTypes).build();
}
}
}
// Check if task was cancelled.
if(this.expander != null && this.expander.isCancelled()) {
// Set status.
this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
// Fail with error message.
this.broadcastError(null, id);
} else if(result != null) {
// Reached only when the expander was not cancelled. A cancel during expansion drops the result and
// sends an error broadcast instead.
this.setStatus(PlaylistStatus.EXPANDED);
// Give the playlist to the Service.
AudioService.onPlaylistExpanded(result);
if(result != null) {
// Broadcast message that the playlist has been expanded.
Intent expanded = new Intent();
expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
expanded.addCategory(Intent.CATEGORY_DEFAULT);
// Set as current playlist.
currentPlaylist = result;
expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
this.broadcastManager.sendBroadcast(expanded);
}
// A failed save sets ERROR_SAVING and broadcasts an error after EXPANDED has already been
// broadcast.
if(doSave) {
// This method broadcasts an "Playlist Saved" message.
this.savePlaylist(result, filename);
}
} else {
// Set status.
this.setStatus(PlaylistStatus.ERROR_EXPANDING);
// Fail with error message.
this.broadcastError(null, id);
}
} else if(ACTION_SAVE.equals(action)) {
// Set status.
this.setStatus(PlaylistStatus.SAVING);
// Save playlist.
Playlist playlist = currentPlaylist;
// Get filename parameter.
this.savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
} else if(ACTION_CANCEL.equals(action)) {
// Nothing to do here...
}
}
}

/**
 * This runs on the main thread before the intent is queued, so a cancel takes effect while an
 * earlier intent is still being handled. The cancel intent itself later reaches onHandleIntent,
 * which does nothing with it.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
// This intent supports cancellation.
if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
// Cancel critical operations, if any.
this.cancelled = true;
// Cancel Loader.
if(this.loader != null) {
// The loader and expander are flagged directly, and the worker notices the change after its
// current step returns.
this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
}
// Cancel Expander.
if(this.expander != null) {
this.expander.cancel();
}
// Force IntentService to quit earlier.
this.stopSelf();
}
// Be sure to call super's method.
return super.onStartCommand(intent, flags, startId);
}

}
