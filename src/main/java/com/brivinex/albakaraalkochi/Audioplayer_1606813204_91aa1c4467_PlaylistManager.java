/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through local broadcasts. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the shared loader and expander so that
 * the worker sees the cancel when it checks them. setStatus keeps the latest status in a field and
 * also writes it to shared preferences, and the static helpers read it back from there. The
 * current playlist lives in a static field that expand and save read, and that the load and expand
 * broadcasts replace.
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

public class Audioplayer_1606813204_91aa1c4467_PlaylistManager extends IntentService
{
	private static final String TAG = "PlaylistManager";
	private static final String APP_PACKAGE = "com.brivinex.albakaraalkochi.Audioplayer_1606813204_91aa1c4467";
	static final String ACTION_PREFIX = APP_PACKAGE + "." + TAG + ".";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String STATUS_PREFS_FILENAME = APP_PACKAGE + "." + TAG;
	private static final String STATUS_PREFS_KEY = "STATUS";
	/**
	 * Equals 86,400,000 ms, which fits in an int. It applies only when a load intent has no
	 * max-age extra; createLoadIntent always sets 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24; // 1 day
	private static final String EXTRA_PREFIX = "com.brivinex.albakaraalkochi." + TAG + ".extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private LocalBroadcastManager broadcastManager;
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it can be set and read through the static accessors without a service instance,
	 * and it outlives any one instance within the process.
	 */
	private static Playlist currentPlaylist;


	public Audioplayer_1606813204_91aa1c4467_PlaylistManager()
	{
		super("Audioplayer_1606813204_91aa1c4467_PlaylistManager");
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}


	@Override public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, so nothing may broadcast before onCreate has
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override public void onDestroy()
	{
		// Cancel any loading or expanding.
		if(status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			// While saving, the same field holds the saver, so it is left alone. The loader is
			// cancelled by setting its state directly, while the expander has a cancel() method.
			if(playlistLoader.isPending() || playlistLoader.isRunning()) playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if(playlistExpander != null)
		{
			if(playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the work it is meant to stop. The cancel intent is still queued
	 * afterwards and onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// No other shown code writes this flag, so once it is set it stays set for the
				// rest of this instance's life.
				cancelled = true;
				if(playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if(playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}


	@Override protected void onHandleIntent(Intent intent)
	{
		final String action;
		String filename, broadcastOnCancelPlaylistId;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		boolean saveAfterExpanding;
		if(intent != null)
		{
			action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// An empty name is included in the error broadcast, but a null one is left out
				// because broadcastError skips null values.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The load runs synchronously, so cancellation can only be checked once it
				// returns. Any cancel flag discards the result and replaces whatever status
				// loadPlaylist set.
				if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// A null playlist means the file was stale, missing or failed to load. The
					// not-loaded broadcast carries that status so receivers can tell these cases
					// apart.
					if(playlist != null) broadcastPlaylistLoaded(playlist, filename);
					else broadcastPlaylistNotLoaded(filename);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// The shared field is read once, so a concurrent setCurrentPlaylist cannot change
				// the source in the middle of an expansion.
				final Playlist origPlaylist = currentPlaylist;
				if(origPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				broadcastOnCancelPlaylistId = origPlaylist.id;
				// All four ids default to 0, which is not a valid resource id. getStringArray
				// throws Resources.NotFoundException for it, so callers must supply all four.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename with the flag set still
				// reaches savePlaylist, which rejects it and reports ERROR_SAVING.
				saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, broadcastOnCancelPlaylistId);
				}
				else
				{
					final Resources resources = getResources();
					if(resources != null)
					{
						// The expander keeps the original id and name, and the lines below copy
						// the rest of the metadata. It then builds tracks from four parallel
						// resource arrays.
						playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
						if(playlistExpander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = origPlaylist.description;
							playlistExpander.album = origPlaylist.album;
							playlistExpander.artist = origPlaylist.artist;
							playlistExpander.artwork = origPlaylist.artwork;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if(playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, broadcastOnCancelPlaylistId);
				}
				else
				{
					if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. The broadcast then replaces currentPlaylist,
						// so receivers see the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Saving overwrites EXPANDED with SAVING, then with SAVED or ERROR_SAVING.
						if(saveAfterExpanding) savePlaylist(playlist, filename);
					}
					else if(!cancelled) // a cancelled expansion was reported above
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, broadcastOnCancelPlaylistId);
					}
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever the static field holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}


	@SuppressWarnings("SameParameterValue")
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// A fresh loader replaces the field, so a cancel or onDestroy acts on this run rather than
		// an earlier one.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				// The time is taken before loading so that a slow load does not add to the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader was cancelled, the status stays LOADING here and onHandleIntent
				// changes it to CANCELLED_LOADING.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long fileAge = now - playlistLoader.lastModified;
					// Example: with a max age of 86,400,000 and a file last modified 25 hours ago,
					// the age is 90,000,000, so the status is STALE and null is returned. A future
					// timestamp gives a negative age, which also counts as stale. A max age of 0
					// turns the check off.
					if(maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) setStatus(PlaylistStatus.STALE);
					else
					{
						// Only this fresh path returns a playlist, so every other outcome returns
						// null.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// or it would be reported as a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}


	@SuppressWarnings("SameParameterValue")
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename falls through to the error report below.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Keeping the saver in playlistLoader, with the status already at SAVING, stops
			// onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) return;
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		// This is reached on invalid arguments or an IOException, because a successful save
		// returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because the broadcast helpers read it for their status extra.
		this.status = status;
		persistStatus(STATUS_PREFS_KEY, status);
	}


	private void persistStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_FILENAME, MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns. Blocking is acceptable here because callers run on the worker
				// thread.
				editor.commit();
			}
		}
	}


	@SuppressWarnings({"unused", "WeakerAccess"})
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_FILENAME, MODE_PRIVATE);
		// This returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for
		// any string that is not a constant name, and setStatus only ever stores status.name().
		if(prefs != null) if(prefs.contains(STATUS_PREFS_KEY)) status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		return(status);
	}


	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read the persisted status rather than the field, so any component with a
		// ContextWrapper can use them without reaching the service.
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	static Intent createLoadIntent(Context context, String filename)
	{
		// The component is set explicitly, so the intent reaches only this service.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606813204_91aa1c4467_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Zero = never stale
		return(intent);
	}


	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static field is set before sending so that receivers calling getCurrentPlaylist get
		// the new playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistNotLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	@SuppressWarnings("SameParameterValue")
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell a cancellation from an error, for example
		// CANCELLED_EXPANDING versus ERROR_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}


	public static String getActionPrefix()
	{
		// The actions and broadcast names all begin with this prefix.
		return(ACTION_PREFIX);
	}
}
