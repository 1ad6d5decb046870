/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * dispatching in onHandleIntent by action name. Each step records its outcome as a status that
 * setStatus persists to SharedPreferences. readStatus, isLoading, isSaving and isExpanding let
 * other components query it. Results go out as local broadcasts carrying the file name, playlist
 * ID or status. The loaded or expanded playlist is kept in a static field that later EXPAND and
 * SAVE requests read, so a LOAD must come first. CANCEL is handled in onStartCommand on the main
 * thread, setting volatile flags and task states that the worker checks after its current step.
 */
package com.telsarix.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543395_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, which runs before any intent is handled. Every broadcast depends on it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread creates these tasks while onStartCommand and onDestroy
     * change their state from the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Static, so it outlives the service instance and is shared by every request in the process
     * until replaced.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared on this instance.
     */
    private volatile boolean cancelled;
    
    public Audio543395_PlaylistManager() {
        super("Audio543395_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which requires maxAge > 0.
     * Without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, ctx, Audio543395_PlaylistManager.class);
        intent.putExtra("com.telsarix.com.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.telsarix.com.PlaylistManager.extra.MAX_AGE_MILLISECS",(long)0);
        return intent;
    }    
    
    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
     * The STALE, NOT_FOUND and ERROR_LOADING cases record their own status. A cancelled or failed
     * loader leaves the status as the caller set it. On success it records FRESH and registers the
     * playlist with AudioService.
     */
    private Playlist loadPlaylist(String file, long maxAge)
    {
        this.loadTask = new Playlist.PlaylistLoader();
        
        if (this.loadTask != null)
        {
            try
            {
                if (this.loadTask != null)
                {
                    // The time is taken before loading, so the age is measured from when the load
                    // started.
                    long now = System.currentTimeMillis();
                    {
                        this.loadTask.load(this,file);
                        
                        if ((this.loadTask.isCancelled())||(this.loadTask.state == Playlist.PlaylistLoader.LoaderState.FAILED)) return null;
                        
                        // For example, now = 10,000 and a timestamp of 4,000 give an age of 6,000,
                        // which is stale for maxAge 5,000. A negative age, meaning a timestamp in
                        // the future, also counts as stale.
                        long age = now - this.loadTask.timestamp;
                        if ((maxAge > 0) &&((age < 0)||(age > maxAge)))
                        {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }

                        Playlist pl = new Playlist(this.loadTask,this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.registerPlaylist(pl);
                        return pl;
                    }
                }
            }
                catch (FileNotFoundException ex1)
                {
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
                catch (IOException ex2)
                {
                    ex2.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.telsarix.com.Audio543395.PlaylistManager",Context.MODE_PRIVATE);        
        
       if ((prefs != null)&&(prefs.contains("STATUS")))
       {
           return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return s;
    }
    
    public static String getActionPrefix()
    {
        return "com.telsarix.com.Audio543395.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper ctx)
    {
        return (Audio543395_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus s = Audio543395_PlaylistManager.readStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (s == PlaylistStatus.LOADING)||(s == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus s = Audio543395_PlaylistManager.readStatus(ctx);
        return (s == PlaylistStatus.SAVING)||(s == PlaylistStatus.EXPANDING);
    }
    
    /**
     * An empty or null name, or a null playlist, ends in ERROR_SAVING and an error broadcast. A
     * successful write ends in SAVED and a PLAYLIST_SAVED broadcast carrying the file name. An I/O
     * failure prints its stack trace and also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist p,String fileName)
    {
        if ((p != null)&&(fileName != null)&&(!"".equals(fileName)))
        {
            this.setStatus(PlaylistStatus.SAVING);
            this.loadTask = new Playlist.PlaylistLoader(p);
            
            if (this.loadTask != null)
            {
                try
                {                    
                    DataOutputStream dos = null;
                    this.loadTask.state = Playlist.PlaylistLoader.LoaderState.SAVING;                    
                    
                    try
                    {
                        // openFileOutput with MODE_PRIVATE creates or replaces the file in the
                        // app's private files directory.
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName,Context.MODE_PRIVATE)));
                        this.loadTask.write(dos);
                        this.loadTask.state = Playlist.PlaylistLoader.LoaderState.SAVED;
                    }
                        catch (IOException ex)
                        {
                            this.loadTask.state = Playlist.PlaylistLoader.LoaderState.FAILED;                            
                            // Rethrown so the outer catch skips the SAVED status and the success
                            // broadcast.
                            throw ex;
                        }
                        finally
                        {
                            if (dos != null)
                            {
                                try
                                {
                                   // Flushing pushes out the buffered bytes before close. A flush
                                   // failure is rethrown after the inner finally still closes the
                                   // stream.
                                   dos.flush();
                               }
                                    catch (IOException ex2)
                                    {
                                        throw ex2;
                                    }
                                    finally
                                    {
                                        // Closed even when the flush fails.
                                        dos.close();
                                        dos = null;
                                    }
                                }                                
                            }
                    
                    this.setStatus(PlaylistStatus.SAVED);
                                        
                    Intent localIntent = new Intent();
                    localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.telsarix.com.PlaylistManager.extra.FILENAME", fileName);                                
                    this.broadcaster.sendBroadcast(localIntent);                    

                    return;
                }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }                
            }
        }
        
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName,null);
        
        return;
    }    
    
    /**
     * commit writes synchronously, so once this returns, readStatus in other components sees the
     * new value.
     */
    private void setStatus(PlaylistStatus aStatus)
    {
        this.status = aStatus;
        SharedPreferences prefs = getSharedPreferences("com.telsarix.com.Audio543395.PlaylistManager",Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("STATUS", aStatus.name());
                e.commit();
            }
        }
    }
    
    /**
     * Sends the current status, so callers set the status first. Null file name or playlist ID
     * extras are left out.
     */
    private void broadcastError(String fileName,String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix()+"broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.telsarix.com.PlaylistManager.extra.STATUS", this.status.name());                                
        if (fileName != null) localIntent.putExtra("com.telsarix.com.PlaylistManager.extra.FILENAME", fileName);                                
        if (playlistId != null) localIntent.putExtra("com.telsarix.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);                                
        this.broadcaster.sendBroadcast(localIntent);  
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // Only a loader that is mid-load, or mid-save while the status is not SAVING, is marked
        // CANCELLED. A pending or running expander is cancelled.
        if ((this.status != PlaylistStatus.SAVING)&&
           (this.loadTask != null)&&
           (((this.loadTask.state == Playlist.PlaylistLoader.LoaderState.LOADING)||
                                   ((this.loadTask.state == Playlist.PlaylistLoader.LoaderState.SAVING)))))
        {
            this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ((this.expandTask != null)&&((this.expandTask.state == Playlist.PlaylistExpander.ExpanderState.PENDING)||
               (this.expandTask.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
        {
            this.expandTask.cancel();
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ((getActionPrefix()+"action.LOAD").equals(action)) 
            {
                this.setStatus(PlaylistStatus.LOADING);

                Playlist p;
                final String file = intent.getStringExtra("com.telsarix.com.PlaylistManager.extra.FILENAME");
                // Used only when the extra is absent. createLoadIntent always sets 0.
                final long maxPlaylistAge = intent.getLongExtra("com.telsarix.com.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);

                if ((file == null)||("".equals(file)))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(file,null);
                    return;
                }
                
                p = this.loadPlaylist(file,maxPlaylistAge);
                
                // Cancellation is checked after loading and wins over a loaded result, which is
                // then not broadcast.
                if ((this.cancelled)||
                    ((this.loadTask != null)&&(this.loadTask.isCancelled()))||
                    ((this.expandTask != null)&&(this.expandTask.isCancelled())))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(file,null);
                    return;
                }

                if (p != null)
                {
                    // Broadcast the results...
                    if (p != null)
                    {
                        Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before broadcasting, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        this.currentPlaylist = p;
                        localIntent.putExtra("com.telsarix.com.PlaylistManager.extra.FILENAME", file);                                
                        localIntent.putExtra("com.telsarix.com.PlaylistManager.extra.PLAYLIST_ID",p.id);
                        this.broadcaster.sendBroadcast(localIntent);                    
                    }

                    return;
                }
                
              // If we got a null load result, we have a problem...
              Intent localIntent = new Intent();
              localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status says why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING, or still
              // LOADING when the loader reported failure without an exception.
              localIntent.putExtra("com.telsarix.com.PlaylistManager.extra.STATUS", this.status.name());                                
              localIntent.putExtra("com.telsarix.com.PlaylistManager.extra.FILENAME", file);                                
              this.broadcaster.sendBroadcast(localIntent);                    
              return;

            }
            else if ((getActionPrefix()+"action.EXPAND").equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist left by an earlier LOAD or EXPAND. Without one,
                // the request ends in ERROR_EXPANDING with no IDs.
                Playlist p = this.currentPlaylist;
                if (p != null)
                {
                    final String srcId = p.id;
                    Playlist newP = null;
                    final int filesResId = intent.getIntExtra("com.telsarix.com.PlaylistManager.extra.FILES_RES_ID",0);
                    final int titlesResId = intent.getIntExtra("com.telsarix.com.PlaylistManager.extra.TITLES_RES_ID",0);
                    final int descriptionsResId = intent.getIntExtra("com.telsarix.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int trackTypesResId = intent.getIntExtra("com.telsarix.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    final String fileName = intent.getStringExtra("com.telsarix.com.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off. A null name keeps the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = "".equals(fileName)?false:intent.getBooleanExtra("com.telsarix.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,p.id);
                        return;
                    }
                    else if (p != null)
                    {
                        Resources r = this.getResources();

                        if (r != null)
                        {
                            // The expander starts from the source playlist's ID and title and
                            // receives its other metadata below. The four resource arrays supply
                            // the new tracks.
                            this.expandTask = new Playlist.PlaylistExpander(p.id,p.title);
                            
                            if (this.expandTask != null)
                            {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);                                
                                String[] types = r.getStringArray(trackTypesResId);                                

                                this.expandTask.description = p.description;
                                this.expandTask.imageName = p.imageName;
                                this.expandTask.author = p.author;
                                this.expandTask.category = p.category;

                                newP = this.expandTask.expand(files,titles,descriptions,types).getResult();
                            }
                        }
                    }
 
                    if ((this.expandTask != null)&&(this.expandTask.isCancelled()))
                    {
                        // Cancelled...
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,srcId);
                        return;
                    }
                    
                    if (newP != null)
                    {
                        // Expanded...
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // After a successful expansion the old playlist is released from
                        // AudioService, and newP replaces it as the current playlist.
                        AudioService.releasePlaylist(p);

                        if (newP != null)
                        {
                            // Broadcast the results...
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            this.currentPlaylist = newP;
                            localIntent.putExtra("com.telsarix.com.PlaylistManager.extra.PLAYLIST_ID", newP.id);
                            this.broadcaster.sendBroadcast(localIntent);                    
                        }
                        
                        // Saving runs after the expanded broadcast and moves the status on through
                        // SAVING to SAVED or ERROR_SAVING.
                        if (save) this.savePlaylist(newP,fileName);
                        
                        return;
                    }
                    
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null,srcId);
                    
                    return;
                }
                
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);        
                this.broadcastError(null,null);
                return;
            }
            else if ((getActionPrefix()+"action.SAVE").equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds. A null playlist ends in
                // ERROR_SAVING.
                this.savePlaylist(Audio543395_PlaylistManager.currentPlaylist,intent.getStringExtra("com.telsarix.com.PlaylistManager.extra.FILENAME"));
                
                return;
            }
            else if ((getActionPrefix()+"action.CANCEL").equals(action))
            {
            }
        }
        
        return;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is acted on here, on the main thread, because queued intents only reach
        // onHandleIntent after the current job ends. The intent is still passed to super, so it is
        // queued too, and its branch in onHandleIntent does nothing.
        if ((intent != null)&&((getActionPrefix()+"action.CANCEL").equals(intent.getAction())))
        {
            this.cancelled = true;
            
            if (this.loadTask != null) this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expandTask != null) this.expandTask.cancel();
            
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags,startId);
    }    
}
