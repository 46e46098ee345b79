/*
 * Bound service that plays one audio file at a time through a MediaPlayer it creates on first use.
 * Clients reach it through the AsusPlayerImple binder, which forwards each call through a weak
 * reference. prepare resets the player, loads and starts the file, and only then requests music
 * audio focus; pause and stop give focus up again. On a focus change, the player is paused or
 * restarted only while the shared-preference value under "VoiceState" names a started or paused
 * state, and that value is updated here too. When playback completes the service stops, and
 * onDestroy releases the player.
 */
package com.teltario.soundrecorder.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;

import com.teltario.soundrecorder.utils.common.AsusLog;
import com.teltario.soundrecorder.utils.common.MySharePreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AsusPlayerService extends Service implements OnAudioFocusChangeListener{

    private static final String TAG = "AsusPlayerService";
    /**
     * Shared-preference key whose value is a PlayerState name; onAudioFocusChange reads it and
     * SetCurPlayerState writes it.
     */
    private static final String VoiceState = "VoiceState";
    /**
     * Created by the first prepare call with a non-null path, then reused until DestoryMediaPlayer
     * or onDestroy releases and clears it.
     */
    private MediaPlayer mPlayer = null;
    /**
     * Binder returned to every client by onBind; it holds this service only weakly.
     */
    private final IBinder mBinder = new AsusPlayerImple(this);
    /**
     * Path last passed to setDataSource; it keeps the new path even if prepare fails after that
     * point.
     */
    private String mCurPlayerFilename = null;
    /**
     * Start id of the most recent onStartCommand; stopPlayerService passes it to stopSelf, which
     * stops the service only if no newer start request has arrived.
     */
    private int mStartId = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
    }

    public boolean isNullPlayer(){
        return mPlayer == null;
    }

    public boolean isPlaying(){
        return mPlayer != null && mPlayer.isPlaying();
    }

    public void seekTo(int progress){
        if (mPlayer != null)
            mPlayer.seekTo(progress);
    }

    public int getDuration(){
        // Returns 0 when there is no player.
        return mPlayer != null? mPlayer.getDuration() : 0;
    }

    /**
     * Stops the player only if it is playing, then releases and clears it before giving up audio
     * focus.
     */
    public void onDestroy(){
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        abandonAudioFocus();
        super.onDestroy();
    }

    public void pause(){
        // Audio focus is given up only when a pause actually happens.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            abandonAudioFocus();
        }
    }

    public void stop(){
        if (mPlayer != null) {
            mPlayer.stop();
            abandonAudioFocus();
        }
    }

    /**
     * Unlike prepare, this does not request audio focus.
     */
    public void start(){
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    /**
     * Returns true only when the file was set, prepared and started without an exception; a null
     * path returns false, after any existing player has been stopped.
     */
    public boolean prepare(String playFile){
        if (mPlayer != null) {
            mPlayer.stop();
        }
        if (playFile == null) {
            return false;
        }else {
            boolean bPrepare = false;
            if (mPlayer == null){
                mPlayer = new MediaPlayer();
                // Completion is passed to onCompletion, which stops the service.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AsusPlayerService.this.onCompletion(mp);
                    }
                });
            }
            try {
                // reset puts a reused player back into its idle state so that a new data source
                // can be set.
                mPlayer.reset();
                mPlayer.setDataSource(playFile);
                mCurPlayerFilename = playFile;
                mPlayer.prepare();
                mPlayer.start();
                // Focus is requested only after playback has started, and only on the success
                // path.
                requestAudioFoucs();
                bPrepare = true;
            } catch (IllegalArgumentException e) {
                bPrepare = false;
                e.printStackTrace();
            } catch (SecurityException e) {
                bPrepare = false;
                e.printStackTrace();
            } catch (IllegalStateException e) {
                bPrepare = false;
                e.printStackTrace();
            }catch (IOException e){
                bPrepare = false;
                AsusLog.e(TAG, "start mediaplayer error: " + e.getMessage());
                e.printStackTrace();
            }

            return bPrepare;
        }
    }


    /**
     * Both position and duration report 0 when there is no player.
     */
    public int GetCurrentPosition(){
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    public int GetDuration(){
        return mPlayer == null ? 0 : mPlayer.getDuration();
    }

    /**
     * The player is stopped if it is still playing, then released and the reference cleared.
     */
    public void DestoryMediaPlayer(){
        if (mPlayer != null) {

            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void requestAudioFoucs(){
        AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        // Requests lasting focus for the music stream with this service as the listener, so later
        // focus changes arrive in onAudioFocusChange.
        am.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonAudioFocus(){
        AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        /**
         * React only while a playback has been started or paused
         */
        if (mPlayer != null) {
            // An unset value defaults to player_undefiner, which matches neither state checked
            // below, so nothing happens; valueOf throws if the stored text is not a PlayerState
            // name.
            String vState = MySharePreferences.CreateInstance(this).getStringValue(VoiceState, PlayerState.player_undefiner.toString());
            PlayerState curPlayerState = PlayerState.valueOf(vState);
            if (curPlayerState == PlayerState.player_start || curPlayerState == PlayerState.player_pause ){
                switch (focusChange) {
                    // Regaining focus restarts the player only if it is not already playing.
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (!mPlayer.isPlaying()) {
                            mPlayer.start();
                            SetCurPlayerState(PlayerState.player_start);
                        }
                        break;
                    // Both lasting and transient loss pause the player and store player_pause, so
                    // a later gain passes the state check and restarts it.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                            SetCurPlayerState(PlayerState.player_pause);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                            SetCurPlayerState(PlayerState.player_pause);
                        }
                        break;
                    default:
                        break;
                }
            }

        }
    }

    private void SetCurPlayerState(PlayerState playerState){
        MySharePreferences.CreateInstance(this).setValue(VoiceState,playerState.toString());
    }

   /**
    * Only records the start id; START_NOT_STICKY tells the system not to recreate the service
    * after killing it unless start intents are pending.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
       mStartId = startId;
       return Service.START_NOT_STICKY;
   }

    @Override
    public void onStart(Intent arg0, int arg1) {
    }

    public void onCompletion(MediaPlayer _mediaPlayer) {
        stopSelf();
    }

    /**
     * True when the current path contains "callrecordings" anywhere in it.
     */
    public boolean isPlayInCallFolder() {
        return mCurPlayerFilename != null && mCurPlayerFilename.contains("callrecordings") ? true : false;
    }

    public String getCurPlayerFileName() {
        return mCurPlayerFilename;
    }

    public void stopPlayerService() {
        stopSelf(mStartId);
    }

    /**
     * Binder for IAsusPlayerService; each method forwards to the matching service method through
     * the weak reference.
     */
    class AsusPlayerImple extends IAsusPlayerService.Stub{

        /**
         * Weak, so the binder does not keep the service alive; get() returns null once the service
         * has been collected.
         */
        WeakReference<AsusPlayerService> mService;

        public AsusPlayerImple(AsusPlayerService service){
            mService = new WeakReference<AsusPlayerService>(service);
        }

        @Override
        public boolean isNullPlayer() throws RemoteException {
            return mService.get().isNullPlayer();
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return mService.get().isPlaying();
        }

        @Override
        public void seekTo(int progress) throws RemoteException {
            mService.get().seekTo(progress);
        }

        @Override
        public int getDuration() throws RemoteException {
            return mService.get().getDuration();
        }

        @Override
        public void pause() throws RemoteException {
            mService.get().pause();
        }

        @Override
        public void stop() throws RemoteException {
            mService.get().stop();
        }

        @Override
        public void start() throws RemoteException {
            mService.get().start();
        }

        @Override
        public boolean prepare(String fileName) throws RemoteException {
            return mService.get().prepare(fileName);
        }

        @Override
        public int GetCurrentPosition() throws RemoteException {
            return mService.get().GetCurrentPosition();
        }

        @Override
        public int GetDuration() throws RemoteException {
            return mService.get().getDuration();
        }

        @Override
        public void DestoryMediaPlayer() throws RemoteException {
            mService.get().DestoryMediaPlayer();
        }


        @Override
        public boolean isPlayInCallFolder() {
            return mService.get().isPlayInCallFolder();
        }

        @Override
        public String getCurPlayerFileName() {
            return mService.get().getCurPlayerFileName();
        }

        @Override
        public void stopPlayerService() throws RemoteException {
            mService.get().stopPlayerService();
        }
    }


}
