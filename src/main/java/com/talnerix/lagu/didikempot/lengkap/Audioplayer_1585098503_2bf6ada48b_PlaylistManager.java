/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD
 * reads a stored playlist through loadPlaylist; EXPAND rebuilds the current static playlist from
 * four resource string arrays and can save the result; SAVE writes the current playlist. Every
 * status change goes through setStatus, which also persists the status in shared preferences so
 * the static helpers can query progress from other components. A CANCEL intent is acted on in
 * onStartCommand, which raises flags that the worker checks after each step.
 */
package com.talnerix.lagu.didikempot.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585098503_2bf6ada48b_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast from this class goes through it, so receivers must register
	 * with LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Storage for the current load or save. It is volatile because onStartCommand and onDestroy
	 * read it on the main thread while the worker replaces it.
	 */
	private volatile Playlist.PlaylistStorage fileStore;
	/**
	 * Last value passed to setStatus; error and not-loaded broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel a build in progress.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never reset here, so later LOAD and EXPAND intents handled by the same
	 * instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the static accessors and later service instances in the same process share the
	 * loaded or expanded playlist.
	 */
	private static Playlist playlist;
	
	public static String getActionPrefix()
	{
		return "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.";
	}
	
	public Audioplayer_1585098503_2bf6ada48b_PlaylistManager() 
	{
		super("Audioplayer_1585098503_2bf6ada48b_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is in progress the store is not marked cancelled; otherwise an active read
		// or write is.
		if (status != PlaylistStatus.SAVING && fileStore != null)
		{
			if (fileStore.isReading() || fileStore.isWriting())
				fileStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		
		if (expander != null)
		{
			if (expander.isAddingTracks() || expander.isBuilding())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// A null intent carries no action, so it is ignored.
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if ("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.action.LOAD".equals(action))
		{
			this.setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms is 24 hours. createLoadIntent passes 0, which turns off
			// the age check in loadPlaylist.
			long maxage = intent.getLongExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			Playlist p = loadPlaylist(filename, maxage);
			// Checked after the load returns because CANCEL can arrive on the main thread during
			// the read; any one of the three flags counts as cancelled.
			if (this.cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled()) )
			{
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			if (p != null)
			{
				if (p != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before AudioService is notified and the
					// broadcast is sent, so anyone calling getPlaylist then sees the new one.
					Audioplayer_1585098503_2bf6ada48b_PlaylistManager.playlist = p;
					AudioService.onPlaylistLoaded(p);
					broadcastIntent.putExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.PLAYLIST_ID",p.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					
				}	
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason loadPlaylist recorded: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.STATUS",
					this.status.name());
				broadcastIntent.putExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if ("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.action.EXPAND".equals(action))
		{	
			this.setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works only on a playlist already held in the static field, from LOAD or
			// setPlaylist.
			Playlist original = Audioplayer_1585098503_2bf6ada48b_PlaylistManager.playlist;
			if (original == null)
			{ 
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			String playlistId = original.id;
			
			// All four ids must be supplied. The 0 default is not a valid resource id, so
			// getStringArray would throw.
			int filesResId = intent.getIntExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descsResId = intent.getIntExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			String filename = intent.getStringExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.FILENAME");
			// A save happens only when the extra is true and the filename is not empty. A null
			// filename passes this check but is rejected in savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? 
				false : intent.getBooleanExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				false);
			
			Playlist p = null;
			
			if (this.cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			}
			else if (original != null)
			{
				Resources r = this.getResources();
				if (r != null)
				{	
					// The new builder takes only the original id and title, so the result holds
					// the copied metadata and the tracks from the arrays, not the original's
					// tracks.
					this.expander = new Playlist.PlaylistBuilder(original.id, original.title);
					if (this.expander != null)
					{
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descsResId);
						String[] types = r.getStringArray(typesResId);
						this.expander.folder = original.folder;
						this.expander.artwork = original.artwork;
						this.expander.description = original.description;
						this.expander.genre = original.genre;
						p = this.expander.addTracks(files, 
							titles, 
							descriptions,
							types)
							.build();
					}
				}
			}
			
			// Covers a cancel that arrived while addTracks or build was running.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (p != null)
			{
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the static field is replaced below, so during that
				// call getPlaylist still returns the unexpanded playlist.
				AudioService.onPlaylistExpanded(p);
				if (p != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audioplayer_1585098503_2bf6ada48b_PlaylistManager.playlist = p;
					broadcastIntent.putExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.PLAYLIST_ID", p.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save reports separately, with PLAYLIST_SAVED or ERROR, after
				// PLAYLIST_EXPANDED has already gone out.
				if (saveAfterExpanding)
				{
					this.savePlaylist(p, filename);
				}	
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;	
			}
		}
		else if ("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.action.SAVE".equals(action))
		{
			this.setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.FILENAME");
			// A null static playlist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			this.savePlaylist(Audioplayer_1585098503_2bf6ada48b_PlaylistManager.playlist, filename);
		}
		else if ("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and records the reason in
	 * status for the caller's broadcast. Example: with maxAgeMillis 86400000 and a timestamp 25
	 * hours old, age is 90000000, so the result is STALE; a future timestamp gives a negative age
	 * and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		this.fileStore = new Playlist.PlaylistStorage();
		
		if (this.fileStore != null)
		{	
			try
			{
				// Taken before readHeader, so the time spent reading is not counted as age.
				long now = System.currentTimeMillis();
				fileStore.readHeader(this, filename);
								
				// A cancelled header read leaves the status at LOADING and returns null; the
				// caller detects it through fileStore.isCancelled.
				if (!fileStore.isCancelled() && !fileStore.hasFailed())
				{	
					long age = now - fileStore.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						this.setStatus(PlaylistStatus.STALE);
						return p;
					}
					
					p = this.fileStore.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
				else if (fileStore.hasFailed())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it is caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Also reached from EXPAND, where the status is EXPANDED. It therefore sets SAVING itself,
	 * which keeps onDestroy from cancelling the write.
	 */
	private void savePlaylist(Playlist p, String filename)
	{	
		if (p == null || filename == null || "".equals(filename))
		{ 
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		// Replaces any storage left from a load, so a CANCEL during the write reaches this store.
		fileStore = new Playlist.PlaylistStorage(p);
		
		if (fileStore == null)
		{ 
			return;
		}
		
		try
		{	
			fileStore.writePlaylist(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// Reached only when writePlaylist threw.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus ps)
	{
		this.status = ps;
		// Each change is stored in preferences as well as in the field, so readStatus in other
		// components sees it.
		saveStatus("STATUS", ps);
	}
	
	private void saveStatus(String key, PlaylistStatus ps)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{ 
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, ps.name());
				// commit writes before returning, on the worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.STATUS",
			this.status.name());
		
		if (filename != null)
			broadcastIntent.putExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; otherwise it parses the enum name written by
	 * saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = cw.getSharedPreferences("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{ 
			ps = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return ps;
	}

	/**
	 * The helpers below read the persisted status, not the field, so they need no service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper appContext) 
	{
		PlaylistStatus r = readStatus(appContext);
		return r == PlaylistStatus.LOADING || r == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper appContext)
	{
		PlaylistStatus r = readStatus(appContext);
		return r == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper appContext) 
	{
		PlaylistStatus r = readStatus(appContext);
		return r == PlaylistStatus.SAVING || r == PlaylistStatus.EXPANDING;
	}
	
	static void setPlaylist(Playlist p)
	{
		Audioplayer_1585098503_2bf6ada48b_PlaylistManager.playlist = p;
	}
	
	static Playlist getPlaylist()
	{
		return Audioplayer_1585098503_2bf6ada48b_PlaylistManager.playlist;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.action.LOAD", null, context, Audioplayer_1585098503_2bf6ada48b_PlaylistManager.class);
		intent.putExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check, so the file loads whatever its timestamp.
		intent.putExtra("com.talnerix.lagu.didikempot.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread even while onHandleIntent is busy, so
		// cancellation takes effect at once. The intent is still queued by super, and
		// onHandleIntent ignores it.
		if (intent != null && "com.talnerix.lagu.didikempot.lengkap.Audioplayer_1585098503_2bf6ada48b.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			this.cancelled = true;
			
			if (fileStore != null)
				fileStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
