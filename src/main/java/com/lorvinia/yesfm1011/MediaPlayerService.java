package com.lorvinia.yesfm1011;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import wseemann.media.FFmpegMediaPlayer;

public class MediaPlayerService extends Service {

    /**
     * Static, so every instance of this service shares one player; null means no stream is loaded,
     * and stopPlayer resets it to null.
     */
    private static FFmpegMediaPlayer mMediaPlayer;
    /** Whether mMediaPlayer has finished preparing; start is called on a prepared player only. */
    private static boolean isPrepared;
    IBinder myBinder = new MyBinder();

    public boolean isMediaPlayerNotNull(){
        return mMediaPlayer != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public void initializePlayer(final String mediaUrl){
        // The same intent is sent twice: STATE true while the stream loads, and STATE false once
        // it is prepared and playing, or once loading has failed.
        final Intent intent = new Intent();
        intent.setAction(PlayStream.SET_PROGRESS_BAR);
        intent.putExtra("STATE", true);
        sendBroadcast(intent);
        mMediaPlayer = new FFmpegMediaPlayer();
        isPrepared = false;
        try {
            Map<String,String> headerMap = new HashMap<String,String>();
            headerMap.put("User-Agent", "Sample Radio Android");
            mMediaPlayer.setDataSource(MediaPlayerService.this, Uri.parse(mediaUrl),headerMap);
            mMediaPlayer.prepareAsync();
            // Playback starts only from this callback, after asynchronous preparation finishes.
            mMediaPlayer.setOnPreparedListener(new FFmpegMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(FFmpegMediaPlayer mp) {
                    isPrepared = true;
                    mp.start();
                    intent.putExtra("STATE", false);
                    sendBroadcast(intent);
                }
            });
            mMediaPlayer.setOnErrorListener(new FFmpegMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
                    endLoadingWithError(intent);
                    return true;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            endLoadingWithError(intent);
        }
    }

    /** Releases a player that can't play, ends the loading state and tells the user. */
    private void endLoadingWithError(Intent intent) {
        stopPlayer();
        intent.putExtra("STATE", false);
        sendBroadcast(intent);
        Toast.makeText(this, "Unable to play the stream", Toast.LENGTH_LONG).show();
    }

    public void stopPlayer(){
        if(mMediaPlayer != null){
            mMediaPlayer.release();
            MediaPlayerService.mMediaPlayer = null;
        }
    }
    /**
     * With no player, this builds one and starts streaming; otherwise it resumes the existing
     * player once it is prepared, as a player still preparing starts by itself.
     */
    public void playPlayer(String mediaUrl){
        if(mMediaPlayer == null){
            initializePlayer(mediaUrl);
        }else if(isPrepared){
            mMediaPlayer.start();
        }
    }

    /**
     * There is no null check here, so callers must first confirm a player exists.
     */
    public void pausePlayer(){
        mMediaPlayer.pause();
    }

    public boolean isPlaying(){
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayer();
    }

    public class MyBinder extends Binder {
        MediaPlayerService getService(){
            return MediaPlayerService.this;
        }
    }
}
