/*
 * Runs playlist jobs in the background: it loads a playlist file, builds an expanded playlist from
 * string-array resources, or saves the cached playlist, and reports each outcome through local
 * broadcasts. IntentService handles queued requests one at a time on its worker thread. Cancel
 * requests are caught earlier in onStartCommand on the main thread, which is why the flag, loader
 * and expander fields are volatile. The last loaded or expanded playlist is kept in a static field
 * that the static accessors share, so broadcasts carry only its id and file name. Every status
 * change is written to shared preferences, where other components read it through getStatus.
 */
package com.brivinex.albakaraalkochi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Asynchronously manages loading, expanding and saving of playlists. */
public class Audioplayer_1606813212_924530c55a_PlaylistManager extends IntentService {
    // intent action prefix
    private static final String PREFIX = "com.brivinex.albakaraalkochi.Audioplayer_1606813212_924530c55a.PlaylistManager.";
    // intent extra prefix
    private static final String EXTRA_PREFIX = "com.brivinex.albakaraalkochi.PlaylistManager.";
    
    /**
     * PREFIX without its trailing dot; saveStatus and getStatus both open the preferences file by
     * this name, so they must keep using the same constant.
     */
    private static final String PREF_NAME = PREFIX.substring(0, PREFIX.length() - 1);
    /**
     * Holds PlaylistStatus.name(), which getStatus parses back with valueOf, so renaming an enum
     * constant breaks reading a value stored under the old name.
     */
    private static final String PREF_STATUS = "STATUS";
    
	// actions
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand before the intent is queued; onHandleIntent deliberately does
	 * nothing for it.
	 */
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent with the current status name, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
	 * apart.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Always carries the status name; the file name and source playlist id are added only when
	 * known.
	 */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	// extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * These four extras hold string-array resource ids for the expansion and default to 0 when
	 * absent.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * A value of zero or less disables the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// last playlist loaded or expanded
	private static Playlist cachedPlaylist = null;

	// thread safe
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so cancellation and onDestroy act only on the most
	 * recent one.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Only ever set to true here, so once a cancel arrives, later queued loads and expansions in
	 * this service instance also report cancelled.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster = null;
	
	/**
	 * The string names the IntentService worker thread.
	 */
	public Audioplayer_1606813212_924530c55a_PlaylistManager() {
		super("Audioplayer_1606813212_924530c55a_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Leaves the loader alone while SAVING, so a save in progress is not marked cancelled, but
	 * cancels a loader that is still loading and an expander that is running or pending.
	 */
	@Override
	public void onDestroy() {
		// clean up

		// cancel loader
		if (status != PlaylistStatus.SAVING  &&
			playlistStore != null  &&  (playlistStore.isRunning() || playlistStore.isPending()))
			playlistStore.state=Playlist.PlaylistLoader.State.CANCELLED;
		
		if (playlistExpander != null  &&  (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancel loading/expanding
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state=Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, so onHandleIntent receives it later as
		// a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called once per StartService call. Worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load intent
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name fails at once with ERROR_LOADING, and that name is passed
				// on to the error broadcast.
				if (filename == null  ||  "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// valid filename
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns and can come from the flag,
					// the loader's state, or an expander left over from an earlier expansion.
					if (cancelled  ||  (playlistStore != null  &&  playlistStore.isCancelled())   ||   (playlistExpander != null  &&  playlistExpander.isCancelled())) {
						// user cancelled the process
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					if (playlist != null) {
						// playlist read from store successfully
						
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
						broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// expand intent
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the cached playlist, which is null until a load succeeds or
				// setPlaylist is called.
				Playlist parentPlaylist = cachedPlaylist;
				if (parentPlaylist == null) {
					// no playlist to expand from
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					Playlist playlist = null;
					String playlistId = parentPlaylist.id;
					
					// All four ids are required in practice, because 0 is not a valid resource and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still makes this true, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING for it.
					boolean saveAfterExpanding = !"".equals(filename) &&
												 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						// user cancelled the process
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						Resources res = this.getResources();
						if (res != null) {
							// The expanded playlist keeps the parent's id and name, so the id in
							// the expanded broadcast matches the one that was loaded.
							playlistExpander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
							if (playlistExpander != null) {
								String[] playlistFiles = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackType = res.getStringArray(trackTypesResId);

								// settings inherited from the parent playlist
								playlistExpander.autoplay = parentPlaylist.autoplay;
								playlistExpander.repeat = parentPlaylist.repeat;
								playlistExpander.shuffle = parentPlaylist.shuffle;
								playlistExpander.continuousPlay = parentPlaylist.continuousPlay;

								// addTracks returns the expander itself, so build() can be chained
								// to produce the playlist.
								playlist = playlistExpander.addTracks(playlistFiles, titles, descriptions, trackType).build();
							}
						}
					}
					
					// The expander can be cancelled from onStartCommand while addTracks runs, so
					// it is checked again after building.
					if (playlistExpander != null  &&  playlistExpander.isCancelled()) {
						// user cancelled the process
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// success
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService, the cache and the broadcast all get the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						// Also replaces cachedPlaylist, so a later SAVE or expansion works on the
						// expanded list.
						broadcastPlaylistExpanded(playlist);
						
						// The status goes on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);

					}
					else if (!cancelled) {
						// fail
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// save intent
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is cached; a null cache or a missing name ends in ERROR_SAVING.
				savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancel intent is handled in onStartCommand()
				
			}
		}
	}
	
	
	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. Status
	 * becomes STALE, NOT_FOUND or ERROR_LOADING; a cancelled load leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// load or init new playlist
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistStore != null) {
			try {
				// Sampled before load, so the time spent loading does not count toward the
				// playlist's age.
				long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				if (playlistStore.isCancelled()  ||  playlistStore.hasFailed()) {
					playlist = null;
					if (playlistStore.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long ageMillisecs = timeNow - playlistStore.lastModified;
					// Example: with a max of 86400000 and a file modified two days ago, the age is
					// 172800000, which is over the max, so the status is STALE. A negative age,
					// meaning a future modification time, is also treated as stale.
					if (maxAgeMillisecs > 0  &&  (ageMillisecs < 0  ||  ageMillisecs > maxAgeMillisecs)) {
						// playlist found is out of date
						setStatus(PlaylistStatus.STALE);	
						playlist = null;
					}
					else {
						// loaded successfully
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before the caller broadcasts the loaded playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, since FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		
		if (playlist == null  ||  filename == null  ||  "".equals(filename))
			error = true;
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Becomes the current playlistStore; with status SAVING, onDestroy will not cancel it.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				// should never get here
				return;
			
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		
		// Null input and I/O failure both end here, with the file name (possibly null) in the
		// error broadcast.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so getStatus called from another component sees the change
		// immediately; this blocks only the worker thread.
		saveStatus(PREF_STATUS, status);
	}
	private void saveStatus(String entry, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(entry, value.name());
				spe.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = null;
		
		if (playlist != null) {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The cache is updated only when a non-null playlist is broadcast, which keeps it in
			// step with the id sent.
			cachedPlaylist = playlist;
			// only the file name and playlist id are sent, the playlist itself is kept here
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcaster.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the status field that loadPlaylist has just set.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = null;
		
		if (playlist != null) {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			cachedPlaylist = playlist;
			// only the playlist id is sent, the playlist itself is kept here
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcaster.sendBroadcast(intent);
		}
	}
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastError(String filename, String sourcePlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		// optional information, e.g. filename in the case of bad LOAD or SAVE operation
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (sourcePlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	/** Get the last loaded or expanded playlist, or null if none. */
	static Playlist getPlaylist() {
		return cachedPlaylist;
	}
	
	/** Replace the cached playlist. */
	static void setPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/** Reads the last status stored in the shared preferences. */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sp != null  &&  sp.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// Reads the stored status once, so both comparisons test the same value.
		return (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent naming this service, with the LOAD action.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606813212_924530c55a_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check, so a stored playlist is accepted however old
		// it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	public static String getActionPrefix() {
		// Actions and broadcasts start with this prefix; the extras use EXTRA_PREFIX, which is
		// different.
		return PREFIX;
	}
}
